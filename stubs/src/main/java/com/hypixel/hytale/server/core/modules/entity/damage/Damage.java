// Stand-in for the Hytale damage event: who deals how much of what; systems may change or cancel it.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Damage {

    /** No source (the environment, a trap...). */
    public static final Source NULL_SOURCE = new Source() {
        @Override
        public String toString() {
            return "no source";
        }
    };

    private final Source source;
    private final int damageCauseIndex;
    private float amount;
    private boolean cancelled;

    public Damage(@Nonnull Source source, int damageCauseIndex, float amount) {
        this.source = source;
        this.damageCauseIndex = damageCauseIndex;
        this.amount = amount;
    }

    public Damage(@Nonnull Source source, @Nonnull DamageCause cause, float amount) {
        this(source, DamageCause.getAssetMap().getIndex(cause.getId()), amount);
    }

    public float getAmount() {
        return this.amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Nonnull
    public Source getSource() {
        return this.source;
    }

    @Nullable
    public DamageCause getCause() {
        return DamageCause.getAssetMap().getAsset(this.damageCauseIndex);
    }

    /** Where a damage comes from. */
    public abstract static class Source {
    }

    /** Damage dealt by an entity. */
    public static class EntitySource extends Source {

        private final Ref<EntityStore> ref;

        public EntitySource(@Nonnull Ref<EntityStore> ref) {
            this.ref = ref;
        }

        @Nonnull
        public Ref<EntityStore> getRef() {
            return this.ref;
        }

        @Override
        public String toString() {
            return "entity " + this.ref;
        }
    }
}
