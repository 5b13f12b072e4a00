/*
 * Adds the hit's Dao and refinement bonuses into one signed percent and applies it once to the
 * damage. There are four sources. The attacker's own Dao gives a bonus. The element relation
 * between attacker and target gives a bonus or a penalty. Yin-yang balance adds a scaled bonus. A
 * refined held weapon adds its tier's bonus. Elements come from elementOf, which covers
 * cultivators and an owner's currently summoned beast. The Dao part is skipped when Dao is
 * disabled in config, but refinement still applies.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;

/**
 * The Dao step of a hit, as percents added together onto the damage:
 * <ul>
 *   <li>the attacker walks a Dao: Dao-Damage-Bonus-Percent;</li>
 *   <li>its element overcomes the target's: Dao-Counter-Bonus-Percent; is overcome by it: minus
 *       Dao-Counter-Penalty-Percent (a cultivator's chosen element, or a summoned spirit beast's);</li>
 *   <li>and, with yin-yang active, Dao-Balance-Bonus-Percent, full at 50/50 and nothing at either extreme;</li>
 *   <li>the attacker's held weapon is refined: its tier's damage bonus.</li>
 * </ul>
 */
public class DaoCombatSystem extends DamageEventSystem {

    /**
     * Any entity with stats can be the target; whether it has an element is worked out separately.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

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
        // A cancelled hit on a duellist is still shaped here, because the duel system may let it
        // through later.
        if (DuelPvpAllowanceSystem.staysCancelled(damage, archetypeChunk, index)) return;
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        // All contributions are summed as percents first, so they add rather than compound: +10
        // and +25 give +35, not 37.5.
        float percent = 0.0F;
        DaoConfig config = Cultivation.getDaoConfig().get();
        if (config.isDaoEnabled()) {
            DaoElement attacker = elementOf(commandBuffer, attackerRef);
            // The target's element is looked up the same way as the attacker's, so a summoned
            // beast can be countered too.
            DaoElement target = elementOf(commandBuffer, archetypeChunk.getReferenceTo(index));
            if (attacker != null) {
                percent += config.getDaoDamageBonusPercent();
                // The counter bonus and the penalty are exclusive, and each needs the target to
                // have an element at all.
                if (target != null && attacker.overcomes() == target) {
                    percent += config.getDaoCounterBonusPercent();
                } else if (target != null && attacker.overcomeBy() == target) {
                    percent -= config.getDaoCounterPenaltyPercent();
                }
                DaoComponent dao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
                CultivationComponent cultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
                if (dao != null && cultivation != null && DaoManager.isYinYangActive(cultivation)) {
                    // Balance is 1 at 50% yin, 0.5 at 25% or 75%, and 0 at 0% or 100%. The max
                    // below stops a reading outside 0..100 from subtracting.
                    float balance = 1.0F - Math.abs(dao.getYinPercent() - 50.0F) / 50.0F;
                    percent += config.getBalanceBonusPercent() * Math.max(0.0F, balance);
                }
            }
        }

        // Refinement counts only for attackers with a PlayerRef, whether or not Dao is enabled.
        if (RefinementManager.isEnabled() && commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType()) != null) {
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
            if (held != null) {
                percent += RefinementManager.getDamageBonusPercent(RefinementManager.getTier(held.stack()));
            }
        }

        if (percent != 0.0F) {
            // For example, +35% turns 10 damage into 13.5. The clamp at zero keeps a penalty past
            // -100% from making damage negative. A zero sum leaves the amount untouched.
            damage.setAmount(damage.getAmount() * Math.max(0.0F, 1.0F + percent / 100.0F));
        }
    }

    /** A cultivator's chosen element, or the element of a summoned spirit beast; null for anything else. */
    @Nullable
    private static DaoElement elementOf(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        // Having a DaoComponent ends the lookup here, whatever element it returns, so the beast
        // check is not tried.
        if (dao != null) return dao.getChosenElement();

        BeastOwnerComponent tag = commandBuffer.getComponent(ref, BeastOwnerComponent.getComponentType());
        Ref<EntityStore> ownerRef = tag == null ? null : tag.getOwnerRef();
        if (ownerRef == null || !ownerRef.isValid()) return null;
        SpiritBeastComponent beast = commandBuffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        Ref<EntityStore> beastRef = beast == null ? null : beast.getBeastRef();
        // The tagged owner's current beast must be this very entity, compared by index. A beast
        // the owner no longer keeps gets no element.
        if (beastRef == null || beastRef.getIndex() != ref.getIndex()) return null;
        BeastSpecies species = BeastManager.getSpecies(beast);
        return species == null ? null : species.getElement();
    }
}
