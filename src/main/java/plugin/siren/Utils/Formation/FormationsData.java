/*
 * Holds the formation array that a Config file saves and loads; FormationManager reads it once in
 * init and, after each change, stores a fresh array here before saving.
 */
package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/** Saved formations, owned by {@link FormationManager}. */
public class FormationsData {

    public static final BuilderCodec<FormationsData> CODEC = BuilderCodec.builder(FormationsData.class, FormationsData::new)
            .append(new KeyedCodec<>("Formations", ArrayCodec.ofBuilderCodec(Formation.CODEC, Formation[]::new), false),
                    (d, v) -> d.formations = v, d -> d.formations).add()
            .build();

    private Formation[] formations = new Formation[0];

    public FormationsData() {
    }

    @Nonnull
    public Formation[] getFormations() {
        // A null array reads as a new empty one, so init can loop over the result without a null
        // check.
        return formations == null ? new Formation[0] : formations;
    }

    public void setFormations(Formation[] formations) {
        this.formations = formations;
    }
}
