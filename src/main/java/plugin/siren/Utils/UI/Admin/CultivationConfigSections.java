/*
 * Builds the cultivation plugin's built-in admin configuration tabs and registers them with
 * CultivationAPI. Each private builder gets one Config holder from CultivationConfigs and pairs it
 * with a list of typed fields. Each field has getter and setter lambdas that call holder.get() on
 * every use, and a display label that label() derives from the field key. section() turns a key, a
 * sort order, a holder and a field list into an AdminConfigSection whose save action is that
 * holder's save method. builtins() calls the builders in a fixed sequence with sort orders 100
 * apart, and registerBuiltins() hands the result to the API one section at a time. The endless
 * leveling tab is also wrapped so that its visibility follows Cultivation.ifEndlessLeveling().
 */
package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationConfigs;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.EndlessLevelingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;

/**
 * Every member is static. The values the tabs edit live in the Config holders from
 * CultivationConfigs, not in this class.
 */
public final class CultivationConfigSections {

    /**
     * Section keys, public so other code can name a built-in tab. section() uses each key as the
     * section key and as the suffix of its label and hint translation keys, so renaming a constant
     * changes which translation entries the tab looks up.
     */
    public static final String KEY_CULTIVATION = "cultivation";
    public static final String KEY_SPIRIT_CORES = "spiritCores";
    public static final String KEY_SPIRIT_VEINS = "spiritVeins";
    public static final String KEY_BREAKTHROUGH = "breakthrough";
    public static final String KEY_SKILL_TREE = "skillTree";
    public static final String KEY_DAO = "dao";
    public static final String KEY_ALCHEMY = "alchemy";
    public static final String KEY_LIFE_BOUND = "lifeBound";
    public static final String KEY_SECTS = "sects";
    public static final String KEY_TECHNIQUES = "techniques";
    public static final String KEY_BEASTS = "beasts";
    /**
     * A second tab over the same BeastConfig accessor that KEY_BEASTS uses, so one config object
     * is split across two tabs.
     */
    public static final String KEY_BEAST_GROWTH = "beastGrowth";
    public static final String KEY_DWELLINGS = "dwellings";
    public static final String KEY_FORMATIONS = "formations";
    public static final String KEY_DUELS = "duels";
    public static final String KEY_WARS = "wars";
    public static final String KEY_REFINEMENT = "refinement";
    public static final String KEY_MANUALS = "manuals";
    public static final String KEY_PARTNER = "partner";
    public static final String KEY_RACE_SYSTEM = "raceSystem";
    /**
     * The only key whose section is wrapped with a visibility check; see endlessLeveling().
     */
    public static final String KEY_ENDLESS_LEVELING = "endlessLeveling";
    public static final String KEY_UPDATES = "updates";

    /**
     * Blocks instantiation; the class is used through its static members.
     */
    private CultivationConfigSections() {}

    /** Registers all first-party config tabs. */
    public static void registerBuiltins() {
        // The whole list is built before any section is registered. Registration then runs in list
        // order, which is also ascending sort order because builtins() only ever raises the order
        // value.
        for (AdminConfigSection section : builtins(AdminConfigSection.SORT_BUILTIN_FIRST)) {
            CultivationAPI.registerAdminConfigSection(section);
        }
    }

    /**
     * Returns a new list of 22 built-in sections. Sort orders start at firstOrder and rise by 100
     * per section. With firstOrder = F, the cultivation tab gets F, spirit cores F + 100, and
     * updates, the 22nd, gets F + 2100, leaving 99 unused values between neighbouring built-ins.
     * The sequence here decides the order, not the order of the KEY_ constants: techniques comes
     * right after dao, at F + 600.
     */
    @Nonnull
    private static List<AdminConfigSection> builtins(int firstOrder) {
        List<AdminConfigSection> sections = new ArrayList<>();
        // Holds the sort value for the next section to add; each add is followed by += 100 until
        // endlessLeveling.
        int order = firstOrder;

        // The core cultivation tab takes exactly firstOrder.
        sections.add(cultivation(order));
        order += 100;
        sections.add(spiritCores(order));
        order += 100;
        sections.add(spiritVeins(order));
        order += 100;
        sections.add(breakthrough(order));
        order += 100;
        sections.add(skillTree(order));
        order += 100;
        sections.add(dao(order));
        order += 100;
        sections.add(techniques(order));
        order += 100;
        sections.add(alchemy(order));
        order += 100;
        sections.add(refinement(order));
        order += 100;
        sections.add(manuals(order));
        order += 100;

        // The blank lines only group the calls; the running order value alone decides where each
        // tab sorts, so lifeBound lands at F + 1000.
        sections.add(lifeBound(order));
        order += 100;
        // beasts and beastGrowth both read from CultivationConfigs.beast(), and their sort orders
        // are adjacent at F + 1100 and F + 1200.
        sections.add(beasts(order));
        order += 100;
        sections.add(beastGrowth(order));
        order += 100;

        // The sect, formation, dwelling, duel and war tabs run from F + 1300 to F + 1700.
        sections.add(sects(order));
        order += 100;
        sections.add(formations(order));
        order += 100;
        sections.add(dwellings(order));
        order += 100;
        sections.add(duels(order));
        order += 100;
        sections.add(wars(order));
        order += 100;

        // partner takes F + 1800 and raceSystem F + 1900.
        sections.add(partner(order));
        order += 100;
        sections.add(raceSystem(order));
        order += 100;
        // No increment follows this call, so order stays at F + 2000. updates makes up for it by
        // taking order + 100, which is F + 2100, the same value another += 100 would give. A
        // section added after updates must not reuse order + 100, or it would share that value.
        sections.add(endlessLeveling(order));
        sections.add(updates(order + 100 ));
        return sections;
    }

