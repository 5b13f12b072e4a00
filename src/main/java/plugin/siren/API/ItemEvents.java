/*
 * Offers cancellable checkpoints for reading a manual, dropping loot and beginning a weapon
 * refinement. Each checkpoint is paired with an immutable record for listeners that only react.
 * Every event kind has a static copy-on-write listener list, filled by the on… methods and passed
 * by the fire… methods to EventListeners.dispatch. One pre event object travels through all its
 * listeners, so a replaced item id or qi cost set by an early listener is what later ones see. The
 * boolean fire methods return false once any listener cancelled.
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

import plugin.siren.ECS.Dao.DaoElement;

/**
 * Item events: reading manuals, loot drops and starting a weapon refinement. {@code Pre…} events
 * fire before anything is spent or granted; listeners may cancel them or adjust the loot item and
 * the refinement's qi cost.
 */
public final class ItemEvents {

    /**
     * Private, because the class only exposes static registration and firing.
     */
    private ItemEvents() {}

    /** What kind of loot dropped. */
    public enum LootType { MANUAL }

    /**
     * techniqueId and skillNodeId are each nullable, so listeners must handle a read where one or
     * both are absent.
     */
    public record ManualReadEvent(Ref<EntityStore> ref, PlayerRef player,
                                  @Nullable String techniqueId, @Nullable String skillNodeId) {}

    /**
     * LootType has MANUAL as its only value, so type is MANUAL in every LootDropEvent.
     */
    public record LootDropEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, LootType type, String itemId) {}

    /**
     * qiCost is a float, and targetTier an int, with no range check in this class.
     */
    public record RefinementStartEvent(Ref<EntityStore> ref, PlayerRef player, DaoElement element,
                                       int targetTier, float qiCost) {}

    /** Before a manual is read; a cancelled read teaches nothing. */
    public static final class PreManualReadEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        private final String skillNodeId;
        /**
         * Set-only flag: cancel() cannot be undone by a later listener.
         */
        private boolean cancelled;

        /**
         * Both ids are final, so listeners can inspect what the manual would teach but can only
         * cancel, not change it.
         */
        public PreManualReadEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                  @Nullable String techniqueId, @Nullable String skillNodeId) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
            this.skillNodeId = skillNodeId;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        @Nullable public String techniqueId() { return techniqueId; }
        @Nullable public String skillNodeId() { return skillNodeId; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before loot is granted; listeners may cancel the drop or replace the item. */
    public static final class PreLootDropEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final LootType type;
        /**
         * Not final: setItemId swaps the dropped item, and each listener sees the id left by
         * earlier ones. Example: listener A replaces item X with Y, then listener B reads itemId()
         * and gets Y.
         */
        private String itemId;
        private boolean cancelled;

        public PreLootDropEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                @Nonnull LootType type, @Nonnull String itemId) {
            this.ref = ref;
            this.player = player;
            this.type = type;
            this.itemId = itemId;
        }

        public Ref<EntityStore> ref() { return ref; }
        @Nullable public PlayerRef player() { return player; }
        public LootType type() { return type; }
        public String itemId() { return itemId; }
        /**
         * The new id replaces the old one outright, and type stays as it was.
         */
        public void setItemId(@Nonnull String itemId) { this.itemId = itemId; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before a refinement attempt spends its qi; listeners may cancel it or change the cost. */
    public static final class PreRefinementStartEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DaoElement element;
        private final int targetTier;
        /**
         * Mutable cost: listeners may set it to zero or raise it, and later listeners see the
         * adjusted value.
         */
        private float qiCost;
        private boolean cancelled;

        public PreRefinementStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull DaoElement element, int targetTier, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.element = element;
            this.targetTier = targetTier;
            this.qiCost = qiCost;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        public DaoElement element() { return element; }
        public int targetTier() { return targetTier; }
        public float qiCost() { return qiCost; }
        /**
         * No clamping: any float, including a negative one, is stored as given.
         */
        public void setQiCost(float qiCost) { this.qiCost = qiCost; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * Copy-on-write lists: a dispatch works on a snapshot, so listeners added mid-dispatch run
     * from the next fire.
     */
    private static final List<Consumer<PreManualReadEvent>> PRE_MANUAL_READ = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ManualReadEvent>> MANUAL_READ = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreLootDropEvent>> PRE_LOOT_DROP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LootDropEvent>> LOOT_DROP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRefinementStartEvent>> PRE_REFINEMENT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RefinementStartEvent>> REFINEMENT_START = new CopyOnWriteArrayList<>();

    public static void onPreManualRead(@Nonnull Consumer<PreManualReadEvent> listener) { PRE_MANUAL_READ.add(listener); }
    public static void onManualRead(@Nonnull Consumer<ManualReadEvent> listener) { MANUAL_READ.add(listener); }
    public static void onPreLootDrop(@Nonnull Consumer<PreLootDropEvent> listener) { PRE_LOOT_DROP.add(listener); }
    public static void onLootDrop(@Nonnull Consumer<LootDropEvent> listener) { LOOT_DROP.add(listener); }
    public static void onPreRefinementStart(@Nonnull Consumer<PreRefinementStartEvent> listener) { PRE_REFINEMENT_START.add(listener); }
    public static void onRefinementStart(@Nonnull Consumer<RefinementStartEvent> listener) { REFINEMENT_START.add(listener); }

    /**
     * True when no listener cancelled, and always true with no listeners registered.
     */
    public static boolean firePreManualRead(@Nonnull PreManualReadEvent event) {
        EventListeners.dispatch(PRE_MANUAL_READ, event);
        return !event.isCancelled();
    }

    public static void fireManualRead(@Nonnull ManualReadEvent event) { EventListeners.dispatch(MANUAL_READ, event); }

    /**
     * Every loot listener runs even after a cancel. The item to grant is itemId() read after this
     * returns.
     */
    public static boolean firePreLootDrop(@Nonnull PreLootDropEvent event) {
        EventListeners.dispatch(PRE_LOOT_DROP, event);
        return !event.isCancelled();
    }

    public static void fireLootDrop(@Nonnull LootDropEvent event) { EventListeners.dispatch(LOOT_DROP, event); }

    /**
     * qiCost() should be read from this event after it returns, since listeners may have changed
     * it during dispatch.
     */
    public static boolean firePreRefinementStart(@Nonnull PreRefinementStartEvent event) {
        EventListeners.dispatch(PRE_REFINEMENT_START, event);
        return !event.isCancelled();
    }

    /**
     * Plain dispatch with no result.
     */
    public static void fireRefinementStart(@Nonnull RefinementStartEvent event) { EventListeners.dispatch(REFINEMENT_START, event); }
}
