package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.SkillTree.SkillTreeStat;

/**
 * Skill-tree rules: unlocking nodes (bought with points or granted free), the stat totals of the
 * unlocked nodes, and re-applying them to the entity.
 */
public final class SkillTreeManager {

    /** Outcome of unlocking a node. */
    public enum UnlockResult {
        SUCCESS,
        /** No node has that id. */
        UNKNOWN_NODE,
        ALREADY_UNLOCKED,
        PREREQUISITE_MISSING,
        NOT_ENOUGH_POINTS
    }

    private SkillTreeManager() {}

    /**
     * Re-applies the tree's bonuses after its unlocks or points changed. Max health and damage are derived
     * in one place, {@link CultivationManager#applyRealmStats} (which also repaints the HUD), reading the
     * tree through {@link #sumAllStats}.
     */
    public static void applyModifiers(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull SkillTreeComponent tree) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.applyRealmStats(accessor, ref, cultivation);
        }
    }

    /** Unlocks a node free (e.g. from a manual) and marks it granted, so a respec does not refund it. */
    public static UnlockResult grantNode(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull SkillTreeComponent tree, String nodeId) {
        return unlock(accessor, ref, tree, nodeId, false);
    }

    /** Buys a node with skill points: its cost is taken from the pool. */
    public static UnlockResult purchaseNode(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull SkillTreeComponent tree, String nodeId) {
        return unlock(accessor, ref, tree, nodeId, true);
    }

    private static UnlockResult unlock(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref,
                                       SkillTreeComponent tree, String nodeId, boolean purchase) {
        SkillNode node = SkillTreeRegistry.get(nodeId);
        if (node == null) return UnlockResult.UNKNOWN_NODE;
        if (tree.isUnlocked(node.id())) return UnlockResult.ALREADY_UNLOCKED;
        if (!isPrerequisiteMet(tree, node)) return UnlockResult.PREREQUISITE_MISSING;
        if (purchase) {
            if (tree.getAvailablePoints() < node.pointCost()) return UnlockResult.NOT_ENOUGH_POINTS;
            tree.addPoints(-node.pointCost());
            tree.unlock(node.id());
        } else {
            tree.grant(node.id());
        }
        applyModifiers(accessor, ref, tree);
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        CultivationEvents.fireSkillUnlock(new CultivationEvents.SkillUnlockEvent(ref, player, node));
        return UnlockResult.SUCCESS;
    }

    public static boolean isPrerequisiteMet(@Nonnull SkillTreeComponent tree, @Nonnull SkillNode node) {
        return node.prerequisite() == null || tree.isUnlocked(node.prerequisite());
    }

    /**
     * Each stat's total over the unlocked nodes (stats with no unlocked node are absent). Qi Cost Reduction
     * is clamped to {@code SkillTreeConfig.getQiCostReductionCapPercent()}.
     */
    public static Map<SkillTreeStat, Float> sumAllStats(@Nonnull SkillTreeComponent tree) {
        Map<SkillTreeStat, Float> sums = new EnumMap<>(SkillTreeStat.class);
        for (String id : tree.getUnlockedNodeIds()) {
            SkillNode node = SkillTreeRegistry.get(id);
            if (node != null) sums.merge(node.stat(), node.amount(), Float::sum);
        }
        Float qiCost = sums.get(SkillTreeStat.QI_COST_REDUCTION_PERCENT);
        if (qiCost != null) {
            float cap = Math.max(0.0f, Cultivation.getSkillTreeConfig().get().getQiCostReductionCapPercent());
            sums.put(SkillTreeStat.QI_COST_REDUCTION_PERCENT, Math.min(qiCost, cap));
        }
        return sums;
    }

    /** Incoming damage reduction from the tree, in percent (0-100); combat caps it with armour. */
    public static float getDamageReductionPercent(@Nonnull SkillTreeComponent tree) {
        return sumAllStats(tree).getOrDefault(SkillTreeStat.DAMAGE_REDUCTION_PERCENT, 0.0f);
    }
}
