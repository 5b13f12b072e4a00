/*
 * Admin command that adds race choices to a player's RaceComponent, aimed at a named player or, if
 * none is named, at the player who ran it. The target and amount are resolved on the calling
 * thread; the component lookup and the grant then run on the target's world through the returned
 * future. The target is told whenever a grant happens, and the sender gets a separate confirmation
 * only when they named someone else.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * {@code grantracechoice [player] [amount]} — grants race choice(s) to a
 * player's {@link RaceComponent}.
 */
public class GrantRaceChoiceCmd extends AbstractCommand {

    private final OptionalArg<PlayerRef> playerArg = this.withOptionalArg(
            "player",
            "server.commands.cultivation.admin.grantracechoice.arg.player.desc",
            ArgTypes.PLAYER_REF
    );
    private final OptionalArg<Integer> amountArg = this.withOptionalArg(
            "amount",
            "server.commands.cultivation.admin.grantracechoice.arg.amount.desc",
            ArgTypes.INTEGER
    );

    public GrantRaceChoiceCmd() {
        super("grantracechoice", "server.commands.cultivation.admin.grantracechoice.desc");
        this.requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@SuppressWarnings("null") @Nonnull CommandContext context) {
        // This flag decides how the target is resolved and, at the end, whether the sender also
        // gets a confirmation.
        boolean targetingSelf = !playerArg.provided(context);
        PlayerRef targetPlayerRef;
        if (!targetingSelf) {
            targetPlayerRef = playerArg.get(context);
        } else {
            if (!context.isPlayer()) {
                context.sendMessage(Text.of("server.commands.errors.playerOrArg").param("option", "player"));
                return CompletableFuture.completedFuture(null);
            }
            // This cast depends on the isPlayer() check just above, which turns away console
            // senders.
            targetPlayerRef = context.senderAs(PlayerRef.class);
        }
        // If the amount is omitted it is one, so "grantracechoice" alone gives the sender a single
        // choice. A value that is supplied, zero or negative included, is passed on exactly as
        // typed.
        int amount = amountArg.provided(context) ? amountArg.get(context) : 1;

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A null or invalid reference means the target has no live entity, so the command stops
        // before it touches any store.
        if (targetRef == null || !targetRef.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = targetRef.getStore();
        World world = store.getExternalData().getWorld();
        // World is passed as the executor, so the body runs on the target's world. The future
        // completes after the body finishes, whether it granted or returned early.
        return CompletableFuture.runAsync(() -> {
            RaceComponent raceComponent = store.getComponent(targetRef, RaceComponent.getComponentType());
            if (raceComponent == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                        .param("player", targetPlayerRef.getUsername()));
                return;
            }
            RaceManager.grantRaceChoice(raceComponent, amount);
            targetPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGranted")
                    .param("amount", String.valueOf(amount)));
            // The target has already been messaged, so a self-target does not get a second,
            // duplicate confirmation.
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGrantConfirm")
                        .param("player", targetPlayerRef.getUsername()).param("amount", String.valueOf(amount)));
            }
        }, world);
    }
}
