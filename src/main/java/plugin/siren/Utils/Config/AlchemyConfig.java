/*
 * Holds the alchemy pill tuning values and maps them to and from a config file through CODEC. The
 * ConfigName, version and description fields are checked by ifConfigUpdate, which restores their
 * shipped values. The pill numbers are left as stored and are read and written through plain
 * getters and setters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class AlchemyConfig {

    /**
     * Each KeyedCodec pairs a file key with a setter lambda for decoding and a getter lambda for
     * encoding. The " " key's getter always returns a single space, whatever Space holds.
     */
    public static final BuilderCodec<AlchemyConfig> CODEC = BuilderCodec.builder(AlchemyConfig.class, AlchemyConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Qi-Pill-Gain-Multiplier", Codec.FLOAT), (c, v) -> c.QiPillGainMultiplier = v, c -> c.QiPillGainMultiplier).add()
            .append(new KeyedCodec<>("Qi-Pill-Duration-Seconds", Codec.FLOAT), (c, v) -> c.QiPillDurationSeconds = v, c -> c.QiPillDurationSeconds).add()
            .append(new KeyedCodec<>("Clarity-Pill-Ritual-Speed-Multiplier", Codec.FLOAT), (c, v) -> c.ClarityPillRitualSpeedMultiplier = v, c -> c.ClarityPillRitualSpeedMultiplier).add()
            .append(new KeyedCodec<>("Clarity-Pill-Duration-Seconds", Codec.FLOAT), (c, v) -> c.ClarityPillDurationSeconds = v, c -> c.ClarityPillDurationSeconds).add()
            .append(new KeyedCodec<>("Ward-Pill-Shield-Charges", Codec.INTEGER), (c, v) -> c.WardPillShieldCharges = v, c -> c.WardPillShieldCharges).add()
            .append(new KeyedCodec<>("Ward-Pill-Max-Stored-Charges", Codec.INTEGER), (c, v) -> c.WardPillMaxStoredCharges = v, c -> c.WardPillMaxStoredCharges).add()
            .append(new KeyedCodec<>("Description-Pills", Codec.STRING), (c, v) -> c.PillsDesc = v, c -> c.PillsDesc).add()
            .build();

    /**
     * The default name that ifConfigUpdate compares ConfigName against and restores.
     */
    private String ConfigNameDefault = "Alchemy Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Shipped defaults; a decoded file overwrites them through CODEC.
     */
    private float QiPillGainMultiplier = 1.5F;
    private float QiPillDurationSeconds = 300.0F;
    private float ClarityPillRitualSpeedMultiplier = 1.5F;
    private float ClarityPillDurationSeconds = 300.0F;
    private int WardPillShieldCharges = 1;
    private int WardPillMaxStoredCharges = 3;
    /**
     * The description names the other config keys. A stored copy that differs, ignoring case, is
     * replaced by this text in ifConfigUpdate.
     */
    private String PillsDescDefault = "Qi Gathering Pill: meditation Qi gain x Qi-Pill-Gain-Multiplier for Qi-Pill-Duration-Seconds. "
            + "Clarity Pill: breakthrough and advancement rituals run Clarity-Pill-Ritual-Speed-Multiplier times faster for "
            + "Clarity-Pill-Duration-Seconds. Tribulation Ward Pill: Ward-Pill-Shield-Charges charges, each absorbing one "
            + "tribulation strike, stored up to Ward-Pill-Max-Stored-Charges. Clear Mind Pill: one stored charge that keeps the "
            + "Heart-Devil from breaking your composure once. Taking a pill again refreshes its timer; a full store refuses the pill.";
    private String PillsDesc = PillsDescDefault;

    private String Space = " ";

    /**
     * Returns true when any of name, version or description was reset, so the caller can tell
     * whether the stored config differs. ConfigName and PillsDesc must be non-null here, since
     * equalsIgnoreCase is called on them.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only raised. A file with version 5 against default 1 keeps 5 and counts
        // as no change.
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!PillsDesc.equalsIgnoreCase(PillsDescDefault)) {
            updated = true;
            PillsDesc = PillsDescDefault;
        }
        return updated;
    }

    /**
     * These accessors apply no range checks, unlike several setters in BeastConfig.
     */
    public float getQiPillGainMultiplier() { return QiPillGainMultiplier; }
    public void setQiPillGainMultiplier(float value) { QiPillGainMultiplier = value; }
    public float getQiPillDurationSeconds() { return QiPillDurationSeconds; }
    public void setQiPillDurationSeconds(float value) { QiPillDurationSeconds = value; }
    public float getClarityPillRitualSpeedMultiplier() { return ClarityPillRitualSpeedMultiplier; }
    public void setClarityPillRitualSpeedMultiplier(float value) { ClarityPillRitualSpeedMultiplier = value; }
    public float getClarityPillDurationSeconds() { return ClarityPillDurationSeconds; }
    public void setClarityPillDurationSeconds(float value) { ClarityPillDurationSeconds = value; }
    public int getWardPillShieldCharges() { return WardPillShieldCharges; }
    public void setWardPillShieldCharges(int value) { WardPillShieldCharges = value; }
    public int getWardPillMaxStoredCharges() { return WardPillMaxStoredCharges; }
    public void setWardPillMaxStoredCharges(int value) { WardPillMaxStoredCharges = value; }
}
