/*
 * Shows the player's profile bank. It first expires an elapsed test profile, then delegates to
 * ProfileMessages.sendList, which prints a header, one numbered line per profile (live rank for
 * the active one, saved rank for the others), any remaining test time, and the hint and usage
 * lines.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * {@code /cultivation profile list} — show every saved cultivation with its
 * active marker, remaining test time and rank.
 */
public class ProfileListCmd extends AbstractPlayerCommand {

    public ProfileListCmd() {
        super("list", "server.commands.cultivation.profile.list.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Expiry runs before listing so a test profile whose time has run out is not shown.
        ProfileMessages.expire(store, ref, playerRef);
        ProfileMessages.sendList(store, ref, playerRef);
    }
}
