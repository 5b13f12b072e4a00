package plugin.siren.ECS.SkillTree;

/**
 * A branch of the skill tree: a line of tiered nodes that raise one stat.
 */
public enum SkillBranch {
    BODY(SkillTreeStat.HEALTH, 5.0f),
    MIGHT(SkillTreeStat.DAMAGE_PERCENT, 1.0f),
    SPIRIT(SkillTreeStat.QI_GAIN_PERCENT, 2.0f),
    RESILIENCE(SkillTreeStat.DAMAGE_REDUCTION_PERCENT, 1.0f);

    private final SkillTreeStat stat;
    private final float amountPerTier;

    SkillBranch(SkillTreeStat stat, float amountPerTier) {
        this.stat = stat;
        this.amountPerTier = amountPerTier;
    }

    /** The stat every node of this branch below the capstone raises. */
    public SkillTreeStat getStat() {
        return stat;
    }

    /** A node's amount is this times its tier. */
    public float getAmountPerTier() {
        return amountPerTier;
    }
}
