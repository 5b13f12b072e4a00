package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/** Sends a duel challenge, optionally staking a Qi wager. */
public class DuelChallengeCmd extends AbstractCommand {

    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc", ArgTypes.PLAYER_REF);

    public DuelChallengeCmd() {
        super("challenge", "server.commands.cultivation.duel.challenge.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
        this.addUsageVariant(new DuelChallengeWithWagerCmd());
    }

    // Runs when the challenge is sent with no wager — falls back to a 0 stake.
    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);
        challenge(self, playerArg.get(context), 0);
        return CompletableFuture.completedFuture(null);
    }

    private static void challenge(@Nonnull PlayerRef self, PlayerRef target, int wager) {
        if (target == null || !target.isValid()) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
            return;
        }
        if (wager < 0) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.invalidWager"));
            return;
        }

        DuelManager.Result result = DuelManager.challenge(self.getUuid(), target.getUuid(), wager);
        if (result != DuelManager.Result.SUCCESS) {
            DuelMessages.sendError(self, result);
            return;
        }
        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeSent")
            .param("player", target.getUsername())
            .param("qi", String.valueOf(wager)));
        target.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeReceived")
            .param("player", self.getUsername())
            .param("qi", String.valueOf(wager)));
    }

    private static class DuelChallengeWithWagerCmd extends AbstractCommand {

        private final RequiredArg<PlayerRef> playerArg =
            withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc", ArgTypes.PLAYER_REF);
        private final RequiredArg<Integer> wagerArg =
            withRequiredArg("wager", "server.commands.cultivation.duel.arg.wager.desc", ArgTypes.INTEGER);

        DuelChallengeWithWagerCmd() {
            super("server.commands.cultivation.duel.challenge.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            PlayerRef self = DuelMessages.requireDuelist(context);
            if (self == null) return CompletableFuture.completedFuture(null);
            challenge(self, playerArg.get(context), wagerArg.get(context));
            return CompletableFuture.completedFuture(null);
        }
    }
}
