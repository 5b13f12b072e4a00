/*
 * Runs an admin's cultivation, race and skill-point edits against one online player and reports
 * the outcome in chat. The apply method finds the admin's PlayerRef in the caller's store,
 * resolves the target from a blank, uuid or username identifier, and checks that the target has a
 * live entity reference. It then hands the work to run on the target's world executor. run looks
 * up the target's components, checks the request fields its action needs, changes the components
 * and has the managers recompute stats or the HUD. report then decides who gets which message. No
 * state is kept between calls.
 */
package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * Applies an admin's per-player action on the target player's own world thread and reports the
 * outcome as chat messages.
 *
 * <p>The target is resolved first, then the ECS reads/writes run inside {@code
 * CompletableFuture.runAsync(..., targetWorld)}.
 */
public final class AdminPlayerActions {

    /** Action ids. */
    public static final String SET_REALM = "setrealm";
    /**
     * run compares the action with these strings by String equality, so a request must match one
     * exactly, case included. Any other value reaches the default branch and does nothing, and the
     * admin gets no message.
     */
    public static final String SET_STAGE = "setstage";
    public static final String SET_QI = "setqi";
    public static final String SET_RACE = "setrace";
    public static final String GRANT_RACE_CHOICE = "grantracechoice";
    public static final String GRANT_SKILL_POINTS = "grantskillpoints";
    public static final String RESET = "reset";

    /**
     * One admin action against one player. {@code realm}/{@code stage}/{@code race} are names
     * ({@code null} for actions that do not take them); {@code qi} is the requested value
     * ({@code null} for non-qi actions).
     */
    public record Request(
            @Nonnull String action,
            @Nonnull String playerIdentifier,
            @Nullable String realm,
            @Nullable String stage,
            @Nullable String race,
            @Nullable Double qi) {}

    /**
     * The class holds only static members, so it has no instances.
     */
    private AdminPlayerActions() {}

