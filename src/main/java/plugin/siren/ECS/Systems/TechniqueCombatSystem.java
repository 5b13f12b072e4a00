/*
 * Applies technique buffs to each hit in two steps. First it multiplies by the attacker's Qi
 * Infusion percent, if the source is an entity. Then it multiplies by one minus the target's Iron
 * Body percent, capped at MAX_REDUCTION_PERCENT. Both steps read TechniqueBuffComponent. Entities
 * without that component, and buffs of zero or less, leave the amount as it is.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.TechniqueBuffComponent;

/**
 * Applies the technique buffs to a hit: the attacker's Qi Infusion raises it, the target's Iron
 * Body cuts it (never past 90%).
 */
public class TechniqueCombatSystem extends DamageEventSystem {

    /**
     * The query accepts any entity with stats; buffs are looked up on attacker and target
     * separately.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    // hard cap so a stacked Iron Body never reaches immunity
    private static final float MAX_REDUCTION_PERCENT = 90.0F;

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // A cancelled blow on a duellist is still shaped, because the duel system may uncancel it
        // later.
        if (DuelPvpAllowanceSystem.staysCancelled(damage, archetypeChunk, index)) return;

        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                TechniqueBuffComponent attackerBuffs =
                        commandBuffer.getComponent(attackerRef, TechniqueBuffComponent.getComponentType());
                // Only a positive bonus is applied, so a zero or negative value never lowers
                // damage here.
                float bonus = attackerBuffs == null ? 0.0F : attackerBuffs.getQiInfusionBonusPercent();
                if (bonus > 0.0F) {
                    // A 20% infusion turns 10 damage into 12.
                    damage.setAmount(damage.getAmount() * (1.0F + bonus / 100.0F));
                }
            }
        }

        TechniqueBuffComponent targetBuffs = archetypeChunk.getComponent(index, TechniqueBuffComponent.getComponentType());
        // Iron Body is read from the victim in this chunk. A stacked 120% is cut to 90%, so the 12
        // from above would become 1.2.
        float reduction = targetBuffs == null ? 0.0F : Math.min(MAX_REDUCTION_PERCENT, targetBuffs.getIronBodyReductionPercent());
        if (reduction > 0.0F) {
            // The reduction applies even to hits with no entity source, such as environmental
            // damage.
            damage.setAmount(damage.getAmount() * (1.0F - reduction / 100.0F));
        }
    }
}
