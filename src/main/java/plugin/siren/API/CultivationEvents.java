/*
 * Keeps one static listener list per event kind. The on… methods append to a list, and the fire…
 * methods pass that list and the event to EventListeners.dispatch, which calls the listeners in
 * registration order. Each pre event is a mutable holder, and one instance goes through every
 * listener of a dispatch. A cancel or a changed value from an earlier listener is therefore what
 * later listeners see, and the boolean fire methods turn the final cancel flag into a go-ahead
 * answer. Post events are immutable records that only report, and the static lists are shared by
 * the whole server process.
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

import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.SkillTree.SkillNode;

/**
 * The cultivation event bus: meditation, rituals, realm and stage changes, skill unlocks, Life-Bound
 * levels, race changes and respecs. Post-events are announced with {@code on…} listeners after the
 * change; {@code Pre…} events fire before it and may be cancelled or adjusted by their listeners.
 * Listeners run synchronously on the firing thread.
 */
public final class CultivationEvents {

    /**
     * Private, so the class is used only through its static members and holds no instance state.
     */
    private CultivationEvents() {}

    /** Why meditation ended. */
    public enum MeditationStopReason { COMMAND, MOVEMENT }

    /** The rituals channelled while meditating. */
    public enum RitualType { BREAKTHROUGH, ADVANCEMENT, REFINEMENT }

    // ------------------------------------------------------------------
    //  Event types
    // ------------------------------------------------------------------

