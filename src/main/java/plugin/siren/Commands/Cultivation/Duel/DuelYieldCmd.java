package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.API.DuelEvents;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/** Concedes the active duel — the wager is paid out to the opponent and the bout ends. */
public class DuelYieldCmd extends AbstractCommand {

    public DuelYieldCmd() {
        super("yield", "server.commands.cultivation.duel.yield.desc");
        this.addAliases("forfeit");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);

        DuelManager.Duel duel = DuelManager.getDuel(self.getUuid());
        if (duel == null) {
            DuelMessages.sendError(self, DuelManager.Result.NOT_DUELING);
            return CompletableFuture.completedFuture(null);
        }

        UUID opponent = duel.opponent();
        DuelManager.endDuel(self.getUuid());
        DuelManager.payout(opponent, self.getUuid(), duel.wager());
        DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(opponent, self.getUuid(), duel.wager(), DuelEvents.DuelEndReason.YIELDED));

        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.youYielded"));
        PlayerRef opponentRef = Universe.get().getPlayer(opponent);
        if (opponentRef != null && opponentRef.isValid()) {
            opponentRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.opponentYielded")
                .param("player", self.getUsername()));
        }
        return CompletableFuture.completedFuture(null);
    }
}
