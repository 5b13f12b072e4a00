/*
 * Cancels meditation for an entity that strays from where it began meditating. Each interval it
 * checks every entity with a cultivation state and a transform, skipping those not meditating or
 * mid-attempt. It compares the squared distance from the stored anchor with the configured
 * threshold. Once the entity is beyond it, a cancellable pre-stop event runs first. If allowed,
 * the system clears the meditating flag, stops the animation, refreshes the HUD, tells the player
 * and fires the stop event, all with reason MOVEMENT.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Ticking system that cancels meditation when a meditating player moves farther than the configured threshold
 * from the meditation anchor.
 */
public class CultivationMovementCancelSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Component type supplied at construction; it forms part of the query and is used to read the
     * state in each tick.
     */
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public CultivationMovementCancelSystem(float intervalSec, ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities holding both components reach tick, though tick still null-checks the
        // transform before using it.
        return Query.and(cultivationStateComponentType, TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);

        // Cheapest exit first: most matching entities are not meditating, so nothing else is
        // looked up for them.
        if (state == null || !state.isMeditating()) {
            return;
        }

        // Ignore movement checks during critical attempt windows.
        if (state.isBreakthroughAttempting()
                || state.isAdvancementAttempting()
                || state.isRefinementAttempting()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());

        if (transform == null) return;

        Vector3d pos = transform.getPosition();
        double dx = pos.x - state.getAnchorX();
        double dy = pos.y - state.getAnchorY();
        double dz = pos.z - state.getAnchorZ();
        // Squared distance avoids a square root. Example: anchor (0,0,0), position (3,0,4) gives
        // 25; a threshold of 5 squares to 25, so the entity stays, while 4.9 squares to 24.01 and
        // cancels.
        double distanceSq = dx * dx + dy * dy + dz * dz;

        // Config is fetched on every tick, so a changed threshold takes effect at the next
        // interval.
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        float threshold = config.getMeditationMovementCancelThreshold();

        // A distance exactly equal to the threshold still counts as inside.
        if (distanceSq <= threshold * threshold) {
            return;
        }

        // May be null for entities without a PlayerRef; it goes to both events as is, and only the
        // message below is guarded.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        // A listener returning false leaves the state untouched, so the same check fires again
        // each interval while the entity stays away.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.MOVEMENT))) {
            return;
        }

        // State is changed before the stop event, so its listeners already see meditation as
        // ended.
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.disturbed"));
        }

        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.MOVEMENT));
    }
}
