/*
 * Holds the technique settings that a BuilderCodec reads from and writes to a config file: a
 * master toggle, two hotkey toggles, mastery experience rates, a table of mastery stages and one
 * rule per technique, each group explained by a description string. The two tables are nested
 * lists decoded through ArrayCodec with the element types' own codecs, and their defaults come
 * from MasteryStageRule constructors and each listed Technique's getDefaultRule. After decoding,
 * ifConfigUpdate restores the canonical name, raises an older version and rewrites stale
 * descriptions, reporting whether anything changed. Settings and tables are then read through the
 * accessors.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Technique.Technique;

public class TechniqueConfig {
    /**
     * Every append pairs a file key with a decode setter and an encode getter. The single-space
     * key always encodes " " whatever was read, giving the file a near-blank spacer entry. Both
     * hotkey toggles share one description, as do the three mastery rates; the Mastery-Stages and
     * Techniques keys hold arrays whose elements are handled by MasteryStageRule.CODEC and
     * TechniqueRule.CODEC.
     */
    public static final BuilderCodec<TechniqueConfig> CODEC = BuilderCodec
            .builder(TechniqueConfig.class, TechniqueConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v,
                    o -> o.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ")
            .add()

            .append(new KeyedCodec<>("Techniques-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniquesEnabled = v,
                    o -> o.TechniquesEnabled)
            .add()
            .append(new KeyedCodec<>("Description-Techniques", Codec.STRING), (o, v) -> o.TechniquesDesc = v,
                    o -> o.TechniquesDesc)
            .add()

            .append(new KeyedCodec<>("Technique-Hotkeys-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniqueHotkeysEnabled = v,
                    o -> o.TechniqueHotkeysEnabled)
            .add()
            .append(new KeyedCodec<>("Technique-Hotkeys-Q-E-R-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniqueHotkeysQEREnabled = v,
                    o -> o.TechniqueHotkeysQEREnabled)
            .add()
            .append(new KeyedCodec<>("Description-Technique-Hotkeys", Codec.STRING),
                    (o, v) -> o.TechniqueHotkeysDesc = v, o -> o.TechniqueHotkeysDesc)
            .add()

            // Mastery (technique progression).
            .append(new KeyedCodec<>("Mastery-Enabled", Codec.BOOLEAN), (o, v) -> o.MasteryEnabled = v,
                    o -> o.MasteryEnabled)
            .add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Use", Codec.FLOAT), (o, v) -> o.MasteryXpPerUse = v,
                    o -> o.MasteryXpPerUse)
            .add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Qi-Cost", Codec.FLOAT), (o, v) -> o.MasteryXpPerQiCost = v,
                    o -> o.MasteryXpPerQiCost)
            .add()
            .append(new KeyedCodec<>("Description-Mastery", Codec.STRING), (o, v) -> o.MasteryDesc = v,
                    o -> o.MasteryDesc)
            .add()
            .append(new KeyedCodec<>("Mastery-Stages", ArrayCodec.ofBuilderCodec(MasteryStageRule.CODEC, MasteryStageRule[]::new)),
                    (o, v) -> o.MasteryStages = v, o -> o.MasteryStages)
            .add()

            .append(new KeyedCodec<>("Techniques", ArrayCodec.ofBuilderCodec(TechniqueRule.CODEC, TechniqueRule[]::new)),
                    (o, v) -> o.Techniques = v, o -> o.Techniques)
            .add()
            .append(new KeyedCodec<>("Description-Technique-Rules", Codec.STRING), (o, v) -> o.TechniqueRulesDesc = v,
                    o -> o.TechniqueRulesDesc)
            .add()
            .build();

    private String ConfigNameDefault = "Technique Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this default makes ifConfigUpdate lift any older stored version up to it and report
     * an update; stored versions above it are kept.
     */
    private final int ConfigVersionDefault = 3;
    private int ConfigVersion = ConfigVersionDefault;

    // Master toggle for the whole technique system (Dao-locked active arts). When
    // false, EVERY technique is treated as disabled regardless of its per-entry
    // Enabled, so techniques can be switched off entirely from config without
    // touching each rule.
    private boolean TechniquesEnabled = true;
    /**
     * Like each of the four description defaults, this text replaces a stored description that
     * differs from it other than in letter case, so edits to the description in the file are
     * overwritten on the next check.
     */
    private String TechniquesDescDefault =
            "Techniques-Enabled is the master toggle for the whole Technique system (active "
            + "cultivation arts built on the Dao system). Set it false to disable every technique "
            + "at once, regardless of the individual rules below.";
    private String TechniquesDesc = TechniquesDescDefault;

    // Technique hotkeys (modifier + 1..9, or Q/E/R). The binds stay player choices
    // in the Keybinds UI; this only toggles the global behavior.
    private boolean TechniqueHotkeysEnabled = true;
    // Opt-in only: Q/E/R are too intrusive for many players (dropping, the inventory
    // and switching the hotbar block set all use them), while the numbers can be
    // modified and restored immediately.
    private boolean TechniqueHotkeysQEREnabled = false;
    private String TechniqueHotkeysDescDefault =
            "Technique-Hotkeys-Enabled lets cultivators fire techniques with a modifier plus a key. The "
            + "modifier is ALT, CTRL or SHIFT (the server cannot see keyboard input at all, only "
            + "the movement state each one drives - ALT walks, CTRL crouches, SHIFT sprints), and "
            + "the key is 1 through 9, plus Q, E and R when Technique-Hotkeys-Q-E-R-Enabled is "
            + "true. There is no 0: the hotbar has nine slots, so pressing 0 switches to nothing "
            + "and the server never learns it happened. Each player gets four bind slots "
            + "(defaulting to ALT+6, ALT+7, ALT+8 and ALT+9) and chooses the modifier, the key and "
            + "the technique for each in the Keybinds menu. Only combinations a player actually "
            + "bound are intercepted - every other key does its normal job, whether or not a "
            + "modifier is held. The modifier arms on the PRESS and stays armed for half a "
            + "second, so the combination has to be pressed as one quick gesture rather than held; "
            + "holding a modifier and then reaching for the key is too slow and the key does its "
            + "normal job instead. "
            + "Technique-Hotkeys-Q-E-R-Enabled is off by default because those three are the "
            + "intrusive half: intercepting them takes over keys used constantly for dropping, "
            + "opening the inventory and switching hotbar block set, whereas a modified number key "
            + "only costs a hotbar switch that is immediately undone. Set "
            + "Technique-Hotkeys-Enabled false to disable hotkeys entirely; techniques remain "
            + "usable via /cultivation technique.";
    private String TechniqueHotkeysDesc = TechniqueHotkeysDescDefault;

    // Technique mastery: the ladder that turns repeated use into strength.
    // Every art climbs the same shape - a few rungs, each gated by realm + xp +
    // manuals - but each art climbs on ITS OWN count, so two cultivators who each
    // use their own techniques a lot both master those and not each other's.
    private boolean MasteryEnabled = true;
    /**
     * Under the formula the mastery description gives, one successful use of an art costing 80 Qi
     * earns 2 + 0.05 × 80 = 6 xp.
     */
    private float MasteryXpPerUse = 2f;
    private float MasteryXpPerQiCost = 0.05f;
    private String MasteryDescDefault =
            "Technique mastery. Every art climbs the same five-rung ladder on its own, and its "
            + "rung - not the cultivator's realm - is what makes it strong: Power-Multiplier "
            + "scales its damage, healing and buff magnitude, while Qi-Cost-Multiplier and "
            + "Cooldown-Multiplier below 1 make a mastered art cheaper and faster as well. A rung "
            + "needs ALL THREE of its requirements at once: Required-Realm is the realm the "
            + "CULTIVATOR must have reached, Required-Xp is experience the ART accumulates by being "
            + "used successfully (Mastery-Xp-Per-Use plus Mastery-Xp-Per-Qi-Cost times the art's "
            + "Qi cost, so expensive arts train faster per use), and Required-Manuals is how many "
            + "EXTRA copies of that art's manual have been studied into it - reading a manual for "
            + "something you already know now feeds its mastery instead of being wasted. "
            + "Advancement happens on its own the moment the last of the three lands; there is "
            + "nothing to spend and no ritual, because the spending already happened. Set "
            + "Mastery-Enabled false and every art behaves exactly as it did before mastery "
            + "existed.";
    private String MasteryDesc = MasteryDescDefault;

    /**
     * Five stages in ascending order, starting with an Entry stage that has an empty realm string,
     * zeros, and multipliers of exactly 1.00. Down the table the two numbers after the realm rise
     * (0, 60, 200, 500, 1100 and 0, 1, 2, 3, 5), the first multiplier grows to 2.20 and the last
     * two shrink to 0.75 and 0.70. The mastery description calls this a five-rung ladder, so that
     * text no longer matches if entries are added or removed.
     */
    private MasteryStageRule[] MasteryStages = {
            new MasteryStageRule("Entry", "", 0f, 0, 1.00f, 1.00f, 1.00f),
            new MasteryStageRule("Minor Accomplishment", "QI_CONDENSATION", 60f, 1, 1.20f, 0.95f, 0.95f),
            new MasteryStageRule("Major Accomplishment", "FOUNDATION_ESTABLISHMENT", 200f, 2, 1.45f, 0.90f, 0.88f),
            new MasteryStageRule("Consummation", "GOLDEN_CORE_FORMATION", 500f, 3, 1.75f, 0.85f, 0.80f),
            new MasteryStageRule("Pinnacle", "NASCENT_SOUL", 1100f, 5, 2.20f, 0.75f, 0.70f)
    };

    /**
     * Receives whatever the spacer key decodes to; nothing in this class reads it.
     */
    private String Space = " ";

    // ------------------------------------------------------------------
    // Techniques (default rule for every built-in technique)
    // ------------------------------------------------------------------
    private TechniqueRule[] Techniques = {
            Technique.ONE_STEP_THOUSAND_LI.getDefaultRule(),
            Technique.SWORD_FLYING.getDefaultRule(),
            Technique.SWORD_QI_SLASH.getDefaultRule(),
            Technique.NINE_HEAVENS_THUNDER_PALM.getDefaultRule(),
            Technique.IRON_BODY.getDefaultRule(),
            Technique.CLOUD_STEP.getDefaultRule(),
            Technique.HEALING_PULSE.getDefaultRule(),
            Technique.QI_BARRIER.getDefaultRule(),
            Technique.QI_INFUSION.getDefaultRule(),
            Technique.VERDANT_RENEWAL.getDefaultRule(),
            Technique.MOUNTAIN_PRESS.getDefaultRule(),
            Technique.FLOWING_CURRENT.getDefaultRule(),
            Technique.BLAZING_LOTUS.getDefaultRule(),
            Technique.GOLDEN_EDGE.getDefaultRule(),
            Technique.FROZEN_DOMAIN.getDefaultRule(),
            Technique.GALE_REND.getDefaultRule(),
            Technique.VENOM_MIST.getDefaultRule(),
            Technique.THUNDERCLAP_DESCENT.getDefaultRule(),
            Technique.VOID_DEVOUR.getDefaultRule(),
            Technique.BOUNDLESS_POTENTIAL.getDefaultRule(),
            Technique.BLOOD_DEVOUR.getDefaultRule(),
            Technique.DIVINE_DESCENT.getDefaultRule()
        };
    private String TechniqueRulesDescDefault =
            "Each entry is one technique's full rule set. Id must match a built-in technique id. Enabled "
            + "toggles just that technique. Dao-Specific + Required-Element (a DaoElement name, e.g. WIND) "
            + "lock a technique to one dao. Elements is a comma-separated list of the DaoElements the "
            + "technique carries. Damage-Type is a DamageCause asset id for damaging techniques (empty = "
            + "none). Unlock-Realm is the realm required to use it. Qi-Cost is banked Qi spent per use; "
            + "Cooldown-Seconds is the real-time cooldown. Params holds technique-specific numbers - for "
            + "One Step, a Thousand Li: BaseDistance blocks, plus DistancePerRealm and DistancePerStage "
            + "added per cultivation realm/stage, capped at MaxDistance.";
    private String TechniqueRulesDesc = TechniqueRulesDescDefault;

    /**
     * Refreshes only the self-describing parts of a loaded file: the name, an older version and
     * the four description strings. The enable flags, xp rates and both rule arrays are kept
     * exactly as loaded, so a technique missing from a stored Techniques array is not added back
     * here. Each check sets the flag independently; for instance, a file at version 2 with a null
     * hotkey description returns true with version 3 and the current text.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // Case-insensitive, so a value that differs only in capitalisation stays as stored and is
        // not reported.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // The version only moves up; a stored value above 3 is left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!TechniquesDesc.equalsIgnoreCase(TechniquesDescDefault)) {
            configUpdated = true;
            TechniquesDesc = TechniquesDescDefault;
        }

        if (!TechniqueRulesDesc.equalsIgnoreCase(TechniqueRulesDescDefault)) {
            configUpdated = true;
            TechniqueRulesDesc = TechniqueRulesDescDefault;
        }

        if (!MasteryDesc.equalsIgnoreCase(MasteryDescDefault)) {
            configUpdated = true;
            MasteryDesc = MasteryDescDefault;
        }

        // The null check comes first, so a null hotkey description is replaced with the default
        // and counted as an update instead of reaching equalsIgnoreCase on null.
        if (TechniqueHotkeysDesc == null
                || !TechniqueHotkeysDesc.equalsIgnoreCase(TechniqueHotkeysDescDefault)) {
            configUpdated = true;
            TechniqueHotkeysDesc = TechniqueHotkeysDescDefault;
        }

        return configUpdated;
    }
    /**
     * Only these settings and the two rule tables are exposed; name, version and descriptions have
     * no accessors and change only through the codec and ifConfigUpdate.
     */
    public boolean isTechniquesEnabled() { return TechniquesEnabled; }
    public void setTechniquesEnabled(boolean value) { TechniquesEnabled = value; }
    public boolean isTechniqueHotkeysEnabled() { return TechniqueHotkeysEnabled; }
    public void setTechniqueHotkeysEnabled(boolean value) { TechniqueHotkeysEnabled = value; }
    public boolean isTechniqueHotkeysQEREnabled() { return TechniqueHotkeysQEREnabled; }
    public void setTechniqueHotkeysQEREnabled(boolean value) { TechniqueHotkeysQEREnabled = value; }
    public boolean isMasteryEnabled() { return MasteryEnabled; }
    public void setMasteryEnabled(boolean value) { MasteryEnabled = value; }
    public float getMasteryXpPerUse() { return MasteryXpPerUse; }
    public void setMasteryXpPerUse(float value) { MasteryXpPerUse = value; }
    public float getMasteryXpPerQiCost() { return MasteryXpPerQiCost; }
    public void setMasteryXpPerQiCost(float value) { MasteryXpPerQiCost = value; }
    /**
     * Returns the stored array itself, not a copy, so assigning into its elements changes this
     * config and what the codec encodes next.
     */
    public MasteryStageRule[] getMasteryStages() { return MasteryStages; }
    /**
     * Likewise the live array: the 22 default rules listed above, unless a loaded file replaced it
     * with its own list, whose length and order then come from the file.
     */
    public TechniqueRule[] getTechniques() { return Techniques; }
}
