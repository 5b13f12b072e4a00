/*
 * Defines a player-only subcommand named dao. execute opens the Dao page through
 * CultivationNav.open, passing the caller's store, entity ref and PlayerRef plus the
 * CultivationNav.DAO target, so this page is reached through the same helper the other cultivation
 * pages use.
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

import plugin.siren.Utils.UI.CultivationNav;

/** {@code /cultivation dao} — opens the Dao page, where the element is chosen. */
public class DaoCmd extends AbstractPlayerCommand {

    public DaoCmd() {
        super("dao", "server.commands.cultivation.dao.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Unlike the codex command, this names the page with the DAO constant instead of building
        // the page object, and leaves construction to CultivationNav.
        CultivationNav.open(store, ref, playerRef, CultivationNav.DAO);
    }
}
