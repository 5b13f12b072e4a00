// Stand-in for the Hytale effect controller component: an entity's active effects and the time each has left.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class EffectControllerComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
            ComponentRegistry.hostType(EffectControllerComponent.class, null, null);

    private final Map<String, Float> remaining = new LinkedHashMap<>();

    @Nonnull
    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return TYPE;
    }

    /** Starts (or, with EXTEND, lengthens) an effect on the entity; returns true. */
    public boolean addEffect(@Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect, float durationSec,
                             @Nonnull OverlapBehavior behavior, @Nonnull ComponentAccessor<EntityStore> accessor) {
        float left = this.remaining.getOrDefault(effect.getId(), 0f);
        float total = behavior == OverlapBehavior.EXTEND ? left + durationSec : durationSec;
        this.remaining.put(effect.getId(), total);
        ConsoleOut.println(String.format("[effect] %s: %s for %.1fs", EntityStore.nameOf(ref), effect.getId(), total));
        return true;
    }

    /** Counts the effects down by {@code dt} seconds, ending those that ran out. */
    public void tickEffects(@Nonnull Ref<EntityStore> ref, float dt) {
        for (String id : new ArrayList<>(this.remaining.keySet())) {
            float left = this.remaining.get(id) - dt;
            if (left <= 0f) {
                this.remaining.remove(id);
                ConsoleOut.println("[effect] " + EntityStore.nameOf(ref) + ": " + id + " ended");
            } else {
                this.remaining.put(id, left);
            }
        }
    }

    public void clearEffects() {
        this.remaining.clear();
    }

    @Override
    public Component<EntityStore> clone() {
        EffectControllerComponent copy = new EffectControllerComponent();
        copy.remaining.putAll(this.remaining);
        return copy;
    }
}
