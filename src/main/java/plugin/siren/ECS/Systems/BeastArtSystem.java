/*
 * Every two seconds, for each entity carrying a beast-owner tag, decides whether that entity may
 * cast an autonomous beast Art, and casts it if so. tick follows the tag to the owner's
 * SpiritBeastComponent and checks that this entity is the owner's bound, summoned beast. It then
 * asks BeastArtManager for an Art and uses hasTargetNearby to require a target within the
 * configured range before calling perform. The beast config's autonomous flag and range are read
 * again on each run.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Periodically lets a summoned spirit beast cast an autonomous Art when a
 * non-player target is within range.
 */
public class BeastArtSystem extends DelayedEntitySystem<EntityStore> {

    /** Evaluation cadence for autonomous beast Art casts. */
    private static final float TICK_INTERVAL_SECONDS = 2.0f;

    /**
     * Component type supplied by the caller. It marks beast entities, carries the owner ref, and
     * is the only term of the query.
     */
    private final ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;

    public BeastArtSystem(ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType) {
        // The two-second interval is handed to the delayed-system base as its delay.
        super(TICK_INTERVAL_SECONDS);
        this.beastOwnerComponentType = beastOwnerComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return Query.and(beastOwnerComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Both the manager switch and the config's autonomous flag must be on; if either is off,
        // the entity is skipped before any component lookups.
        if (!BeastArtManager.isEnabled() || !Cultivation.getBeastConfig().get().isBeastArtsAutonomous()) {
            return;
        }

        Ref<EntityStore> beastRef = archetypeChunk.getReferenceTo(index);
        BeastOwnerComponent ownerTag = archetypeChunk.getComponent(index, beastOwnerComponentType);
        if (beastRef == null || !beastRef.isValid() || ownerTag == null) {
            return;
        }

        Ref<EntityStore> ownerRef = ownerTag.getOwnerRef();
        if (ownerRef == null || !ownerRef.isValid()) {
            return;
        }

        // The beast state is stored on the owner, not on the beast, so it is read through the
        // owner's ref.
        SpiritBeastComponent beast = commandBuffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) {
            return;
        }

        // Only the currently-bound living beast of this owner may cast.
        Ref<EntityStore> boundRef = beast.getBeastRef();
        // Comparing entity indexes rejects any other entity tagged with the same owner, so only
        // the beast the owner is currently bound to can cast.
        if (boundRef == null || !boundRef.isValid() || boundRef.getIndex() != beastRef.getIndex()) {
            return;
        }

        BeastSpecies species = BeastManager.getSpecies(beast);
        // The Art is chosen before the spatial query, so a beast with nothing to cast never pays
        // for the range scan; a null result means no cast this run.
        BeastArt art = BeastArtManager.chooseAutonomousArt(beast, species);
        if (art == null) {
            return;
        }

        if (!hasTargetNearby(commandBuffer, beastRef, ownerRef)) {
            return;
        }

        // This is null if the owner has no PlayerRef, and it is passed to perform unchanged.
        PlayerRef playerRef = commandBuffer.getComponent(ownerRef, PlayerRef.getComponentType());
        BeastArtManager.perform(commandBuffer, ownerRef, beast, art, playerRef, false);
    }

    /**
     * Returns true when there is at least one non-player entity with a stat map,
     * other than the beast and its owner, within the configured autonomous-cast
     * range of the beast.
     */
    private static boolean hasTargetNearby(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> beastRef,
                                           @Nonnull Ref<EntityStore> ownerRef) {
        TransformComponent transform = commandBuffer.getComponent(beastRef, TransformComponent.getComponentType());
        if (transform == null) {
            return false;
        }

        // The range comes from the beast config and is measured from the beast's position, not the
        // owner's.
        float range = Cultivation.getBeastConfig().get().getBeastArtsAutonomousRange();
        Vector3d origin = new Vector3d(transform.getPosition());

        // Candidates land in the thread-local list, which the spatial structure's collect fills
        // for the radius around the beast.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = commandBuffer.getResource(
                EntityModule.get().getEntitySpatialResourceType());
        spatial.getSpatialStructure().collect(origin, range, nearby);

        for (Ref<EntityStore> candidate : nearby) {
            if (!candidate.isValid()) {
                continue;
            }
            // Matching by index excludes the caster and its owner, since both usually lie inside
            // the radius.
            if (candidate.getIndex() == beastRef.getIndex() || candidate.getIndex() == ownerRef.getIndex()) {
                continue;
            }
            // Players are never targets.
            if (commandBuffer.getComponent(candidate, PlayerRef.getComponentType()) != null) {
                continue;
            }
            // Require a stat map.
            if (commandBuffer.getComponent(candidate, EntityStatMap.getComponentType()) != null) {
                return true;
            }
        }
        return false;
    }
}
