/*
 * Makes another of the player's technique presets active, chosen by 1-based number or by
 * case-insensitive name. The argument is resolved to an index and the component is asked to
 * activate it. After that, the player's cached hotkey binds are cleared and the new active
 * preset's name is reported.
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
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation preset switch <name|number>} — activate another preset.
 */
public class PresetSwitchCmd extends AbstractPlayerCommand {

    /**
     * Read as a plain string so resolve can accept either a number or a name.
     */
    private final RequiredArg<String> presetArg =
            this.withRequiredArg("preset", "server.commands.cultivation.preset.arg.preset.desc", ArgTypes.STRING);

    public PresetSwitchCmd() {
        super("switch", "server.commands.cultivation.preset.switch.desc");
        // "use" and "select" run the same command as "switch".
        this.addAliases("use", "select");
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
        // A fallback of -1 makes a blank argument fail instead of defaulting to the active preset.
        // With two presets, "3" also resolves to -1.
        int target = PresetMessages.resolve(component, this.presetArg.get(commandContext), -1);
        // target < 0 is checked first, so setActivePreset never receives -1. A false result from
        // setActivePreset gets the same unknown-preset message as an argument that did not
        // resolve.
        if (target < 0 || !component.setActivePreset(target)) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.unknown"));
            return;
        }
        // Reached only after a successful switch; the cache is keyed by the player's UUID.
        TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
        // The name is read after the switch, so it names the newly active preset.
        playerRef.sendMessage(Text.of("server.cultivation.keybinds.playerMsg.presetSwitched")
                .param("preset", component.getActivePresetName()));
    }
}
