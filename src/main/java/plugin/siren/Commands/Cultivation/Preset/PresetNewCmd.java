/*
 * Creates a technique preset and makes it active, either unnamed through the bare command or with
 * a name through the usage variant. Both paths fetch or create the player's TechniqueComponent and
 * hand it to the shared create. That method adds the preset, switches to it, clears the player's
 * cached hotkey binds and reports the stored name. When the component refuses to add a preset, it
 * reports the configured maximum instead.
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

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation preset new [name]} — create a preset and switch to it.
 * Capped at {@code CultivationAPI.getMaxTechniquePresets()}.
 */
public class PresetNewCmd extends AbstractPlayerCommand {

    public PresetNewCmd() {
        super("new", "server.commands.cultivation.preset.new.desc");
        // "add" and "create" run the same command as "new".
        this.addAliases("add", "create");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
        // A call with a name argument goes to PresetNewNamedCmd, and the bare form reaches execute
        // below.
        this.addUsageVariant(new PresetNewNamedCmd());
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Passes null as the name, which leaves naming to addPreset.
        create(playerRef, TechniqueManager.getOrCreate(store, ref), null);
    }

    /** Shared by /new and /new <name>. */
    private static void create(@Nonnull PlayerRef playerRef, @Nonnull TechniqueComponent component, String name) {
        // A negative index from addPreset means no preset was added; the full message then quotes
        // CultivationAPI's maximum.
        int index = component.addPreset(name);
        if (index < 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.full")
                    .param("max", String.valueOf(CultivationAPI.getMaxTechniquePresets())));
            return;
        }

        // The new preset is made active before the bind cache is invalidated and before its name
        // is read, so the message names the new preset.
        component.setActivePreset(index);
        TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
        // The name comes from the component, not the argument, so it shows what addPreset stored,
        // including whatever was stored for a null name.
        playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.created")
                .param("preset", component.getActivePresetName()));
    }

    /** {@code /cultivation preset new <name>} */
    private static class PresetNewNamedCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg =
                this.withRequiredArg("name", "server.commands.cultivation.preset.arg.name.desc", ArgTypes.STRING);

        PresetNewNamedCmd() {
            super("server.commands.cultivation.preset.new.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The raw argument string goes to create unchanged.
            PresetNewCmd.create(playerRef, TechniqueManager.getOrCreate(store, ref),
                    this.nameArg.get(commandContext));
        }
    }
}
