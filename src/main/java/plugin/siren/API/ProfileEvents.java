/*
 * Keeps static listener lists for character-profile events and fires them. Other code registers a
 * Consumer through an on… method, which appends it to that event type's own CopyOnWriteArrayList.
 * The code making a profile change calls the matching fire… method, which hands the event and that
 * list to EventListeners.dispatch. Create, switch and delete each have two stages: firePre…
 * returns false when a listener cancelled, and a record event follows for the outcome. Expiry has
 * only the record stage, so no listener can veto it, and no method ever removes a listener.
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

import plugin.siren.ECS.Components.CultivationProfilesComponent.Profile;

/**
 * Character-profile events: create, switch, delete and the Test profile's expiry. A cancelled
 * {@code Pre…} event makes the profile operation report {@code BLOCKED}.
 */
public final class ProfileEvents {

    /**
     * Private, with no instance state, so the class is reached only through its static methods.
     */
    private ProfileEvents() {}

    /**
     * Post-event records are immutable values handed to listeners, and unlike the Pre… classes
     * they carry no cancel flag.
     */
    public record ProfileCreateEvent(Ref<EntityStore> ref, PlayerRef player, Profile created) {}

    /**
     * from is nullable, so listeners must handle a switch that has no previous profile.
     */
    public record ProfileSwitchEvent(Ref<EntityStore> ref, PlayerRef player, @Nullable Profile from, Profile to) {}

    /**
     * Carries the expired Test profile plus the wasActive flag supplied by the caller, so
     * listeners can tell whether the expired profile was the active one.
     */
    public record ProfileExpireEvent(Ref<EntityStore> ref, PlayerRef player, Profile test, boolean wasActive) {}

    public record ProfileDeleteEvent(Ref<EntityStore> ref, PlayerRef player, Profile target) {}

    /** Before a new profile is created. */
    public static final class PreProfileCreateEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Starts false and only cancel() changes it. No method sets it back, so once any listener
         * cancels, the event stays cancelled for every later reader, including the caller.
         */
        private boolean cancelled;

        public PreProfileCreateEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before the active profile changes. */
    public static final class PreProfileSwitchEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final Profile from;
        private final Profile to;
        private boolean cancelled;

        public PreProfileSwitchEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nullable Profile from, @Nonnull Profile to) {
            this.ref = ref;
            this.player = player;
            this.from = from;
            this.to = to;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        @Nullable public Profile from() { return from; }
        public Profile to() { return to; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Before a profile is deleted. */
    public static final class PreProfileDeleteEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final Profile target;
        private boolean cancelled;

        public PreProfileDeleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull Profile target) {
            this.ref = ref;
            this.player = player;
            this.target = target;
        }

        public Ref<EntityStore> ref() { return ref; }
        public PlayerRef player() { return player; }
        public Profile target() { return target; }
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * With one list per event type, dispatch never has to filter events by type.
     * CopyOnWriteArrayList copies its array on each add, so an iteration already under way keeps
     * the snapshot it started with.
     */
    private static final List<Consumer<PreProfileCreateEvent>> PRE_CREATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileCreateEvent>> CREATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreProfileSwitchEvent>> PRE_SWITCH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileSwitchEvent>> SWITCH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileExpireEvent>> EXPIRE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreProfileDeleteEvent>> PRE_DELETE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileDeleteEvent>> DELETE = new CopyOnWriteArrayList<>();

    public static void onPreProfileCreate(@Nonnull Consumer<PreProfileCreateEvent> listener) { PRE_CREATE.add(listener); }
    public static void onProfileCreate(@Nonnull Consumer<ProfileCreateEvent> listener) { CREATE.add(listener); }
    public static void onPreProfileSwitch(@Nonnull Consumer<PreProfileSwitchEvent> listener) { PRE_SWITCH.add(listener); }
    public static void onProfileSwitch(@Nonnull Consumer<ProfileSwitchEvent> listener) { SWITCH.add(listener); }
    public static void onProfileExpire(@Nonnull Consumer<ProfileExpireEvent> listener) { EXPIRE.add(listener); }
    public static void onPreProfileDelete(@Nonnull Consumer<PreProfileDeleteEvent> listener) { PRE_DELETE.add(listener); }
    public static void onProfileDelete(@Nonnull Consumer<ProfileDeleteEvent> listener) { DELETE.add(listener); }

    /**
     * Hands the event to the pre-create listeners and then reads the flag, returning true to go
     * ahead. Example: with two listeners where the first cancels and the second does nothing, the
     * result is false, because the flag is never reset.
     */
    public static boolean firePreProfileCreate(@Nonnull PreProfileCreateEvent event) {
        EventListeners.dispatch(PRE_CREATE, event);
        return !event.isCancelled();
    }

    public static void fireProfileCreate(@Nonnull ProfileCreateEvent event) { EventListeners.dispatch(CREATE, event); }

    public static boolean firePreProfileSwitch(@Nonnull PreProfileSwitchEvent event) {
        EventListeners.dispatch(PRE_SWITCH, event);
        return !event.isCancelled();
    }

    public static void fireProfileSwitch(@Nonnull ProfileSwitchEvent event) { EventListeners.dispatch(SWITCH, event); }

    /**
     * Has no firePre… counterpart and returns nothing, so an expiry cannot be vetoed.
     */
    public static void fireProfileExpire(@Nonnull ProfileExpireEvent event) { EventListeners.dispatch(EXPIRE, event); }

    public static boolean firePreProfileDelete(@Nonnull PreProfileDeleteEvent event) {
        EventListeners.dispatch(PRE_DELETE, event);
        return !event.isCancelled();
    }

    public static void fireProfileDelete(@Nonnull ProfileDeleteEvent event) { EventListeners.dispatch(DELETE, event); }
}
