/*
 * Handles the top sub-command, which can also be called as leaderboard. If sects are enabled, it
 * asks SectManager.topSects for MAX_ROWS sects. It then sends a header line and one entry line per
 * sect with its rank, name, score and member count. The order comes from topSects; this code only
 * numbers the list as it is given.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** Sub-command of {@code /sect} — shows the sect leaderboard. */
public class SectTopCmd extends AbstractPlayerCommand {

	/** Number of sects listed. */
	private static final int MAX_ROWS = 10;

	public SectTopCmd() {
		super("top", "server.commands.sect.top.desc");
		addAliases("leaderboard");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		// Sends the same key that SectMessages uses for a DISABLED result, but directly, since no
		// Result is involved.
		if (!SectManager.isEnabled()) {
			playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
			return;
		}
		List<Sect> top = SectManager.topSects(MAX_ROWS);
		// An empty list gets a single message and no header.
		if (top.isEmpty()) {
			playerRef.sendMessage(Text.of("server.commands.sect.top.playerMsg.empty"));
			return;
		}
		playerRef.sendMessage(Text.of("server.commands.sect.top.playerMsg.header")
				.color("#F6D77B").bold(true));
		// Ranks start at 1 and follow list order, so the third sect returned is shown as 3 even if
		// its score equals the second sect's.
		int rank = 1;
		for (Sect sec : top) {
			// Each row's score is fetched through SectManager.score, and the member count is the
			// size of the sect's stored member UUID list.
			playerRef.sendMessage(Text.of("server.commands.sect.top.playerMsg.entry")
					.param("rank", String.valueOf(rank))
					.param("sect", sec.getName())
					.param("score", String.valueOf(SectManager.score(sec)))
					.param("members", String.valueOf(sec.getMemberUuids().size()))
					.color("#E4D6B0"));
			rank++;
		}
	}
}