    /**
     * Resolve {@code request.playerIdentifier()} (blank = the admin, else a username/uuid) and apply
     * the action on that player's world thread. Resolve failures, not-online targets, invalid input
     * and gate blocks are reported to the admin.
     */
    public static void apply(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Request request) {
        // When the caller's entity has no valid PlayerRef, the method returns silently because
        // there is no one to send a message to.
        PlayerRef adminPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (adminPlayerRef == null || !adminPlayerRef.isValid()) {
            return;
        }

        // resolveTarget returns null when nobody online matches, and that case is reported as
        // target-not-found with the raw identifier.
        PlayerRef targetPlayerRef = resolveTarget(adminPlayerRef, request.playerIdentifier());
        if (targetPlayerRef == null || !targetPlayerRef.isValid()) {
            adminPlayerRef.sendMessage(
                    Text.of("server.commands.cultivation.admin.playerMsg.targetNotFound")
                            .param("player", request.playerIdentifier()));
            return;
        }

        // A resolved PlayerRef can still lack a live entity reference. That gets its own
        // not-online message, separate from not-found, because the target has no store or world to
        // act in.
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        if (targetRef == null || !targetRef.isValid()) {
            adminPlayerRef.sendMessage(
                    Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return;
        }

        // This is compared by UUID, not by reference. A blank identifier returns adminPlayerRef
        // itself, so the UUIDs match and report sends only the target message.
        boolean targetingSelf = targetPlayerRef.getUuid().equals(adminPlayerRef.getUuid());
        // The store and world come from the target's reference and may differ from the admin's
        // store passed in. Every later read and write goes through targetStore.
        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();

        // Route onto the TARGET's own world thread - mutating the target's components is only safe
        // on that world's thread.
        CompletableFuture.runAsync(
                () -> run(request, adminPlayerRef, targetPlayerRef, targetStore, targetRef, targetingSelf),
                targetWorld);
    }

    /**
     * Resolve the target by uuid (if the identifier parses as one) or username, ignoring case; a
     * blank identifier means the admin themselves. Returns {@code null} when no such player is online.
     */
    @Nullable
    private static PlayerRef resolveTarget(
            @Nonnull PlayerRef adminPlayerRef, @Nonnull String identifier) {
        // Surrounding whitespace is dropped, so " Steve " and "Steve" resolve alike. A
        // whitespace-only identifier becomes blank and selects the admin.
        String trimmed = identifier.trim();
        if (trimmed.isEmpty()) {
            // Blank target = act on the admin themselves.
            return adminPlayerRef;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a uuid. A valid
            // uuid with no online player is not rejected; it falls through and is tried as a
            // username.
            PlayerRef byUuid = Universe.get().getPlayer(UUID.fromString(trimmed));
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
            // Not a uuid - resolve as a username below.
        }
        return Universe.get().getPlayerByUsername(trimmed, NameMatching.EXACT_IGNORE_CASE);
    }

    /** Performs the action. MUST be called on the target's own world thread (CompletableFuture.runAsync + targetWorld). */
    private static void run(
            @Nonnull Request request,
            @Nonnull PlayerRef adminPlayerRef,
            @Nonnull PlayerRef targetPlayerRef,
            @Nonnull Store<EntityStore> targetStore,
            @Nonnull Ref<EntityStore> targetRef,
            boolean targetingSelf) {
        // The target's CultivationComponent is read first for every action. If it is missing, the
        // method returns with no message to anyone, even for the race-choice and skill-point
        // grants that never use it.
        CultivationComponent cultivation =
                targetStore.getComponent(targetRef, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }

        switch (request.action()) {
            case SET_REALM -> {
                // The realm is looked up by name. A null result, including when the request
                // carries no realm, is reported to the admin as invalid and nothing changes.
                CultivationRealm realm = CultivationRealm.fromName(request.realm());
                if (realm == null) {
                    adminPlayerRef.sendMessage(
                            Text.of("server.commands.cultivation.admin.playerMsg.invalidRealm"));
                    return;
                }
                cultivation.setRealm(realm);
                // Realm stats are reapplied after setRealm so that derived stats follow the new
                // realm. Running them first would apply the old realm's values.
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.realmSetByAdmin")
                                .param("realm", Text.of(realm.getTranslationKey())),
                        Text.of("server.commands.cultivation.admin.playerMsg.realmSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("realm", Text.of(realm.getTranslationKey())));
            }
            case SET_STAGE -> {
                CultivationStage stage = CultivationStage.fromName(request.stage());
                if (stage == null) {
                    adminPlayerRef.sendMessage(
                            Text.of("server.commands.cultivation.admin.playerMsg.invalidStage"));
                    return;
                }
                cultivation.setStage(stage);
                // Realm stats are recomputed from the component after the stage changes, in the
                // same order as SET_REALM.
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.stageSetByAdmin")
                                .param("stage", Text.of(stage.getTranslationKey())),
                        Text.of("server.commands.cultivation.admin.playerMsg.stageSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("stage", Text.of(stage.getTranslationKey())));
            }
            case SET_QI -> {
                Double requested = request.qi();
                // A missing or negative qi is rejected, but zero is allowed. For example, -5 is
                // reported as invalid qi and leaves the component unchanged.
                if (requested == null || requested < 0.0) {
                    adminPlayerRef.sendMessage(
                            Text.of("server.commands.cultivation.admin.playerMsg.invalidQi"));
                    return;
                }
                // The double is narrowed to float before storing, and the messages truncate it to
                // int. A request of 12.9 stores 12.9f but reports "12". Only the HUD is refreshed
                // here, not realm stats.
                float qi = requested.floatValue();
                cultivation.setQi(qi);
                CultivationManager.refreshHud(targetStore, targetRef, cultivation);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.qiSetByAdmin")
                                .param("qi", String.valueOf((int) qi)),
                        Text.of("server.commands.cultivation.admin.playerMsg.qiSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("qi", String.valueOf((int) qi)));
            }
            case SET_RACE -> {
                RaceComponent raceComponent =
                        targetStore.getComponent(targetRef, RaceComponent.getComponentType());
                // A target without a RaceComponent is skipped silently, with no message to the
                // admin.
                if (raceComponent == null) {
                    return;
                }
                PlayerRace race = PlayerRace.fromName(request.race());
                if (race == null) {
                    adminPlayerRef.sendMessage(
                            Text.of("server.commands.cultivation.admin.playerMsg.invalidRace"));
                    return;
                }
                // When the config's admin bypass is on, the eligibility check is skipped.
                // Otherwise RaceManager decides against the target's current cultivation, and a
                // refusal is reported to the admin without changing anything.
                RaceSystemConfig raceSystemConfig = Cultivation.getRaceSystemConfig().get();
                if (!raceSystemConfig.isRaceAdminBypassesRealmGate()
                        && !RaceManager.isEligibleForRaceSelection(cultivation, race)) {
                    adminPlayerRef.sendMessage(
                            Text.of("server.commands.cultivation.admin.playerMsg.raceGateBlocked")
                                    .param("player", targetPlayerRef.getUsername()));
                    return;
                }
                // The race is written only after the name and gate checks pass, so a refused
                // request leaves the RaceComponent as it was.
                RaceManager.adminSetRace(targetStore, targetRef, raceComponent, cultivation, race);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.raceSetByAdmin")
                                .param("race", race.toMessage()),
                        Text.of("server.commands.cultivation.admin.playerMsg.raceSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("race", race.toMessage()));
            }
            case GRANT_RACE_CHOICE -> {
                RaceComponent raceComponent =
                        targetStore.getComponent(targetRef, RaceComponent.getComponentType());
                if (raceComponent == null) {
                    return;
                }
                // Exactly one race choice is granted. The "amount" in both messages is the literal
                // "1", so it must change together with this argument.
                RaceManager.grantRaceChoice(raceComponent, 1);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGranted")
                                .param("amount", "1"),
                        Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGrantConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("amount", "1"));
            }
            case GRANT_SKILL_POINTS -> {
                SkillTreeComponent skillTree =
                        targetStore.getComponent(targetRef, SkillTreeComponent.getComponentType());
                if (skillTree == null) {
                    return;
                }
                // Exactly one point is added. As with race choices, the message amount is a
                // separate literal that has to be kept in step with this value.
                skillTree.addPoints(1);
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.skillPointsGranted")
                                .param("amount", "1"),
                        Text.of(
                                        "server.commands.cultivation.admin.playerMsg.skillPointsGrantConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("amount", "1"));
            }
            case RESET -> {
                // Realm, stage and qi are all set back to the starting values before stats are
                // reapplied, so the recomputed stats match the baseline realm and stage.
                cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
                cultivation.setStage(CultivationStage.EARLY);
                cultivation.setQi(0f);
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                CultivationStateComponent state =
                        targetStore.getComponent(targetRef, CultivationStateComponent.getComponentType());
                // Breakthrough progress is cleared only when the state component exists. If it is
                // missing, the rest of the reset still goes ahead and is reported.
                if (state != null) {
                    state.resetBreakthroughProgress();
                }
                report(
                        adminPlayerRef,
                        targetPlayerRef,
                        targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.resetByAdmin"),
                        Text.of("server.commands.cultivation.admin.playerMsg.resetConfirm")
                                .param("player", targetPlayerRef.getUsername()));
            }
            // An unknown id still passed the cultivation lookup above, but it changes nothing and
            // sends no message.
            default -> {
                // Unknown action id - nothing to do.
            }
        }
    }

    /** Sends {@code toTarget} to the player and, when targeting someone else, {@code toAdmin} to the admin. */
    private static void report(
            @Nonnull PlayerRef adminPlayerRef,
            @Nonnull PlayerRef targetPlayerRef,
            boolean targetingSelf,
            @Nonnull Message toTarget,
            @Nonnull Message toAdmin) {
        // The target always receives toTarget. When the admin targets themselves, they are the
        // target, so they get that one message and never the confirmation.
        targetPlayerRef.sendMessage(toTarget);
        if (!targetingSelf) {
            // The admin confirmation names the target and exists only for actions on someone else,
            // so duplicates are avoided.
            adminPlayerRef.sendMessage(toAdmin);
        }
    }
}
