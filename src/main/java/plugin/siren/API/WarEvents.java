/*
 * Keeps static listener lists for sect war events and passes each fired event to
 * EventListeners.dispatch. A war declaration and a siege capture each have a mutable Pre… class,
 * checked by firePre… after dispatch, and a record for after the change. A failed siege has only a
 * record, so it cannot be vetoed. The declaration pre-event also carries the siege window in
 * milliseconds, which listeners may replace.
 */
package plugin.siren.API;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.War.Siege;

/** Sect war events: declarations, captures and failed sieges. */
public final class WarEvents {

    /** Why a siege ended without a capture. */
    public enum SiegeFailReason {
        LAPSED,
        DEFENDER_GONE
    }

    /** Before a siege starts; the window may be changed, or the declaration cancelled. */
    public static final class PreWarDeclareEvent {
        private final Sect attacker;
        private final Sect defender;
        /**
         * Non-final so listeners can adjust it, but only setWindowMillis clamps, and the
         * constructor keeps the value it is given.
         */
        private long windowMillis;
        private boolean cancelled;

        public PreWarDeclareEvent(Sect attacker, Sect defender, long windowMillis) {
            this.attacker = attacker;
            this.defender = defender;
            this.windowMillis = windowMillis;
        }

        public Sect attacker() { return attacker; }

        public Sect defender() { return defender; }

        public long windowMillis() { return windowMillis; }

        /**
         * Clamps negatives to zero, so setWindowMillis(-5000) stores 0 and setWindowMillis(60000)
         * stores 60000.
         */
        public void setWindowMillis(long windowMillis) { this.windowMillis = Math.max(0L, windowMillis); }

        /**
         * This is one-way, since no method clears the flag once it is set.
         */
        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }
    }

    public record WarDeclareEvent(Sect attacker, Sect defender, Siege siege) {
    }

    /** Before a held siege takes the hall; cancelling leaves the siege running. */
    public static final class PreSiegeCaptureEvent {
        private final Sect attacker;
        private final Sect defender;
        /**
         * Holds the Siege reference passed in, because this class makes no copy of it.
         */
        private final Siege siege;
        private boolean cancelled;

        public PreSiegeCaptureEvent(Sect attacker, Sect defender, Siege siege) {
            this.attacker = attacker;
            this.defender = defender;
            this.siege = siege;
        }

        public Sect attacker() { return attacker; }

        public Sect defender() { return defender; }

        public Siege siege() { return siege; }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }
    }

    public record SiegeCaptureEvent(Sect attacker, Sect defender, Siege siege) {
    }

    /**
     * Unlike the other war events, it carries only the siege and a reason, not the two sects.
     */
    public record SiegeFailEvent(Siege siege, SiegeFailReason reason) {
    }

    /**
     * Listeners are only ever appended, and CopyOnWriteArrayList lets an add happen while another
     * thread iterates without disturbing that iteration.
     */
    private static final List<Consumer<PreWarDeclareEvent>> PRE_DECLARE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WarDeclareEvent>> DECLARE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSiegeCaptureEvent>> PRE_CAPTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeCaptureEvent>> CAPTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeFailEvent>> FAIL = new CopyOnWriteArrayList<>();

    private WarEvents() {
    }

    public static void onPreWarDeclare(@Nonnull Consumer<PreWarDeclareEvent> listener) {
        PRE_DECLARE.add(listener);
    }

    /**
     * Reads isCancelled only after dispatch returns, so a cancel from any listener that ran
     * counts. The window the listeners settled on is then available from event.windowMillis().
     */
    public static boolean firePreWarDeclare(@Nonnull PreWarDeclareEvent event) {
        EventListeners.dispatch(PRE_DECLARE, event);
        return !event.isCancelled();
    }

    public static void onWarDeclare(@Nonnull Consumer<WarDeclareEvent> listener) {
        DECLARE.add(listener);
    }

    public static void fireWarDeclare(@Nonnull WarDeclareEvent event) {
        EventListeners.dispatch(DECLARE, event);
    }

    public static void onPreSiegeCapture(@Nonnull Consumer<PreSiegeCaptureEvent> listener) {
        PRE_CAPTURE.add(listener);
    }

    /**
     * Returns true when no listener called cancel(), and false otherwise.
     */
    public static boolean firePreSiegeCapture(@Nonnull PreSiegeCaptureEvent event) {
        EventListeners.dispatch(PRE_CAPTURE, event);
        return !event.isCancelled();
    }

    public static void onSiegeCapture(@Nonnull Consumer<SiegeCaptureEvent> listener) {
        CAPTURE.add(listener);
    }

    public static void fireSiegeCapture(@Nonnull SiegeCaptureEvent event) {
        EventListeners.dispatch(CAPTURE, event);
    }

    public static void onSiegeFail(@Nonnull Consumer<SiegeFailEvent> listener) {
        FAIL.add(listener);
    }

    public static void fireSiegeFail(@Nonnull SiegeFailEvent event) {
        EventListeners.dispatch(FAIL, event);
    }
}
