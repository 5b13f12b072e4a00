/*
 * Registers the "preset" command with the aliases "presets" and "loadout" and five sub-commands.
 * Run bare, it passes whatever TechniqueManager.getOrCreate returns for this player straight to
 * PresetMessages.sendList. The command does no other work or state handling of its own.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Preset.PresetDeleteCmd;
import plugin.siren.Commands.Cultivation.Preset.PresetListCmd;
import plugin.siren.Commands.Cultivation.Preset.PresetMessages;
import plugin.siren.Commands.Cultivation.Preset.PresetNewCmd;
import plugin.siren.Commands.Cultivation.Preset.PresetRenameCmd;
import plugin.siren.Commands.Cultivation.Preset.PresetSwitchCmd;
import plugin.siren.Utils.TechniqueManager;

/**
 * {@code /cultivation preset} lists the player's saved technique presets
 * ({@link TechniqueManager}). Sub-commands under the {@code Preset} package create, rename,
 * delete and switch between presets.
 */
public class PresetCmd extends AbstractPlayerCommand {

    /**
     * Sub-commands are attached in the constructor, so they exist as soon as the command object is
     * built. The same "cultivation" permission gates the parent command.
     */
    public PresetCmd() {
        super("preset", "server.commands.cultivation.preset.desc");
        addAliases( "presets", "loadout");
        addSubCommand(new PresetListCmd());
        addSubCommand(new PresetNewCmd());
        addSubCommand(new PresetRenameCmd());
        addSubCommand(new PresetDeleteCmd());
        addSubCommand(new PresetSwitchCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The store and ref identify the player's entity. The result of getOrCreate is handed on
        // directly with no null check here.
        PresetMessages.sendList(playerRef, TechniqueManager.getOrCreate(store, ref));
    }
}
