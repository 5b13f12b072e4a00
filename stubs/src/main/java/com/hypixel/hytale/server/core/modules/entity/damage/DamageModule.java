// Stand-in for the Hytale damage module: the system groups of the damage pipeline.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class DamageModule {

    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");
    private final SystemGroup<EntityStore> inspectDamageGroup = new SystemGroup<>("InspectDamage");

    @Nonnull
    public static DamageModule get() {
        return INSTANCE;
    }

    /** Runs before health is taken: may change the amount or cancel. */
    @Nonnull
    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return this.filterDamageGroup;
    }

    /** Runs after health is taken: sees the final amount. */
    @Nonnull
    public SystemGroup<EntityStore> getInspectDamageGroup() {
        return this.inspectDamageGroup;
    }
}