    /**
     * Six float fields over CultivationConfig. Getter results widen to double for DoubleSupplier,
     * and each setter narrows the double back with a (float) cast, so input beyond float precision
     * is rounded when stored.
     */
    @Nonnull
    private static AdminConfigSection cultivation(int order) {
        // The holder is fetched once per build. The lambdas keep the holder but call get() on
        // every read and write rather than capturing one config object, so each call acts on
        // whatever the holder returns at that moment. The same pattern holds in every builder
        // below.
        Config<CultivationConfig> holder = CultivationConfigs.cultivation();
        // No scaling applies here; labels come straight from the keys, e.g.
        // RealmBreakthroughMultiplier is shown as "Realm Breakthrough Multiplier".
        return section(KEY_CULTIVATION, order, holder, List.of(
                number("BaseQiRequirement", () -> holder.get().getBaseQiRequirement(),
                        v -> holder.get().setBaseQiRequirement((float) v)),
                number("SubstageGrowthRate", () -> holder.get().getSubstageGrowthRate(),
                        v -> holder.get().setSubstageGrowthRate((float) v)),
                number("RealmBaseMultiplier", () -> holder.get().getRealmBaseMultiplier(),
                        v -> holder.get().setRealmBaseMultiplier((float) v)),
                number("RealmBreakthroughMultiplier", () -> holder.get().getRealmBreakthroughMultiplier(),
                        v -> holder.get().setRealmBreakthroughMultiplier((float) v)),
                number("HealthPerLevel", () -> holder.get().getHealthPerLevel(),
                        v -> holder.get().setHealthPerLevel((float) v)),
                number("DamagePercentPerLevel", () -> holder.get().getDamagePercentPerLevel(),
                        v -> holder.get().setDamagePercentPerLevel((float) v))));
    }

    /**
     * Four float values edited as plain numbers, each narrowed with (float) on write.
     */
    @Nonnull
    private static AdminConfigSection spiritCores(int order) {
        // Uses the same get-per-call pattern as cultivation(), over SpiritCoreConfig.
        Config<SpiritCoreConfig> holder = CultivationConfigs.spiritCores();
        return section(KEY_SPIRIT_CORES, order, holder, List.of(
                number("SpiritCoreQiValue", () -> holder.get().getSpiritCoreQiValue(),
                        v -> holder.get().setSpiritCoreQiValue((float) v)),
                number("ProfoundCoreQiValue", () -> holder.get().getProfoundCoreQiValue(),
                        v -> holder.get().setProfoundCoreQiValue((float) v)),
                number("DivineCoreQiValue", () -> holder.get().getDivineCoreQiValue(),
                        v -> holder.get().setDivineCoreQiValue((float) v)),
                number("MeditationCoreBonusMultiplier", () -> holder.get().getMeditationCoreBonusMultiplier(),
                        v -> holder.get().setMeditationCoreBonusMultiplier((float) v))));
    }

    /**
     * One boolean and eight floats. The field keys drop the SpiritVein prefix that the accessors
     * carry: VeinRegenPerSecond reads getSpiritVeinRegenPerSecond, and the shorter key is what
     * label() and the API receive.
     */
    @Nonnull
    private static AdminConfigSection spiritVeins(int order) {
        Config<SpiritVeinConfig> holder = CultivationConfigs.spiritVein();
        // The two Chance fields are stored as fractions but edited as percentages. The getter
        // multiplies by 100, and the setter divides by 100.0 in double before narrowing to float.
        // A stored 0.05 shows as 5.0, and entering 5 stores 0.05f. The other numbers pass through
        // unscaled, and label() turns the trailing Percent into %, giving "Vein Rich Chance %".
        return section(KEY_SPIRIT_VEINS, order, holder, List.of(
                bool("SpiritSenseEnabled", () -> holder.get().isSpiritSenseEnabled(),
                        v -> holder.get().setSpiritSenseEnabled(v)),
                number("VeinRegenPerSecond", () -> holder.get().getSpiritVeinRegenPerSecond(),
                        v -> holder.get().setSpiritVeinRegenPerSecond((float) v)),
                number("VeinDrainPerSecond", () -> holder.get().getSpiritVeinDrainPerSecond(),
                        v -> holder.get().setSpiritVeinDrainPerSecond((float) v)),
                number("VeinRichChancePercent", () -> holder.get().getSpiritVeinRichChance() * 100.0F,
                        v -> holder.get().setSpiritVeinRichChance((float) (v / 100.0))),
                number("VeinRichRegenMultiplier", () -> holder.get().getSpiritVeinRichRegenMultiplier(),
                        v -> holder.get().setSpiritVeinRichRegenMultiplier((float) v)),
                number("VeinDragonChancePercent", () -> holder.get().getSpiritVeinDragonChance() * 100.0F,
                        v -> holder.get().setSpiritVeinDragonChance((float) (v / 100.0))),
                number("VeinDragonMinQi", () -> holder.get().getSpiritVeinDragonMinQi(),
                        v -> holder.get().setSpiritVeinDragonMinQi((float) v)),
                number("VeinDragonMaxQi", () -> holder.get().getSpiritVeinDragonMaxQi(),
                        v -> holder.get().setSpiritVeinDragonMaxQi((float) v)),
                number("VeinDragonRegenMultiplier", () -> holder.get().getSpiritVeinDragonRegenMultiplier(),
                        v -> holder.get().setSpiritVeinDragonRegenMultiplier((float) v))));
    }

