/*
 * Keeps the weapon refinement settings that CODEC loads from and saves to a config file: the
 * unlock realm, tier cap, damage bonus per tier, Qi cost, channel time, and the success and
 * failure rules. CODEC writes loaded values straight into the fields. ifConfigUpdate afterwards
 * resets the name, raises the version if it is behind, and restores the three description texts
 * that explain how the numeric keys combine. The getters pass values on unchanged, except the tier
 * cap, which is clamped when read.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RefinementConfig {

    /**
     * Keys are grouped by the spacer keys " ", "  " and "   ". Their lengths differ, so each is a
     * separate key. Every spacer decodes into the one Space field and is always written back as a
     * single space.
     */
    public static final BuilderCodec<RefinementConfig> CODEC = BuilderCodec.builder(RefinementConfig.class, RefinementConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Refinement-Enabled", Codec.BOOLEAN), (o, v) -> o.RefinementEnabled = v, o -> o.RefinementEnabled).add()
            .append(new KeyedCodec<>("Refinement-Unlock-Realm", Codec.STRING), (o, v) -> o.RefinementUnlockRealm = v, o -> o.RefinementUnlockRealm).add()
            .append(new KeyedCodec<>("Refinement-Max-Tier", Codec.INTEGER), (o, v) -> o.RefinementMaxTier = v, o -> o.RefinementMaxTier).add()
            .append(new KeyedCodec<>("Refinement-Damage-Bonus-Percent-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementDamageBonusPercentPerTier = v, o -> o.RefinementDamageBonusPercentPerTier).add()
            .append(new KeyedCodec<>("Description-Refinement", Codec.STRING), (o, v) -> o.RefinementDesc = v, o -> o.RefinementDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Refinement-Base-Qi-Cost", Codec.FLOAT), (o, v) -> o.RefinementBaseQiCost = v, o -> o.RefinementBaseQiCost).add()
            .append(new KeyedCodec<>("Refinement-Qi-Cost-Tier-Multiplier", Codec.FLOAT), (o, v) -> o.RefinementQiCostTierMultiplier = v, o -> o.RefinementQiCostTierMultiplier).add()
            .append(new KeyedCodec<>("Refinement-Base-Duration-Seconds", Codec.FLOAT), (o, v) -> o.RefinementBaseDurationSeconds = v, o -> o.RefinementBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Refinement-Duration-Seconds-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementDurationSecondsPerTier = v, o -> o.RefinementDurationSecondsPerTier).add()
            .append(new KeyedCodec<>("Description-Refinement-Cost", Codec.STRING), (o, v) -> o.CostDesc = v, o -> o.CostDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Refinement-Base-Success-Chance", Codec.FLOAT), (o, v) -> o.RefinementBaseSuccessChance = v, o -> o.RefinementBaseSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Success-Chance-Loss-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementSuccessChanceLossPerTier = v, o -> o.RefinementSuccessChanceLossPerTier).add()
            .append(new KeyedCodec<>("Refinement-Min-Success-Chance", Codec.FLOAT), (o, v) -> o.RefinementMinSuccessChance = v, o -> o.RefinementMinSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Demote-On-Fail-From-Tier", Codec.INTEGER), (o, v) -> o.RefinementDemoteOnFailFromTier = v, o -> o.RefinementDemoteOnFailFromTier).add()
            .append(new KeyedCodec<>("Refinement-Destroy-On-Fail", Codec.BOOLEAN), (o, v) -> o.RefinementDestroyOnFail = v, o -> o.RefinementDestroyOnFail).add()
            .append(new KeyedCodec<>("Description-Refinement-Failure", Codec.STRING), (o, v) -> o.FailureDesc = v, o -> o.FailureDesc).add()
            .build();

    private String ConfigNameDefault = "Refinement Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean RefinementEnabled = true;
    /**
     * According to RefinementDescDefault, a realm name that matches no realm opens refinement to
     * everyone.
     */
    private String RefinementUnlockRealm = "FOUNDATION_ESTABLISHMENT";
    /**
     * This is stored as loaded; getRefinementMaxTier clamps it into 1..15 whenever it is read.
     */
    private int RefinementMaxTier = 10;
    /**
     * According to the description text, a tier 10 weapon with the default 4 deals 40 percent more
     * damage.
     */
    private float RefinementDamageBonusPercentPerTier = 4f;
    private String RefinementDescDefault =
            "Refinement (/cultivation refine <element>) tempers the held weapon with a Dao element, one tier at a time, "
            + "as a ritual channelled while meditating. It opens at Refinement-Unlock-Realm (an unknown realm name opens "
            + "it to everyone) and goes up to Refinement-Max-Tier (at most 15). A refined weapon deals "
            + "Refinement-Damage-Bonus-Percent-Per-Tier percent more damage per tier. Refining with another element "
            + "starts over at tier I.";
    private String RefinementDesc = RefinementDescDefault;

    /**
     * Using the defaults and the formula in CostDescDefault, tier 1 costs 50 Qi, tier 3 costs 50 x
     * 1.5^2 = 112.5 Qi, and tier 10 costs about 1922 Qi.
     */
    private float RefinementBaseQiCost = 50f;
    private float RefinementQiCostTierMultiplier = 1.5f;
    /**
     * Using the defaults, tier 1 takes 20 seconds of meditation and tier 10 takes 20 + 10 x 9 =
     * 110 seconds, as CostDescDefault describes.
     */
    private float RefinementBaseDurationSeconds = 20f;
    private float RefinementDurationSecondsPerTier = 10f;
    private String CostDescDefault =
            "An attempt at tier T costs Refinement-Base-Qi-Cost x Refinement-Qi-Cost-Tier-Multiplier^(T-1) Qi, paid up "
            + "front, and takes Refinement-Base-Duration-Seconds + Refinement-Duration-Seconds-Per-Tier x (T-1) seconds "
            + "of meditation.";
    private String CostDesc = CostDescDefault;

    /**
     * By FailureDescDefault with these defaults, tier 1 succeeds at 0.9 and tier 10 at 0.9 - 0.07
     * x 9 = 0.27. From tier 12 on, the raw 0.13 is lifted to the 0.2 floor.
     */
    private float RefinementBaseSuccessChance = 0.9f;
    private float RefinementSuccessChanceLossPerTier = 0.07f;
    private float RefinementMinSuccessChance = 0.2f;
    /**
     * By FailureDescDefault, a failure at tier 4 or above drops the weapon one tier, a failure at
     * tiers 1 to 3 keeps the tier, and a setting of 0 turns demotion off.
     */
    private int RefinementDemoteOnFailFromTier = 4;
    /**
     * When true, a failure that would demote instead removes the refinement entirely, leaving the
     * weapon unrefined, as the failure description states.
     */
    private boolean RefinementDestroyOnFail = false;
    private String FailureDescDefault =
            "An attempt at tier T succeeds with chance Refinement-Base-Success-Chance - "
            + "Refinement-Success-Chance-Loss-Per-Tier x (T-1), never below Refinement-Min-Success-Chance (0-1). A failed "
            + "attempt at tier Refinement-Demote-On-Fail-From-Tier or higher drops the weapon one tier (0 never "
            + "demotes); with Refinement-Destroy-On-Fail such a failure shatters the refinement entirely instead, "
            + "leaving the weapon unrefined.";
    private String FailureDesc = FailureDescDefault;

    private String Space = " ";

    /**
     * This brings the fixed texts back in line with the built-in ones and reports whether any
     * changed; the numeric settings are never touched. Every field compared here must be non-null,
     * because equalsIgnoreCase is called on it.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // The version only rises: a loaded 0 becomes 1 and counts as an update, while a loaded 2
        // stays 2.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // The description checks ignore case, so a text that differs from its default only in
        // letter case is kept and is not counted as a change.
        if (!RefinementDesc.equalsIgnoreCase(RefinementDescDefault)) {
            configUpdated = true;
            RefinementDesc = RefinementDescDefault;
        }

        if (!CostDesc.equalsIgnoreCase(CostDescDefault)) {
            configUpdated = true;
            CostDesc = CostDescDefault;
        }

        if (!FailureDesc.equalsIgnoreCase(FailureDescDefault)) {
            configUpdated = true;
            FailureDesc = FailureDescDefault;
        }

        return configUpdated;
    }

    public boolean isRefinementEnabled() { return RefinementEnabled; }
    public void setRefinementEnabled(boolean value) { RefinementEnabled = value; }
    public String getRefinementUnlockRealm() { return RefinementUnlockRealm; }
    /**
     * The value is clamped on every read: a configured 20 yields 15, and 0 or a negative number
     * yields 1.
     */
    public int getRefinementMaxTier() { return Math.max(1, Math.min(15, RefinementMaxTier)); }
    public float getRefinementDamageBonusPercentPerTier() { return RefinementDamageBonusPercentPerTier; }
    public float getRefinementBaseQiCost() { return RefinementBaseQiCost; }
    public float getRefinementQiCostTierMultiplier() { return RefinementQiCostTierMultiplier; }
    public float getRefinementBaseDurationSeconds() { return RefinementBaseDurationSeconds; }
    public float getRefinementDurationSecondsPerTier() { return RefinementDurationSecondsPerTier; }
    public float getRefinementBaseSuccessChance() { return RefinementBaseSuccessChance; }
    public float getRefinementSuccessChanceLossPerTier() { return RefinementSuccessChanceLossPerTier; }
    public float getRefinementMinSuccessChance() { return RefinementMinSuccessChance; }
    public int getRefinementDemoteOnFailFromTier() { return RefinementDemoteOnFailFromTier; }
    public boolean isRefinementDestroyOnFail() { return RefinementDestroyOnFail; }
    public void setRefinementDestroyOnFail(boolean value) { RefinementDestroyOnFail = value; }
}
