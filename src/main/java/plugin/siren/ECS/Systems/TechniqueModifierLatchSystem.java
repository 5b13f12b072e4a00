/*
 * On every tick, each player entity's current movement snapshot is passed to TechniqueHotkeys
 * under the player's UUID together with the current time. When TechniqueHotkeys reports a publish
 * is due for that UUID, the player's technique and settings components are read and handed over as
 * the technique and menu bind tables. Sampling always comes before the publish check within a
 * tick.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueHotkeys;

/**
 * Ticks every frame rather than on a delay, so each movement change is sampled.
 */
public class TechniqueModifierLatchSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Built once; requiring Player and PlayerRef limits the system to player entities.
     */
    private static final Query<EntityStore> QUERY = Query.and(
            MovementStatesComponent.getComponentType(),
            Player.getComponentType(),
            PlayerRef.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        final MovementStatesComponent moveComp = archetypeChunk.getComponent(index, MovementStatesComponent.getComponentType());
        final PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (moveComp == null || playerRef == null) return;

        final UUID uuid = playerRef.getUuid();
        if (uuid == null) return;

        final MovementStates states = moveComp.getMovementStates();
        // Logging fires only while walking, sprinting or crouching, so idle ticks write nothing.
        if (TechniqueHotkeys.isDebug() && states != null
                && (states.walking || states.sprinting || states.crouching)) {
            Cultivation.LOGGER.atInfo().log("[hotkey] movement: walking=%s running=%s sprinting=%s crouching=%s idle=%s",
                    states.walking, states.running, states.sprinting, states.crouching, states.idle);
        }

        // Sample the modifier state from this tick's movement snapshot.
        final long now = System.currentTimeMillis();
        // Reached even when states is null; how that case is treated is left to TechniqueHotkeys.
        TechniqueHotkeys.sampleModifiers(uuid, states, now);

        // Publish the player's technique and menu bind tables when a publish is due.
        if (TechniqueHotkeys.shouldPublish(uuid, now)) {
            final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            // The ref is fetched only when publishing. Both components come from the store and are
            // null if the player lacks them.
            TechniqueHotkeys.publishBinds(uuid, store.getComponent(ref, TechniqueComponent.getComponentType()));
            TechniqueHotkeys.publishMenuBinds(uuid, store.getComponent(ref, CultivationSettingsComponent.getComponentType()));
        }
    }
}
