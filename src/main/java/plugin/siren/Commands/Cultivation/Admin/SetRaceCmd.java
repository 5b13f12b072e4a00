/*
 * Admin command that sets a player's race by parsing a race name and then applying it through
 * RaceManager. The race name is checked first, then the target's entity reference, and only after
 * that are the cultivation and race components read on the target's world. Unless the config flag
 * lets admins skip it, the same realm eligibility check used for race selection can block the
 * change. The target always gets a message when the race is set, and the sender also gets one only
 * when they named another player.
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * {@code setrace [player] <race>} — sets a player's race; the realm gate is
 * skipped when {@link RaceSystemConfig#isRaceAdminBypassesRealmGate()} is set.
 */
public class SetRaceCmd extends AbstractCommand {

    private final OptionalArg<PlayerRef> playerArg = this.withOptionalArg(
            "player",
            "server.commands.cultivation.admin.setrace.arg.player.desc",
            ArgTypes.PLAYER_REF
    );
    /**
     * The race is taken as free text and turned into a PlayerRace below, so unknown names reach
     * the command and are handled there rather than failing at argument parsing.
     */
    private final RequiredArg<String> raceArg = this.withRequiredArg(
            "race",
            "server.commands.cultivation.admin.setrace.arg.race.desc",
            ArgTypes.STRING
    );

    public SetRaceCmd() {
        super("setrace", "server.commands.cultivation.admin.setrace.desc");
        // This command requires the cultivation.admin permission.
        this.requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@SuppressWarnings("null") @Nonnull CommandContext context) {
        // If the player argument is left out, the sender becomes the target, which works only when
        // the sender is a player.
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

        // A null result means the name did not match a race. It is caught here, before the
        // target's reference is checked or any world work is scheduled.
        PlayerRace race = PlayerRace.fromName(raceArg.get(context));
        if (race == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidRace"));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // An offline target, with a null or invalid reference, ends the command before either
        // component is read.
        if (targetRef == null || !targetRef.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = targetRef.getStore();
        World world = store.getExternalData().getWorld();
        // Both component reads, the gate check and the write run together as one task on the
        // target's world.
        return CompletableFuture.runAsync(() -> {
            CultivationComponent cultivation = store.getComponent(targetRef, CultivationComponent.getComponentType());
            RaceComponent raceComponent = store.getComponent(targetRef, RaceComponent.getComponentType());
            // Both components are needed, one for the eligibility check and both for adminSetRace,
            // so if either is missing the command stops with the same noComponent message.
            if (cultivation == null || raceComponent == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                        .param("player", targetPlayerRef.getUsername()));
                return;
            }

            // Gate check (bypassed by config flag).
            RaceSystemConfig config = Cultivation.getRaceSystemConfig().get();
            // The eligibility check only runs when the bypass flag is off. With the flag on, any
            // parsed race is applied whatever the player's cultivation state.
            if (!config.isRaceAdminBypassesRealmGate()
                    && !RaceManager.isEligibleForRaceSelection(cultivation, race)) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceGateBlocked")
                        .param("player", targetPlayerRef.getUsername()));
                return;
            }

            // The store and ref are passed along with both components, so adminSetRace can change
            // the entity beyond just updating the race component.
            RaceManager.adminSetRace(store, targetRef, raceComponent, cultivation, race);

            // The race is given to the message as race.toMessage() rather than as the text the
            // admin typed.
            targetPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceSetByAdmin")
                    .param("race", race.toMessage()));
            // A self-target gets only the raceSetByAdmin message, with no second confirmation.
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceSetConfirm")
                        .param("player", targetPlayerRef.getUsername())
                        .param("race", race.toMessage()));
            }
        }, world);
    }
}
