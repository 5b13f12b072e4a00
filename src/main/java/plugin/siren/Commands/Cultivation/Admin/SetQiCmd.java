/*
 * Admin command that sets a player's qi to a given non-negative amount and then refreshes that
 * player's HUD. The target is a named player, or the sender if the sender is a player. The
 * argument checks happen before any world work, and the write to the component and the HUD refresh
 * are queued on the target's world through the returned future. The target is told the new value,
 * and the sender gets a confirmation only when someone else was targeted.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public class SetQiCmd extends AbstractCommand {

    private final OptionalArg<PlayerRef> playerArg = this.withOptionalArg(
            "player",
            "server.commands.cultivation.admin.setqi.arg.player.desc",
            ArgTypes.PLAYER_REF
    );
    /**
     * The qi value is required and is parsed as a float, so fractional amounts are accepted.
     */
    private final RequiredArg<Float> qiArg = this.withRequiredArg(
            "qi",
            "server.commands.cultivation.admin.setqi.arg.qi.desc",
            ArgTypes.FLOAT
    );

    public SetQiCmd() {
        super("setqi", "server.commands.cultivation.admin.setqi.desc");
        // This command requires the cultivation.admin permission.
        this.requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@SuppressWarnings("null") @Nonnull CommandContext context) {
        // If no player is named, the sender is the target; a console sender without a player
        // argument gets the playerOrArg error.
        boolean targetingSelf = !playerArg.provided(context);
        PlayerRef targetPlayerRef;
        if (!targetingSelf) {
            targetPlayerRef = playerArg.get(context);
        } else {
            if (!context.isPlayer()) {
                context.sendMessage(Text.of("server.commands.errors.playerOrArg").param("option", "player"));
                return CompletableFuture.completedFuture(null);
            }
            targetPlayerRef = context.senderAs(PlayerRef.class);
        }
        float qi = qiArg.get(context);
        // Negative values are rejected before the target's reference is looked up. Zero passes, so
        // "setqi 0" empties a player's qi.
        if (qi < 0.0f) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidQi"));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // If the target has no live entity reference, the command stops without scheduling
        // anything on a world.
        if (targetRef == null || !targetRef.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = targetRef.getStore();
        World world = store.getExternalData().getWorld();
        // The component work runs with the target's World as executor, and the returned future
        // completes once that work is done.
        return CompletableFuture.runAsync(() -> {
            CultivationComponent cultivation = store.getComponent(targetRef, CultivationComponent.getComponentType());
            // A player with no CultivationComponent gets no change, and the sender is told their
            // name.
            if (cultivation == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                        .param("player", targetPlayerRef.getUsername()));
                return;
            }
            // Only qi is changed. Realm and stage keep their values, and setQi is given the number
            // as typed.
            cultivation.setQi(qi);
            // The HUD is refreshed after the write, so the player sees the new value without
            // waiting for another update.
            CultivationManager.refreshHud(store, targetRef, cultivation);
            targetPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.qiSetByAdmin")
                    .param("qi", String.valueOf((int) qi)));
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.qiSetConfirm")
                        .param("player", targetPlayerRef.getUsername()).param("qi", String.valueOf((int) qi)));
            }
        }, world);
    }
}
