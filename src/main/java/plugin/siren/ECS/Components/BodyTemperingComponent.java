/*
 * Stores one entity's body-tempering progress (a level, current XP and lifetime XP) as an ECS
 * component persisted through CODEC. Reads clamp the level into MIN_LEVEL to
 * BodyTemperingManager.getMaxLevel() and clamp both XP values to zero or more. Values loaded by
 * the codec or passed to setLevel are therefore stored raw and only corrected when read.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.Cultivation;
import plugin.siren.Utils.BodyTemperingManager;

public class BodyTemperingComponent implements Component<EntityStore> {
    /**
     * The codec setters write the fields directly, bypassing setXp and setLifetimeXp, so a loaded
     * negative value is stored as-is and only hidden by the clamping getters.
     */
    public static final BuilderCodec<BodyTemperingComponent> CODEC =
            BuilderCodec.builder(BodyTemperingComponent.class, BodyTemperingComponent::new)
                    .append(new KeyedCodec<>("Level", Codec.INTEGER),
                            (component, value) -> component.level = value,
                            component -> component.level).add()
                    .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                            (component, value) -> component.xp = value,
                            component -> component.xp).add()
                    .append(new KeyedCodec<>("LifetimeXp", Codec.FLOAT),
                            (component, value) -> component.lifetimeXp = value,
                            component -> component.lifetimeXp).add()
                    .build();

    public static final int MIN_LEVEL = 1;

    private int level = MIN_LEVEL;
    /** XP currently accumulated. */
    private float xp;
    /** Sum of all XP ever earned in body tempering. */
    private float lifetimeXp;

    public static ComponentType<EntityStore, BodyTemperingComponent> getComponentType() {
        return Cultivation.get().getBodyTemperingComponentType();
    }

    public BodyTemperingComponent() {
    }

    private BodyTemperingComponent(BodyTemperingComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    @Override
    public Component<EntityStore> clone() {
        return new BodyTemperingComponent(this);
    }

    public int getLevel() {
        // setLevel stores any int, so the range is enforced here: with a max of 10, a stored 0
        // reads as 1 and a stored 14 reads as 10.
        return Math.max(MIN_LEVEL, Math.min(BodyTemperingManager.getMaxLevel(), this.level));
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getXp() {
        return Math.max(0.0F, this.xp);
    }

    public void setXp(float xp) {
        this.xp = Math.max(0.0F, xp);
    }

    /** Add earned body-tempering XP; lifetime tracking updates at the same time. */
    public void addXp(float amount) {
        // Zero and negative amounts are ignored, so lifetimeXp never decreases through this method
        // and both totals grow by the same amount.
        if (amount <= 0.0F) {
            return;
        }
        this.xp += amount;
        this.lifetimeXp += amount;
    }

    public float getLifetimeXp() {
        return Math.max(0.0F, this.lifetimeXp);
    }

    public void setLifetimeXp(float lifetimeXp) {
        this.lifetimeXp = Math.max(0.0F, lifetimeXp);
    }

    public boolean isMaxLevel() {
        // Compares the clamped level, so a stored level above the maximum still counts as max.
        return this.getLevel() >= BodyTemperingManager.getMaxLevel();
    }
}
