/*
 * Stores one sect name with its epoch-millisecond expiry and carries both through the codec;
 * nothing here compares the expiry with the clock.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A defender sect's war cooldown: no new siege on it before {@code expiryMillis} (epoch millis). */
public final class WarCooldown {

    /**
     * Decoding builds the record through the no-argument constructor, so sectName starts as an
     * empty string and expiryMillis as zero before the setter lambdas assign them.
     */
    public static final BuilderCodec<WarCooldown> CODEC = BuilderCodec.builder(WarCooldown.class, WarCooldown::new)
            .append(new KeyedCodec<>("Sect", Codec.STRING), (c, v) -> c.sectName = v, c -> c.sectName).add()
            .append(new KeyedCodec<>("ExpiryMillis", Codec.LONG), (c, v) -> c.expiryMillis = v, c -> c.expiryMillis).add()
            .build();

    private String sectName = "";
    private long expiryMillis;

    public WarCooldown() {
    }

    public WarCooldown(String sectName, long expiryMillis) {
        this.sectName = sectName;
        this.expiryMillis = expiryMillis;
    }

    public String getSectName() {
        return sectName;
    }

    public long getExpiryMillis() {
        return expiryMillis;
    }
}
