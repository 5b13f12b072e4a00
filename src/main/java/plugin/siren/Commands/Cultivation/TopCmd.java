/*
 * Handles a player command that prints up to ten leaderboard rows into the sender's chat: a
 * colored bold header, then one colored line per entry with rank, username, realm label and stage
 * label. Ranks follow the order in which the leaderboard returns its entries.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation top} — show the server-wide leaderboard in the player's chat.
 */
public class TopCmd extends AbstractPlayerCommand {

    /**
     * Row cap passed to the leaderboard query.
     */
    private static final int MAX_ROWS = 10;

    /**
     * Registers as top with the alias leaderboard and requires the cultivation permission.
     */
    public TopCmd() {
        super("top", "server.commands.cultivation.top.desc");
        addAliases("leaderboard");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        List<CultivationLeaderboard.Entry> entries = CultivationLeaderboard.top(MAX_ROWS);
        // An empty leaderboard gets a single message and no header.
        if (entries.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.empty"));
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.header").color("#F6D77B").bold(true));
        // Rank is the 1-based position in the returned list rather than a stored value, so the
        // third entry shows as rank 3.
        int rank = 1;
        for (CultivationLeaderboard.Entry e : entries) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.entry")
                    .param("rank", String.valueOf(rank))
                    .param("player", e.username())
                    .param("realm", CultivationLeaderboard.rankLabelOf(e))
                    .param("stage", CultivationLeaderboard.subRankLabelOf(e))
                    .color("#E4D6B0"));
            rank++;
        }
    }
}
