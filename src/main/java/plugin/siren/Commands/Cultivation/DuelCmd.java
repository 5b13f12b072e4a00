/*
 * Groups the duel actions (challenge, accept, yield and decline) under one command. Run with no
 * subcommand, it does no duel work and only sends a usage message to the sender, and only if
 * requireDuelist returns a player.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Duel.DuelAcceptCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelChallengeCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelDeclineCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelMessages;
import plugin.siren.Commands.Cultivation.Duel.DuelYieldCmd;
import plugin.siren.Utils.Text;

public class DuelCmd extends AbstractCommand {

    public DuelCmd() {
        super("duel", "server.commands.cultivation.duel.desc");
        addSubCommand(new DuelChallengeCmd());
        addSubCommand(new DuelAcceptCmd());
        addSubCommand(new DuelYieldCmd());
        addSubCommand(new DuelDeclineCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // requireDuelist returns null when the sender can't be used as a duelist; the usage
        // message is then skipped, but the command still completes normally.
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self != null) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.usage"));
        }
        // All work here is synchronous, so an already-completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
