/*
 * Sets an online player's cultivation realm by name and then reapplies the stats tied to that
 * realm. The target comes from the optional player argument, or from the sender when the argument
 * is omitted. The realm name is checked first, and then whether the target is online; each failure
 * messages the sender and returns an already-completed future. Component work is handed to
 * runAsync with the target's World as the executor, so the returned future completes only after
 * the change and the messages have been made there.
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
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public class SetRealmCmd extends AbstractCommand {

    /**
     * When this argument is absent, execute falls back to the sender, who must then be a player.
     */
    private final OptionalArg<PlayerRef> playerArg =
            this.withOptionalArg("player", "server.commands.cultivation.admin.setrealm.arg.player.desc", ArgTypes.PLAYER_REF);

    /**
     * Plain text that CultivationRealm.fromName parses; a name it cannot match yields null, which
     * execute reports instead of failing.
     */
    private final RequiredArg<String> realmArg =
            this.withRequiredArg("realm", "server.commands.cultivation.admin.setrealm.arg.realm.desc", ArgTypes.STRING);

    public SetRealmCmd() {
        super("setrealm", "server.commands.cultivation.admin.setrealm.desc");
        // Everything in execute runs only for senders holding cultivation.admin.
        this.requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Player ref will be set appropriate to optional arg or context.
        PlayerRef targetPlayerRef;
        // True only when the player argument is omitted; it later decides whether the sender also
        // receives a confirmation line.
        final boolean targetingSelf;
        if (!playerArg.provided(context)) {
            targetingSelf = true;
            // If no player arg specified, assume command sender is being targeted.
            if (context.isPlayer()) {
                targetPlayerRef = context.senderAs(PlayerRef.class);
            } else {
                // A console sender without a player argument has no target, so the error names the
                // "player" option and the command ends.
                context.sendMessage(Text.of("server.commands.errors.playerOrArg").param("option", "player"));
                return CompletableFuture.completedFuture(null);
            }
        } else {
            targetingSelf = false;
            targetPlayerRef = playerArg.get(context);
        }

        // Validate realm
        CultivationRealm realm = CultivationRealm.fromName(realmArg.get(context));
        // The realm is validated before the online check, so a bad name is reported even when the
        // target is offline.
        if (realm == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidRealm"));
            return CompletableFuture.completedFuture(null);
        }

        // Get entity reference, if null the player is not online
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A reference that is present but no longer valid is treated the same as a missing one.
        if (targetRef == null || !targetRef.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }

        // Component access runs on the target's world thread.
        Store<EntityStore> store = targetRef.getStore();
        // This world becomes the executor for runAsync, so the lambda runs on the target's world
        // rather than the calling thread.
        World world = store.getExternalData().getWorld();

        return CompletableFuture.runAsync(() -> {
            // Update realm, ensure cultivation component exists
            CultivationComponent cultivation = store.getComponent(targetRef, CultivationComponent.getComponentType());
            // Inside the world task a missing CultivationComponent ends the task after naming the
            // target; no stats are touched.
            if (cultivation == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                        .param("player", targetPlayerRef.getUsername()));
                return;
            }
            // The realm is written before applyRealmStats is called, so stats are derived from the
            // component after the change.
            cultivation.setRealm(realm);
            CultivationManager.applyRealmStats(store, targetRef, cultivation);

            // Notify player of level change. If targeting self, the sender gets no separate confirmation.
            targetPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.realmSetByAdmin")
                    .param("realm", Text.of(realm.getTranslationKey())));
            if (!targetingSelf) {
                // The sender's confirmation carries both the target's username and the realm's
                // translated name.
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.realmSetConfirm")
                        .param("player", targetPlayerRef.getUsername()).param("realm", Text.of(realm.getTranslationKey())));
            }
        }, world);
    }
}
