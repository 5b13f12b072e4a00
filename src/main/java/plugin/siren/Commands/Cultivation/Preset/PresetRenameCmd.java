/*
 * Renames the player's active technique preset to the required name argument, after fetching or
 * creating the player's TechniqueComponent. If the name is rejected, the bad-name message is sent
 * and nothing else happens. On success, the stored name is read back and reported.
 */
package plugin.siren.Commands.Cultivation.Preset;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation preset rename <name>} — rename the active preset.
 */
public class PresetRenameCmd extends AbstractPlayerCommand {

    /**
     * Required, so execute always has a name string to pass to renameActivePreset.
     */
    private final RequiredArg<String> nameArg =
            this.withRequiredArg("name", "server.commands.cultivation.preset.arg.name.desc", ArgTypes.STRING);

    public PresetRenameCmd() {
        super("rename", "server.commands.cultivation.preset.rename.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        TechniqueComponent component = TechniqueManager.getOrCreate(store, ref);
        // renameActivePreset returns false when it rejects the name. This command does not change
        // the preset list or the active index, and it does not invalidate hotkey binds.
        if (!component.renameActivePreset(this.nameArg.get(commandContext))) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.badName"));
            return;
        }
        // Reading the name back from the component reports it as stored rather than as typed.
        playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.renamed")
                .param("preset", component.getActivePresetName()));
    }
}
