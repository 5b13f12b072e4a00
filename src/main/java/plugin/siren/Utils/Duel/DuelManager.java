/*
 * Tracks pending duel challenges and active duels in two static concurrent maps. challenge stores
 * an entry keyed first by the challenged player and then by the challenger, and accept moves that
 * entry into ACTIVE, indexed under both players. decline, voidDuel and endDuel remove entries,
 * while challenge and accept first sweep out expired challenges and stale duels. Pre-events let
 * listeners cancel an action or change its wager, and post-events announce the outcome. payout
 * takes qi from the loser on the loser's world, then gives the winner only the amount actually
 * taken, on the winner's world.
 */
package plugin.siren.Utils.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Duel rules: challenge → accept → fight, with an optional qi wager paid out to the winner.
 */
public final class DuelManager {

    /** Result of a duel-state transition. */
    public enum Result {
        /**
         * DISABLED is also returned when a listener cancels the pre-challenge event, and
         * NO_CHALLENGE when a listener cancels the pre-start event.
         */
        SUCCESS,
        DISABLED,
        SELF,
        ALREADY_DUELING,
        TARGET_DUELING,
        WAGER_TOO_HIGH,
        NO_CHALLENGE,
        NOT_DUELING
    }

    /** An active duel: who the player is fighting and the qi wagered. */
    public record Duel(UUID opponent, int wager, long startedMillis) {}

    /**
     * The wager is fixed when the challenge is issued, and expiryMillis is an absolute wall-clock
     * time.
     */
    private record Challenge(int wager, long expiryMillis) {}

    /** challenged player → (challenger → pending challenge). */
    private static final Map<UUID, Map<UUID, Challenge>> CHALLENGES = new ConcurrentHashMap<>();
    /** uuid → active duel involving them (both sides of every duel are indexed). */
    private static final Map<UUID, Duel> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Has only static members and is never instantiated.
     */
    private DuelManager() {
    }

    /**
     * Reads the config on every call, so toggling duels takes effect on the next call.
     */
    public static boolean isEnabled() {
        return Cultivation.getDuelConfig().get().isDuelsEnabled();
    }

    /**
     * Issue a challenge from {@code challenger} to {@code challenged}.
     */
    public static synchronized Result challenge(UUID challenger, UUID challenged, int wager) {
        if (!isEnabled()) return Result.DISABLED;
        if (challenger.equals(challenged)) return Result.SELF;
        // The sweep runs before the ACTIVE checks, so a duel with an offline player or one past
        // its time limit does not block a new challenge.
        sweepStale();
        if (ACTIVE.containsKey(challenger)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenged)) return Result.TARGET_DUELING;
        // A negative wager is raised to 0 before listeners see it, and is clamped again after they
        // may have changed it.
        DuelEvents.PreDuelChallengeEvent pre =
                new DuelEvents.PreDuelChallengeEvent(challenger, challenged, Math.max(0, wager));
        if (!DuelEvents.firePreDuelChallenge(pre)) return Result.DISABLED;
        wager = Math.max(0, pre.wager());
        int max = Cultivation.getDuelConfig().get().getDuelMaxWager();
        // A max of 0 or less means there is no cap. With max 100, a wager of 150 returns
        // WAGER_TOO_HIGH; the check applies to the wager after listeners have run.
        if (max > 0 && wager > max) return Result.WAGER_TOO_HIGH;

