/*
 * Holds the formation settings kept in a JSON config, with CODEC tying each key to a field setter
 * on decode and a getter on encode, starting from FormationConfig::new. The keys fall into three
 * groups, each preceded by a blank spacer entry: general limits, the Qi-Gathering and Warding
 * modifiers, and the Trapping strike. Every numeric getter clamps what was loaded, so callers
 * never see a negative radius, multiplier, percent or duration, nor a trap interval under half a
 * second. After a load, ifConfigUpdate restores the name, a too-low version and both descriptions.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class FormationConfig {

    /**
     * The spacer keys use one, two and three spaces so they stay distinct keys in the same object;
     * each always writes a single space, and any value read for them only overwrites Space.
     */
    public static final BuilderCodec<FormationConfig> CODEC = BuilderCodec.builder(FormationConfig.class, FormationConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, v -> v.ConfigName).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, v -> v.ConfigVersion).add()

            .append(new KeyedCodec<String>(" ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Boolean>("Formations-Enabled", Codec.BOOLEAN), (o, v) -> o.FormationsEnabled = v, v -> v.FormationsEnabled).add()
            .append(new KeyedCodec<Integer>("Max-Formations-Per-Controller", Codec.INTEGER), (o, v) -> o.MaxFormationsPerController = v, v -> v.MaxFormationsPerController).add()
            .append(new KeyedCodec<String>("Description-Formations", Codec.STRING), (o, v) -> o.FormationsDesc = v, v -> v.FormationsDesc).add()

            .append(new KeyedCodec<String>("  ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Integer>("Qi-Gathering-Radius-Chunks", Codec.INTEGER), (o, v) -> o.QiGatheringRadiusChunks = v, v -> v.QiGatheringRadiusChunks).add()
            .append(new KeyedCodec<Float>("Qi-Gathering-Regen-Multiplier", Codec.FLOAT), (o, v) -> o.QiGatheringRegenMultiplier = v, v -> v.QiGatheringRegenMultiplier).add()
            .append(new KeyedCodec<Boolean>("Qi-Gathering-Benefits-Everyone", Codec.BOOLEAN), (o, v) -> o.QiGatheringBenefitsEveryone = v, v -> v.QiGatheringBenefitsEveryone).add()
            .append(new KeyedCodec<Integer>("Warding-Radius-Chunks", Codec.INTEGER), (o, v) -> o.WardingRadiusChunks = v, v -> v.WardingRadiusChunks).add()
            .append(new KeyedCodec<Float>("Warding-Outsider-Regen-Multiplier", Codec.FLOAT), (o, v) -> o.WardingOutsiderRegenMultiplier = v, v -> v.WardingOutsiderRegenMultiplier).add()

            .append(new KeyedCodec<String>("   ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Integer>("Trapping-Radius-Chunks", Codec.INTEGER), (o, v) -> o.TrappingRadiusChunks = v, v -> v.TrappingRadiusChunks).add()
            .append(new KeyedCodec<Float>("Trapping-Interval-Seconds", Codec.FLOAT), (o, v) -> o.TrappingIntervalSeconds = v, v -> v.TrappingIntervalSeconds).add()
            .append(new KeyedCodec<Float>("Trapping-Damage-Percent-Of-Max-Health", Codec.FLOAT), (o, v) -> o.TrappingDamagePercentOfMaxHealth = v, v -> v.TrappingDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<Boolean>("Trapping-Lethal", Codec.BOOLEAN), (o, v) -> o.TrappingLethal = v, v -> v.TrappingLethal).add()
            .append(new KeyedCodec<String>("Trapping-Debuff-Effect", Codec.STRING), (o, v) -> o.TrappingDebuffEffect = v, v -> v.TrappingDebuffEffect).add()
            .append(new KeyedCodec<Float>("Trapping-Debuff-Duration-Seconds", Codec.FLOAT), (o, v) -> o.TrappingDebuffDurationSeconds = v, v -> v.TrappingDebuffDurationSeconds).add()
            .append(new KeyedCodec<String>("Description-Formation-Types", Codec.STRING), (o, v) -> o.TypesDesc = v, v -> v.TypesDesc).add()
            .build();

    private String ConfigNameDefault = "Formation Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean FormationsEnabled = true;
    /**
     * The getter floors this at 0, so -1 in the file reads back as 0.
     */
    private int MaxFormationsPerController = 3;
    private String FormationsDescDefault = "Formations are placed by using a formation item: it lays a Qi-Gathering, Warding or Trapping formation "
            + "centred on the chunk the player stands in, controlled by the player and their sect. A player controls at most "
            + "Max-Formations-Per-Controller formations (their own plus their sect's). /cultivation formations lists them.";
    private String FormationsDesc = FormationsDescDefault;

    /**
     * Radii count chunks out from the centre chunk: following the radius*2+1 rule in the type
     * description, radius 1 covers a 3 by 3 square of 9 chunks and radius 2 a 5 by 5 square of 25.
     */
    private int QiGatheringRadiusChunks = 1;
    /**
     * At 1.5, meditation inside the formation yields half again as much qi, so 10 becomes 15; with
     * QiGatheringBenefitsEveryone false this applies to the controllers only.
     */
    private float QiGatheringRegenMultiplier = 1.5F;
    private boolean QiGatheringBenefitsEveryone = false;
    private int WardingRadiusChunks = 2;
    /**
     * Values under 1 slow outsiders: at 0.5 an outsider who would gain 10 qi gains 5; the getter
     * floors it at 0.
     */
    private float WardingOutsiderRegenMultiplier = 0.5F;

    private int TrappingRadiusChunks = 1;
    /**
     * Its getter returns at least 0.5, so 0 or a negative value in the file becomes one strike
     * every half second.
     */
    private float TrappingIntervalSeconds = 3.0F;
    /**
     * A percent of max health, not a fraction: 5 against 200 max health is 10 damage per strike.
     */
    private float TrappingDamagePercentOfMaxHealth = 5.0F;
    private boolean TrappingLethal = false;
    /**
     * An entity effect id; the type description treats a blank value as no debuff.
     */
    private String TrappingDebuffEffect = "Slow";
    private float TrappingDebuffDurationSeconds = 4.0F;
    /**
     * Edits to this text in the file are replaced by this default in ifConfigUpdate, so changes to
     * the wording belong here.
     */
    private String TypesDescDefault = "A formation covers the chunks within its radius of the centre chunk (a square of radius*2+1 chunks). "
            + "Qi-Gathering multiplies the qi absorbed in meditation by Qi-Gathering-Regen-Multiplier for its controllers (for everyone with "
            + "Qi-Gathering-Benefits-Everyone). Warding multiplies it by Warding-Outsider-Regen-Multiplier for outsiders and keeps them from "
            + "claiming an abode inside. Trapping strikes every outsider inside each Trapping-Interval-Seconds (read at start) for "
            + "Trapping-Damage-Percent-Of-Max-Health of their max health (never lethal unless Trapping-Lethal) and applies "
            + "Trapping-Debuff-Effect (an entity effect id; blank for none) for Trapping-Debuff-Duration-Seconds.";
    private String TypesDesc = TypesDescDefault;

    private String Space = " ";

    public FormationConfig() {
    }

    // Resets name, version and descriptions to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        boolean hasUpdate = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }
        // Only ever raises the version; a file carrying a larger number keeps it and does not
        // count as an update.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description is compared ignoring case, so a copy that differs only in letter case
        // is kept as it is.
        if (!FormationsDesc.equalsIgnoreCase(FormationsDescDefault)) {
            hasUpdate = true;
            FormationsDesc = FormationsDescDefault;
        }
        if (!TypesDesc.equalsIgnoreCase(TypesDescDefault)) {
            hasUpdate = true;
            TypesDesc = TypesDescDefault;
        }
        return hasUpdate;
    }

    public boolean isFormationsEnabled() {
        return FormationsEnabled;
    }

    public void setFormationsEnabled(boolean formationsEnabled) {
        FormationsEnabled = formationsEnabled;
    }

    public int getMaxFormationsPerController() {
        // Math.max floors out-of-range values instead of rejecting them: -3 returns 0, and 4
        // returns 4.
        return Math.max(0, MaxFormationsPerController);
    }

    public int getQiGatheringRadiusChunks() {
        return Math.max(0, QiGatheringRadiusChunks);
    }

    public float getQiGatheringRegenMultiplier() {
        return Math.max(0.0F, QiGatheringRegenMultiplier);
    }

    public boolean isQiGatheringBenefitsEveryone() {
        return QiGatheringBenefitsEveryone;
    }

    public void setQiGatheringBenefitsEveryone(boolean qiGatheringBenefitsEveryone) {
        QiGatheringBenefitsEveryone = qiGatheringBenefitsEveryone;
    }

    public int getWardingRadiusChunks() {
        return Math.max(0, WardingRadiusChunks);
    }

    public float getWardingOutsiderRegenMultiplier() {
        return Math.max(0.0F, WardingOutsiderRegenMultiplier);
    }

    public int getTrappingRadiusChunks() {
        return Math.max(0, TrappingRadiusChunks);
    }

    public float getTrappingIntervalSeconds() {
        // The floor here is 0.5 rather than 0, so a stored 0.1 reads as 0.5.
        return Math.max(0.5F, TrappingIntervalSeconds);
    }

    public float getTrappingDamagePercentOfMaxHealth() {
        return Math.max(0.0F, TrappingDamagePercentOfMaxHealth);
    }

    public boolean isTrappingLethal() {
        return TrappingLethal;
    }

    public void setTrappingLethal(boolean trappingLethal) {
        TrappingLethal = trappingLethal;
    }

    public String getTrappingDebuffEffect() {
        // Unlike the numeric getters, this passes the stored string through unchanged, with no
        // blank or null check.
        return TrappingDebuffEffect;
    }

    public float getTrappingDebuffDurationSeconds() {
        return Math.max(0.0F, TrappingDebuffDurationSeconds);
    }
}
