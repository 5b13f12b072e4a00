/*
 * Holds the settings for Qi requirements, per-level stat gains, the cultivation aura and on-screen
 * notices, read from and written to a config document through one codec. Fields start at their
 * declared defaults and the codec's setters replace the values it reads. After loading,
 * ifConfigUpdate restores the fixed name, raises an older version number and resets the four
 * description texts, returning whether it changed anything. The Qi and level-stat values have
 * unbounded setters, while the aura and notice values can only be read.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CultivationConfig {

    /**
     * Each append pairs a key with a decode setter and an encode getter. The all-space keys are
     * spacers: each is one space longer than the last so the keys stay distinct, all decode into
     * Space, and all encode a single literal space.
     */
    public static final BuilderCodec<CultivationConfig> CODEC = BuilderCodec.builder(CultivationConfig.class, CultivationConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Base-Qi-Requirement", Codec.FLOAT), (c, v) -> c.BaseQiRequirement = v, c -> c.BaseQiRequirement).add()
            .append(new KeyedCodec<>("Substage-Growth-Rate", Codec.FLOAT), (c, v) -> c.SubstageGrowthRate = v, c -> c.SubstageGrowthRate).add()
            .append(new KeyedCodec<>("Realm-Base-Multiplier", Codec.FLOAT), (c, v) -> c.RealmBaseMultiplier = v, c -> c.RealmBaseMultiplier).add()
            .append(new KeyedCodec<>("Realm-Breakthrough-Multiplier", Codec.FLOAT), (c, v) -> c.RealmBreakthroughMultiplier = v, c -> c.RealmBreakthroughMultiplier).add()
            .append(new KeyedCodec<>("Description-Qi-Requirement", Codec.STRING), (c, v) -> c.QiRequirementDesc = v, c -> c.QiRequirementDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Health-Per-Level", Codec.FLOAT), (c, v) -> c.HealthPerLevel = v, c -> c.HealthPerLevel).add()
            .append(new KeyedCodec<>("Damage-Percent-Per-Level", Codec.FLOAT), (c, v) -> c.DamagePercentPerLevel = v, c -> c.DamagePercentPerLevel).add()
            .append(new KeyedCodec<>("Description-Level-Stats", Codec.STRING), (c, v) -> c.LevelStatsDesc = v, c -> c.LevelStatsDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Aura-Enabled", Codec.BOOLEAN), (c, v) -> c.AuraEnabled = v, c -> c.AuraEnabled).add()
            .append(new KeyedCodec<>("Aura-Pulse-Interval-Seconds", Codec.FLOAT), (c, v) -> c.AuraPulseIntervalSeconds = v, c -> c.AuraPulseIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Aura", Codec.STRING), (c, v) -> c.AuraDesc = v, c -> c.AuraDesc).add()

            .append(new KeyedCodec<>("    ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Notice-Titles-Enabled", Codec.BOOLEAN), (c, v) -> c.NoticeTitlesEnabled = v, c -> c.NoticeTitlesEnabled).add()
            .append(new KeyedCodec<>("Notice-Notifications-Enabled", Codec.BOOLEAN), (c, v) -> c.NoticeNotificationsEnabled = v, c -> c.NoticeNotificationsEnabled).add()
            .append(new KeyedCodec<>("Breakthrough-Title-Radius-Chunks", Codec.INTEGER), (c, v) -> c.BreakthroughTitleRadiusChunks = v, c -> c.BreakthroughTitleRadiusChunks).add()
            .append(new KeyedCodec<>("Description-Notices", Codec.STRING), (c, v) -> c.NoticesDesc = v, c -> c.NoticesDesc).add()
            .build();

    /**
     * ifConfigUpdate puts ConfigName back to this whenever they differ by more than letter case.
     */
    private String ConfigNameDefault = "Cultivation Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Bumping this makes files with a lower stored ConfigVersion report an update; higher stored
     * versions are kept.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * These four values feed the Qi formula in the text below.
     */
    private float BaseQiRequirement = 100.0F;
    private float SubstageGrowthRate = 1.5F;
    private float RealmBaseMultiplier = 4.0F;
    private float RealmBreakthroughMultiplier = 2.0F;
    /**
     * By this formula with the defaults, the first step costs 100 Qi. Realm 1 stage 2 costs 100 ×
     * 4 × 1.5^2 = 900. Peak of realm 0 (stage 3) would cost 100 × 1.5^3 = 337.5, and because the
     * next step is a breakthrough it costs 2 × 337.5 = 675, before skill reductions.
     */
    private String QiRequirementDescDefault = "Qi needed for the next step = Base-Qi-Requirement x Realm-Base-Multiplier^realm "
            + "x Substage-Growth-Rate^stage (realm and stage counted from 0: Body Refinement, Early-Stage). At Peak the next step is "
            + "a breakthrough into the next realm and costs Realm-Breakthrough-Multiplier times as much. The skill tree's Qi Cost "
            + "Reduction lowers it, up to the Skill Tree config's cap. The Qi spent on a step is taken when the step completes.";
    private String QiRequirementDesc = QiRequirementDescDefault;

    /**
     * By the level-stats text with the defaults, level 8 (two full realms) adds 16 max health and
     * 8% outgoing damage, before race and skill tree multipliers.
     */
    private float HealthPerLevel = 2.0F;
    private float DamagePercentPerLevel = 1.0F;
    private String LevelStatsDescDefault = "The cultivation level counts every stage climbed (4 per realm). Each level adds "
            + "Health-Per-Level max health and Damage-Percent-Per-Level percent outgoing damage; race and skill tree bonuses "
            + "multiply on top. With Endless Leveling installed these can be handed over (see its compatibility config).";
    private String LevelStatsDesc = LevelStatsDescDefault;

    private boolean AuraEnabled = true;
    /**
     * By the aura text, this value is read at start, so a change made in memory later has no
     * effect on the pulse until the next start.
     */
    private float AuraPulseIntervalSeconds = 4.0F;
    private String AuraDescDefault = "Cultivators give off a realm-coloured aura every Aura-Pulse-Interval-Seconds (read at "
            + "start). Players can hide their own or others' auras in /cultivation settings; Aura-Enabled false turns it off for everyone.";
    private String AuraDesc = AuraDescDefault;

    private boolean NoticeTitlesEnabled = true;
    private boolean NoticeNotificationsEnabled = true;
    /**
     * By the notices text, a radius of 0 or less turns off the smaller title shown to nearby
     * players; with 4, players within 4 chunks see it.
     */
    private int BreakthroughTitleRadiusChunks = 4;
    private String NoticesDescDefault = "On-screen titles (breakthrough, advancement, demotion) and notifications (skill unlocks, "
            + "Life-Bound levels, race changes, respecs, rituals). Players within Breakthrough-Title-Radius-Chunks chunks of a "
            + "breakthrough see a smaller title too; 0 or less disables that.";
    private String NoticesDesc = NoticesDescDefault;

    /**
     * Every spacer key decodes into this field, and encoding never reads it.
     */
    private String Space = " ";

    /**
     * Returns true if the name, the version or any description was overwritten. Tunable values and
     * toggles are never touched, so values set in the file survive the update.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        // The comparison ignores letter case, so a name that differs only in case stays as read.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only raises the version: a stored 0 becomes 1 and reports an update, and a higher stored
        // number stays.
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description check replaces text that differs from the default by more than letter
        // case and marks the config updated.
        if (!QiRequirementDesc.equalsIgnoreCase(QiRequirementDescDefault)) {
            updated = true;
            QiRequirementDesc = QiRequirementDescDefault;
        }
        if (!LevelStatsDesc.equalsIgnoreCase(LevelStatsDescDefault)) {
            updated = true;
            LevelStatsDesc = LevelStatsDescDefault;
        }
        if (!AuraDesc.equalsIgnoreCase(AuraDescDefault)) {
            updated = true;
            AuraDesc = AuraDescDefault;
        }
        if (!NoticesDesc.equalsIgnoreCase(NoticesDescDefault)) {
            updated = true;
            NoticesDesc = NoticesDescDefault;
        }
        return updated;
    }

    /**
     * The setters store values as given, with no bounds. A zero or negative growth rate or
     * multiplier goes unchanged into the Qi formula.
     */
    public float getBaseQiRequirement() { return BaseQiRequirement; }
    public void setBaseQiRequirement(float value) { BaseQiRequirement = value; }
    public float getSubstageGrowthRate() { return SubstageGrowthRate; }
    public void setSubstageGrowthRate(float value) { SubstageGrowthRate = value; }
    public float getRealmBaseMultiplier() { return RealmBaseMultiplier; }
    public void setRealmBaseMultiplier(float value) { RealmBaseMultiplier = value; }
    public float getRealmBreakthroughMultiplier() { return RealmBreakthroughMultiplier; }
    public void setRealmBreakthroughMultiplier(float value) { RealmBreakthroughMultiplier = value; }
    public float getHealthPerLevel() { return HealthPerLevel; }
    public void setHealthPerLevel(float value) { HealthPerLevel = value; }
    public float getDamagePercentPerLevel() { return DamagePercentPerLevel; }
    public void setDamagePercentPerLevel(float value) { DamagePercentPerLevel = value; }
    /**
     * The aura and notice values have getters only, so they change only through decoding.
     */
    public boolean isAuraEnabled() { return AuraEnabled; }
    public float getAuraPulseIntervalSeconds() { return AuraPulseIntervalSeconds; }
    public boolean isNoticeTitlesEnabled() { return NoticeTitlesEnabled; }
    public boolean isNoticeNotificationsEnabled() { return NoticeNotificationsEnabled; }
    public int getBreakthroughTitleRadiusChunks() { return BreakthroughTitleRadiusChunks; }
}
