/*
 * Keeps static listener lists for technique casting, technique learning and sword flight, and
 * fires events to them through EventListeners.dispatch. Casting and learning each have a mutable
 * Pre… class, whose cancel flag firePre… reads back after dispatch, followed by a record for the
 * finished change. Flight start and stop are records only, so they cannot be vetoed. The cast
 * pre-event also lets listeners rewrite qiCost, and that change only takes effect if the caller
 * reads qiCost() back after firePreTechniqueActivate returns.
 */
package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;


/**
 * The technique event bus: casting, learning and sword flight. Post-events are announced with
 * {@code on…} listeners after the change; {@code Pre…} events fire before it and may be cancelled
 * or adjusted by their listeners. Listeners run synchronously on the firing thread.
 */
public final class TechniqueEvents {

    /**
     * Static-only holder with no instances.
     */
    private TechniqueEvents() {}

    /** Why a sword flight ended. */
    public enum FlightStopReason { QI_EXHAUSTED, DEATH, LANDED }

    // ------------------------------------------------------------------
    //  Event types
    // ------------------------------------------------------------------

    public record TechniqueActivateEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId, float qiCost) {}

    /**
     * player is nullable in all four records, so listeners must null-check it before messaging
     * anyone.
     */
    public record TechniqueLearnEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId) {}

    public record FlightStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player) {}

    /**
     * reason gives which of QI_EXHAUSTED, DEATH or LANDED ended the flight, and FlightStartEvent
     * has no matching field.
     */
    public record FlightStopEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, FlightStopReason reason) {}

    /** Before a technique is cast, after its checks passed; the qi cost may be adjusted. */
    public static final class PreTechniqueActivateEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        /**
         * Non-final so listeners can change it, and each setQiCost call overwrites the previous
         * one. Example: if the event is built with 20, one listener sets 15 and a later one sets
         * 10, the value read after dispatch is 10.
         */
        private float qiCost;
        private boolean cancelled;

        public PreTechniqueActivateEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                         @Nonnull String techniqueId, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
            this.qiCost = qiCost;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public String techniqueId() { return techniqueId; }
        public float qiCost() { return qiCost; }
        /**
         * Stores any float as given, with no clamping, so zero or negative values pass through.
         */
        public void setQiCost(float qiCost) { this.qiCost = qiCost; }
        /**
         * Sets the flag for good, because nothing clears it, so a later listener cannot un-cancel
         * the cast.
         */
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before a manual teaches a technique the cultivator does not know yet. */
    public static final class PreTechniqueLearnEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        private boolean cancelled;

        public PreTechniqueLearnEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, @Nonnull String techniqueId) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public String techniqueId() { return techniqueId; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    // ------------------------------------------------------------------
    //  Listeners
    // ------------------------------------------------------------------

    private static final List<Consumer<PreTechniqueActivateEvent>> PRE_TECHNIQUE_ACTIVATE = new CopyOnWriteArrayList<>();
    /**
     * There is one CopyOnWriteArrayList per event type, and because adding copies the array, a
     * registration made during a dispatch leaves that dispatch's iteration unchanged.
     */
    private static final List<Consumer<TechniqueActivateEvent>> TECHNIQUE_ACTIVATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreTechniqueLearnEvent>> PRE_TECHNIQUE_LEARN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TechniqueLearnEvent>> TECHNIQUE_LEARN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FlightStartEvent>> FLIGHT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FlightStopEvent>> FLIGHT_STOP = new CopyOnWriteArrayList<>();

    public static void onPreTechniqueActivate(@Nonnull Consumer<PreTechniqueActivateEvent> listener) { PRE_TECHNIQUE_ACTIVATE.add(listener); }
    public static void onTechniqueActivate(@Nonnull Consumer<TechniqueActivateEvent> listener) { TECHNIQUE_ACTIVATE.add(listener); }
    public static void onPreTechniqueLearn(@Nonnull Consumer<PreTechniqueLearnEvent> listener) { PRE_TECHNIQUE_LEARN.add(listener); }
    public static void onTechniqueLearn(@Nonnull Consumer<TechniqueLearnEvent> listener) { TECHNIQUE_LEARN.add(listener); }
    public static void onFlightStart(@Nonnull Consumer<FlightStartEvent> listener) { FLIGHT_START.add(listener); }
    public static void onFlightStop(@Nonnull Consumer<FlightStopEvent> listener) { FLIGHT_STOP.add(listener); }

    // ------------------------------------------------------------------
    //  Firing
    // ------------------------------------------------------------------

    /** @return {@code true} to go ahead, {@code false} if a listener cancelled the cast */
    public static boolean firePreTechniqueActivate(@Nonnull PreTechniqueActivateEvent event) {
        // Runs the listeners first and checks the flag afterwards, so the result counts a cancel
        // from any listener that ran.
        EventListeners.dispatch(PRE_TECHNIQUE_ACTIVATE, event);
        return !event.isCancelled();
    }

    public static void fireTechniqueActivate(@Nonnull TechniqueActivateEvent event) { EventListeners.dispatch(TECHNIQUE_ACTIVATE, event); }

    /** @return {@code true} to go ahead, {@code false} if a listener cancelled the learning */
    public static boolean firePreTechniqueLearn(@Nonnull PreTechniqueLearnEvent event) {
        // Follows the same pattern as the cast, where false means some listener called cancel() on
        // the learn event.
        EventListeners.dispatch(PRE_TECHNIQUE_LEARN, event);
        return !event.isCancelled();
    }

    public static void fireTechniqueLearn(@Nonnull TechniqueLearnEvent event) { EventListeners.dispatch(TECHNIQUE_LEARN, event); }
    /**
     * Flight events only notify listeners, because there is no Pre… stage that could stop a flight
     * from starting or ending.
     */
    public static void fireFlightStart(@Nonnull FlightStartEvent event) { EventListeners.dispatch(FLIGHT_START, event); }
    public static void fireFlightStop(@Nonnull FlightStopEvent event) { EventListeners.dispatch(FLIGHT_STOP, event); }
}
