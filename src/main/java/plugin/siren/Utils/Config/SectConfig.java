/*
 * Keeps the sect settings that CODEC loads from and saves to a config file: the membership cap,
 * invite lifetime, the hall's vein requirement and Qi bonuses, beacon timing, inscription, and a
 * list of building types. The building list is decoded as a nested array with
 * SectBuildingType.CODEC. CODEC sets fields directly, so the clamps in the setters affect only
 * values changed through those setters. The beacon interval and the building list are instead
 * guarded when read. ifConfigUpdate restores the name and the three description texts and raises
 * the version if it is behind.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class SectConfig {

    /**
     * The blank keys " ", "  " and "   " differ in length, so each is its own key. They all decode
     * into the one Space field and always encode as a single space.
     */
    public static final BuilderCodec<SectConfig> CODEC = BuilderCodec.builder(SectConfig.class, SectConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, v -> v.ConfigName).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, v -> v.ConfigVersion).add()

            .append(new KeyedCodec<String>(" ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Boolean>("Sects-Enabled", Codec.BOOLEAN), (o, v) -> o.SectsEnabled = v, v -> v.SectsEnabled).add()
            .append(new KeyedCodec<Integer>("Sect-Max-Members", Codec.INTEGER), (o, v) -> o.SectMaxMembers = v, v -> v.SectMaxMembers).add()
            .append(new KeyedCodec<Integer>("Sect-Invite-Expiry-Seconds", Codec.INTEGER), (o, v) -> o.SectInviteExpirySeconds = v, v -> v.SectInviteExpirySeconds).add()
            .append(new KeyedCodec<String>("Description-Sects", Codec.STRING), (o, v) -> o.SectsDesc = v, v -> v.SectsDesc).add()

            .append(new KeyedCodec<String>("  ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Integer>("Sect-Hall-Min-Vein-Tier", Codec.INTEGER), (o, v) -> o.SectHallMinVeinTier = v, v -> v.SectHallMinVeinTier).add()
            .append(new KeyedCodec<Float>("Sect-Qi-Bonus-Percent-Rich-Hall", Codec.FLOAT), (o, v) -> o.SectQiBonusPercentRichHall = v, v -> v.SectQiBonusPercentRichHall).add()
            .append(new KeyedCodec<Float>("Sect-Qi-Bonus-Percent-Dragon-Hall", Codec.FLOAT), (o, v) -> o.SectQiBonusPercentDragonHall = v, v -> v.SectQiBonusPercentDragonHall).add()
            .append(new KeyedCodec<Boolean>("Sect-Hall-Beacon-Enabled", Codec.BOOLEAN), (o, v) -> o.SectHallBeaconEnabled = v, v -> v.SectHallBeaconEnabled).add()
            .append(new KeyedCodec<Float>("Sect-Hall-Beacon-Interval-Seconds", Codec.FLOAT), (o, v) -> o.SectHallBeaconIntervalSeconds = v, v -> v.SectHallBeaconIntervalSeconds).add()
            .append(new KeyedCodec<Boolean>("Sect-Inscription-Enabled", Codec.BOOLEAN), (o, v) -> o.SectInscriptionEnabled = v, v -> v.SectInscriptionEnabled).add()
            .append(new KeyedCodec<String>("Description-Sect-Hall", Codec.STRING), (o, v) -> o.HallDesc = v, v -> v.HallDesc).add()

            .append(new KeyedCodec<String>("   ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Boolean>("Sect-Buildings-Enabled", Codec.BOOLEAN), (o, v) -> o.SectBuildingsEnabled = v, v -> v.SectBuildingsEnabled).add()
            .append(new KeyedCodec<String>("Description-Sect-Buildings", Codec.STRING), (o, v) -> o.BuildingsDesc = v, v -> v.BuildingsDesc).add()
            .append(new KeyedCodec<>("Sect-Building-Types", ArrayCodec.ofBuilderCodec(SectBuildingType.CODEC, SectBuildingType[]::new)),
                    (o, v) -> o.SectBuildingTypes = v, v -> v.SectBuildingTypes).add()
            .build();

    private String ConfigNameDefault = "Sect Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean SectsEnabled = true;
    /**
     * Loaded values are kept as they are, but setSectMaxMembers never stores less than 1.
     */
    private int SectMaxMembers = 20;
    /**
     * According to SectsDescDefault, an invite lasts this many seconds, so the default 300 is five
     * minutes.
     */
    private int SectInviteExpirySeconds = 300;
    private String SectsDescDefault = "Sects are player groups: /sect create <name> founds one, the leader invites players with /sect invite "
            + "(an invite lasts Sect-Invite-Expiry-Seconds) and they accept with /sect join <sect>. A sect holds at most Sect-Max-Members. "
            + "Members' advancements and breakthroughs give the sect experience, which raises its level.";
    private String SectsDesc = SectsDescDefault;

    /**
     * HallDescDefault numbers vein tiers 0 normal, 1 rich and 2 dragon, so the default 1 refuses a
     * hall claimed on a normal vein.
     */
    private int SectHallMinVeinTier = 1;
    /**
     * Per HallDescDefault with these defaults, members at a rich-vein hall gain 10 percent more Qi
     * and at a dragon-vein hall 25 percent, turning 100 Qi into 110 or 125.
     */
    private float SectQiBonusPercentRichHall = 10.0F;
    private float SectQiBonusPercentDragonHall = 25.0F;
    private boolean SectHallBeaconEnabled = true;
    /**
     * This is read through getSectHallBeaconIntervalSeconds, which floors it at 0.5 seconds; the
     * description says it takes effect only at start.
     */
    private float SectHallBeaconIntervalSeconds = 5.0F;
    private boolean SectInscriptionEnabled = true;
    private String HallDescDefault = "The leader claims the sect hall on the chunk they stand in with /sect building --action hall; its spirit vein "
            + "tier (0 normal, 1 rich, 2 dragon) must be at least Sect-Hall-Min-Vein-Tier. Members gain Sect-Qi-Bonus-Percent-Rich-Hall "
            + "or Sect-Qi-Bonus-Percent-Dragon-Hall percent more qi. A beacon rises over every hall each Sect-Hall-Beacon-Interval-Seconds "
            + "(read at start) when Sect-Hall-Beacon-Enabled. With Sect-Inscription-Enabled the leader can inscribe a technique manual at the hall.";
    private String HallDesc = HallDescDefault;

    private boolean SectBuildingsEnabled = true;
    private String BuildingsDescDefault = "Sect buildings: leaders and elders claim the chunk they stand in with /sect building --action claim --type <Id>. "
            + "A sect may hold one building per sect level, and a type needs RequiredSectLevel. MeditationMultiplier scales meditation "
            + "inside the building; DaoActiveByDefault is the starting state of its Dao toggle.";
    private String BuildingsDesc = BuildingsDescDefault;
    /**
     * Three built-in building types, kept unless CODEC assigns a different array. Per
     * BuildingsDescDefault, a sect may hold one building for each sect level.
     */
    private SectBuildingType[] SectBuildingTypes = {
            new SectBuildingType("meditationPavilion", 1.1F, 1, true),
            new SectBuildingType("spiritGatheringHall", 1.2F, 3, true),
            new SectBuildingType("daoComprehensionTower", 1.35F, 5, true)
    };

    private String Space = " ";

    /**
     * This no-argument constructor is the factory that BuilderCodec.builder uses through
     * SectConfig::new.
     */
    public SectConfig() {
    }

    // Resets name, version and descriptions to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        boolean hasUpdate = false;
        // This compares ignoring case, so a name that differs only in letter case is left as
        // loaded and is not reported.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only raised, never lowered: a loaded 0 becomes 1, while a loaded 4 is
        // kept.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The three description checks below follow the same rule, so edits to these texts never
        // survive the sync.
        if (!SectsDesc.equalsIgnoreCase(SectsDescDefault)) {
            hasUpdate = true;
            SectsDesc = SectsDescDefault;
        }
        if (!HallDesc.equalsIgnoreCase(HallDescDefault)) {
            hasUpdate = true;
            HallDesc = HallDescDefault;
        }
        if (!BuildingsDesc.equalsIgnoreCase(BuildingsDescDefault)) {
            hasUpdate = true;
            BuildingsDesc = BuildingsDescDefault;
        }
        return hasUpdate;
    }

    public boolean isSectsEnabled() {
        return SectsEnabled;
    }

    public void setSectsEnabled(boolean sectsEnabled) {
        SectsEnabled = sectsEnabled;
    }

    public int getSectMaxMembers() {
        return SectMaxMembers;
    }

    public void setSectMaxMembers(int sectMaxMembers) {
        // The member cap is floored at 1, so 0 or -5 is stored as 1; any larger value is kept.
        SectMaxMembers = Math.max(1, sectMaxMembers);
    }

    public int getSectInviteExpirySeconds() {
        return SectInviteExpirySeconds;
    }

    public void setSectInviteExpirySeconds(int sectInviteExpirySeconds) {
        // This keeps an invite alive for at least one second: 0 or a negative value becomes 1.
        SectInviteExpirySeconds = Math.max(1, sectInviteExpirySeconds);
    }

    public int getSectHallMinVeinTier() {
        return SectHallMinVeinTier;
    }

    public void setSectHallMinVeinTier(int sectHallMinVeinTier) {
        // This clamps into the 0..2 vein tier range, so 3 becomes 2 and -1 becomes 0.
        SectHallMinVeinTier = Math.max(0, Math.min(2, sectHallMinVeinTier));
    }

    public float getSectQiBonusPercentRichHall() {
        return SectQiBonusPercentRichHall;
    }

    public void setSectQiBonusPercentRichHall(float sectQiBonusPercentRichHall) {
        // Negative bonuses are stored as 0; any positive value is kept without an upper limit.
        SectQiBonusPercentRichHall = Math.max(0.0F, sectQiBonusPercentRichHall);
    }

    public float getSectQiBonusPercentDragonHall() {
        return SectQiBonusPercentDragonHall;
    }

    public void setSectQiBonusPercentDragonHall(float sectQiBonusPercentDragonHall) {
        // This uses the same floor at 0 as the rich-hall bonus; the two bonuses are not required
        // to be in any order.
        SectQiBonusPercentDragonHall = Math.max(0.0F, sectQiBonusPercentDragonHall);
    }

    public boolean isSectHallBeaconEnabled() {
        return SectHallBeaconEnabled;
    }

    public float getSectHallBeaconIntervalSeconds() {
        // The interval is floored at half a second on every read: 0.1 or a negative value yields
        // 0.5, and 5 stays 5.
        return Math.max(0.5F, SectHallBeaconIntervalSeconds);
    }

    public boolean isSectInscriptionEnabled() {
        return SectInscriptionEnabled;
    }

    public void setSectInscriptionEnabled(boolean sectInscriptionEnabled) {
        SectInscriptionEnabled = sectInscriptionEnabled;
    }

    public boolean isSectBuildingsEnabled() {
        return SectBuildingsEnabled;
    }

    public SectBuildingType[] getSectBuildingTypes() {
        // A null array reads as empty, so callers can loop over it without a null check. Otherwise
        // the stored array itself is returned, not a copy, so changing its elements changes this
        // config.
        return SectBuildingTypes == null ? new SectBuildingType[0] : SectBuildingTypes;
    }
}
