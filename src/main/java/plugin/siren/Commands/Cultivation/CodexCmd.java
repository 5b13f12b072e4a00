/*
 * Defines a player-only subcommand named codex. The constructor registers its name, description
 * key and permission settings. execute builds a new codex page for the calling player and passes
 * it to CultivationNav.openCustomPage with that player's store and entity ref.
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

import plugin.siren.Utils.UI.CultivationCodexUIPage;
import plugin.siren.Utils.UI.CultivationNav;

/** {@code /cultivation codex} — opens the Cultivation Codex. */
public class CodexCmd extends AbstractPlayerCommand {

    public CodexCmd() {
        super("codex", "server.commands.cultivation.codex.desc");
        // Access is gated by the cultivation permission node, the same one the other cultivation
        // subcommands here require.
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A fresh page object is built on every run, so nothing from an earlier opening is reused.
        CultivationNav.openCustomPage(store, ref, new CultivationCodexUIPage(playerRef));
    }
}
