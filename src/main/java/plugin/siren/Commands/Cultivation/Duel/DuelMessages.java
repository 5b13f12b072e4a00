package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/** Shared sender guard + manager-result → chat text for the /duel subcommands. */
public final class DuelMessages {

    private DuelMessages() {
    }

    /**
     * Returns the invoking player, or null when the sender is not a valid player or duels are off
     * (in the latter case the player is told so).
     */
    @Nullable
    public static PlayerRef requireDuelist(@Nonnull CommandContext context) {
        if (!context.isPlayer()) return null;
        PlayerRef self = context.senderAs(PlayerRef.class);
        if (self == null || !self.isValid()) return null;
        if (!DuelManager.isEnabled()) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.disabled"));
            return null;
        }
        return self;
    }

    /** Maps a failed duel-manager operation to its player-facing message. */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DuelManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.duel.playerMsg.disabled";
            case SELF -> "server.cultivation.duel.playerMsg.self";
            case ALREADY_DUELING -> "server.cultivation.duel.playerMsg.alreadyDueling";
            case TARGET_DUELING -> "server.cultivation.duel.playerMsg.targetDueling";
            case WAGER_TOO_HIGH -> "server.cultivation.duel.playerMsg.wagerTooHigh";
            case NO_CHALLENGE -> "server.cultivation.duel.playerMsg.noChallenge";
            case NOT_DUELING -> "server.cultivation.duel.playerMsg.notDueling";
            default -> "server.cultivation.duel.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
