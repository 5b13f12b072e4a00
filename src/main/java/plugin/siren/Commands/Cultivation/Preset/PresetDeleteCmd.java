/*
 * Deletes one of the player's technique presets: the active one when no argument is given, or one
 * picked by number or name through the usage variant. Both execute paths fetch or create the
 * player's TechniqueComponent and pass it to the shared static delete. That method records the
 * preset's name, asks the component to remove it, clears the player's cached hotkey binds, and
 * reports both the removed preset and the preset that is now active.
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
 * {@code /cultivation preset delete [name]} — remove a preset. Deleting the
 * last remaining preset is refused: a player always keeps at least one.
 */
public class PresetDeleteCmd extends AbstractPlayerCommand {

    public PresetDeleteCmd() {
        // Registered as "delete", with "remove" as an alias that runs the same command.
        super("delete", "server.commands.cultivation.preset.delete.desc");
        this.addAliases("remove");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
        // The variant takes the required preset argument, so a call with an argument runs
        // PresetDeleteNamedCmd and a bare call runs execute below.
        this.addUsageVariant(new PresetDeleteNamedCmd());
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        TechniqueComponent component = TechniqueManager.getOrCreate(store, ref);
        // With no argument the target is the active index, and a negative active index ends in the
        // unknown-preset message.
        delete(playerRef, component, component.getActivePresetIndex());
    }

    private static void delete(@Nonnull PlayerRef playerRef, @Nonnull TechniqueComponent component, int target) {
        if (target < 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.unknown"));
            return;
        }
        // The name is read before removal because afterwards index target refers to a different
        // preset or to none.
        String removed = component.getPresets().get(target).getName();
        if (!component.removePreset(target)) {
            // Only the last preset cannot be deleted.
            playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.lastOne"));
            return;
        }
        // Reached only after a successful removal, so a refused delete leaves the player's cached
        // binds in place.
        TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
        // The active name is read after removal, so the message shows whichever preset the
        // component left active.
        playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.deleted")
                .param("preset", removed).param("active", component.getActivePresetName()));
    }

    private static class PresetDeleteNamedCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> presetArg =
                this.withRequiredArg("preset", "server.commands.cultivation.preset.arg.preset.desc", ArgTypes.STRING);

        PresetDeleteNamedCmd() {
            // The variant sets its own description and permission, the same ones the bare command
            // uses.
            super("server.commands.cultivation.preset.delete.desc");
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
            // resolve turns "2" into index 1 and turns "0" or an out-of-range number into -1. Any
            // other text is matched against preset names, ignoring case, and a blank argument
            // falls back to the active index.
            delete(playerRef, component,
                    PresetMessages.resolve(component, this.presetArg.get(commandContext),
                            component.getActivePresetIndex()));
        }
    }
}
