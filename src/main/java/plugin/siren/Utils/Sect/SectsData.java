/*
 * Holds the sect array saved in the sects data file; SectManager.persist replaces it before each
 * save, and SectManager.init reads it back through getSects at load.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/** Saved sects, owned by {@link SectManager}. */
public class SectsData {

    public static final BuilderCodec<SectsData> CODEC = BuilderCodec.builder(SectsData.class, SectsData::new)
            .append(new KeyedCodec<>("Sects", ArrayCodec.ofBuilderCodec(Sect.CODEC, Sect[]::new), false),
                    (d, v) -> d.sects = v, d -> d.sects).add()
            .build();

    private Sect[] sects = new Sect[0];

    public SectsData() {
    }

    @Nonnull
    public Sect[] getSects() {
        // Falls back to an empty array when the field is null, so the loop in SectManager.init
        // needs no null check.
        return sects == null ? new Sect[0] : sects;
    }

    public void setSects(Sect[] sects) {
        this.sects = sects;
    }
}
