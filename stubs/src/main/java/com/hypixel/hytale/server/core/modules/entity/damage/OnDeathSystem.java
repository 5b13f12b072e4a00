// Stand-in for the Hytale death system: runs when a damage takes a matching entity's health to its minimum.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public abstract class OnDeathSystem implements ISystem<EntityStore> {

    @Nonnull
    public abstract Query<EntityStore> getQuery();

    public abstract void onDeath(@Nonnull Ref<EntityStore> ref, @Nonnull Damage damage, @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer);
}
