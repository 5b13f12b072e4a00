package plugin.siren.ECS.SkillTree;

import javax.annotation.Nullable;

/**
 * One node of the skill tree.
 *
 * @param id           stable id, stored in the player's unlock set and named by manuals
 * @param branch       the branch the node belongs to
 * @param tier         1 to {@link SkillTreeRegistry#CAPSTONE_TIER}
 * @param pointCost    skill points needed to buy it
 * @param prerequisite id of the node that must be unlocked first, or null
 * @param stat         the stat the node raises
 * @param amount       how much it raises that stat
 */
public record SkillNode(String id, SkillBranch branch, int tier, int pointCost,
                        @Nullable String prerequisite, SkillTreeStat stat, float amount) {
}