    /**
     * Sixteen fields: ten floats and six booleans covering breakthrough, advancement, tribulation
     * and heart devil settings, in that order.
     */
    @Nonnull
    private static AdminConfigSection breakthrough(int order) {
        Config<BreakthroughConfig> holder = CultivationConfigs.breakthrough();
        // The two damage-percent keys are shorter than their accessors (TribulationDamagePercent
        // edits the ...PercentOfMaxHealth value). Unlike the vein chances they get no ×100
        // scaling, so the number typed is the number stored. label() shows the first as
        // "Tribulation Damage %".
        return section(KEY_BREAKTHROUGH, order, holder, List.of(
                number("BreakthroughMinChunkQi", () -> holder.get().getBreakthroughMinChunkQi(),
                        v -> holder.get().setBreakthroughMinChunkQi((float) v)),
                number("BreakthroughBaseSeconds", () -> holder.get().getBreakthroughBaseSeconds(),
                        v -> holder.get().setBreakthroughBaseSeconds((float) v)),
                number("BreakthroughDurationRealmMultiplier", () -> holder.get().getBreakthroughDurationRealmMultiplier(),
                        v -> holder.get().setBreakthroughDurationRealmMultiplier((float) v)),
                number("AdvancementMinChunkQi", () -> holder.get().getAdvancementMinChunkQi(),
                        v -> holder.get().setAdvancementMinChunkQi((float) v)),
                number("AdvancementBaseSeconds", () -> holder.get().getAdvancementBaseSeconds(),
                        v -> holder.get().setAdvancementBaseSeconds((float) v)),
                number("AdvancementDurationRealmMultiplier", () -> holder.get().getAdvancementDurationRealmMultiplier(),
                        v -> holder.get().setAdvancementDurationRealmMultiplier((float) v)),
                bool("TribulationEnabled", () -> holder.get().isTribulationEnabled(),
                        v -> holder.get().setTribulationEnabled(v)),
                bool("TribulationLethal", () -> holder.get().isTribulationLethal(),
                        v -> holder.get().setTribulationLethal(v)),
                number("TribulationStrikeIntervalSeconds", () -> holder.get().getTribulationStrikeIntervalSeconds(),
                        v -> holder.get().setTribulationStrikeIntervalSeconds((float) v)),
                number("TribulationDamagePercent", () -> holder.get().getTribulationDamagePercentOfMaxHealth(),
                        v -> holder.get().setTribulationDamagePercentOfMaxHealth((float) v)),
                number("TribulationDamageRealmMultiplier", () -> holder.get().getTribulationDamageRealmMultiplier(),
                        v -> holder.get().setTribulationDamageRealmMultiplier((float) v)),
                bool("AdvancementTribulationEnabled", () -> holder.get().isAdvancementTribulationEnabled(),
                        v -> holder.get().setAdvancementTribulationEnabled(v)),
                number("AdvancementTribulationDamagePercent", () -> holder.get().getAdvancementTribulationDamagePercentOfMaxHealth(),
                        v -> holder.get().setAdvancementTribulationDamagePercentOfMaxHealth((float) v)),
                bool("HeartDevilEnabled", () -> holder.get().isHeartDevilEnabled(),
                        v -> holder.get().setHeartDevilEnabled(v)),
                bool("HeartDevilDeviationDemotes", () -> holder.get().isHeartDevilDeviationDemotes(),
                        v -> holder.get().setHeartDevilDeviationDemotes(v)),
                bool("HeartDevilOnAdvancement", () -> holder.get().isHeartDevilOnAdvancement(),
                        v -> holder.get().setHeartDevilOnAdvancement(v))));
    }

