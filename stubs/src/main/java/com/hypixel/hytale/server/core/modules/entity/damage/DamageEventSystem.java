// Stand-in for the Hytale damage event system: handles a damage to a matching target inside its group.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class DamageEventSystem implements ISystem<EntityStore> {

    /** The stage this system runs in; null runs it with the filter group. */
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        return null;
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of();
    }

    /** Matches the damaged entity. */
    @Nonnull
    public abstract Query<EntityStore> getQuery();

    public abstract void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                                @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage);
}
