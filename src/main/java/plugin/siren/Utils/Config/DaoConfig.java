/*
 * Holds the settings for the Dao element system: unlocking and switching elements, combat bonuses,
 * yin-yang balance, path and karma, and terrain and weather effects. One codec reads and writes
 * these settings in a config document. Fields start at their declared defaults and the codec's
 * setters replace the values it reads. After loading, ifConfigUpdate restores the fixed name,
 * raises an older version number and resets the four description texts, returning whether it
 * changed anything. Most values have setters that store them as given; two of them clamp their
 * input at zero.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DaoConfig {

    /**
     * Each append pairs a key with a setter for decoding and a getter for encoding. The all-space
     * keys are spacer entries. Their lengths differ so each key is unique, every one decodes into
     * Space, and every one encodes a literal single space.
     */
    public static final BuilderCodec<DaoConfig> CODEC = BuilderCodec.builder(DaoConfig.class, DaoConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Dao-Enabled", Codec.BOOLEAN), (o, v) -> o.DaoEnabled = v, o -> o.DaoEnabled).add()
            .append(new KeyedCodec<>("Dao-Unlock-Realm", Codec.STRING), (o, v) -> o.DaoUnlockRealm = v, o -> o.DaoUnlockRealm).add()
            .append(new KeyedCodec<>("Dao-Switch-Enabled", Codec.BOOLEAN), (o, v) -> o.DaoSwitchEnabled = v, o -> o.DaoSwitchEnabled).add()
            .append(new KeyedCodec<>("Dao-Switch-Base-Qi-Cost", Codec.FLOAT), (o, v) -> o.DaoSwitchBaseQiCost = v, o -> o.DaoSwitchBaseQiCost).add()
            .append(new KeyedCodec<>("Dao-Switch-Cooldown-Hours", Codec.FLOAT), (o, v) -> o.DaoSwitchCooldownHours = v, o -> o.DaoSwitchCooldownHours).add()
            .append(new KeyedCodec<>("Description-Dao", Codec.STRING), (o, v) -> o.DaoDesc = v, o -> o.DaoDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Dao-Damage-Bonus-Percent", Codec.FLOAT), (o, v) -> o.DaoDamageBonusPercent = v, o -> o.DaoDamageBonusPercent).add()
            .append(new KeyedCodec<>("Dao-Counter-Bonus-Percent", Codec.FLOAT), (o, v) -> o.DaoCounterBonusPercent = v, o -> o.DaoCounterBonusPercent).add()
            .append(new KeyedCodec<>("Dao-Counter-Penalty-Percent", Codec.FLOAT), (o, v) -> o.DaoCounterPenaltyPercent = v, o -> o.DaoCounterPenaltyPercent).add()
            .append(new KeyedCodec<>("Dao-Balance-Bonus-Percent", Codec.FLOAT), (o, v) -> o.BalanceBonusPercent = v, o -> o.BalanceBonusPercent).add()
            .append(new KeyedCodec<>("Dao-Wood-Heal-Percent-Of-Damage", Codec.FLOAT), (o, v) -> o.DaoWoodHealPercentOfDamage = v, o -> o.DaoWoodHealPercentOfDamage).add()
            .append(new KeyedCodec<>("Description-Dao-Combat", Codec.STRING), (o, v) -> o.CombatDesc = v, o -> o.CombatDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Yin-Yang-Endgame-Only", Codec.BOOLEAN), (o, v) -> o.YinYangEndgameOnly = v, o -> o.YinYangEndgameOnly).add()
            .append(new KeyedCodec<>("Yin-Yang-Endgame-Realm", Codec.STRING), (o, v) -> o.YinYangEndgameRealm = v, o -> o.YinYangEndgameRealm).add()
            .append(new KeyedCodec<>("Dao-Drift-Enabled", Codec.BOOLEAN), (o, v) -> o.DaoDriftEnabled = v, o -> o.DaoDriftEnabled).add()
            .append(new KeyedCodec<>("Night-Kill-Yin-Enabled", Codec.BOOLEAN), (o, v) -> o.NightKillYinEnabled = v, o -> o.NightKillYinEnabled).add()
            .append(new KeyedCodec<>("Path-Enabled", Codec.BOOLEAN), (o, v) -> o.PathEnabled = v, o -> o.PathEnabled).add()
            .append(new KeyedCodec<>("Path-Lean-Percent", Codec.FLOAT), (o, v) -> o.PathLeanPercent = v, o -> o.PathLeanPercent).add()
            .append(new KeyedCodec<>("Karma-Enabled", Codec.BOOLEAN), (o, v) -> o.KarmaEnabled = v, o -> o.KarmaEnabled).add()
            .append(new KeyedCodec<>("Karma-Max", Codec.FLOAT), (o, v) -> o.KarmaMax = v, o -> o.KarmaMax).add()
            .append(new KeyedCodec<>("Karma-Decay-Per-Hour", Codec.FLOAT), (o, v) -> o.KarmaDecayPerHour = v, o -> o.KarmaDecayPerHour).add()
            .append(new KeyedCodec<>("Description-Yin-Yang", Codec.STRING), (o, v) -> o.YinYangDesc = v, o -> o.YinYangDesc).add()

            .append(new KeyedCodec<>("    ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Weather-Qi-Enabled", Codec.BOOLEAN), (o, v) -> o.WeatherQiEnabled = v, o -> o.WeatherQiEnabled).add()
            .append(new KeyedCodec<>("Terrain-Dao-Enabled", Codec.BOOLEAN), (o, v) -> o.TerrainDaoEnabled = v, o -> o.TerrainDaoEnabled).add()
            .append(new KeyedCodec<>("Terrain-Matched-Multiplier", Codec.FLOAT), (o, v) -> o.TerrainMatchedMultiplier = v, o -> o.TerrainMatchedMultiplier).add()
            .append(new KeyedCodec<>("Terrain-Ambient-Multiplier", Codec.FLOAT), (o, v) -> o.TerrainAmbientMultiplier = v, o -> o.TerrainAmbientMultiplier).add()
            .append(new KeyedCodec<>("Terrain-Affinity-Interval-Seconds", Codec.FLOAT), (o, v) -> o.TerrainAffinityIntervalSeconds = v, o -> o.TerrainAffinityIntervalSeconds).add()
            .append(new KeyedCodec<>("Terrain-Affinity-Per-Interval", Codec.FLOAT), (o, v) -> o.TerrainAffinityPerInterval = v, o -> o.TerrainAffinityPerInterval).add()
            .append(new KeyedCodec<>("Chunk-Evil-Qi-Chance", Codec.FLOAT), (o, v) -> o.ChunkEvilQiChance = v, o -> o.ChunkEvilQiChance).add()
            .append(new KeyedCodec<>("Description-Dao-World", Codec.STRING), (o, v) -> o.WorldDesc = v, o -> o.WorldDesc).add()
            .build();

    /**
     * ifConfigUpdate puts ConfigName back to this whenever they differ by more than letter case.
     */
    private String ConfigNameDefault = "Dao Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Bumping this makes files with a lower stored ConfigVersion report an update; a higher stored
     * version is kept.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DaoEnabled = true;
    /**
     * Kept as free text with a getter only. This class does not check that it names a realm.
     */
    private String DaoUnlockRealm = "QI_CONDENSATION";
    private boolean DaoSwitchEnabled = true;
    /**
     * By the Dao text, a switch costs this much Qi per realm reached. With the default, a switch
     * costs 100 Qi in Body Refinement, 200 Qi in Qi Condensation and 300 Qi one realm further.
     */
    private float DaoSwitchBaseQiCost = 100f;
    /**
     * Counted in real hours by the Dao text. With 24, a cultivator who switches cannot switch
     * again for a full day.
     */
    private float DaoSwitchCooldownHours = 24f;
    /**
     * ifConfigUpdate writes each Default description over the stored text. Changing one here
     * rewords every existing file at its next update, and hand edits to a description key do not
     * last.
     */
    private String DaoDescDefault =
            "Dao-Enabled is the master toggle of the Dao (element) system. A cultivator picks an element on the Dao page "
            + "once they reach Dao-Unlock-Realm; the first pick is free. Changing it later needs Dao-Switch-Enabled, "
            + "costs Dao-Switch-Base-Qi-Cost Qi per realm reached (1x in Body Refinement, 2x in Qi Condensation, ...), and can "
            + "only be done once every "
            + "Dao-Switch-Cooldown-Hours real hours.";
    private String DaoDesc = DaoDescDefault;

    /**
     * These percents are applied as the combat text below describes.
     */
    private float DaoDamageBonusPercent = 5f;
    private float DaoCounterBonusPercent = 15f;
    private float DaoCounterPenaltyPercent = 10f;
    private float BalanceBonusPercent = 10f;
    private float DaoWoodHealPercentOfDamage = 5f;
    /**
     * By this text with the defaults, a Wood cultivator whose hit deals 40 damage heals 40 × 5% =
     * 2. The balance bonus is the full 10% at 50/50 and nothing at either extreme.
     */
    private String CombatDescDefault =
            "Every hit a cultivator with a chosen element lands deals Dao-Damage-Bonus-Percent more. When the attacker's "
            + "element overcomes the target's (a cultivator's chosen element or a spirit beast's element) the hit deals "
            + "Dao-Counter-Bonus-Percent more; when the target's element overcomes the attacker's it deals "
            + "Dao-Counter-Penalty-Percent less. With yin-yang active, such a cultivator also gains Dao-Balance-Bonus-Percent, in full at a "
            + "perfect 50/50 balance and shrinks to nothing at either extreme. A Wood cultivator heals "
            + "Dao-Wood-Heal-Percent-Of-Damage percent of the damage each landed hit deals.";
    private String CombatDesc = CombatDescDefault;

    private boolean YinYangEndgameOnly = false;
    /**
     * Like Dao-Unlock-Realm, this is kept as plain text with only a getter and is not checked
     * here.
     */
    private String YinYangEndgameRealm = "NASCENT_SOUL";
    private boolean DaoDriftEnabled = true;
    private boolean NightKillYinEnabled = true;
    private boolean PathEnabled = true;
    /**
     * By the yin-yang text with the default of 15, a 65/35 lean toward yang is the Righteous path.
     * A 35/65 lean toward yin is the Devil path, and 60/40 either way is Unaligned.
     */
    private float PathLeanPercent = 15f;
    private boolean KarmaEnabled = true;
    /**
     * By the yin-yang text, a full bar of 100 karma is worth 50 points of yin, so 40 karma counts
     * as 20 points.
     */
    private float KarmaMax = 100f;
    /**
     * By the yin-yang text, karma fades by this much each real hour, so with the default, 40 karma
     * is gone after 8 hours.
     */
    private float KarmaDecayPerHour = 5f;
    private String YinYangDescDefault =
            "Every cultivator carries a yin-yang balance (50/50 at the start). With Yin-Yang-Endgame-Only it only "
            + "takes effect from Yin-Yang-Endgame-Realm on. Dao-Drift-Enabled lets the balance drift with the way a "
            + "cultivator cultivates, and Night-Kill-Yin-Enabled pushes it toward yin for kills made at night. With "
            + "Path-Enabled the balance decides the path: leaning Path-Lean-Percent points or more toward yang is the "
            + "Righteous path, as far toward yin the Devil path, anything in between Unaligned. With Karma-Enabled, "
            + "karma (up to Karma-Max) counts toward the Devil side - a full bar is worth 50 points of yin - and fades "
            + "by Karma-Decay-Per-Hour every real hour.";
    private String YinYangDesc = YinYangDescDefault;

    private boolean WeatherQiEnabled = true;
    private boolean TerrainDaoEnabled = true;
    /**
     * By the world text with the defaults, 10 Qi drawn becomes 12.5 on terrain that matches the
     * chosen element and 11 on any other elemental terrain.
     */
    private float TerrainMatchedMultiplier = 1.25f;
    private float TerrainAmbientMultiplier = 1.1f;
    private float TerrainAffinityIntervalSeconds = 60f;
    /**
     * With the defaults, ten minutes on one terrain adds 10 affinity for that terrain's element:
     * 600 s / 60 s × 1.
     */
    private float TerrainAffinityPerInterval = 1f;
    /**
     * The world text gives this a 0 to 1 range, but this class stores it as read and has no setter
     * for it.
     */
    private float ChunkEvilQiChance = 0.15f;
    private String WorldDescDefault =
            "Weather-Qi-Enabled lets the weather resonate with matching elements while meditating. With "
            + "Terrain-Dao-Enabled, meditating on terrain that matches the chosen element multiplies the Qi drawn by "
            + "Terrain-Matched-Multiplier (any other elemental terrain by Terrain-Ambient-Multiplier), and every "
            + "Terrain-Affinity-Interval-Seconds spent there adds Terrain-Affinity-Per-Interval affinity for that "
            + "terrain's element. Chunk-Evil-Qi-Chance (0-1) is the chance that a spirit vein carries turbid, evil Qi.";
    private String WorldDesc = WorldDescDefault;

    /**
     * Every spacer key decodes into this field, and encoding never reads it.
     */
    private String Space = " ";

    /**
     * Returns true if at least one fixed field was overwritten. Toggles and tunable values are
     * never touched, so settings from the file survive the update.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores letter case, so a name that differs only in case stays as read.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only raises the version: a stored 0 becomes 1 and reports an update, while a stored 2
        // stays 2.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description check replaces text that differs from the default by more than letter
        // case and marks the config updated. The same is done for all four texts.
        if (!DaoDesc.equalsIgnoreCase(DaoDescDefault)) {
            configUpdated = true;
            DaoDesc = DaoDescDefault;
        }

        if (!CombatDesc.equalsIgnoreCase(CombatDescDefault)) {
            configUpdated = true;
            CombatDesc = CombatDescDefault;
        }

        if (!YinYangDesc.equalsIgnoreCase(YinYangDescDefault)) {
            configUpdated = true;
            YinYangDesc = YinYangDescDefault;
        }

        if (!WorldDesc.equalsIgnoreCase(WorldDescDefault)) {
            configUpdated = true;
            WorldDesc = WorldDescDefault;
        }

        return configUpdated;
    }

    public boolean isDaoEnabled() { return DaoEnabled; }
    public void setDaoEnabled(boolean value) { DaoEnabled = value; }
    public String getDaoUnlockRealm() { return DaoUnlockRealm; }
    public boolean isDaoSwitchEnabled() { return DaoSwitchEnabled; }
    public void setDaoSwitchEnabled(boolean value) { DaoSwitchEnabled = value; }
    public float getDaoSwitchBaseQiCost() { return DaoSwitchBaseQiCost; }
    /**
     * Clamps at zero, so -50 is stored as 0. The codec assigns the field directly when decoding,
     * so this clamp applies only to calls of this setter.
     */
    public void setDaoSwitchBaseQiCost(float value) { DaoSwitchBaseQiCost = Math.max(0f, value); }
    public float getDaoSwitchCooldownHours() { return DaoSwitchCooldownHours; }

    public float getDaoDamageBonusPercent() { return DaoDamageBonusPercent; }
    /**
     * These combat setters store the value as given. A negative bonus or penalty passes through
     * unchanged.
     */
    public void setDaoDamageBonusPercent(float value) { DaoDamageBonusPercent = value; }
    public float getDaoCounterBonusPercent() { return DaoCounterBonusPercent; }
    public void setDaoCounterBonusPercent(float value) { DaoCounterBonusPercent = value; }
    public float getDaoCounterPenaltyPercent() { return DaoCounterPenaltyPercent; }
    public void setDaoCounterPenaltyPercent(float value) { DaoCounterPenaltyPercent = value; }
    public float getBalanceBonusPercent() { return BalanceBonusPercent; }
    public void setBalanceBonusPercent(float value) { BalanceBonusPercent = value; }
    public float getDaoWoodHealPercentOfDamage() { return DaoWoodHealPercentOfDamage; }
    /**
     * Clamps at zero like the switch-cost setter, so only values set through this setter are kept
     * non-negative; decoded values are not clamped.
     */
    public void setDaoWoodHealPercentOfDamage(float value) { DaoWoodHealPercentOfDamage = Math.max(0f, value); }

    public boolean isYinYangEndgameOnly() { return YinYangEndgameOnly; }
    public void setYinYangEndgameOnly(boolean value) { YinYangEndgameOnly = value; }
    public String getYinYangEndgameRealm() { return YinYangEndgameRealm; }
    public boolean isDaoDriftEnabled() { return DaoDriftEnabled; }
    public void setDaoDriftEnabled(boolean value) { DaoDriftEnabled = value; }
    public boolean isNightKillYinEnabled() { return NightKillYinEnabled; }
    public void setNightKillYinEnabled(boolean value) { NightKillYinEnabled = value; }
    public boolean isPathEnabled() { return PathEnabled; }
    public void setPathEnabled(boolean value) { PathEnabled = value; }
    /**
     * The path lean, karma limits and both realm strings have getters only, so they change only
     * through decoding.
     */
    public float getPathLeanPercent() { return PathLeanPercent; }
    public boolean isKarmaEnabled() { return KarmaEnabled; }
    public void setKarmaEnabled(boolean value) { KarmaEnabled = value; }
    public float getKarmaMax() { return KarmaMax; }
    public float getKarmaDecayPerHour() { return KarmaDecayPerHour; }

    public boolean isWeatherQiEnabled() { return WeatherQiEnabled; }
    public void setWeatherQiEnabled(boolean value) { WeatherQiEnabled = value; }
    public boolean isTerrainDaoEnabled() { return TerrainDaoEnabled; }
    public void setTerrainDaoEnabled(boolean value) { TerrainDaoEnabled = value; }
    public float getTerrainMatchedMultiplier() { return TerrainMatchedMultiplier; }
    /**
     * The terrain multipliers and interval are stored as given. A zero interval or a multiplier
     * below 1 is passed on unchanged.
     */
    public void setTerrainMatchedMultiplier(float value) { TerrainMatchedMultiplier = value; }
    public float getTerrainAmbientMultiplier() { return TerrainAmbientMultiplier; }
    public void setTerrainAmbientMultiplier(float value) { TerrainAmbientMultiplier = value; }
    public float getTerrainAffinityIntervalSeconds() { return TerrainAffinityIntervalSeconds; }
    public void setTerrainAffinityIntervalSeconds(float value) { TerrainAffinityIntervalSeconds = value; }
    public float getTerrainAffinityPerInterval() { return TerrainAffinityPerInterval; }
    public void setTerrainAffinityPerInterval(float value) { TerrainAffinityPerInterval = value; }
    public float getChunkEvilQiChance() { return ChunkEvilQiChance; }
}
