// Stand-in for the Hytale entity stat map: an entity's stats (health) by stat index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityStatMap implements Component<EntityStore> {

    private static final ComponentType<EntityStore, EntityStatMap> TYPE = ComponentRegistry.hostType(EntityStatMap.class, null, null);

    private final EntityStatValue[] values;

    private EntityStatMap(@Nonnull EntityStatValue[] values) {
        this.values = values;
    }

    /** A stat map with full health {@code maxHealth} (minimum 0). */
    @Nonnull
    public static EntityStatMap withHealth(float maxHealth) {
        EntityStatValue[] values = new EntityStatValue[DefaultEntityStatTypes.COUNT];
        values[DefaultEntityStatTypes.getHealth()] = new EntityStatValue(maxHealth, 0f, maxHealth);
        return new EntityStatMap(values);
    }

    @Nonnull
    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    @Nullable
    public EntityStatValue get(int statIndex) {
        return statIndex >= 0 && statIndex < this.values.length ? this.values[statIndex] : null;
    }

    /** Adds {@code delta} to the stat (within its bounds); returns the new value, or NaN when there is no such stat. */
    public float addStatValue(int statIndex, float delta) {
        EntityStatValue value = get(statIndex);
        return value == null ? Float.NaN : value.set(value.get() + delta);
    }

    /** Adds or replaces a flat bonus, under {@code key}, to the stat's max (a raised max does not heal). */
    public void putModifier(int statIndex, @Nonnull String key, float amount) {
        EntityStatValue value = get(statIndex);
        if (value != null) value.putMaxModifier(key, amount);
    }

    public void removeModifier(int statIndex, @Nonnull String key) {
        EntityStatValue value = get(statIndex);
        if (value != null) value.removeMaxModifier(key);
    }

    @Override
    public Component<EntityStore> clone() {
        EntityStatValue[] copy = new EntityStatValue[this.values.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = this.values[i] == null ? null : this.values[i].copy();
        }
        return new EntityStatMap(copy);
    }
}