        // The configured seconds become milliseconds, so an expiry of 30 seconds gives now +
        // 30000.
        long expiry = System.currentTimeMillis()
                + (long) (Cultivation.getDuelConfig().get().getDuelChallengeExpirySeconds() * 1000f);
        // A repeat challenge from the same challenger replaces the earlier one, resetting its
        // wager and expiry; different challengers can be pending at the same time.
        CHALLENGES.computeIfAbsent(challenged, k -> new ConcurrentHashMap<>())
                .put(challenger, new Challenge(wager, expiry));
        DuelEvents.fireDuelChallenge(new DuelEvents.DuelChallengeEvent(challenger, challenged, wager));
        return Result.SUCCESS;
    }

    /**
     * Accept a pending challenge from {@code challenger} issued to {@code challenged}.
     */
    public static synchronized Result accept(UUID challenged, UUID challenger) {
        if (!isEnabled()) return Result.DISABLED;
        sweepStale();
        // Here the accepting side is the one checked for ALREADY_DUELING, and the challenger for
        // TARGET_DUELING.
        if (ACTIVE.containsKey(challenged)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenger)) return Result.TARGET_DUELING;

        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        Challenge challenge = mine == null ? null : mine.get(challenger);
        // Checks against the current time again, because a challenge can expire after the sweep;
        // an expired one is removed here as well.
        if (challenge == null || challenge.expiryMillis() < System.currentTimeMillis()) {
            if (mine != null) mine.remove(challenger);
            return Result.NO_CHALLENGE;
        }
        // The challenge is removed before the pre-start event, so a cancelled start still uses it
        // up.
        mine.remove(challenger);

        DuelEvents.PreDuelStartEvent pre =
                new DuelEvents.PreDuelStartEvent(challenger, challenged, challenge.wager());
        if (!DuelEvents.firePreDuelStart(pre)) return Result.NO_CHALLENGE;
        int wager = Math.max(0, pre.wager());
        long now = System.currentTimeMillis();
        // Both players are indexed, each Duel naming the other player and sharing the same wager
        // and start time.
        ACTIVE.put(challenged, new Duel(challenger, wager, now));
        ACTIVE.put(challenger, new Duel(challenged, wager, now));
        DuelEvents.fireDuelStart(new DuelEvents.DuelStartEvent(challenger, challenged, wager));
        return Result.SUCCESS;
    }

    /**
     * Decline a pending challenge.
     */
    public static synchronized Result decline(UUID challenged, UUID challenger) {
        // Does not check whether duels are enabled and does not sweep, so a challenge that has
        // expired but not yet been swept can still be declined.
        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        if (mine == null || mine.remove(challenger) == null) return Result.NO_CHALLENGE;
        DuelEvents.fireDuelDecline(new DuelEvents.DuelDeclineEvent(challenger, challenged));
        return Result.SUCCESS;
    }

    /**
     * @return the active duel {@code uuid} is in, or null.
     */
    @Nullable
    public static Duel getDuel(UUID uuid) {
        return ACTIVE.get(uuid);
    }

    /**
     * Voids duels where one side is offline or that ran past
     * {@code Duel-Max-Duration-Seconds}, and drops expired challenges.
     */
    public static synchronized void sweepStale() {
        long now = System.currentTimeMillis();
        long maxMs = (long) (Cultivation.getDuelConfig().get().getDuelMaxDurationSeconds() * 1000f);
        // Iterates over a copy because voidDuel removes entries from ACTIVE. The second side of a
        // voided duel is then already gone, so voidDuel returns at once for it and each duel ends
        // only once.
        for (Map.Entry<UUID, Duel> entry : Map.copyOf(ACTIVE).entrySet()) {
            UUID uuid = entry.getKey();
            Duel duel = entry.getValue();
            // A max duration of 0 or less turns the time limit off. With a limit of 300 seconds, a
            // duel started 301000 ms ago counts as stale.
            boolean stale = (maxMs > 0 && now - duel.startedMillis() > maxMs)
                    || !isOnline(uuid)
                    || !isOnline(duel.opponent());
            if (stale) voidDuel(uuid);
        }
        // Drop challenges nobody answered in time.
        for (Map<UUID, Challenge> byChallenger : CHALLENGES.values()) {
            byChallenger.values().removeIf(c -> c.expiryMillis() < now);
        }
        // Removes inner maps that are now empty so that CHALLENGES does not keep empty entries for
        // players.
        CHALLENGES.values().removeIf(Map::isEmpty);
    }

    /**
     * Ends the duel {@code uuid} is in with no qi transfer, tells both sides and fires a
     * {@code VOIDED} end event.
     */
    public static synchronized void voidDuel(UUID uuid) {
        // Returns early when the player is in no duel, so a repeated call does nothing. No qi
        // moves, and the end event names the opponent first.
        Duel duel = ACTIVE.remove(uuid);
        if (duel == null) return;
        ACTIVE.remove(duel.opponent());
        notifyVoided(uuid);
        notifyVoided(duel.opponent());
        DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(duel.opponent(), uuid, duel.wager(),
                DuelEvents.DuelEndReason.VOIDED));
    }

    /**
     * Skips players who are offline or whose reference is no longer valid.
     */
    private static void notifyVoided(UUID uuid) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        if (pr != null && pr.isValid()) pr.sendMessage(Text.of("server.cultivation.duel.playerMsg.voided"));
    }

    private static boolean isOnline(UUID uuid) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        return pr != null && pr.isValid();
    }

    /**
     * Clears the duel {@code uuid} is in, for both sides.
     * Returns the duel that was cleared, or null.
     */
    @Nullable
    public static synchronized Duel endDuel(UUID uuid) {
        // Fires no event and makes no payout; the returned Duel carries the wager the caller needs
        // for payout.
        Duel duel = ACTIVE.remove(uuid);
        if (duel != null) ACTIVE.remove(duel.opponent());
        return duel;
    }

    /**
     * Moves the wagered qi from the loser to the winner; the winner gets only what the
     * loser actually had.
     */
    public static void payout(UUID winner, UUID loser, int wager) {
        // Not synchronized. A listener can cancel the payout or change its amount, and an amount
        // of 0 or less stops it.
        DuelEvents.PreDuelPayoutEvent pre =
                new DuelEvents.PreDuelPayoutEvent(winner, loser, wager);
        if (!DuelEvents.firePreDuelPayout(pre)) return;
        wager = pre.amount();
        if (wager <= 0) return;
        // The credit waits for the debit to finish. If the wager is 50 and the loser has 30 qi,
        // the debit is 30 and the winner receives 30.
        debitQi(loser, wager).thenAccept(actuallyLost -> {
            if (actuallyLost > 0) {
                creditQi(winner, actuallyLost);
                DuelEvents.fireDuelPayout(new DuelEvents.DuelPayoutEvent(winner, loser, actuallyLost));
            }
        });
    }

    /**
     * Returns 0 without doing anything when the loser is offline or has no valid reference.
     * Otherwise the change runs on the loser's World, which serves as the executor.
     */
    private static java.util.concurrent.CompletableFuture<Integer> debitQi(UUID uuid, int wager) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        if (pr == null || !pr.isValid()) return java.util.concurrent.CompletableFuture.completedFuture(0);
        Ref<EntityStore> ref = pr.getReference();
        if (ref == null || !ref.isValid()) return java.util.concurrent.CompletableFuture.completedFuture(0);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
                    if (comp == null) return 0;
                    // The cast truncates, so a player with 30.7 qi facing a wager of 50 loses 30.
                    int debit = (int) Math.min(wager, comp.getQi());
                    comp.setQi(comp.getQi() - debit);
                    CultivationManager.refreshHud(store, ref, comp);
                    if (pr.isValid()) pr.sendMessage(Text.of("server.cultivation.duel.playerMsg.lostQi").param("qi", String.valueOf(debit)));
                    return debit;
                }, world);
    }

    /**
     * Runs without returning a future, on the winner's world, and does nothing when the winner is
     * offline or has no valid reference.
     */
    private static void creditQi(UUID uuid, int amount) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        if (pr == null || !pr.isValid()) return;
        Ref<EntityStore> ref = pr.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture.runAsync(() -> {
            CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
            if (comp == null) return;
            comp.setQi(comp.getQi() + amount);
            CultivationManager.refreshHud(store, ref, comp);
            if (pr.isValid()) pr.sendMessage(Text.of("server.cultivation.duel.playerMsg.wonQi").param("qi", String.valueOf(amount)));
        }, world);
    }
}
