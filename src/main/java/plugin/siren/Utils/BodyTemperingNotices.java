/*
 * Shows a success-styled popup when a player's body tempering gains levels, passing the new level
 * and the number of levels gained as message parameters. Nothing is sent when the player ref is no
 * longer valid or when the cultivation config turns notices off, so callers need not check either
 * condition first.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.CultivationConfig;

/**
 * Player feedback for body tempering, gated like {@link CultivationNotices} by
 * {@link CultivationConfig#isNoticeNotificationsEnabled()}.
 */
public final class BodyTemperingNotices {

    private BodyTemperingNotices() {}

    /** Tells the player their body tempering reached {@code newLevel}. */
    public static void announceLevelUp(@Nonnull PlayerRef player, int newLevel, int levelsGained) {
        // The config is read on every call, so switching notices off takes effect at the next
        // level-up.
        if (!player.isValid() || !Cultivation.getCultivationConfig().get().isNoticeNotificationsEnabled()) return;
        NotificationUtil.sendNotification(player.getPacketHandler(),
                Text.of("server.cultivation.notice.bodyTemperingLevelUp")
                        .param("level", newLevel)
                        .param("levels", levelsGained),
                null, null, null, NotificationStyle.Success);
    }
}
