package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/** The refinement record on a weapon: the Dao element it was refined with and its tier. */
public class RefinementMetadata {

    public static final BuilderCodec<RefinementMetadata> CODEC = BuilderCodec.builder(RefinementMetadata.class, RefinementMetadata::new)
            .append(new KeyedCodec<>("Element", Codec.STRING), (m, v) -> m.element = v, m -> m.element).add()
            .append(new KeyedCodec<>("Tier", Codec.INTEGER), (m, v) -> m.tier = v, m -> m.tier).add()
            .build();

    /** Stored under the item-metadata key "Refinement". */
    public static final KeyedCodec<RefinementMetadata> KEYED_CODEC = new KeyedCodec<>("Refinement", CODEC);

    private String element = "";
    private int tier;

    public RefinementMetadata() {
    }

    public RefinementMetadata(DaoElement element, int tier) {
        this.element = element.name();
        this.tier = tier;
    }

    /** The element, or null when the stored name is missing or unknown. */
    @Nullable
    public DaoElement getElement() {
        return DaoElement.fromName(element);
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }
}
