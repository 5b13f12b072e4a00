/*
 * Works like the cultivation event bus but identifies duelists only by UUID. Each event kind has
 * one static listener list, which the on… methods append to and the fire… methods hand to
 * EventListeners.dispatch. Three mutable pre events, for the challenge, the start and the payout,
 * gather cancels and value changes across all their listeners. The boolean fire methods then
 * report whether to go ahead, while the other five events are immutable records for listeners that
 * only react.
 */
package plugin.siren.API;


import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;


/**
 * Duel events, keyed by the players' UUIDs: challenge, start, decline, end and the wager payout.
 * A cancelled {@code Pre…} event stops the step; listeners may change the wager and the payout.
 */
public final class DuelEvents {

    /**
     * Private, because every member of the class is static.
     */
    private DuelEvents() {}

    /** How a duel ended. */
    public enum DuelEndReason {
        /**
         * DEFEATED, YIELDED and VOIDED are the only end reasons, so code switching on
         * DuelEndReason must handle all three.
         */
        DEFEATED,
        YIELDED,
        VOIDED
    }

    /**
     * wager has no range check here, so zero or a negative value passes through unchanged.
     */
    public record DuelChallengeEvent(UUID challenger, UUID challenged, int wager) {}

    public record DuelStartEvent(UUID challenger, UUID challenged, int wager) {}

    /**
     * Carries no wager, only the two UUIDs.
     */
    public record DuelDeclineEvent(UUID challenger, UUID challenged) {}

    /** {@code winner}/{@code loser} are the two sides; a VOIDED duel moves no qi and names the side it was voided for as the loser. */
    public record DuelEndEvent(UUID winner, UUID loser, int wager, DuelEndReason reason) {}

    /**
     * amount may differ from the wager in DuelEndEvent, because PreDuelPayoutEvent lets listeners
     * rewrite the sum before it moves.
     */
    public record DuelPayoutEvent(UUID winner, UUID loser, int amount) {}

    /** Before a challenge is sent; the wager may be changed. */
    public static final class PreDuelChallengeEvent {
        private final UUID challenger;
        private final UUID challenged;
        /**
         * Mutable: each listener sees the wager left by the one before and may set a new one.
         */
        private int wager;
        /**
         * Once set, it stays set, since no method clears it.
         */
        private boolean cancelled;

        public PreDuelChallengeEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        public UUID challenger() { return challenger; }
        public UUID challenged() { return challenged; }
        public int wager() { return wager; }
        /**
         * No bounds check, so a listener can set zero or a negative wager.
         */
        public void setWager(int wager) { this.wager = wager; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before an accepted challenge becomes a duel; the wager may be changed. */
    public static final class PreDuelStartEvent {
        private final UUID challenger;
        private final UUID challenged;
        private int wager;
        private boolean cancelled;

        /**
         * wager starts as the stake already agreed on, and listeners may raise it, lower it or
         * keep it.
         */
        public PreDuelStartEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        public UUID challenger() { return challenger; }
        public UUID challenged() { return challenged; }
        public int wager() { return wager; }
        public void setWager(int wager) { this.wager = wager; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before the wager moves from the loser to the winner; the amount may be changed. */
    public static final class PreDuelPayoutEvent {
        private final UUID winner;
        private final UUID loser;
        private int amount;
        private boolean cancelled;

        /**
         * The wager parameter seeds amount, so before any listener runs, the payout equals the
         * stake. Example: a wager of 50 and one listener that halves it leaves amount() at 25.
         */
        public PreDuelPayoutEvent(@Nonnull UUID winner, @Nonnull UUID loser, int wager) {
            this.winner = winner;
            this.loser = loser;
            this.amount = wager;
        }

        public UUID winner() { return winner; }
        public UUID loser() { return loser; }
        public int amount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * CopyOnWriteArrayList lists: dispatch iterates a snapshot, so a listener added from inside a
     * listener takes effect at the next fire.
     */
    private static final List<Consumer<PreDuelChallengeEvent>> PRE_CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelChallengeEvent>> CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDuelStartEvent>> PRE_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelStartEvent>> START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelDeclineEvent>> DECLINE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelEndEvent>> END = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDuelPayoutEvent>> PRE_PAYOUT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelPayoutEvent>> PAYOUT = new CopyOnWriteArrayList<>();

    public static void onPreDuelChallenge(@Nonnull Consumer<PreDuelChallengeEvent> listener) { PRE_CHALLENGE.add(listener); }
    public static void onDuelChallenge(@Nonnull Consumer<DuelChallengeEvent> listener) { CHALLENGE.add(listener); }
    public static void onPreDuelStart(@Nonnull Consumer<PreDuelStartEvent> listener) { PRE_START.add(listener); }
    public static void onDuelStart(@Nonnull Consumer<DuelStartEvent> listener) { START.add(listener); }
    public static void onDuelDecline(@Nonnull Consumer<DuelDeclineEvent> listener) { DECLINE.add(listener); }
    public static void onDuelEnd(@Nonnull Consumer<DuelEndEvent> listener) { END.add(listener); }
    public static void onPreDuelPayout(@Nonnull Consumer<PreDuelPayoutEvent> listener) { PRE_PAYOUT.add(listener); }
    public static void onDuelPayout(@Nonnull Consumer<DuelPayoutEvent> listener) { PAYOUT.add(listener); }

    /**
     * True unless some listener cancelled, and always true with no listeners. The challenge should
     * use wager() as read after this call.
     */
    public static boolean firePreDuelChallenge(@Nonnull PreDuelChallengeEvent event) {
        EventListeners.dispatch(PRE_CHALLENGE, event);
        return !event.isCancelled();
    }

    public static void fireDuelChallenge(@Nonnull DuelChallengeEvent event) { EventListeners.dispatch(CHALLENGE, event); }

    /**
     * Same rule as the challenge check: every listener runs, and the final cancel flag decides.
     */
    public static boolean firePreDuelStart(@Nonnull PreDuelStartEvent event) {
        EventListeners.dispatch(PRE_START, event);
        return !event.isCancelled();
    }

    public static void fireDuelStart(@Nonnull DuelStartEvent event) { EventListeners.dispatch(START, event); }

    public static void fireDuelDecline(@Nonnull DuelDeclineEvent event) { EventListeners.dispatch(DECLINE, event); }

    public static void fireDuelEnd(@Nonnull DuelEndEvent event) { EventListeners.dispatch(END, event); }

    /**
     * Every payout listener runs even after a cancel. The sum to move is amount() read after this
     * returns true, not the original wager.
     */
    public static boolean firePreDuelPayout(@Nonnull PreDuelPayoutEvent event) {
        EventListeners.dispatch(PRE_PAYOUT, event);
        return !event.isCancelled();
    }

    /**
     * Plain dispatch with no result.
     */
    public static void fireDuelPayout(@Nonnull DuelPayoutEvent event) { EventListeners.dispatch(PAYOUT, event); }
}
