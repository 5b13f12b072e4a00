/*
 * Holds the listener lists for spirit-beast arts, evolution and dismissal, and lets game code fire
 * events through them. Callers register listeners with the on… methods and fire events with the
 * matching fire… methods, which hand the list and the event to EventListeners.dispatch. Each Pre…
 * event carries a cancelled flag. The fire method reads that flag after dispatch and returns it
 * inverted, so the caller should go on with the action only on true. The plain records are sent
 * after the fact and return nothing. All listener lists are static, so registrations are shared by
 * every caller for the life of the class.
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

import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Spirit-beast events: arts, evolution and dismissal. A cancelled {@code Pre…} event stops the
 * action before anything is spent.
 */
public final class BeastEvents {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private BeastEvents() {}

    /** Why a summoned beast left the world. */
    public enum DismissReason {
        /**
         * The single reason value; PreBeastDismissEvent and BeastDismissEvent both carry one.
         */
        DISMISSED
    }

    /**
     * Sent after an art is performed and cannot be cancelled. Owner is the only component marked
     * nullable, so listeners should check it before use.
     */
    public record BeastArtEvent(Ref<EntityStore> ownerRef, @Nullable PlayerRef owner, SpiritBeastComponent beast,
                                BeastArt art, boolean commanded) {}

    public record BeastDismissEvent(Ref<EntityStore> ref, PlayerRef player, DismissReason reason) {}

    /** Before a beast performs an art, commanded by its owner or on its own. */
    public static final class PreBeastArtEvent {
        private final Ref<EntityStore> ownerRef;
        private final PlayerRef owner;
        private final SpiritBeastComponent beast;
        private final BeastArt art;
        private final boolean commanded;
        /**
         * Starts false; cancel sets it and nothing clears it, so a later listener cannot undo an
         * earlier listener's cancel.
         */
        private boolean cancelled;

        public PreBeastArtEvent(@Nonnull Ref<EntityStore> ownerRef, @Nullable PlayerRef owner,
                                @Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art, boolean commanded) {
            this.ownerRef = ownerRef;
            this.owner = owner;
            this.beast = beast;
            this.art = art;
            this.commanded = commanded;
        }

        public Ref<EntityStore> ownerRef() { return ownerRef; }
        @Nullable public PlayerRef owner() { return owner; }
        public SpiritBeastComponent beast() { return beast; }
        public BeastArt art() { return art; }
        public boolean commanded() { return commanded; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before an evolution ritual starts; listeners may change its success chance (a fraction). */
    public static final class PreBeastEvolveEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final SpiritBeastComponent beast;
        private final BeastSpecies from;
        private final BeastSpecies to;
        /**
         * Mutable so listeners can adjust it. The value passed to the constructor is stored as
         * given; only setSuccessChance clamps.
         */
        private float successChance;
        private boolean cancelled;

        public PreBeastEvolveEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies from,
                                   @Nonnull BeastSpecies to, float successChance) {
            this.ref = ref;
            this.player = player;
            this.beast = beast;
            this.from = from;
            this.to = to;
            this.successChance = successChance;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        public SpiritBeastComponent beast() { return beast; }
        public BeastSpecies from() { return from; }
        public BeastSpecies to() { return to; }
        public float successChance() { return successChance; }
        /**
         * Clamps to 0..1: 1.3 becomes 1, -0.2 becomes 0, and 0.45 stays 0.45.
         */
        public void setSuccessChance(float successChance) { this.successChance = Math.max(0f, Math.min(1f, successChance)); }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before a summoned beast is dismissed. */
    public static final class PreBeastDismissEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DismissReason reason;
        private boolean cancelled;

        public PreBeastDismissEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull DismissReason reason) {
            this.ref = ref;
            this.player = player;
            this.reason = reason;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        public DismissReason reason() { return reason; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * Copy-on-write lists let a listener be added while another thread iterates during dispatch;
     * each iteration sees the list as it was when the iteration started.
     */
    private static final List<Consumer<PreBeastArtEvent>> PRE_ART = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastArtEvent>> ART = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastEvolveEvent>> PRE_EVOLVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastDismissEvent>> PRE_DISMISS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastDismissEvent>> DISMISS = new CopyOnWriteArrayList<>();

    /**
     * Adds without a duplicate check, so registering the same listener twice puts it in the list
     * twice.
     */
    public static void onPreBeastArt(@Nonnull Consumer<PreBeastArtEvent> listener) { PRE_ART.add(listener); }
    public static void onBeastArt(@Nonnull Consumer<BeastArtEvent> listener) { ART.add(listener); }
    public static void onPreBeastEvolve(@Nonnull Consumer<PreBeastEvolveEvent> listener) { PRE_EVOLVE.add(listener); }
    public static void onPreBeastDismiss(@Nonnull Consumer<PreBeastDismissEvent> listener) { PRE_DISMISS.add(listener); }
    public static void onBeastDismiss(@Nonnull Consumer<BeastDismissEvent> listener) { DISMISS.add(listener); }

    /**
     * Returns true when the action may proceed, and false when any listener called cancel during
     * dispatch.
     */
    public static boolean firePreBeastArt(@Nonnull PreBeastArtEvent event) {
        EventListeners.dispatch(PRE_ART, event);
        return !event.isCancelled();
    }

    /**
     * Post-action notice: there is nothing to cancel, so there is no result.
     */
    public static void fireBeastArt(@Nonnull BeastArtEvent event) { EventListeners.dispatch(ART, event); }

    public static boolean firePreBeastEvolve(@Nonnull PreBeastEvolveEvent event) {
        EventListeners.dispatch(PRE_EVOLVE, event);
        return !event.isCancelled();
    }

    public static boolean firePreBeastDismiss(@Nonnull PreBeastDismissEvent event) {
        EventListeners.dispatch(PRE_DISMISS, event);
        return !event.isCancelled();
    }

    /**
     * Fired after the beast has left; it mirrors firePreBeastDismiss without the cancel check.
     */
    public static void fireBeastDismiss(@Nonnull BeastDismissEvent event) { EventListeners.dispatch(DISMISS, event); }
}
