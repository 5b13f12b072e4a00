/*
 * Holds the war state that is saved: CODEC writes and reads the Sieges and Cooldowns arrays
 * through each element's own codec. Siege's codec stores only savedHoldSeconds, so snapshotForSave
 * must run on each siege before encoding, and restoreAfterLoad after decoding, or live hold time
 * is lost.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/** Saved war state: the running sieges and the defenders' cooldowns. */
public class WarsData {

    public static final BuilderCodec<WarsData> CODEC = BuilderCodec.builder(WarsData.class, WarsData::new)
            .append(new KeyedCodec<>("Sieges", ArrayCodec.ofBuilderCodec(Siege.CODEC, Siege[]::new), false),
                    (d, v) -> d.sieges = v, d -> d.sieges).add()
            .append(new KeyedCodec<>("Cooldowns", ArrayCodec.ofBuilderCodec(WarCooldown.CODEC, WarCooldown[]::new), false),
                    (d, v) -> d.cooldowns = v, d -> d.cooldowns).add()
            .build();

    private Siege[] sieges = new Siege[0];
    private WarCooldown[] cooldowns = new WarCooldown[0];

    public WarsData() {
    }

    @Nonnull
    public Siege[] getSieges() {
        // A null array, from setSieges(null) or from decoding, reads as a new empty array. A
        // non-null array is returned itself, so changes to its elements change this object.
        return sieges == null ? new Siege[0] : sieges;
    }

    public void setSieges(Siege[] sieges) {
        // Null is accepted here; getSieges then gives an empty array.
        this.sieges = sieges;
    }

    @Nonnull
    public WarCooldown[] getCooldowns() {
        // Null is handled the same way as in getSieges.
        return cooldowns == null ? new WarCooldown[0] : cooldowns;
    }

    public void setCooldowns(WarCooldown[] cooldowns) {
        this.cooldowns = cooldowns;
    }
}
