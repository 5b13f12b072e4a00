/*
 * Keeps the Qi values of the three core items and the multiplier for absorbing one while
 * meditating, which CODEC loads from and saves to a config file. ifConfigUpdate later resets the
 * name, raises the version if it is behind, and restores the description. The numeric values stay
 * as loaded, and the getters and setters pass them through without clamping.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SpiritCoreConfig {

    /**
     * The blank key is a spacer: whatever it decodes goes into Space, and it is always written
     * back as a single space.
     */
    public static final BuilderCodec<SpiritCoreConfig> CODEC = BuilderCodec.builder(SpiritCoreConfig.class, SpiritCoreConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Spirit-Core-Qi-Value", Codec.FLOAT), (c, v) -> c.SpiritCoreQiValue = v, c -> c.SpiritCoreQiValue).add()
            .append(new KeyedCodec<>("Profound-Core-Qi-Value", Codec.FLOAT), (c, v) -> c.ProfoundCoreQiValue = v, c -> c.ProfoundCoreQiValue).add()
            .append(new KeyedCodec<>("Divine-Core-Qi-Value", Codec.FLOAT), (c, v) -> c.DivineCoreQiValue = v, c -> c.DivineCoreQiValue).add()
            .append(new KeyedCodec<>("Meditation-Core-Bonus-Multiplier", Codec.FLOAT), (c, v) -> c.MeditationCoreBonusMultiplier = v, c -> c.MeditationCoreBonusMultiplier).add()
            .append(new KeyedCodec<>("Description-Spirit-Cores", Codec.STRING), (c, v) -> c.SpiritCoresDesc = v, c -> c.SpiritCoresDesc).add()
            .build();

    private String ConfigNameDefault = "Spirit Core Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * According to SpiritCoresDescDefault, each core gives its value at once: 50, 250 or 1000 Qi
     * with these defaults.
     */
    private float SpiritCoreQiValue = 50.0F;
    private float ProfoundCoreQiValue = 250.0F;
    private float DivineCoreQiValue = 1000.0F;
    /**
     * According to the description, a Divine Core absorbed while meditating yields 1000 x 1.5 =
     * 1500 Qi with the defaults, compared with 1000 otherwise.
     */
    private float MeditationCoreBonusMultiplier = 1.5F;
    private String SpiritCoresDescDefault = "Using a Spirit, Profound or Divine Core absorbs its Qi value at once. A core "
            + "absorbed while meditating yields Meditation-Core-Bonus-Multiplier times as much. Spirit beasts eat cores for "
            + "the same values.";
    private String SpiritCoresDesc = SpiritCoresDescDefault;

    private String Space = " ";

    /**
     * Only the name, version and description are reset. A version above 1 is kept, and a
     * description differing only in letter case counts as unchanged.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!SpiritCoresDesc.equalsIgnoreCase(SpiritCoresDescDefault)) {
            updated = true;
            SpiritCoresDesc = SpiritCoresDescDefault;
        }
        return updated;
    }

    public float getSpiritCoreQiValue() { return SpiritCoreQiValue; }
    /**
     * The core setters do not clamp, so a zero or negative value is stored exactly as given.
     */
    public void setSpiritCoreQiValue(float value) { SpiritCoreQiValue = value; }
    public float getProfoundCoreQiValue() { return ProfoundCoreQiValue; }
    public void setProfoundCoreQiValue(float value) { ProfoundCoreQiValue = value; }
    public float getDivineCoreQiValue() { return DivineCoreQiValue; }
    public void setDivineCoreQiValue(float value) { DivineCoreQiValue = value; }
    public float getMeditationCoreBonusMultiplier() { return MeditationCoreBonusMultiplier; }
    public void setMeditationCoreBonusMultiplier(float value) { MeditationCoreBonusMultiplier = value; }
}
