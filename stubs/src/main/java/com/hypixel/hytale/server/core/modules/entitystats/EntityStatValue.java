// Stand-in for the Hytale entity stat value: one stat's current value, its bounds and the flat bonuses to its max.
package com.hypixel.hytale.server.core.modules.entitystats;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class EntityStatValue {

    private final float min;
    private final float baseMax;
    private final Map<String, Float> maxModifiers = new LinkedHashMap<>();
    private float value;

    public EntityStatValue(float value, float min, float baseMax) {
        this.min = min;
        this.baseMax = baseMax;
        this.value = value;
    }

    public float get() {
        return this.value;
    }

    public float getMin() {
        return this.min;
    }

    /** The base maximum plus every modifier. */
    public float getMax() {
        float max = this.baseMax;
        for (float bonus : this.maxModifiers.values()) max += bonus;
        return Math.max(this.min, max);
    }

    /** Sets the value, kept within [min, max]; returns it. */
    public float set(float value) {
        this.value = Math.max(this.min, Math.min(getMax(), value));
        return this.value;
    }

    /** Adds or replaces a flat bonus to the max; the value is clamped to the new max (a raised max does not heal). */
    void putMaxModifier(@Nonnull String key, float amount) {
        this.maxModifiers.put(key, amount);
        set(this.value);
    }

    void removeMaxModifier(@Nonnull String key) {
        this.maxModifiers.remove(key);
        set(this.value);
    }

    @Nonnull
    EntityStatValue copy() {
        EntityStatValue copy = new EntityStatValue(this.value, this.min, this.baseMax);
        copy.maxModifiers.putAll(this.maxModifiers);
        return copy;
    }

    @Override
    public String toString() {
        return this.value + "/" + getMax();
    }
}
