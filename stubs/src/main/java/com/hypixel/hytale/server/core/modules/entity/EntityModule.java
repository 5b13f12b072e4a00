// Stand-in for the Hytale entity module: the spatial indexes of players and of all positioned entities.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class EntityModule {

    private static final EntityModule INSTANCE = new EntityModule();

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> players =
            new ResourceType<>(store -> index(store, true));
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> entities =
            new ResourceType<>(store -> index(store, false));

    @Nonnull
    public static EntityModule get() {
        return INSTANCE;
    }

    @Nonnull
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return this.players;
    }

    @Nonnull
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getEntitySpatialResourceType() {
        return this.entities;
    }

    /** An index over the store's live entities (players only, or every entity with a position). */
    private static SpatialResource<Ref<EntityStore>, EntityStore> index(Store<EntityStore> store, boolean playersOnly) {
        return new SpatialResource<>((center, radius, out) -> {
            double radiusSquared = radius * radius;
            for (Ref<EntityStore> ref : store.getEntities()) {
                if (playersOnly && store.getComponent(ref, PlayerRef.getComponentType()) == null) continue;
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (transform != null && transform.getPosition().distanceSquared(center) <= radiusSquared) {
                    out.add(ref);
                }
            }
        });
    }
}