    /**
     * Two int fields and two others. The integer() setters cast the incoming double with (int),
     * which truncates toward zero: 2.9 becomes 2 and -1.5 becomes -1. Doubles outside int's range
     * saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    @Nonnull
    private static AdminConfigSection skillTree(int order) {
        Config<SkillTreeConfig> holder = CultivationConfigs.skillTree();
        // SkillTreeQiCostReductionCap edits a percent-named value, but its key does not end in
        // Percent, so its label keeps no % sign: "Skill Tree Qi Cost Reduction Cap".
        return section(KEY_SKILL_TREE, order, holder, List.of(
                integer("SkillTreePointsPerAdvancement", () -> holder.get().getPointsPerAdvancement(),
                        v -> holder.get().setPointsPerAdvancement((int) v)),
                integer("SkillTreePointsPerBreakthrough", () -> holder.get().getPointsPerBreakthrough(),
                        v -> holder.get().setPointsPerBreakthrough((int) v)),
                number("SkillTreeQiCostReductionCap", () -> holder.get().getQiCostReductionCapPercent(),
                        v -> holder.get().setQiCostReductionCapPercent((float) v)),
                bool("RespecEnabled", () -> holder.get().isRespecEnabled(),
                        v -> holder.get().setRespecEnabled(v))));
    }

    /**
     * Nineteen fields, ten floats and nine booleans, over DaoConfig. All the percent values pass
     * through unscaled.
     */
    @Nonnull
    private static AdminConfigSection dao(int order) {
        Config<DaoConfig> holder = CultivationConfigs.dao();
        // Some keys differ from their accessors: DaoBalanceBonusPercent carries a Dao prefix that
        // getBalanceBonusPercent lacks. DaoWoodHealPercentOfDamage keeps the word Percent in its
        // label, "Dao Wood Heal Percent Of Damage", because the suffix rule in label() only fires
        // at the end.
        return section(KEY_DAO, order, holder, List.of(
                bool("DaoEnabled", () -> holder.get().isDaoEnabled(),
                        v -> holder.get().setDaoEnabled(v)),
                number("DaoDamageBonusPercent", () -> holder.get().getDaoDamageBonusPercent(),
                        v -> holder.get().setDaoDamageBonusPercent((float) v)),
                number("DaoCounterBonusPercent", () -> holder.get().getDaoCounterBonusPercent(),
                        v -> holder.get().setDaoCounterBonusPercent((float) v)),
                number("DaoCounterPenaltyPercent", () -> holder.get().getDaoCounterPenaltyPercent(),
                        v -> holder.get().setDaoCounterPenaltyPercent((float) v)),
                number("DaoWoodHealPercentOfDamage", () -> holder.get().getDaoWoodHealPercentOfDamage(),
                        v -> holder.get().setDaoWoodHealPercentOfDamage((float) v)),
                bool("DaoSwitchEnabled", () -> holder.get().isDaoSwitchEnabled(),
                        v -> holder.get().setDaoSwitchEnabled(v)),
                number("DaoSwitchBaseQiCost", () -> holder.get().getDaoSwitchBaseQiCost(),
                        v -> holder.get().setDaoSwitchBaseQiCost((float) v)),
                bool("DaoDriftEnabled", () -> holder.get().isDaoDriftEnabled(),
                        v -> holder.get().setDaoDriftEnabled(v)),
                number("DaoBalanceBonusPercent", () -> holder.get().getBalanceBonusPercent(),
                        v -> holder.get().setBalanceBonusPercent((float) v)),
                bool("YinYangEndgameOnly", () -> holder.get().isYinYangEndgameOnly(),
                        v -> holder.get().setYinYangEndgameOnly(v)),
                bool("NightKillYinEnabled", () -> holder.get().isNightKillYinEnabled(),
                        v -> holder.get().setNightKillYinEnabled(v)),
                bool("PathEnabled", () -> holder.get().isPathEnabled(),
                        v -> holder.get().setPathEnabled(v)),
                bool("KarmaEnabled", () -> holder.get().isKarmaEnabled(),
                        v -> holder.get().setKarmaEnabled(v)),
                bool("WeatherQiEnabled", () -> holder.get().isWeatherQiEnabled(),
                        v -> holder.get().setWeatherQiEnabled(v)),
                bool("TerrainDaoEnabled", () -> holder.get().isTerrainDaoEnabled(),
                        v -> holder.get().setTerrainDaoEnabled(v)),
                number("TerrainMatchedMultiplier", () -> holder.get().getTerrainMatchedMultiplier(),
                        v -> holder.get().setTerrainMatchedMultiplier((float) v)),
                number("TerrainAmbientMultiplier", () -> holder.get().getTerrainAmbientMultiplier(),
                        v -> holder.get().setTerrainAmbientMultiplier((float) v)),
                number("TerrainAffinityIntervalSeconds", () -> holder.get().getTerrainAffinityIntervalSeconds(),
                        v -> holder.get().setTerrainAffinityIntervalSeconds((float) v)),
                number("TerrainAffinityPerInterval", () -> holder.get().getTerrainAffinityPerInterval(),
                        v -> holder.get().setTerrainAffinityPerInterval((float) v))));
    }

    /**
     * Three booleans. TechniqueHotkeysQEREnabled is split letter by letter into "Q E R" and then
     * rewritten by the ACRONYMS table, giving "Technique Hotkeys Q/E/R Enabled".
     */
    @Nonnull
    private static AdminConfigSection techniques(int order) {
        Config<TechniqueConfig> holder = CultivationConfigs.technique();
        return section(KEY_TECHNIQUES, order, holder, List.of(
                bool("TechniquesEnabled", () -> holder.get().isTechniquesEnabled(),
                        v -> holder.get().setTechniquesEnabled(v)),
                bool("TechniqueHotkeysEnabled", () -> holder.get().isTechniqueHotkeysEnabled(),
                        v -> holder.get().setTechniqueHotkeysEnabled(v)),
                bool("TechniqueHotkeysQEREnabled", () -> holder.get().isTechniqueHotkeysQEREnabled(),
                        v -> holder.get().setTechniqueHotkeysQEREnabled(v))));
    }

    /**
     * Four floats and two ints; the two ward pill counts go through integer() and drop any
     * fractional part on write.
     */
    @Nonnull
    private static AdminConfigSection alchemy(int order) {
        Config<AlchemyConfig> holder = CultivationConfigs.alchemy();
        // Keys are shortened from their accessors in places: AlchemyClarityPillRitualMultiplier
        // edits the ClarityPillRitualSpeedMultiplier value, and AlchemyWardPillCharges edits
        // WardPillShieldCharges.
        return section(KEY_ALCHEMY, order, holder, List.of(
                number("AlchemyQiPillGainMultiplier", () -> holder.get().getQiPillGainMultiplier(),
                        v -> holder.get().setQiPillGainMultiplier((float) v)),
                number("AlchemyQiPillDurationSeconds", () -> holder.get().getQiPillDurationSeconds(),
                        v -> holder.get().setQiPillDurationSeconds((float) v)),
                number("AlchemyClarityPillRitualMultiplier", () -> holder.get().getClarityPillRitualSpeedMultiplier(),
                        v -> holder.get().setClarityPillRitualSpeedMultiplier((float) v)),
                number("AlchemyClarityPillDurationSeconds", () -> holder.get().getClarityPillDurationSeconds(),
                        v -> holder.get().setClarityPillDurationSeconds((float) v)),
                integer("AlchemyWardPillCharges", () -> holder.get().getWardPillShieldCharges(),
                        v -> holder.get().setWardPillShieldCharges((int) v)),
                integer("AlchemyWardPillMaxStoredCharges", () -> holder.get().getWardPillMaxStoredCharges(),
                        v -> holder.get().setWardPillMaxStoredCharges((int) v))));
    }

