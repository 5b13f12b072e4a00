/*
 * Defines a player-only list subcommand for technique presets. execute fetches the caller's
 * technique data through TechniqueManager.getOrCreate using the store and entity ref. It hands
 * that data to PresetMessages.sendList together with the PlayerRef, so the message text and its
 * formatting live outside this command.
 */
package plugin.siren.Commands.Cultivation.Preset;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.TechniqueManager;

/**
 * {@code /cultivation preset list} — show every technique preset, n of max, with the active one marked.
 */
public class PresetListCmd extends AbstractPlayerCommand {

    public PresetListCmd() {
        super("list", "server.commands.cultivation.preset.list.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The technique data is looked up fresh on each call and is not cached in the command.
        PresetMessages.sendList(playerRef, TechniqueManager.getOrCreate(store, ref));
    }
}
