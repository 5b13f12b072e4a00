// Stand-in for the Hytale ECS ticking system: runs for every matching entity on every tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

import javax.annotation.Nonnull;

public abstract class EntityTickingSystem<E> implements ISystem<E> {

    @Nonnull
    public abstract Query<E> getQuery();

    public abstract void tick(float dt, int index, @Nonnull ArchetypeChunk<E> archetypeChunk,
                              @Nonnull Store<E> store, @Nonnull CommandBuffer<E> commandBuffer);
}
