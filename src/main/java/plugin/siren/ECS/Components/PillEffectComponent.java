/*
 * Holds pill buffs on an entity and persists them through CODEC. The two timed buffs each store a
 * multiplier and an absolute expiry in epoch milliseconds. Their getters compare that expiry with
 * a now value the caller supplies, so expiry needs no ticking and carries across save and load.
 * After expiry the stored values stay in place and the getters return 1. Ward charges are a count
 * floored at zero by the setter, and Clear Mind is a single flag.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.Cultivation;

/**
 * Active effects from consumed pills: the Qi Gathering and Clarity buffs (multiplier until an
 * epoch-millis expiry), stored Tribulation Ward charges and a stored Clear Mind charge.
 */
public class PillEffectComponent implements Component<EntityStore> {
    /**
     * The setters here write the fields directly, so a decoded WardCharges value skips the zero
     * floor that setWardCharges applies.
     */
    public static final BuilderCodec<PillEffectComponent> CODEC =
            BuilderCodec.builder(PillEffectComponent.class, PillEffectComponent::new)
                    .append(new KeyedCodec<>("QiPillMultiplier", Codec.FLOAT),
                            (component, value) -> component.qiPillMultiplier = value,
                            component -> component.qiPillMultiplier).add()
                    .append(new KeyedCodec<>("QiPillExpiresMillis", Codec.LONG),
                            (component, value) -> component.qiPillExpiresMillis = value,
                            component -> component.qiPillExpiresMillis).add()
                    .append(new KeyedCodec<>("ClarityMultiplier", Codec.FLOAT),
                            (component, value) -> component.clarityMultiplier = value,
                            component -> component.clarityMultiplier).add()
                    .append(new KeyedCodec<>("ClarityExpiresMillis", Codec.LONG),
                            (component, value) -> component.clarityExpiresMillis = value,
                            component -> component.clarityExpiresMillis).add()
                    .append(new KeyedCodec<>("WardCharges", Codec.INTEGER),
                            (component, value) -> component.wardCharges = value,
                            component -> component.wardCharges).add()
                    .append(new KeyedCodec<>("ClearMind", Codec.BOOLEAN),
                            (component, value) -> component.clearMind = value,
                            component -> component.clearMind).add()
                    .build();

    /**
     * Defaults to 1, and with the default expiry of 0 the getter returns 1 for any positive now
     * even before a pill is taken.
     */
    private float qiPillMultiplier = 1.0F;
    private long qiPillExpiresMillis;
    private float clarityMultiplier = 1.0F;
    private long clarityExpiresMillis;
    private int wardCharges;
    private boolean clearMind;

    public static ComponentType<EntityStore, PillEffectComponent> getComponentType() {
        return Cultivation.get().getPillEffectComponentType();
    }

    public PillEffectComponent() {
    }

    /**
     * Copy constructor used by clone; every field is a primitive, so the copy shares nothing with
     * the original.
     */
    public PillEffectComponent(PillEffectComponent other) {
        this.qiPillMultiplier = other.qiPillMultiplier;
        this.qiPillExpiresMillis = other.qiPillExpiresMillis;
        this.clarityMultiplier = other.clarityMultiplier;
        this.clarityExpiresMillis = other.clarityExpiresMillis;
        this.wardCharges = other.wardCharges;
        this.clearMind = other.clearMind;
    }

    @Override
    public Component<EntityStore> clone() {
        return new PillEffectComponent(this);
    }

    /** Starts (or refreshes) the Qi Gathering buff. */
    public void startQiPill(float multiplier, long expiresMillis) {
        // A new pill replaces both values instead of stacking, e.g. taking a 1.5x pill while a 2x
        // one runs leaves 1.5x with the newer expiry.
        this.qiPillMultiplier = multiplier;
        this.qiPillExpiresMillis = expiresMillis;
    }

    /** The Qi Gathering multiplier at {@code nowMillis}; 1 once it has worn off. */
    public float getQiGainMultiplier(long nowMillis) {
        // The comparison is strict, so the buff is over at the exact expiry millisecond, e.g. an
        // expiry of 10000 gives the multiplier at 9999 and 1 at 10000.
        return nowMillis < qiPillExpiresMillis ? qiPillMultiplier : 1.0F;
    }

    /** Starts (or refreshes) the Clarity buff. */
    public void startClarity(float multiplier, long expiresMillis) {
        this.clarityMultiplier = multiplier;
        this.clarityExpiresMillis = expiresMillis;
    }

    /** The Clarity ritual-speed multiplier at {@code nowMillis}; 1 once it has worn off. */
    public float getRitualSpeedMultiplier(long nowMillis) {
        // Uses the same strict test as the Qi Gathering buff, against its own expiry field.
        return nowMillis < clarityExpiresMillis ? clarityMultiplier : 1.0F;
    }

    public int getWardCharges() {
        return wardCharges;
    }

    public void setWardCharges(int wardCharges) {
        // Negative requests are floored, e.g. setting -2 stores 0, so callers can subtract a
        // charge without first checking for zero.
        this.wardCharges = Math.max(0, wardCharges);
    }

    public boolean hasClearMind() {
        return clearMind;
    }

    public void setClearMind(boolean clearMind) {
        this.clearMind = clearMind;
    }
}
