/*
 * Stores a character's Dao state as an ECS component and converts it to and from saved data with a
 * BuilderCodec. Most fields map to one keyed entry each. The affinity map is flattened into a
 * single string by getAffinitiesString and rebuilt by setAffinitiesString. The chosen element is
 * kept as its enum name and parsed again on each read, so an unknown stored name reads as no
 * element. The public setters clamp yin to 0..100 and karma to zero or more. The copy constructor
 * backs clone.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * Per-character Dao state: the chosen element, the yin-yang balance, karma, the per-element
 * affinities and the time of the last element switch. Copied into each profile slot.
 */
public class DaoComponent implements Component<EntityStore> {
    /**
     * Values loaded by the codec go straight into the fields and do not pass through the clamping
     * setters, so stored yin and karma are taken exactly as saved.
     */
    public static final BuilderCodec<DaoComponent> CODEC =
            BuilderCodec.builder(DaoComponent.class, DaoComponent::new)
                    .append(new KeyedCodec<>("Element", Codec.STRING),
                            (o, v) -> o.element = v, o -> o.element).add()
                    .append(new KeyedCodec<>("Yin-Percent", Codec.FLOAT),
                            (o, v) -> o.yinPercent = v, o -> o.yinPercent).add()
                    .append(new KeyedCodec<>("Karma", Codec.FLOAT),
                            (o, v) -> o.karma = v, o -> o.karma).add()
                    .append(new KeyedCodec<>("Karma-Updated", Codec.LONG),
                            (o, v) -> o.karmaUpdatedMillis = v, o -> o.karmaUpdatedMillis).add()
                    .append(new KeyedCodec<>("Last-Switch", Codec.LONG),
                            (o, v) -> o.lastSwitchMillis = v, o -> o.lastSwitchMillis).add()
                    .append(new KeyedCodec<>("Affinities", Codec.STRING),
                            (o, v) -> o.setAffinitiesString(v), o -> o.getAffinitiesString()).add()
                    .build();

    /** Name of the chosen element; empty when none. */
    private String element = "";
    /** Yin share of the balance, 0..100; yang is the rest. */
    private float yinPercent = 50f;
    /**
     * Kept at zero or above by setKarma; there is no upper bound.
     */
    private float karma;
    private long karmaUpdatedMillis;
    private long lastSwitchMillis;
    /**
     * An EnumMap iterates in enum declaration order, so encoded affinities always list elements in
     * that order (FIRE before ICE before METAL, and so on).
     */
    private final Map<DaoElement, Float> affinities = new EnumMap<>(DaoElement.class);

    /**
     * The codec uses this constructor as its factory. The defaults are no element, 50 yin, zero
     * karma and zero timestamps.
     */
    public DaoComponent() {
    }

    public DaoComponent(DaoComponent other) {
        this.element = other.element;
        this.yinPercent = other.yinPercent;
        this.karma = other.karma;
        this.karmaUpdatedMillis = other.karmaUpdatedMillis;
        this.lastSwitchMillis = other.lastSwitchMillis;
        // Copies the entries into this instance's own map, so changing a clone's affinities leaves
        // the source unchanged.
        this.affinities.putAll(other.affinities);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new DaoComponent(this);
    }

    public static ComponentType<EntityStore, DaoComponent> getComponentType() {
        return Cultivation.get().getDaoComponentType();
    }

    @Nullable
    public DaoElement getChosenElement() {
        // An empty stored name, or any name that is not a DaoElement, yields null here.
        return DaoElement.fromName(element);
    }

    public void setChosenElement(@Nullable DaoElement chosen) {
        // Clearing the element is stored as an empty string, which getChosenElement reads back as
        // null.
        this.element = chosen == null ? "" : chosen.name();
    }

    public float getYinPercent() {
        return yinPercent;
    }

    public void setYinPercent(float yinPercent) {
        // Clamps the value, so 120 is stored as 100 and -5 as 0.
        this.yinPercent = Math.max(0f, Math.min(100f, yinPercent));
    }

    public float getKarma() {
        return karma;
    }

    public void setKarma(float karma) {
        // Only the lower bound is enforced: -3 is stored as 0, and 250 stays 250.
        this.karma = Math.max(0f, karma);
    }

    /** When karma was last brought up to date (decay is applied lazily from here). */
    public long getKarmaUpdatedMillis() {
        return karmaUpdatedMillis;
    }

    public void setKarmaUpdatedMillis(long millis) {
        this.karmaUpdatedMillis = millis;
    }

    /** When the chosen element was last switched; 0 if it never was. */
    public long getLastSwitchMillis() {
        return lastSwitchMillis;
    }

    public void setLastSwitchMillis(long millis) {
        this.lastSwitchMillis = millis;
    }

    public float getAffinity(@Nonnull DaoElement element) {
        // An element with no stored entry reads as 0, the same as an affinity the decoder dropped.
        return affinities.getOrDefault(element, 0f);
    }

    /** Encoder: {@code "FIRE:12.5,WOOD:3.0"}. */
    private String getAffinitiesString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<DaoElement, Float> e : affinities.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            // For example, FIRE 12.5 and WOOD 3.0 encode as "FIRE:12.5,WOOD:3.0", and an empty map
            // encodes as an empty string.
            sb.append(e.getKey().name()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /** Decoder: skips unknown elements and malformed entries. */
    private void setAffinitiesString(@Nullable String raw) {
        // The map is cleared first, so decoding replaces every earlier affinity instead of merging
        // into it.
        affinities.clear();
        if (raw == null || raw.isBlank()) return;
        for (String pair : raw.split(",")) {
            int colon = pair.lastIndexOf(':');
            // Uses the last colon; a result of zero or less skips entries with no colon ("FIRE")
            // or no name (":5").
            if (colon <= 0) continue;
            // fromName ignores case and surrounding blanks, so " fire:2" still resolves to FIRE.
            DaoElement el = DaoElement.fromName(pair.substring(0, colon));
            if (el == null) continue;
            try {
                float value = Float.parseFloat(pair.substring(colon + 1).trim());
                // Values of zero or less, and NaN, are dropped, so "FIRE:0" disappears on the next
                // save.
                if (value > 0f) affinities.put(el, value);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
