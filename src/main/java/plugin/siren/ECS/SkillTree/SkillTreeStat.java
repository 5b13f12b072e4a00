package plugin.siren.ECS.SkillTree;

/**
 * The kinds of stat a skill-tree node raises.
 */
public enum SkillTreeStat {
    /** Flat max health. */
    HEALTH("server.customUI.cultivation.bonuses.stat.health", false),
    DAMAGE_PERCENT("server.customUI.cultivation.bonuses.stat.damage", true),
    QI_GAIN_PERCENT("server.customUI.cultivation.bonuses.stat.qiGain", true),
    /** Incoming damage reduction, summed with Life-Bound armour and capped in combat. */
    DAMAGE_REDUCTION_PERCENT("server.customUI.cultivation.bonuses.stat.damageReduction", true),
    /** Cut to the Qi needed to rank up; the capstones grant it, capped by SkillTreeConfig. */
    QI_COST_REDUCTION_PERCENT("server.customUI.cultivation.bonuses.stat.qiCostReduction", true);

    private final String translationKey;
    private final boolean percent;

    SkillTreeStat(String translationKey, boolean percent) {
        this.translationKey = translationKey;
        this.percent = percent;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** Whether amounts of this stat are percents (shown with "%"). */
    public boolean isPercent() {
        return percent;
    }
}
