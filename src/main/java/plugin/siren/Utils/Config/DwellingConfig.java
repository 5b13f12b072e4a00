/*
 * Holds the settings of the dwelling feature in four groups (dwellings, their spring, upkeep and
 * seclusion) and maps each one to a named key in a config document through CODEC. The codec builds
 * an instance with the no-arg constructor and then assigns each key it reads into its field, so
 * the field initializers below are the values that stand wherever it assigns nothing. Numeric
 * getters clamp stored values at zero. ifConfigUpdate then restores the name, the version floor
 * and the three description texts, so those values are not kept from user edits.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DwellingConfig {

    /**
     * The order of the append calls is the order of the keys. The four whitespace-only keys (one
     * to four spaces) each write the constant " " and act as blank separators between groups; each
     * is a different run of spaces so that all four stay distinct keys.
     */
    public static final BuilderCodec<DwellingConfig> CODEC = BuilderCodec.builder(DwellingConfig.class, DwellingConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<String>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<Boolean>("Dwellings-Enabled", Codec.BOOLEAN), (o, v) -> o.DwellingsEnabled = v, o -> o.DwellingsEnabled).add()
            .append(new KeyedCodec<Integer>("Dwelling-Radius-Chunks", Codec.INTEGER), (o, v) -> o.DwellingRadiusChunks = v, o -> o.DwellingRadiusChunks).add()
            .append(new KeyedCodec<Float>("Dwelling-Owner-Regen-Multiplier", Codec.FLOAT), (o, v) -> o.DwellingOwnerRegenMultiplier = v, o -> o.DwellingOwnerRegenMultiplier).add()
            .append(new KeyedCodec<Float>("Dwelling-Outsider-Regen-Multiplier", Codec.FLOAT), (o, v) -> o.DwellingOutsiderRegenMultiplier = v, o -> o.DwellingOutsiderRegenMultiplier).add()
            .append(new KeyedCodec<Boolean>("Sect-Hall-Spring-Enabled", Codec.BOOLEAN), (o, v) -> o.SectHallSpringEnabled = v, o -> o.SectHallSpringEnabled).add()
            .append(new KeyedCodec<String>("Description-Dwellings", Codec.STRING), (o, v) -> o.DwellingsDesc = v, o -> o.DwellingsDesc).add()

            .append(new KeyedCodec<String>("  ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<Float>("Spring-Qi-Per-Hour", Codec.FLOAT), (o, v) -> o.SpringQiPerHour = v, o -> o.SpringQiPerHour).add()
            .append(new KeyedCodec<Float>("Spring-Rich-Vein-Multiplier", Codec.FLOAT), (o, v) -> o.SpringRichVeinMultiplier = v, o -> o.SpringRichVeinMultiplier).add()
            .append(new KeyedCodec<Float>("Spring-Dragon-Vein-Multiplier", Codec.FLOAT), (o, v) -> o.SpringDragonVeinMultiplier = v, o -> o.SpringDragonVeinMultiplier).add()
            .append(new KeyedCodec<Float>("Spring-Pool-Base-Cap", Codec.FLOAT), (o, v) -> o.SpringPoolBaseCap = v, o -> o.SpringPoolBaseCap).add()
            .append(new KeyedCodec<Float>("Spring-Pool-Cap-Per-Realm", Codec.FLOAT), (o, v) -> o.SpringPoolCapPerRealm = v, o -> o.SpringPoolCapPerRealm).add()
            .append(new KeyedCodec<String>("Description-Spring", Codec.STRING), (o, v) -> o.SpringDesc = v, o -> o.SpringDesc).add()

            .append(new KeyedCodec<String>("   ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<Boolean>("Upkeep-Enabled", Codec.BOOLEAN), (o, v) -> o.UpkeepEnabled = v, o -> o.UpkeepEnabled).add()
            .append(new KeyedCodec<Float>("Upkeep-Initial-Free-Hours", Codec.FLOAT), (o, v) -> o.UpkeepInitialFreeHours = v, o -> o.UpkeepInitialFreeHours).add()
            .append(new KeyedCodec<Float>("Upkeep-Max-Banked-Hours", Codec.FLOAT), (o, v) -> o.UpkeepMaxBankedHours = v, o -> o.UpkeepMaxBankedHours).add()
            .append(new KeyedCodec<Float>("Upkeep-Grace-Hours", Codec.FLOAT), (o, v) -> o.UpkeepGraceHours = v, o -> o.UpkeepGraceHours).add()
            .append(new KeyedCodec<String>("Description-Upkeep", Codec.STRING), (o, v) -> o.UpkeepDesc = v, o -> o.UpkeepDesc).add()

            .append(new KeyedCodec<String>("    ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<Boolean>("Seclusion-Enabled", Codec.BOOLEAN), (o, v) -> o.SeclusionEnabled = v, o -> o.SeclusionEnabled).add()
            .append(new KeyedCodec<Float>("Seclusion-Qi-Per-Hour", Codec.FLOAT), (o, v) -> o.SeclusionQiPerHour = v, o -> o.SeclusionQiPerHour).add()
            .append(new KeyedCodec<Float>("Seclusion-Max-Hours", Codec.FLOAT), (o, v) -> o.SeclusionMaxHours = v, o -> o.SeclusionMaxHours).add()
            .append(new KeyedCodec<Boolean>("Seclusion-Drains-Spring", Codec.BOOLEAN), (o, v) -> o.SeclusionDrainsSpring = v, o -> o.SeclusionDrainsSpring).add()
            .build();

    /**
     * Compared case-insensitively in ifConfigUpdate, so any other stored name is replaced by this
     * one.
     */
    private String ConfigNameDefault = "Dwelling Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * The version floor. A stored ConfigVersion below this is raised to it by ifConfigUpdate.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DwellingsEnabled = true;
    /**
     * Read through getDwellingRadiusChunks, which turns a negative value into 0.
     */
    private int DwellingRadiusChunks = 1;
    private float DwellingOwnerRegenMultiplier = 1.25F;
    private float DwellingOutsiderRegenMultiplier = 0.5F;
    private boolean SectHallSpringEnabled = true;
    /**
     * Written out with the config as documentation of the keys above. ifConfigUpdate puts this
     * text back whenever the stored text differs from it other than by case.
     */
    private String DwellingsDescDefault = "An abode (洞府) is a cultivator's own ground: /cultivation abode claim takes the chunk they stand in "
            + "(claiming again elsewhere moves it) and the area covers Dwelling-Radius-Chunks around it. Ground inside someone else's "
            + "dwelling or an outsider's Warding formation cannot be claimed. Meditating there draws qi times Dwelling-Owner-Regen-Multiplier for the owner, "
            + "times Dwelling-Outsider-Regen-Multiplier for outsiders. With Sect-Hall-Spring-Enabled a sect hall gets a spring of its own that every "
            + "member may draw from.";
    private String DwellingsDesc = DwellingsDescDefault;

    /**
     * Worked from the spring description: 60 qi per hour becomes 60 × 1.5 = 90 on a rich vein and
     * 60 × 2.5 = 150 on a dragon vein.
     */
    private float SpringQiPerHour = 60.0F;
    private float SpringRichVeinMultiplier = 1.5F;
    private float SpringDragonVeinMultiplier = 2.5F;
    private float SpringPoolBaseCap = 500.0F;
    private float SpringPoolCapPerRealm = 250.0F;
    private String SpringDescDefault = "A dwelling's spring fills with Spring-Qi-Per-Hour qi (times Spring-Rich-Vein-Multiplier on a rich vein, "
            + "Spring-Dragon-Vein-Multiplier on a dragon vein) up to Spring-Pool-Base-Cap plus Spring-Pool-Cap-Per-Realm for each realm of its "
            + "cultivator. /cultivation abode collect drinks it.";
    private String SpringDesc = SpringDescDefault;

    private boolean UpkeepEnabled = true;
    /**
     * 72 hours is three days of free upkeep, and the 336-hour banking ceiling below is fourteen
     * days.
     */
    private float UpkeepInitialFreeHours = 72.0F;
    private float UpkeepMaxBankedHours = 336.0F;
    private float UpkeepGraceHours = 48.0F;
    private String UpkeepDescDefault = "With Upkeep-Enabled a dwelling must be sustained: a new one is paid for Upkeep-Initial-Free-Hours, and "
            + "/cultivation abode deposit offers the held stack as tribute (Spirit Stone 1 hour, Spirit Core 2, Profound Core 6, Divine Core 24 "
            + "per item), banking at most Upkeep-Max-Banked-Hours ahead. An unpaid spring stops filling; after Upkeep-Grace-Hours more the "
            + "dwelling is lost.";
    private String UpkeepDesc = UpkeepDescDefault;

    /**
     * This group has no description key, so ifConfigUpdate leaves all of it as loaded.
     */
    private boolean SeclusionEnabled = true;
    private float SeclusionQiPerHour = 30.0F;
    private float SeclusionMaxHours = 12.0F;
    private boolean SeclusionDrainsSpring = true;

    /**
     * Receives whatever the spacer keys hold when read, but the codec always writes " " for them,
     * whatever this field contains.
     */
    private String Space = " ";

    /**
     * Used by CODEC as the factory for each decoded instance.
     */
    public DwellingConfig() {
    }

    // Resets name, version and descriptions to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        // Set by any of the checks below. Every check still runs, so a single call restores all
        // out-of-date values at once.
        boolean hasUpdate = false;
        // The comparison is case-insensitive, so a stored "dwelling config" is left as it is and
        // does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }
        // Only raises the version. A stored version 3 stays 3 and does not count as a change.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!DwellingsDesc.equalsIgnoreCase(DwellingsDescDefault)) {
            hasUpdate = true;
            DwellingsDesc = DwellingsDescDefault;
        }
        // Same rule as the dwellings text: a text that differs only by case is kept.
        if (!SpringDesc.equalsIgnoreCase(SpringDescDefault)) {
            hasUpdate = true;
            SpringDesc = SpringDescDefault;
        }
        if (!UpkeepDesc.equalsIgnoreCase(UpkeepDescDefault)) {
            hasUpdate = true;
            UpkeepDesc = UpkeepDescDefault;
        }
        return hasUpdate;
    }

    public boolean isDwellingsEnabled() {
        return DwellingsEnabled;
    }

    /**
     * Only the boolean toggles have setters. The numeric values change only through CODEC.
     */
    public void setDwellingsEnabled(boolean dwellingsEnabled) {
        DwellingsEnabled = dwellingsEnabled;
    }

    /**
     * A stored radius of -2 is returned as 0, so callers never see a negative radius.
     */
    public int getDwellingRadiusChunks() {
        return Math.max(0, DwellingRadiusChunks);
    }

    /**
     * Clamped at zero; a stored -0.5 reads as 0.
     */
    public float getDwellingOwnerRegenMultiplier() {
        return Math.max(0.0F, DwellingOwnerRegenMultiplier);
    }

    public float getDwellingOutsiderRegenMultiplier() {
        return Math.max(0.0F, DwellingOutsiderRegenMultiplier);
    }

    public boolean isSectHallSpringEnabled() {
        return SectHallSpringEnabled;
    }

    public void setSectHallSpringEnabled(boolean sectHallSpringEnabled) {
        SectHallSpringEnabled = sectHallSpringEnabled;
    }

    /**
     * The base fill rate before any vein multiplier, clamped at zero like the multipliers that
     * follow.
     */
    public float getSpringQiPerHour() {
        return Math.max(0.0F, SpringQiPerHour);
    }

    public float getSpringRichVeinMultiplier() {
        return Math.max(0.0F, SpringRichVeinMultiplier);
    }

    public float getSpringDragonVeinMultiplier() {
        return Math.max(0.0F, SpringDragonVeinMultiplier);
    }

    /**
     * Clamped at zero, as is the per-realm addition in the next getter.
     */
    public float getSpringPoolBaseCap() {
        return Math.max(0.0F, SpringPoolBaseCap);
    }

    public float getSpringPoolCapPerRealm() {
        return Math.max(0.0F, SpringPoolCapPerRealm);
    }

    public boolean isUpkeepEnabled() {
        return UpkeepEnabled;
    }

    public void setUpkeepEnabled(boolean upkeepEnabled) {
        UpkeepEnabled = upkeepEnabled;
    }

    /**
     * Every upkeep hour value is clamped at zero; a stored -10 reads as 0.
     */
    public float getUpkeepInitialFreeHours() {
        return Math.max(0.0F, UpkeepInitialFreeHours);
    }

    public float getUpkeepMaxBankedHours() {
        return Math.max(0.0F, UpkeepMaxBankedHours);
    }

    public float getUpkeepGraceHours() {
        return Math.max(0.0F, UpkeepGraceHours);
    }

    public boolean isSeclusionEnabled() {
        return SeclusionEnabled;
    }

    public void setSeclusionEnabled(boolean seclusionEnabled) {
        SeclusionEnabled = seclusionEnabled;
    }

    /**
     * Clamped at zero, like the seclusion hour limit below.
     */
    public float getSeclusionQiPerHour() {
        return Math.max(0.0F, SeclusionQiPerHour);
    }

    public float getSeclusionMaxHours() {
        return Math.max(0.0F, SeclusionMaxHours);
    }

    /**
     * A plain toggle returned unclamped, like the other booleans.
     */
    public boolean isSeclusionDrainsSpring() {
        return SeclusionDrainsSpring;
    }

    public void setSeclusionDrainsSpring(boolean seclusionDrainsSpring) {
        SeclusionDrainsSpring = seclusionDrainsSpring;
    }
}