    public record MeditationStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player) {}

    /**
     * reason is one of the two MeditationStopReason values, COMMAND or MOVEMENT, so listeners can
     * branch on why meditation ended.
     */
    public record MeditationStopEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, MeditationStopReason reason) {}

    /**
     * newRealm is the realm reached, not the one left. A listener that needs the previous realm
     * must track it itself.
     */
    public record BreakthroughEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm newRealm) {}

    /**
     * newStage is the stage after advancing. AdvancementEvent and DemotionEvent have the same
     * shape, so only the list a listener joined tells the direction.
     */
    public record AdvancementEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationStage newStage) {}

    public record DemotionEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationStage newStage) {}

    public record SkillUnlockEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, SkillNode node) {}

    /**
     * Unlike the other records, the player field here is named owner, and newLevel is the level
     * after the increase.
     */
    public record LifeBoundLevelUpEvent(Ref<EntityStore> ref, @Nullable PlayerRef owner, int newLevel) {}

    public record RaceChangeEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, PlayerRace newRace) {}

    /**
     * type is one of BREAKTHROUGH, ADVANCEMENT or REFINEMENT. This class offers no cancellable
     * counterpart for rituals, so listeners can only react to one.
     */
    public record RitualStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, RitualType type) {}

    /**
     * refundedPoints is a plain int with no range check in this class.
     */
    public record RespecEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, int refundedPoints) {}

    /** Before meditation starts; cancelling keeps the player out of meditation. */
    public static final class PreMeditationStartEvent {
        /**
         * ref and player are fixed at construction, and only the cancel flag can change
         * afterwards.
         */
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Starts false and can only be set, never cleared. Once any listener cancels, the event
         * stays cancelled for the rest of the dispatch, though later listeners still run.
         */
        private boolean cancelled;

        /**
         * player may be null, so listeners must check player() before using it.
         */
        public PreMeditationStartEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before meditation stops; cancelling keeps the player meditating. */
    public static final class PreMeditationStopEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * reason is final, so listeners can read why meditation is stopping but cannot change it;
         * they can only cancel.
         */
        private final MeditationStopReason reason;
        private boolean cancelled;

        public PreMeditationStopEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                      @Nonnull MeditationStopReason reason) {
            this.ref = ref;
            this.player = player;
            this.reason = reason;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public MeditationStopReason reason() { return reason; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before a skill-tree respec; listeners may cancel it or change the refunded points. */
    public static final class PreRespecEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Not final, because listeners rewrite it through setRefundedPoints, and each listener
         * sees the value left by the one before.
         */
        private int refundedPoints;
        private boolean cancelled;

        /**
         * refundedPoints is the proposed refund before any listener has run.
         */
        public PreRespecEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, int refundedPoints) {
            this.ref = ref;
            this.player = player;
            this.refundedPoints = refundedPoints;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public int refundedPoints() { return refundedPoints; }
        /**
         * Accepts any int, including zero or a negative number. Example: with listeners A then B
         * and a starting value of 20, A sets 10 and B sets refundedPoints() + 5, which leaves 15
         * on the event.
         */
        public void setRefundedPoints(int refundedPoints) { this.refundedPoints = refundedPoints; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    // ------------------------------------------------------------------
    //  Listeners
    // ------------------------------------------------------------------

    private static final List<Consumer<PreMeditationStartEvent>> PRE_MEDITATION_START = new CopyOnWriteArrayList<>();
    /**
     * Like every list here, a CopyOnWriteArrayList: each add copies the array while dispatch
     * iterates a snapshot. A listener registered during a dispatch therefore runs only from the
     * next fire on.
     */
    private static final List<Consumer<MeditationStartEvent>> MEDITATION_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreMeditationStopEvent>> PRE_MEDITATION_STOP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<MeditationStopEvent>> MEDITATION_STOP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BreakthroughEvent>> BREAKTHROUGH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AdvancementEvent>> ADVANCEMENT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DemotionEvent>> DEMOTION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SkillUnlockEvent>> SKILL_UNLOCK = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LifeBoundLevelUpEvent>> LIFE_BOUND_LEVEL_UP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RaceChangeEvent>> RACE_CHANGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RitualStartEvent>> RITUAL_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRespecEvent>> PRE_RESPEC = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RespecEvent>> RESPEC = new CopyOnWriteArrayList<>();

    /**
     * Appends without checking for duplicates, so a listener registered twice runs twice per fire.
     * Registration order is run order.
     */
    public static void onPreMeditationStart(@Nonnull Consumer<PreMeditationStartEvent> listener) { PRE_MEDITATION_START.add(listener); }
    public static void onMeditationStart(@Nonnull Consumer<MeditationStartEvent> listener) { MEDITATION_START.add(listener); }
    public static void onPreMeditationStop(@Nonnull Consumer<PreMeditationStopEvent> listener) { PRE_MEDITATION_STOP.add(listener); }
    public static void onMeditationStop(@Nonnull Consumer<MeditationStopEvent> listener) { MEDITATION_STOP.add(listener); }
    public static void onBreakthrough(@Nonnull Consumer<BreakthroughEvent> listener) { BREAKTHROUGH.add(listener); }
    public static void onAdvancement(@Nonnull Consumer<AdvancementEvent> listener) { ADVANCEMENT.add(listener); }
    public static void onDemotion(@Nonnull Consumer<DemotionEvent> listener) { DEMOTION.add(listener); }
    public static void onSkillUnlock(@Nonnull Consumer<SkillUnlockEvent> listener) { SKILL_UNLOCK.add(listener); }
    public static void onLifeBoundLevelUp(@Nonnull Consumer<LifeBoundLevelUpEvent> listener) { LIFE_BOUND_LEVEL_UP.add(listener); }
    public static void onRaceChange(@Nonnull Consumer<RaceChangeEvent> listener) { RACE_CHANGE.add(listener); }
    public static void onRitualStart(@Nonnull Consumer<RitualStartEvent> listener) { RITUAL_START.add(listener); }
    public static void onPreRespec(@Nonnull Consumer<PreRespecEvent> listener) { PRE_RESPEC.add(listener); }
    public static void onRespec(@Nonnull Consumer<RespecEvent> listener) { RESPEC.add(listener); }

    // ------------------------------------------------------------------
    //  Firing
    // ------------------------------------------------------------------

    /** @return {@code true} to go ahead, {@code false} if a listener cancelled the start */
    public static boolean firePreMeditationStart(@Nonnull PreMeditationStartEvent event) {
        // Every pre-start listener runs even after one cancels, because dispatch does not look at
        // the flag. A listener that throws is logged, and any cancel it made before throwing still
        // counts.
        EventListeners.dispatch(PRE_MEDITATION_START, event);
        // True when no listener cancelled, which includes the case where no listener is
        // registered.
        return !event.isCancelled();
    }

    /**
     * Returns nothing, so record listeners cannot influence the outcome. With an empty list it
     * does nothing.
     */
    public static void fireMeditationStart(@Nonnull MeditationStartEvent event) { EventListeners.dispatch(MEDITATION_START, event); }

    /** @return {@code true} to go ahead, {@code false} if a listener cancelled the stop */
    public static boolean firePreMeditationStop(@Nonnull PreMeditationStopEvent event) {
        // Same pattern as the start check: every listener runs, and the answer is the final cancel
        // flag.
        EventListeners.dispatch(PRE_MEDITATION_STOP, event);
        return !event.isCancelled();
    }

    public static void fireMeditationStop(@Nonnull MeditationStopEvent event) { EventListeners.dispatch(MEDITATION_STOP, event); }
    public static void fireBreakthrough(@Nonnull BreakthroughEvent event) { EventListeners.dispatch(BREAKTHROUGH, event); }
    public static void fireAdvancement(@Nonnull AdvancementEvent event) { EventListeners.dispatch(ADVANCEMENT, event); }
    public static void fireDemotion(@Nonnull DemotionEvent event) { EventListeners.dispatch(DEMOTION, event); }
    public static void fireSkillUnlock(@Nonnull SkillUnlockEvent event) { EventListeners.dispatch(SKILL_UNLOCK, event); }
    public static void fireLifeBoundLevelUp(@Nonnull LifeBoundLevelUpEvent event) { EventListeners.dispatch(LIFE_BOUND_LEVEL_UP, event); }
    public static void fireRaceChange(@Nonnull RaceChangeEvent event) { EventListeners.dispatch(RACE_CHANGE, event); }
    public static void fireRitualStart(@Nonnull RitualStartEvent event) { EventListeners.dispatch(RITUAL_START, event); }

    /** @return {@code true} to go ahead, {@code false} if a listener cancelled the respec */
    public static boolean firePreRespec(@Nonnull PreRespecEvent event) {
        // The refund to apply must be read from this same event after dispatch, since listeners
        // may have changed it.
        EventListeners.dispatch(PRE_RESPEC, event);
        return !event.isCancelled();
    }

    /**
     * Plain dispatch with no result. Listeners only observe the completed respec.
     */
    public static void fireRespec(@Nonnull RespecEvent event) { EventListeners.dispatch(RESPEC, event); }
}
