package plugin.siren.ECS.SkillTree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The built-in skill tree: every branch runs tiers 1 to {@link #CAPSTONE_TIER}, each node requiring the
 * tier below it. Node ids are {@code <branch>_<tier>}, e.g. {@code body_3}.
 */
public final class SkillTreeRegistry {

    /** The last tier of every branch; its capstone grants Qi Cost Reduction. */
    public static final int CAPSTONE_TIER = 8;
    private static final float CAPSTONE_QI_COST_REDUCTION_PERCENT = 15.0f;

    private static final Map<String, SkillNode> REGISTRY = new LinkedHashMap<>();

    static {
        for (SkillBranch branch : SkillBranch.values()) {
            String prerequisite = null;
            for (int tier = 1; tier <= CAPSTONE_TIER; tier++) {
                String id = branch.name().toLowerCase(Locale.ROOT) + "_" + tier;
                boolean capstone = tier == CAPSTONE_TIER;
                REGISTRY.put(id, new SkillNode(id, branch, tier, (tier + 1) / 2, prerequisite,
                        capstone ? SkillTreeStat.QI_COST_REDUCTION_PERCENT : branch.getStat(),
                        capstone ? CAPSTONE_QI_COST_REDUCTION_PERCENT : branch.getAmountPerTier() * tier));
                prerequisite = id;
            }
        }
    }

    private SkillTreeRegistry() {}

    /** Every node, branch by branch in tier order. */
    public static Collection<SkillNode> all() {
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    @Nullable
    public static SkillNode get(@Nullable String id) {
        return id == null ? null : REGISTRY.get(id);
    }
}
