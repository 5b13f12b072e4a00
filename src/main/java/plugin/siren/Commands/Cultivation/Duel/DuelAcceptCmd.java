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

/** Accepts the named online player's pending duel challenge. */
public class DuelAcceptCmd extends AbstractCommand {

    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc", ArgTypes.PLAYER_REF);

    public DuelAcceptCmd() {
        super("accept", "server.commands.cultivation.duel.accept.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);

        PlayerRef challenger = playerArg.get(context);
        if (challenger == null) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
            return CompletableFuture.completedFuture(null);
        }

        DuelManager.Result result = DuelManager.accept(self.getUuid(), challenger.getUuid());
        if (result != DuelManager.Result.SUCCESS) {
            DuelMessages.sendError(self, result);
            return CompletableFuture.completedFuture(null);
        }

        DuelManager.Duel duel = DuelManager.getDuel(self.getUuid());
        int wager = duel != null ? duel.wager() : 0;
        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.started")
            .param("player", challenger.getUsername())
            .param("qi", String.valueOf(wager)));
        if (challenger.isValid()) {
            challenger.sendMessage(Text.of("server.cultivation.duel.playerMsg.started")
                .param("player", self.getUsername())
                .param("qi", String.valueOf(wager)));
        }
        return CompletableFuture.completedFuture(null);
    }
}
