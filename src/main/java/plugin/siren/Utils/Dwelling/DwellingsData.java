/*
 * Wraps every saved dwelling in one array under the key Dwellings; DwellingManager.init reads it
 * through getDwellings, and persist replaces the whole array through setDwellings.
 */
package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/** Saved dwellings (abodes and sect-hall springs), owned by {@link DwellingManager}. */
public class DwellingsData {

    public static final BuilderCodec<DwellingsData> CODEC = BuilderCodec.builder(DwellingsData.class, DwellingsData::new)
            .append(new KeyedCodec<>("Dwellings", ArrayCodec.ofBuilderCodec(Dwelling.CODEC, Dwelling[]::new), false),
                    (d, v) -> d.dwellings = v, d -> d.dwellings).add()
            .build();

    private Dwelling[] dwellings = new Dwelling[0];

    public DwellingsData() {
    }

    @Nonnull
    public Dwelling[] getDwellings() {
        // Returns an empty array when none is stored, so callers can loop over the result without
        // a null check.
        return dwellings == null ? new Dwelling[0] : dwellings;
    }

    public void setDwellings(Dwelling[] dwellings) {
        this.dwellings = dwellings;
    }
}