    /**
     * Two boolean toggles over RefinementConfig, with no numeric conversion.
     */
    @Nonnull
    private static AdminConfigSection refinement(int order) {
        Config<RefinementConfig> holder = CultivationConfigs.refinement();
        return section(KEY_REFINEMENT, order, holder, List.of(
                bool("RefinementEnabled", () -> holder.get().isRefinementEnabled(),
                        v -> holder.get().setRefinementEnabled(v)),
                bool("RefinementDestroyOnFail", () -> holder.get().isRefinementDestroyOnFail(),
                        v -> holder.get().setRefinementDestroyOnFail(v))));
    }

    /**
     * Two boolean toggles over ManualConfig, with no numeric conversion.
     */
    @Nonnull
    private static AdminConfigSection manuals(int order) {
        Config<ManualConfig> holder = CultivationConfigs.manual();
        return section(KEY_MANUALS, order, holder, List.of(
                bool("ManualsEnabled", () -> holder.get().isManualsEnabled(),
                        v -> holder.get().setManualsEnabled(v)),
                bool("ManualConsumedOnUse", () -> holder.get().isManualConsumedOnUse(),
                        v -> holder.get().setManualConsumedOnUse(v))));
    }

    /**
     * Twelve fields: ten floats, one int level cap and one boolean. LifeBoundMaxLevel truncates
     * fractional input through its (int) cast.
     */
    @Nonnull
    private static AdminConfigSection lifeBound(int order) {
        Config<LifeBoundConfig> holder = CultivationConfigs.lifeBound();
        // AwakenedProcChancePercent applies the same fraction-to-percent scaling as the vein
        // chances, so a stored 0.1 shows as 10.0. label() rewrites Xp in these keys as XP, giving
        // "Life Bound Base XP Requirement", and shortens LifeBoundWeaponMaxDamagePercent to "Life
        // Bound Weapon Max Damage %".
        return section(KEY_LIFE_BOUND, order, holder, List.of(
                number("LifeBoundBaseXpRequirement", () -> holder.get().getLifeBoundBaseXpRequirement(),
                        v -> holder.get().setLifeBoundBaseXpRequirement((float) v)),
                number("LifeBoundXpGrowthRate", () -> holder.get().getLifeBoundXpGrowthRate(),
                        v -> holder.get().setLifeBoundXpGrowthRate((float) v)),
                integer("LifeBoundMaxLevel", () -> holder.get().getLifeBoundMaxLevel(),
                        v -> holder.get().setLifeBoundMaxLevel((int) v)),
                number("LifeBoundWeaponXpPerDamageDealt", () -> holder.get().getLifeBoundWeaponXpPerDamageDealt(),
                        v -> holder.get().setLifeBoundWeaponXpPerDamageDealt((float) v)),
                number("LifeBoundArmorXpPerDamageTaken", () -> holder.get().getLifeBoundArmorXpPerDamageTaken(),
                        v -> holder.get().setLifeBoundArmorXpPerDamageTaken((float) v)),
                number("LifeBoundWeaponDamagePercentPerLevel", () -> holder.get().getLifeBoundWeaponDamagePercentPerLevel(),
                        v -> holder.get().setLifeBoundWeaponDamagePercentPerLevel((float) v)),
                number("LifeBoundWeaponMaxDamagePercent", () -> holder.get().getLifeBoundWeaponMaxDamagePercent(),
                        v -> holder.get().setLifeBoundWeaponMaxDamagePercent((float) v)),
                number("LifeBoundArmorReductionPercentAtMaxLevel", () -> holder.get().getLifeBoundArmorReductionPercentAtMaxLevel(),
                        v -> holder.get().setLifeBoundArmorReductionPercentAtMaxLevel((float) v)),
                number("LifeBoundArmorMaxDamageReductionPercent", () -> holder.get().getLifeBoundArmorMaxDamageReductionPercent(),
                        v -> holder.get().setLifeBoundArmorMaxDamageReductionPercent((float) v)),
                number("LifeBoundAwakenedBonusPercent", () -> holder.get().getAwakenedBonusPercent(),
                        v -> holder.get().setAwakenedBonusPercent((float) v)),
                number("LifeBoundAwakenedProcChancePercent", () -> holder.get().getAwakenedProcChance() * 100.0F,
                        v -> holder.get().setAwakenedProcChance((float) (v / 100.0))),
                bool("LifeBoundResetOnTransfer", () -> holder.get().isLifeBoundResetOnTransfer(),
                        v -> holder.get().setLifeBoundResetOnTransfer(v))));
    }

    /**
     * Four booleans and one float. MeditationQiSharePercent is edited unscaled and labelled
     * "Meditation Qi Share %".
     */
    @Nonnull
    private static AdminConfigSection beasts(int order) {
        Config<BeastConfig> holder = CultivationConfigs.beast();
        return section(KEY_BEASTS, order, holder, List.of(
                bool("BeastsEnabled", () -> holder.get().isBeastsEnabled(),
                        v -> holder.get().setBeastsEnabled(v)),
                bool("BeastRealmCappedByOwner", () -> holder.get().isBeastRealmCappedByOwner(),
                        v -> holder.get().setBeastRealmCappedByOwner(v)),
                bool("TameConsumeTalismanOnFailure", () -> holder.get().isTameConsumeTalismanOnFailure(),
                        v -> holder.get().setTameConsumeTalismanOnFailure(v)),
                bool("MeditationShareTakenFromOwner", () -> holder.get().isMeditationShareTakenFromOwner(),
                        v -> holder.get().setMeditationShareTakenFromOwner(v)),
                number("MeditationQiSharePercent", () -> holder.get().getMeditationQiSharePercent(),
                        v -> holder.get().setMeditationQiSharePercent((float) v))));
    }

