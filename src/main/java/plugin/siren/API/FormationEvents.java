/*
 * Announces a trap formation hitting an entity in two steps. First comes a mutable
 * PreFormationTrapStrikeEvent, whose listeners may cancel the hit or rewrite its damage. Then
 * comes an immutable FormationTrapStrikeEvent record with the same fields. Each step has its own
 * static copy-on-write listener list, and both fire methods go through EventListeners.dispatch, so
 * listeners run in registration order and one that throws does not stop the rest.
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


/** Formation events: a trapping formation striking an intruder. */
public final class FormationEvents {

    /** Before a trap strikes; the damage may be changed, or the strike cancelled. */
    public static final class PreFormationTrapStrikeEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        /**
         * The only mutable value besides the cancel flag, so a later listener sees the damage set
         * by an earlier one.
         */
        private float damage;
        private boolean cancelled;

        public PreFormationTrapStrikeEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String world,
                                           int chunkX, int chunkZ, float damage) {
            this.ref = ref;
            this.player = player;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.damage = damage;
        }

        public Ref<EntityStore> ref() { return ref; }

        @Nullable
        public PlayerRef player() { return player; }

        public String world() { return world; }

        public int chunkX() { return chunkX; }

        public int chunkZ() { return chunkZ; }

        public float damage() { return damage; }

        /**
         * Takes any float, including zero or a negative value; nothing in this class clamps it.
         */
        public void setDamage(float damage) { this.damage = damage; }

        /**
         * Set-only: no method clears the flag, so a later listener cannot undo a cancel.
         */
        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }
    }

    public record FormationTrapStrikeEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String world,
                                           int chunkX, int chunkZ, float damage) {
    }

    private static final List<Consumer<PreFormationTrapStrikeEvent>> PRE_STRIKE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FormationTrapStrikeEvent>> STRIKE = new CopyOnWriteArrayList<>();

    private FormationEvents() {
    }

    public static void onPreFormationTrapStrike(@Nonnull Consumer<PreFormationTrapStrikeEvent> listener) {
        PRE_STRIKE.add(listener);
    }

    /**
     * True when no listener cancelled, so an empty listener list always lets the strike go ahead.
     */
    public static boolean firePreFormationTrapStrike(@Nonnull PreFormationTrapStrikeEvent event) {
        EventListeners.dispatch(PRE_STRIKE, event);
        return !event.isCancelled();
    }

    public static void onFormationTrapStrike(@Nonnull Consumer<FormationTrapStrikeEvent> listener) {
        STRIKE.add(listener);
    }

    /**
     * Plain dispatch; record listeners cannot change the strike.
     */
    public static void fireFormationTrapStrike(@Nonnull FormationTrapStrikeEvent event) {
        EventListeners.dispatch(STRIKE, event);
    }
}
