/*
 * Per-chunk spirit vein data, serialized through CODEC under the keys Tier, Alignment, Qi, MaxQi
 * and LastUpdateMillis. The public constructor starts the pool full and stamps the given time. The
 * no-argument constructor serves the codec, which fills the fields afterwards. setQi clamps
 * writes, while the refill over time is done by callers that read and write the timestamp.
 */
package plugin.siren.ECS.Components.Chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * A chunk's spirit vein: its tier (0 normal, 1 rich, 2 dragon), its alignment (0 pure, 1 turbid)
 * and its Qi pool, refilled over time from {@link #getLastUpdateMillis()}.
 */
public class SpiritVeinComponent implements Component<ChunkStore> {
    /**
     * Each entry pairs a key with a setter and a getter on the private fields. A decoded Qi is
     * assigned directly, so it is not clamped against MaxQi the way setQi clamps.
     */
    public static final BuilderCodec<SpiritVeinComponent> CODEC =
            BuilderCodec.builder(SpiritVeinComponent.class, SpiritVeinComponent::new)
                    .append(new KeyedCodec<>("Tier", Codec.INTEGER),
                            (component, value) -> component.tier = value,
                            component -> component.tier).add()
                    .append(new KeyedCodec<>("Alignment", Codec.INTEGER),
                            (component, value) -> component.alignment = value,
                            component -> component.alignment).add()
                    .append(new KeyedCodec<>("Qi", Codec.FLOAT),
                            (component, value) -> component.qi = value,
                            component -> component.qi).add()
                    .append(new KeyedCodec<>("MaxQi", Codec.FLOAT),
                            (component, value) -> component.maxQi = value,
                            component -> component.maxQi).add()
                    .append(new KeyedCodec<>("LastUpdateMillis", Codec.LONG),
                            (component, value) -> component.lastUpdateMillis = value,
                            component -> component.lastUpdateMillis).add()
                    .build();

    private int tier;
    private int alignment;
    private float qi;
    private float maxQi;
    private long lastUpdateMillis;

    public SpiritVeinComponent() {
    }

    public SpiritVeinComponent(int tier, int alignment, float maxQi, long nowMillis) {
        this.tier = tier;
        this.alignment = alignment;
        this.maxQi = maxQi;
        // A new vein starts full, e.g. with maxQi 200, qi also starts at 200.
        this.qi = maxQi;
        this.lastUpdateMillis = nowMillis;
    }

    /**
     * Copy constructor behind clone; every field is a primitive, so the copy shares no state with
     * the original.
     */
    private SpiritVeinComponent(SpiritVeinComponent other) {
        this.tier = other.tier;
        this.alignment = other.alignment;
        this.qi = other.qi;
        this.maxQi = other.maxQi;
        this.lastUpdateMillis = other.lastUpdateMillis;
    }

    @Override
    public Component<ChunkStore> clone() {
        return new SpiritVeinComponent(this);
    }

    public int getTier() {
        return tier;
    }

    public int getAlignment() {
        return alignment;
    }

    public float getQi() {
        return qi;
    }

    /** Sets the pool, kept within 0 and the maximum. */
    public void setQi(float qi) {
        // Clamps against the current maxQi, e.g. with maxQi 100 a request of 130 stores 100 and a
        // request of -5 stores 0. If maxQi is negative, the result is always 0.
        this.qi = Math.max(0.0F, Math.min(maxQi, qi));
    }

    public float getMaxQi() {
        return maxQi;
    }

    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    /**
     * Stores the value as given, without comparing it to the previous timestamp.
     */
    public void setLastUpdateMillis(long lastUpdateMillis) {
        this.lastUpdateMillis = lastUpdateMillis;
    }
}
