/*
 * Keeps one static CopyOnWriteArrayList of listeners for each sect membership event and passes
 * each fired event to EventListeners.dispatch. Every event is a plain record with no cancel flag,
 * and every fire method returns void, so listeners are told of a change and cannot stop it.
 */
package plugin.siren.API;


import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;

/** Sect membership events: founding, joining, leaving (or being kicked) and disbanding. */
public final class SectEvents {

    /** Why a member left a sect. */
    public enum LeaveReason {
        /**
         * Carried in SectLeaveEvent so that one listener list covers both ways of leaving.
         */
        LEFT,
        KICKED
    }

    /**
     * Members are given as UUIDs, and listeners receive the Sect object itself because this class
     * makes no copy of it.
     */
    public record SectCreateEvent(UUID leader, Sect sect) {
    }

    public record SectJoinEvent(UUID player, Sect sect) {
    }

    public record SectLeaveEvent(UUID player, Sect sect, LeaveReason reason) {
    }

    /** Fired before the sect is removed, while {@code sect().getMemberUuids()} still lists its members. */
    public record SectDisbandEvent(Sect sect) {
    }

    /**
     * These lists only grow, since no method removes a listener.
     */
    private static final List<Consumer<SectCreateEvent>> CREATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectJoinEvent>> JOIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectLeaveEvent>> LEAVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectDisbandEvent>> DISBAND = new CopyOnWriteArrayList<>();

    private SectEvents() {
    }

    public static void onSectCreate(@Nonnull Consumer<SectCreateEvent> listener) {
        CREATE.add(listener);
    }

    public static void fireSectCreate(@Nonnull SectCreateEvent event) {
        EventListeners.dispatch(CREATE, event);
    }

    public static void onSectJoin(@Nonnull Consumer<SectJoinEvent> listener) {
        JOIN.add(listener);
    }

    public static void fireSectJoin(@Nonnull SectJoinEvent event) {
        EventListeners.dispatch(JOIN, event);
    }

    public static void onSectLeave(@Nonnull Consumer<SectLeaveEvent> listener) {
        LEAVE.add(listener);
    }

    public static void fireSectLeave(@Nonnull SectLeaveEvent event) {
        EventListeners.dispatch(LEAVE, event);
    }

    public static void onSectDisband(@Nonnull Consumer<SectDisbandEvent> listener) {
        DISBAND.add(listener);
    }

    /**
     * Returns nothing, so a disband cannot be cancelled from here.
     */
    public static void fireSectDisband(@Nonnull SectDisbandEvent event) {
        EventListeners.dispatch(DISBAND, event);
    }
}
