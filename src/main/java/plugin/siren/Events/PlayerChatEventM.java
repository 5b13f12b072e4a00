package plugin.siren.Events;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;

/**
 * Shows a chatting cultivator's equipped title before their name. The title is read from their
 * leaderboard record, which is kept current by the world thread, so nothing here touches the store.
 */
public final class PlayerChatEventM {

    private PlayerChatEventM() {}

    public static void onPlayerChatEvent(@Nonnull PlayerChatEvent event) {
        if (event.isCancelled()) return;
        PlayerRef sender = event.getSender();
        if (sender == null) return;
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(sender.getUuid());
        if (entry == null || entry.titleId() == null || entry.titleId().isEmpty()) return;
        String titleId = entry.titleId();
        event.setFormatter((player, content) -> Text.of("server.cultivation.chat.format")
                .param("name", TitleManager.nameWithTitle(titleId, player.getUsername()))
                .param("message", Message.raw(content)));
    }
}
