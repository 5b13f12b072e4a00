package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nullable;

/** The Life-Bound record on an item: its owner, level, XP towards the next level and the rolled trait. */
public class LifeBoundMetadata {

    /** The item-metadata key the record is stored under. */
    public static final String KEY = "LifeBound";

    public static final BuilderCodec<LifeBoundMetadata> CODEC = BuilderCodec.builder(LifeBoundMetadata.class, LifeBoundMetadata::new)
            .append(new KeyedCodec<>("Owner", Codec.STRING), (m, v) -> m.owner = v, m -> m.owner).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER), (m, v) -> m.level = v, m -> m.level).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT), (m, v) -> m.xp = v, m -> m.xp).add()
            .append(new KeyedCodec<>("Trait", Codec.STRING), (m, v) -> m.trait = v, m -> m.trait).add()
            .build();

    public static final KeyedCodec<LifeBoundMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private String owner = "";
    private int level = 1;
    private float xp;
    private String trait = "";

    public LifeBoundMetadata() {
    }

    public LifeBoundMetadata(UUID owner, int level, float xp, @Nullable String trait) {
        this.owner = owner.toString();
        this.level = level;
        this.xp = xp;
        this.trait = trait == null ? "" : trait;
    }

    /** The bound owner, or null for a record without a readable one. */
    @Nullable
    public UUID getOwner() {
        try {
            return owner == null || owner.isBlank() ? null : UUID.fromString(owner.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    /** The rolled trait id, or null when none is stored. */
    @Nullable
    public String getTrait() {
        return trait == null || trait.isBlank() ? null : trait;
    }
}
