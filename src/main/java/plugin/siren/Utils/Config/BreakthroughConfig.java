/*
 * Holds the settings for cultivation rituals, heavenly tribulation and the Heart-Devil Trial, read
 * from and written to a config document through one codec. Fields start at their declared defaults
 * and the codec's setters replace the values it reads. After loading, ifConfigUpdate restores the
 * fixed name, raises an older version number and resets the three description texts, returning
 * whether it changed anything. Setters let other code change most tunable values in memory without
 * any bounds; HeartDevilMaxComposure has only a getter.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BreakthroughConfig {

    /**
     * Each append pairs a key with a setter for decoding and a getter for encoding. The all-space
     * keys are spacer entries. Their lengths differ so each key is unique, every one decodes into
     * Space, and every one encodes a single literal space whatever was read.
     */
    public static final BuilderCodec<BreakthroughConfig> CODEC = BuilderCodec.builder(BreakthroughConfig.class, BreakthroughConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Breakthrough-Min-Chunk-Qi", Codec.FLOAT), (c, v) -> c.BreakthroughMinChunkQi = v, c -> c.BreakthroughMinChunkQi).add()
            .append(new KeyedCodec<>("Breakthrough-Base-Seconds", Codec.FLOAT), (c, v) -> c.BreakthroughBaseSeconds = v, c -> c.BreakthroughBaseSeconds).add()
            .append(new KeyedCodec<>("Breakthrough-Duration-Realm-Multiplier", Codec.FLOAT), (c, v) -> c.BreakthroughDurationRealmMultiplier = v, c -> c.BreakthroughDurationRealmMultiplier).add()
            .append(new KeyedCodec<>("Advancement-Min-Chunk-Qi", Codec.FLOAT), (c, v) -> c.AdvancementMinChunkQi = v, c -> c.AdvancementMinChunkQi).add()
            .append(new KeyedCodec<>("Advancement-Base-Seconds", Codec.FLOAT), (c, v) -> c.AdvancementBaseSeconds = v, c -> c.AdvancementBaseSeconds).add()
            .append(new KeyedCodec<>("Advancement-Duration-Realm-Multiplier", Codec.FLOAT), (c, v) -> c.AdvancementDurationRealmMultiplier = v, c -> c.AdvancementDurationRealmMultiplier).add()
            .append(new KeyedCodec<>("Description-Rituals", Codec.STRING), (c, v) -> c.RitualsDesc = v, c -> c.RitualsDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Tribulation-Enabled", Codec.BOOLEAN), (c, v) -> c.TribulationEnabled = v, c -> c.TribulationEnabled).add()
            .append(new KeyedCodec<>("Tribulation-Lethal", Codec.BOOLEAN), (c, v) -> c.TribulationLethal = v, c -> c.TribulationLethal).add()
            .append(new KeyedCodec<>("Tribulation-Strike-Interval-Seconds", Codec.FLOAT), (c, v) -> c.TribulationStrikeIntervalSeconds = v, c -> c.TribulationStrikeIntervalSeconds).add()
            .append(new KeyedCodec<>("Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT), (c, v) -> c.TribulationDamagePercentOfMaxHealth = v, c -> c.TribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Tribulation-Damage-Realm-Multiplier", Codec.FLOAT), (c, v) -> c.TribulationDamageRealmMultiplier = v, c -> c.TribulationDamageRealmMultiplier).add()
            .append(new KeyedCodec<>("Advancement-Tribulation-Enabled", Codec.BOOLEAN), (c, v) -> c.AdvancementTribulationEnabled = v, c -> c.AdvancementTribulationEnabled).add()
            .append(new KeyedCodec<>("Advancement-Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT), (c, v) -> c.AdvancementTribulationDamagePercentOfMaxHealth = v, c -> c.AdvancementTribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Description-Tribulation", Codec.STRING), (c, v) -> c.TribulationDesc = v, c -> c.TribulationDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Heart-Devil-Enabled", Codec.BOOLEAN), (c, v) -> c.HeartDevilEnabled = v, c -> c.HeartDevilEnabled).add()
            .append(new KeyedCodec<>("Heart-Devil-On-Advancement", Codec.BOOLEAN), (c, v) -> c.HeartDevilOnAdvancement = v, c -> c.HeartDevilOnAdvancement).add()
            .append(new KeyedCodec<>("Heart-Devil-Deviation-Demotes", Codec.BOOLEAN), (c, v) -> c.HeartDevilDeviationDemotes = v, c -> c.HeartDevilDeviationDemotes).add()
            .append(new KeyedCodec<>("Heart-Devil-Max-Composure", Codec.FLOAT), (c, v) -> c.HeartDevilMaxComposure = v, c -> c.HeartDevilMaxComposure).add()
            .append(new KeyedCodec<>("Description-Heart-Devil", Codec.STRING), (c, v) -> c.HeartDevilDesc = v, c -> c.HeartDevilDesc).add()
            .build();

    /**
     * ifConfigUpdate resets ConfigName to this whenever the two differ by more than letter case.
     */
    private String ConfigNameDefault = "Breakthrough Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Bumping this makes any file with a lower stored ConfigVersion report an update; a higher
     * stored version is left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The Breakthrough and Advancement fields form two parallel sets, described by the rituals
     * text below. The first set is for the ritual that enters the next realm, and the second is
     * for the ritual that moves between stages inside a realm.
     */
    private float BreakthroughMinChunkQi = 200.0F;
    private float BreakthroughBaseSeconds = 30.0F;
    private float BreakthroughDurationRealmMultiplier = 1.5F;
    private float AdvancementMinChunkQi = 50.0F;
    private float AdvancementBaseSeconds = 10.0F;
    private float AdvancementDurationRealmMultiplier = 1.25F;
    /**
     * By this formula with the defaults, a realm-0 breakthrough lasts 30 s and a realm-2
     * breakthrough lasts 30 × 1.5^2 = 67.5 s. A realm-2 advancement lasts 10 × 1.25^2 = 15.625 s,
     * before race speed or a pill shortens it. ifConfigUpdate writes this default over the stored
     * text, so rewording it here updates existing files.
     */
    private String RitualsDescDefault = "A meditating cultivator whose Qi meets the next step starts its ritual on their own: an "
            + "advancement (Early -> Middle -> Late -> Peak) or, at Peak, a breakthrough into the next realm. A ritual lasts "
            + "Base-Seconds x Duration-Realm-Multiplier^realm (realm counted from 0), shortened by the race's breakthrough speed and "
            + "a Clarity Pill, and only progresses while the spirit vein under the cultivator holds at least Min-Chunk-Qi. "
            + "Standing up mid-ritual demotes one stage.";
    private String RitualsDesc = RitualsDescDefault;

    private boolean TribulationEnabled = true;
    /**
     * By the tribulation text, false means a strike leaves the last point of health, and true lets
     * a strike kill.
     */
    private boolean TribulationLethal = false;
    private float TribulationStrikeIntervalSeconds = 10.0F;
    private float TribulationDamagePercentOfMaxHealth = 15.0F;
    private float TribulationDamageRealmMultiplier = 1.1F;
    private boolean AdvancementTribulationEnabled = false;
    private float AdvancementTribulationDamagePercentOfMaxHealth = 5.0F;
    /**
     * By this text with the defaults, a realm-0 strike takes 15% of max health and a realm-3
     * strike takes 15 × 1.1^3 = 19.965%. A ward pill charge absorbs a whole strike.
     */
    private String TribulationDescDefault = "Heavenly tribulation: during a breakthrough (and an advancement with "
            + "Advancement-Tribulation-Enabled) lightning strikes every Tribulation-Strike-Interval-Seconds for the given percent "
            + "of max health, times Tribulation-Damage-Realm-Multiplier^realm. A Tribulation Ward Pill charge absorbs a strike. "
            + "Unless Tribulation-Lethal, a strike never takes the last point of health.";
    private String TribulationDesc = TribulationDescDefault;

    private boolean HeartDevilEnabled = true;
    private boolean HeartDevilOnAdvancement = false;
    private boolean HeartDevilDeviationDemotes = true;
    /**
     * Starting composure for the trial. It is the only tunable value here that has no setter, so
     * it changes only through decoding.
     */
    private float HeartDevilMaxComposure = 100.0F;
    /**
     * By this text, a fully one-sided cultivator loses all 100 composure by the midpoint. In a 30
     * s ritual that is 100 over the first 15 s, about 6.7 per second on average, while a balanced
     * cultivator loses none.
     */
    private String HeartDevilDescDefault = "The Heart-Devil Trial tests a breakthrough (and an advancement with "
            + "Heart-Devil-On-Advancement): the cultivator starts with Heart-Devil-Max-Composure, which drains while their Yin-Yang "
            + "is out of balance - a fully one-sided cultivator loses it all by the ritual's midpoint, a balanced one keeps it. "
            + "At zero the ritual fails (qi deviation) and, with Heart-Devil-Deviation-Demotes, the cultivator drops a stage. "
            + "A Clear Mind Pill charge restores composure once.";
    private String HeartDevilDesc = HeartDevilDescDefault;

    /**
     * Every spacer key decodes into this field, and encoding never reads it.
     */
    private String Space = " ";

    /**
     * Returns true if any fixed field was overwritten. Tunable values and toggles are never
     * touched, so values set in the file survive the update.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        // The comparison ignores letter case, so a name that differs only in case stays as read.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only raises the version: a stored 0 becomes 1 and reports an update, and a higher stored
        // number is kept.
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description check replaces text that differs from the default by more than letter
        // case and marks the config updated. The same is done for each of the three texts.
        if (!RitualsDesc.equalsIgnoreCase(RitualsDescDefault)) {
            updated = true;
            RitualsDesc = RitualsDescDefault;
        }
        if (!TribulationDesc.equalsIgnoreCase(TribulationDescDefault)) {
            updated = true;
            TribulationDesc = TribulationDescDefault;
        }
        if (!HeartDevilDesc.equalsIgnoreCase(HeartDevilDescDefault)) {
            updated = true;
            HeartDevilDesc = HeartDevilDescDefault;
        }
        return updated;
    }

    /**
     * These setters store the value as given. A zero or negative duration, interval or multiplier
     * is passed on unchanged to whatever reads it.
     */
    public float getBreakthroughMinChunkQi() { return BreakthroughMinChunkQi; }
    public void setBreakthroughMinChunkQi(float value) { BreakthroughMinChunkQi = value; }
    public float getBreakthroughBaseSeconds() { return BreakthroughBaseSeconds; }
    public void setBreakthroughBaseSeconds(float value) { BreakthroughBaseSeconds = value; }
    public float getBreakthroughDurationRealmMultiplier() { return BreakthroughDurationRealmMultiplier; }
    public void setBreakthroughDurationRealmMultiplier(float value) { BreakthroughDurationRealmMultiplier = value; }
    public float getAdvancementMinChunkQi() { return AdvancementMinChunkQi; }
    public void setAdvancementMinChunkQi(float value) { AdvancementMinChunkQi = value; }
    public float getAdvancementBaseSeconds() { return AdvancementBaseSeconds; }
    public void setAdvancementBaseSeconds(float value) { AdvancementBaseSeconds = value; }
    public float getAdvancementDurationRealmMultiplier() { return AdvancementDurationRealmMultiplier; }
    public void setAdvancementDurationRealmMultiplier(float value) { AdvancementDurationRealmMultiplier = value; }
    public boolean isTribulationEnabled() { return TribulationEnabled; }
    public void setTribulationEnabled(boolean value) { TribulationEnabled = value; }
    public boolean isTribulationLethal() { return TribulationLethal; }
    public void setTribulationLethal(boolean value) { TribulationLethal = value; }
    public float getTribulationStrikeIntervalSeconds() { return TribulationStrikeIntervalSeconds; }
    public void setTribulationStrikeIntervalSeconds(float value) { TribulationStrikeIntervalSeconds = value; }
    public float getTribulationDamagePercentOfMaxHealth() { return TribulationDamagePercentOfMaxHealth; }
    public void setTribulationDamagePercentOfMaxHealth(float value) { TribulationDamagePercentOfMaxHealth = value; }
    public float getTribulationDamageRealmMultiplier() { return TribulationDamageRealmMultiplier; }
    public void setTribulationDamageRealmMultiplier(float value) { TribulationDamageRealmMultiplier = value; }
    public boolean isAdvancementTribulationEnabled() { return AdvancementTribulationEnabled; }
    public void setAdvancementTribulationEnabled(boolean value) { AdvancementTribulationEnabled = value; }
    public float getAdvancementTribulationDamagePercentOfMaxHealth() { return AdvancementTribulationDamagePercentOfMaxHealth; }
    public void setAdvancementTribulationDamagePercentOfMaxHealth(float value) { AdvancementTribulationDamagePercentOfMaxHealth = value; }
    public boolean isHeartDevilEnabled() { return HeartDevilEnabled; }
    public void setHeartDevilEnabled(boolean value) { HeartDevilEnabled = value; }
    public boolean isHeartDevilOnAdvancement() { return HeartDevilOnAdvancement; }
    public void setHeartDevilOnAdvancement(boolean value) { HeartDevilOnAdvancement = value; }
    public boolean isHeartDevilDeviationDemotes() { return HeartDevilDeviationDemotes; }
    public void setHeartDevilDeviationDemotes(boolean value) { HeartDevilDeviationDemotes = value; }
    public float getHeartDevilMaxComposure() { return HeartDevilMaxComposure; }
}