    /**
     * Reads from CultivationConfigs.beast(), the same accessor beasts() uses. Fields in both tabs
     * call get() on a BeastConfig holder, and each tab's save action is that holder's save.
     */
    @Nonnull
    private static AdminConfigSection beastGrowth(int order) {
        Config<BeastConfig> holder = CultivationConfigs.beast();
        // EvolutionBaseSuccessChance and EvolutionMinSuccessChance are edited as stored, with no
        // ×100 scaling. Unlike the ChancePercent keys elsewhere, their keys give no hint of
        // percent form.
        return section(KEY_BEAST_GROWTH, order, holder, List.of(
                bool("BeastEvolutionEnabled", () -> holder.get().isBeastEvolutionEnabled(),
                        v -> holder.get().setBeastEvolutionEnabled(v)),
                number("EvolutionQiCost", () -> holder.get().getEvolutionQiCost(),
                        v -> holder.get().setEvolutionQiCost((float) v)),
                number("EvolutionQiCostPerEvolution", () -> holder.get().getEvolutionQiCostPerEvolution(),
                        v -> holder.get().setEvolutionQiCostPerEvolution((float) v)),
                number("EvolutionDurationSeconds", () -> holder.get().getEvolutionDurationSeconds(),
                        v -> holder.get().setEvolutionDurationSeconds((float) v)),
                number("EvolutionMinChunkQi", () -> holder.get().getEvolutionMinChunkQi(),
                        v -> holder.get().setEvolutionMinChunkQi((float) v)),
                number("EvolutionBaseSuccessChance", () -> holder.get().getEvolutionBaseSuccessChance(),
                        v -> holder.get().setEvolutionBaseSuccessChance((float) v)),
                number("EvolutionSuccessChanceLossPerEvolution", () -> holder.get().getEvolutionSuccessChanceLossPerEvolution(),
                        v -> holder.get().setEvolutionSuccessChanceLossPerEvolution((float) v)),
                number("EvolutionMinSuccessChance", () -> holder.get().getEvolutionMinSuccessChance(),
                        v -> holder.get().setEvolutionMinSuccessChance((float) v)),
                bool("EvolutionDemoteOnFail", () -> holder.get().isEvolutionDemoteOnFail(),
                        v -> holder.get().setEvolutionDemoteOnFail(v)),
                bool("BeastArtsEnabled", () -> holder.get().isBeastArtsEnabled(),
                        v -> holder.get().setBeastArtsEnabled(v)),
                bool("BeastArtsAutonomous", () -> holder.get().isBeastArtsAutonomous(),
                        v -> holder.get().setBeastArtsAutonomous(v)),
                bool("BeastArtsOwnerCommanded", () -> holder.get().isBeastArtsOwnerCommanded(),
                        v -> holder.get().setBeastArtsOwnerCommanded(v)),
                number("BeastArtsAutonomousRange", () -> holder.get().getBeastArtsAutonomousRange(),
                        v -> holder.get().setBeastArtsAutonomousRange((float) v)),
                bool("BeastMountsEnabled", () -> holder.get().isBeastMountsEnabled(),
                        v -> holder.get().setBeastMountsEnabled(v))));
    }

    /**
     * Seven fields. SectMaxMembers, SectHallMinVeinTier and SectInviteExpirySeconds go through
     * integer() and truncate fractional input.
     */
    @Nonnull
    private static AdminConfigSection sects(int order) {
        Config<SectConfig> holder = CultivationConfigs.sect();
        // SectQiBonusPercentRichHall keeps the word Percent in its label, "Sect Qi Bonus Percent
        // Rich Hall", because the % rewrite in label() only applies to a trailing Percent.
        return section(KEY_SECTS, order, holder, List.of(
                bool("SectsEnabled", () -> holder.get().isSectsEnabled(),
                        v -> holder.get().setSectsEnabled(v)),
                integer("SectMaxMembers", () -> holder.get().getSectMaxMembers(),
                        v -> holder.get().setSectMaxMembers((int) v)),
                integer("SectHallMinVeinTier", () -> holder.get().getSectHallMinVeinTier(),
                        v -> holder.get().setSectHallMinVeinTier((int) v)),
                number("SectQiBonusPercentRichHall", () -> holder.get().getSectQiBonusPercentRichHall(),
                        v -> holder.get().setSectQiBonusPercentRichHall((float) v)),
                number("SectQiBonusPercentDragonHall", () -> holder.get().getSectQiBonusPercentDragonHall(),
                        v -> holder.get().setSectQiBonusPercentDragonHall((float) v)),
                integer("SectInviteExpirySeconds", () -> holder.get().getSectInviteExpirySeconds(),
                        v -> holder.get().setSectInviteExpirySeconds((int) v)),
                bool("SectInscriptionEnabled", () -> holder.get().isSectInscriptionEnabled(),
                        v -> holder.get().setSectInscriptionEnabled(v))));
    }

    /**
     * Three boolean toggles over FormationConfig.
     */
    @Nonnull
    private static AdminConfigSection formations(int order) {
        Config<FormationConfig> holder = CultivationConfigs.formation();
        return section(KEY_FORMATIONS, order, holder, List.of(
                bool("FormationsEnabled", () -> holder.get().isFormationsEnabled(),
                        v -> holder.get().setFormationsEnabled(v)),
                bool("QiGatheringBenefitsEveryone", () -> holder.get().isQiGatheringBenefitsEveryone(),
                        v -> holder.get().setQiGatheringBenefitsEveryone(v)),
                bool("TrappingLethal", () -> holder.get().isTrappingLethal(),
                        v -> holder.get().setTrappingLethal(v))));
    }

