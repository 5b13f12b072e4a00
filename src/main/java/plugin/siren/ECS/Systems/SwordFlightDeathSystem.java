/*
 * Ends an entity's sword flight when that entity dies. Only entities with both a sword-flight
 * component and a PlayerRef reach onDeath, and the stop itself is left to SwordFlightManager with
 * the DEATH reason.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.OnDeathSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.Utils.SwordFlightManager;

/** Ends a cultivator's sword flight when they die. */
public class SwordFlightDeathSystem extends OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Requiring both components keeps the death hook off entities that have no sword-flight
        // component.
        return Query.and(SwordFlightComponent.getComponentType(), PlayerRef.getComponentType());
    }

    @Override
    public void onDeath(@Nonnull Ref<EntityStore> ref, @Nonnull Damage damage, @Nonnull Store<EntityStore> store,
                        @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The PlayerRef is read again through the command buffer and null-checked before it is
        // passed on, even though the query requires it.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;
        SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.DEATH);
    }
}
