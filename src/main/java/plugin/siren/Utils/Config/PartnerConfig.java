/*
 * Holds the settings for partnered cultivation: whether it is on, the pairing radius, the Qi
 * multiplier, the lowest realm allowed to partner, and how partners' Yin-Yang balances converge.
 * CODEC stores each setting under a hyphenated key, alongside a config name, a version, a spacer
 * key and a long description text. After loading, ifConfigUpdate restores the name, version and
 * description to their defaults and reports whether any of them changed. The public setters clamp
 * numeric values to zero or above, but decoding assigns the fields directly and skips those
 * clamps.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PartnerConfig {

    /**
     * The key made of a single space always encodes as " ", whatever Space holds. Decoding only
     * fills Space, and nothing else in the class reads it.
     */
    public static final BuilderCodec<PartnerConfig> CODEC = BuilderCodec.builder(PartnerConfig.class, PartnerConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, v -> v.ConfigName).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, v -> v.ConfigVersion).add()

            .append(new KeyedCodec<String>(" ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Boolean>("Partnered-Cultivation-Enabled", Codec.BOOLEAN), (o, v) -> o.PartneredCultivationEnabled = v, v -> v.PartneredCultivationEnabled).add()
            .append(new KeyedCodec<Float>("Partner-Radius-Blocks", Codec.FLOAT), (o, v) -> o.PartnerRadiusBlocks = v, v -> v.PartnerRadiusBlocks).add()
            .append(new KeyedCodec<Float>("Partner-Qi-Multiplier", Codec.FLOAT), (o, v) -> o.PartnerQiMultiplier = v, v -> v.PartnerQiMultiplier).add()
            .append(new KeyedCodec<String>("Partner-Unlock-Realm", Codec.STRING), (o, v) -> o.PartnerUnlockRealm = v, v -> v.PartnerUnlockRealm).add()
            .append(new KeyedCodec<Boolean>("Partner-Convergence-Enabled", Codec.BOOLEAN), (o, v) -> o.PartnerConvergenceEnabled = v, v -> v.PartnerConvergenceEnabled).add()
            .append(new KeyedCodec<Float>("Partner-Convergence-Shift-Per-Tick", Codec.FLOAT), (o, v) -> o.PartnerConvergenceShiftPerTick = v, v -> v.PartnerConvergenceShiftPerTick).add()
            .append(new KeyedCodec<Float>("Partner-Convergence-Deadzone-Percent", Codec.FLOAT), (o, v) -> o.PartnerConvergenceDeadzonePercent = v, v -> v.PartnerConvergenceDeadzonePercent).add()

            .append(new KeyedCodec<String>("Description-Partner", Codec.STRING), (o, v) -> o.PartnerDesc = v, v -> v.PartnerDesc).add()

            .build();

    /**
     * These defaults are the values ifConfigUpdate compares against. The version default is final;
     * the name default is not final but is never reassigned here.
     */
    private String ConfigNameDefault = "Partner Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // Partnered Cultivation: two married cultivators meditating near each other become partnered.
    private boolean PartneredCultivationEnabled = true;
    // How close (blocks) two married cultivators must be to cultivate as a pair.
    private float PartnerRadiusBlocks = 8.0F;
    // Qi multiplier applied to a partnered cultivator's draw from the spirit vein.
    private float PartnerQiMultiplier = 1.25F;
    // Lowest realm (name) that may partner at all.
    private String PartnerUnlockRealm = "BODY_REFINEMENT";

    // While partnered, both cultivators' Yin-Yang balances pull toward each other.
    private boolean PartnerConvergenceEnabled = true;
    // How far each partner's balance shifts toward the other per tick.
    private float PartnerConvergenceShiftPerTick = 0.2F;
    // Convergence stops once the two Yin percentages are within this many points of each other.
    private float PartnerConvergenceDeadzonePercent = 1.0F;

    public PartnerConfig() {
    }

    /**
     * This is the default help text. A loaded description that differs from it, ignoring case, is
     * replaced by it on the next ifConfigUpdate.
     */
    private String PartnerDescDefault =
            "Partnered Cultivation (双修) lets two MARRIED cultivators cultivate together, and requires the Marriage mod (Siren:Marriage) - without it the whole feature is off no matter what these values say. "
                    + "There is no command to start it: when two married cultivators are both meditating in the same world within Partner-Radius-Blocks of each other, they are partnered for as long as both stay seated. "
                    + "While partnered each of them draws Partner-Qi-Multiplier times as much Qi from the spirit vein (multiplying with the vein tier, weather resonance, formations, the abode and a Gatherer beast, so it compounds), "
                    + "and - with Partner-Convergence-Enabled - their Yin-Yang balances pull toward each other by Partner-Convergence-Shift-Per-Tick each tick, "
                    + "so a deeply Yin cultivator sitting with a Yang partner is drawn back toward center and away from the Heart-Devil Trial. "
                    + "Neither shifts while their Yin percentages are within Partner-Convergence-Deadzone-Percent of each other. Partner-Unlock-Realm gates who may partner at all. "
                    + "Check your own standing with /cultivation partner.";

    private String PartnerDesc = PartnerDescDefault;

    /**
     * The spacer field receives the decoded value of the blank key; encoding ignores it.
     */
    private String Space = " ";

    // Resets name, version and description to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        // The three checks are independent, so one call restores all three fields, and the flag is
        // true if any of them changed.
        boolean hasUpdate = false;

        // The comparison ignores case, so a loaded "partner config" is kept as it is and does not
        // count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }

        // Only an older version is raised. A stored 0 becomes 1 and reports an update, while a
        // stored 3 is left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Edits made to the description in the stored data never survive this check unless they
        // differ only in case.
        if (!PartnerDesc.equalsIgnoreCase(PartnerDescDefault)) {
            hasUpdate = true;
            PartnerDesc = PartnerDescDefault;
        }

        return hasUpdate;
    }

    public boolean isPartneredCultivationEnabled() {
        return PartneredCultivationEnabled;
    }

    public void setPartneredCultivationEnabled(boolean partneredCultivationEnabled) {
        PartneredCultivationEnabled = partneredCultivationEnabled;
    }

    // Detection radius in blocks.
    public float getPartnerRadiusBlocks() {
        return PartnerRadiusBlocks;
    }

    public void setPartnerRadiusBlocks(float partnerRadiusBlocks) {
        // Negative input becomes 0, so -4 is stored as 0; zero and positive values pass through
        // unchanged.
        PartnerRadiusBlocks = Math.max(0.0F, partnerRadiusBlocks);
    }

    public float getPartnerQiMultiplier() {
        return PartnerQiMultiplier;
    }

    public void setPartnerQiMultiplier(float partnerQiMultiplier) {
        // A multiplier of 0 is accepted; only negatives are raised to 0.
        PartnerQiMultiplier = Math.max(0.0F, partnerQiMultiplier);
    }

    public String getPartnerUnlockRealm() {
        return PartnerUnlockRealm;
    }

    public void setPartnerUnlockRealm(String partnerUnlockRealm) {
        // The name is stored as given, with no check that it matches a realm.
        PartnerUnlockRealm = partnerUnlockRealm;
    }

    public boolean isPartnerConvergenceEnabled() {
        return PartnerConvergenceEnabled;
    }

    public void setPartnerConvergenceEnabled(boolean partnerConvergenceEnabled) {
        PartnerConvergenceEnabled = partnerConvergenceEnabled;
    }

    public float getPartnerConvergenceShiftPerTick() {
        return PartnerConvergenceShiftPerTick;
    }

    public void setPartnerConvergenceShiftPerTick(float partnerConvergenceShiftPerTick) {
        // Clamped at zero like the other numeric setters, so a negative shift cannot be stored
        // through this path.
        PartnerConvergenceShiftPerTick = Math.max(0.0F, partnerConvergenceShiftPerTick);
    }

    public float getPartnerConvergenceDeadzonePercent() {
        return PartnerConvergenceDeadzonePercent;
    }

    public void setPartnerConvergenceDeadzonePercent(float partnerConvergenceDeadzonePercent) {
        // A deadzone of 0 is allowed; negative values become 0.
        PartnerConvergenceDeadzonePercent = Math.max(0.0F, partnerConvergenceDeadzonePercent);
    }
}