    /**
     * Five boolean toggles over DwellingConfig, saved together through its holder.
     */
    @Nonnull
    private static AdminConfigSection dwellings(int order) {
        Config<DwellingConfig> holder = CultivationConfigs.dwelling();
        return section(KEY_DWELLINGS, order, holder, List.of(
                bool("DwellingsEnabled", () -> holder.get().isDwellingsEnabled(),
                        v -> holder.get().setDwellingsEnabled(v)),
                bool("UpkeepEnabled", () -> holder.get().isUpkeepEnabled(),
                        v -> holder.get().setUpkeepEnabled(v)),
                bool("SectHallSpringEnabled", () -> holder.get().isSectHallSpringEnabled(),
                        v -> holder.get().setSectHallSpringEnabled(v)),
                bool("SeclusionEnabled", () -> holder.get().isSeclusionEnabled(),
                        v -> holder.get().setSeclusionEnabled(v)),
                bool("SeclusionDrainsSpring", () -> holder.get().isSeclusionDrainsSpring(),
                        v -> holder.get().setSeclusionDrainsSpring(v))));
    }

    /**
     * Two boolean toggles over DuelConfig; DuelOverridesWorldPvp is labelled "Duel Overrides World
     * Pvp", since Pvp is not in the ACRONYMS table.
     */
    @Nonnull
    private static AdminConfigSection duels(int order) {
        Config<DuelConfig> holder = CultivationConfigs.duel();
        return section(KEY_DUELS, order, holder, List.of(
                bool("DuelsEnabled", () -> holder.get().isDuelsEnabled(),
                        v -> holder.get().setDuelsEnabled(v)),
                bool("DuelOverridesWorldPvp", () -> holder.get().isDuelOverridesWorldPvp(),
                        v -> holder.get().setDuelOverridesWorldPvp(v))));
    }

    /**
     * Two boolean toggles over WarConfig.
     */
    @Nonnull
    private static AdminConfigSection wars(int order) {
        Config<WarConfig> holder = CultivationConfigs.war();
        return section(KEY_WARS, order, holder, List.of(
                bool("WarsEnabled", () -> holder.get().isWarsEnabled(),
                        v -> holder.get().setWarsEnabled(v)),
                bool("WarRequiresDefenderOnline", () -> holder.get().isWarRequiresDefenderOnline(),
                        v -> holder.get().setWarRequiresDefenderOnline(v))));
    }

    /**
     * Two booleans and four floats. PartnerConvergenceDeadzonePercent passes through unscaled and
     * is labelled "Partner Convergence Deadzone %".
     */
    @Nonnull
    private static AdminConfigSection partner(int order) {
        Config<PartnerConfig> holder = CultivationConfigs.partner();
        return section(KEY_PARTNER, order, holder, List.of(
                bool("PartneredCultivationEnabled", () -> holder.get().isPartneredCultivationEnabled(),
                        v -> holder.get().setPartneredCultivationEnabled(v)),
                number("PartnerRadiusBlocks", () -> holder.get().getPartnerRadiusBlocks(),
                        v -> holder.get().setPartnerRadiusBlocks((float) v)),
                number("PartnerQiMultiplier", () -> holder.get().getPartnerQiMultiplier(),
                        v -> holder.get().setPartnerQiMultiplier((float) v)),
                bool("PartnerConvergenceEnabled", () -> holder.get().isPartnerConvergenceEnabled(),
                        v -> holder.get().setPartnerConvergenceEnabled(v)),
                number("PartnerConvergenceShiftPerTick", () -> holder.get().getPartnerConvergenceShiftPerTick(),
                        v -> holder.get().setPartnerConvergenceShiftPerTick((float) v)),
                number("PartnerConvergenceDeadzonePercent", () -> holder.get().getPartnerConvergenceDeadzonePercent(),
                        v -> holder.get().setPartnerConvergenceDeadzonePercent((float) v))));
    }

    /**
     * Builds an ordinary section with section() and returns a wrapper around it rather than the
     * section itself.
     */
    @Nonnull
    private static AdminConfigSection endlessLeveling(int order) {
        Config<EndlessLevelingConfig> holder = CultivationConfigs.endlessLeveling();
        // The inner section holds the key, translation keys, sort order, fields and save action;
        // only the wrapper below reaches builtins() and the API.
        AdminConfigSection section = section(KEY_ENDLESS_LEVELING, order, holder, List.of(
                bool("HandoffHealth", () -> holder.get().isHandoffHealth(),
                        v -> holder.get().setHandoffHealth(v)),
                bool("HandoffDamage", () -> holder.get().isHandoffDamage(),
                        v -> holder.get().setHandoffDamage(v)),
                number("HandoffHealthScale", () -> holder.get().getHandoffHealthScale(),
                        v -> holder.get().setHandoffHealthScale((float) v)),
                number("HandoffDamageScale", () -> holder.get().getHandoffDamageScale(),
                        v -> holder.get().setHandoffDamageScale((float) v))));
        // An anonymous delegate: every method forwards to the inner section except isVisible().
        // The tab is registered like any other, but whether it shows is decided by
        // Cultivation.ifEndlessLeveling().
        return new AdminConfigSection() {
            // Forwarded unchanged, so the wrapper is still identified by KEY_ENDLESS_LEVELING.
            public String getKey() {
                return section.getKey();
            }

            public com.hypixel.hytale.server.core.Message getLabel() {
                return section.getLabel();
            }

            public com.hypixel.hytale.server.core.Message getHint() {
                return section.getHint();
            }

            // Returns the inner section's field list, so a field added to the List.of above shows
            // up here with no change to the wrapper.
            public List<AdminConfigField> getFields() {
                return section.getFields();
            }

            // Keeps the value builtins() passed in, F + 2000.
            public int getSortOrder() {
                return section.getSortOrder();
            }

            @Override
            public boolean isVisible() {
                // Evaluated each time isVisible() is called; the result is not stored when the
                // section is built.
                return Cultivation.ifEndlessLeveling();
            }

            public void save() {
                // Forwards to the inner section, whose save action section() built from
                // holder::save on the EndlessLevelingConfig holder.
                section.save();
            }
        };
    }

    /**
     * A single toggle; the tab still gets its own sort slot, at F + 1900.
     */
    @Nonnull
    private static AdminConfigSection raceSystem(int order) {
        Config<RaceSystemConfig> holder = CultivationConfigs.raceSystem();
        return section(KEY_RACE_SYSTEM, order, holder, List.of(
                bool("RaceAdminBypassesRealmGate", () -> holder.get().isRaceAdminBypassesRealmGate(),
                        v -> holder.get().setRaceAdminBypassesRealmGate(v))));
    }

    /**
     * Two booleans and one int. UpdateCheckIntervalHours goes through integer(), so 1.5 hours
     * typed in is stored as 1.
     */
    @Nonnull
    private static AdminConfigSection updates(int order) {
        Config<UpdateConfig> holder = CultivationConfigs.update();
        return section(KEY_UPDATES, order, holder, List.of(
                bool("UpdateCheckEnabled", () -> holder.get().isUpdateCheckEnabled(),
                        v -> holder.get().setUpdateCheckEnabled(v)),
                bool("AnnounceUpdatesToAdmins", () -> holder.get().isAnnounceUpdatesToAdmins(),
                        v -> holder.get().setAnnounceUpdatesToAdmins(v)),
                integer("UpdateCheckIntervalHours", () -> holder.get().getUpdateCheckIntervalHours(),
                        v -> holder.get().setUpdateCheckIntervalHours((int) v))));
    }

    /**
     * Creates a tab through the API. The label and hint are passed as translation key strings
     * built from the section key: for KEY_SPIRIT_CORES they are
     * server.customUI.cultivation.admin.section.spiritCores and
     * server.customUI.cultivation.admin.sectionHint.spiritCores. The holder is typed Config<?>
     * because only its save method is used here. holder::save binds the save action to the same
     * holder the field lambdas read through.
     */
    @Nonnull
    private static AdminConfigSection section(@Nonnull String key, int order, @Nonnull Config<?> holder, @Nonnull List<AdminConfigField> fields) {

        return CultivationAPI.newAdminConfigSection(key,
                "server.customUI.cultivation.admin.section." + key,
                "server.customUI.cultivation.admin.sectionHint." + key,
                order, holder::save, fields);
    }

    /**
     * Turns a camel-case field key into display text in three passes. First it puts a space before
     * every uppercase letter after the first character, then it applies each ACRONYMS pair in
     * array order, then it shortens a trailing " Percent" to " %". Example:
     * VeinDragonChancePercent becomes "Vein Dragon Chance Percent" and then "Vein Dragon Chance
     * %". The result is wrapped with Message.raw, so it is passed as literal text, not as a
     * translation key.
     */
    @Nonnull
    private static Message label(@Nonnull String key) {
        // The capacity of key length plus eight is only a starting size; the builder grows if a
        // key needs more spaces.
        StringBuilder sb = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // i > 0 keeps a leading capital from getting a space before it. Consecutive capitals
            // are split one letter at a time, so QER becomes "Q E R", and an empty key gives an
            // empty label.
            if (i > 0 && Character.isUpperCase(c)) {
                sb.append(' ');
            }
            sb.append(c);
        }
        String spaced = sb.toString();
        // Each pair replaces every occurrence of its search text, and later pairs see the output
        // of earlier ones.
        for (String[] acronym : ACRONYMS) {
            spaced = spaced.replace(acronym[0], acronym[1]);
        }
        // Only the suffix is checked, so a key like DaoCounterPenaltyPercent ends as "Dao Counter
        // Penalty %".
        if (spaced.endsWith(" Percent")) {
            spaced = spaced.substring(0, spaced.length() - " Percent".length()) + " %";
        }
        return Message.raw(spaced);
    }

    /**
     * {search, replacement} pairs used by label(). It is declared below label() but set during
     * class initialisation, before any builder can call label(). A static field placed above it
     * whose initialiser called label() would find it still null.
     */
    private static final String[][] ACRONYMS = {
            {"Q E R", "Q/E/R"},
            {"Xp", "XP"},
            {"Qi ", "Qi "},
    };

    /**
     * Creates a decimal field. The raw key and its spaced label are both passed to the API, and
     * the callers' setters narrow the double with (float).
     */
    @Nonnull
    private static AdminConfigField number(@Nonnull String key, @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return CultivationAPI.newAdminConfigField(key, label(key), getter, setter);
    }

    /**
     * Same getter and setter shapes as number(), but created through newAdminIntField. Values
     * still travel as double, and the (int) casts in the callers' setters decide how fractions are
     * dropped.
     */
    @Nonnull
    private static AdminConfigField integer(@Nonnull String key, @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return CultivationAPI.newAdminIntField(key, label(key), getter, setter);
    }

    /**
     * Boolean values arrive boxed through Consumer<Boolean> and go to the config setters in the
     * callers' lambdas. The label comes from label(), like the numeric fields.
     */
    @Nonnull
    private static AdminConfigField bool(@Nonnull String key, @Nonnull BooleanSupplier getter, @Nonnull Consumer<Boolean> setter) {
        // No value conversion happens here; the getter and setter go to the API exactly as the
        // builders wrote them.
        return CultivationAPI.newAdminBooleanField(key, label(key), getter, setter);
    }
}
