/*
 * Adds Life-Bound item and skill-tree effects to each damage event in the filter damage group,
 * after SpiritBeastCombatSystem. The shared Damage object is changed in place in two stages.
 * First, a player attacker's held Life-Bound weapon multiplies the amount. Then a player
 * defender's armor and skill-tree reductions are summed, capped at 90 percent and applied. If the
 * hit is still live with positive damage, the attacker gets lifesteal and qi traits, weapon hit XP
 * written back to its slot and a possible awakened particle. Armor hit XP goes to the defender's
 * worn pieces only when the hit is not fatal.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.SkillTreeManager;

/**
 * Life-Bound combat additions after base damage. AFTER {@linkplain SpiritBeastCombatSystem}.
 *
 * <ul>
 *   <li>weapon damage multiplier</li>
 *   <li>armor + skill tree damage reduction (capped)</li>
 *   <li>weapon hit-XP</li>
 *   <li>armor hit-XP flowing to the specific worn pieces</li>
 *   <li>lifesteal and qi-on-hit weapon traits</li>
 *   <li>awakened crit proc (visual)</li>
 * </ul>
 *
 */
public class LifeBoundCombatSystem extends DamageEventSystem {

    /**
     * Any entity with a stat map qualifies; whether attacker or defender is a player is checked
     * inside handle.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    // hard cap to prevent stacking to immunity
    private static final float MAX_COMBINED_DAMAGE_REDUCTION_PERCENT = 90.0F;

    /**
     * Runs after SpiritBeastCombatSystem, so both the multiplier and the reduction act on the
     * amount that system leaves.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(new SystemDependency<>(Order.AFTER, SpiritBeastCombatSystem.class));

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        // Placed in the filter damage group, where the amount can still be changed or the hit
        // cancelled before it lands.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {

        // When DuelPvpAllowanceSystem.staysCancelled reports true for this hit, nothing below
        // runs: no scaling, reduction, XP or traits.
        if (DuelPvpAllowanceSystem.staysCancelled(damage, archetypeChunk, index)) return;

        // Config is read once and shared by every calculation for this hit.
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();

        //outgoing side (attacker is player + has weapon)

        PlayerRef attackerPlayerRef = null;
        // Held-item location captured here (stack, container, slot) is reused after the reductions
        // for traits, XP and writing back the updated stack.
        LifeBoundManager.HeldItemLocation attackerHeld = null;
        // Kept even when invalid; it is checked again before traits are applied.
        Ref<EntityStore> attackerEntityRef = null;

        // Only entity-sourced damage has an attacker side; environment damage goes straight to the
        // defender logic.
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();

            attackerEntityRef = attackerRef;

            if (attackerRef != null && attackerRef.isValid()) {

                attackerPlayerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());

                if (attackerPlayerRef != null && attackerPlayerRef.isValid()) {
                    attackerHeld = LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);

                    // weapon damage multiplier
                    if (attackerHeld != null) {
                        // Example: 20 damage with a 1.5 multiplier becomes 30, before any defender
                        // reduction.
                        float multiplier = LifeBoundManager.getWeaponDamageMultiplier(attackerHeld.stack(), attackerPlayerRef.getUuid(), config);

                        // A neutral multiplier leaves the amount untouched.
                        if (multiplier != 1.0F) {
                            damage.setAmount(damage.getAmount() * multiplier);
                        }
                    }
                }
            }
        }

        // incoming side (defender is player)

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);

        // Null for non-player defenders, which then get no reduction and no armor XP.
        PlayerRef defenderPlayerRef = commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());

        // armor container is captured so we can still grant hit XP after calculating reductions.
        ItemContainer armorContainer = null;

        if (defenderPlayerRef != null && defenderPlayerRef.isValid()) {
            // Reductions from armor and skill tree add as percentages before the cap.
            float reductionPercent = 0.0F;

            InventoryComponent.Armor armor = commandBuffer.getComponent(defenderRef,
                    InventoryComponent.Armor.getComponentType());

            if (armor != null) {
                armorContainer = armor.getInventory();
                reductionPercent += LifeBoundManager.getArmorDamageReductionPercent(armorContainer, defenderPlayerRef.getUuid(), config);
            }
            SkillTreeComponent defenderSkillTree = commandBuffer.getComponent(defenderRef, SkillTreeComponent.getComponentType());

            if (defenderSkillTree != null) {
                reductionPercent += SkillTreeManager.getDamageReductionPercent(defenderSkillTree);
            }

            if (reductionPercent > 0.0F) {
                // Example: armor 60 plus skill tree 45 gives 105, capped to 90, so 30 damage
                // becomes 3.
                reductionPercent = Math.min(reductionPercent, MAX_COMBINED_DAMAGE_REDUCTION_PERCENT);

                damage.setAmount(damage.getAmount() * (1.0F - reductionPercent / 100.0F));
            }
        }

        // Checked after both stages, so a hit cancelled by an earlier system still gets its amount
        // adjusted but earns no traits or XP.
        if (damage.isCancelled()) return;

        // Damage after multiplier and reduction; lifesteal, qi, weapon XP, armor XP and the
        // survival check all use this value.
        float finalDamage = damage.getAmount();

        // nothing to reward when no damage is dealt
        if (finalDamage <= 0.0F) return;

        // weapon hit-xp + lifesteal (attacker side)
        if (attackerPlayerRef != null && attackerHeld != null) {

            // Traits touch the attacker's stats, so the attacker entity must still be valid here.
            if (attackerEntityRef != null && attackerEntityRef.isValid()) {
                applyWeaponTraits(commandBuffer, attackerEntityRef, attackerPlayerRef, attackerHeld.stack(), finalDamage);
            }

            // A returned reference differing from the held stack means the item changed and must
            // be written back.
            ItemStack updated = LifeBoundManager.grantWeaponHitXp(attackerHeld.stack(), attackerPlayerRef, finalDamage, config);

            if (updated != attackerHeld.stack()) {
                // The old stack is passed with the replacement for the container's slot swap.
                attackerHeld.container().replaceItemStackInSlot(attackerHeld.slot(), attackerHeld.stack(), updated);
                // Health is refreshed only when the weapon stack actually changed.
                CultivationManager.refreshLifeBoundHealth(commandBuffer, attackerEntityRef);
            }

            // awakened crit proc
            LifeBoundMetadata attackerMeta = LifeBoundManager.readMetadata(attackerHeld.stack());

            // The proc needs readable metadata, an awakened level and a roll below the chance;
            // nextFloat is in [0,1), so 0.1 fires about one hit in ten, 0 never fires and 1 or
            // more always does.
            if (attackerMeta != null
                    && LifeBoundManager.isAwakenedLevel(attackerMeta.getLevel(), config)
                    && ThreadLocalRandom.current().nextFloat() < config.getAwakenedProcChance()) {

                // Only spawns a particle at the defender; the damage amount is not changed by the
                // proc.
                TransformComponent defenderTransform = archetypeChunk.getComponent(index,
                        TransformComponent.getComponentType());

                if (defenderTransform != null) {
                    ParticleUtil.spawnParticleEffect("Cultivation_QiGathering",
                            defenderTransform.getPosition(), commandBuffer);

                }
            }
        }

        //armor hit-xp to the pieces worn
        if (defenderPlayerRef != null && armorContainer != null) {
            // Runs only for player defenders whose armor component was found; the survival check
            // happens inside.
            grantArmorHitXpIfSurviving(archetypeChunk, index, armorContainer,
                    defenderPlayerRef, finalDamage, config);
            // Defender health is refreshed after the call even if no armor XP was granted.
            CultivationManager.refreshLifeBoundHealth(commandBuffer, defenderRef);
        }
    }

    /**
     * Grants hit XP only when the player survives the hit.
     */
    private void grantArmorHitXpIfSurviving(
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, int index,
            @Nonnull ItemContainer armorContainer,
            @Nonnull PlayerRef defenderPlayerRef, float finalDamage,
            @Nonnull LifeBoundConfig config) {

        // Reads the defender's health from the chunk to predict whether this hit is fatal.
        EntityStatMap statMap = archetypeChunk.getComponent(index,
                EntityStatMap.getComponentType());

        if (statMap == null) return;

        // Survival test: current health minus finalDamage must stay above the minimum. Example:
        // health 10, min 0, damage 10 leaves 0, so no piece gains XP.
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());

        // no health stat
        if (health == null) return;

        // skip this if they are going to die from this hit (avoid leveling items on death)
        if (health.get() - finalDamage <= health.getMin()) return;

        // Visits every armor slot up to the container capacity, granting XP to each worn piece
        // separately.
        for (short slot = 0; slot < armorContainer.getCapacity(); slot++) {

            ItemStack piece = armorContainer.getItemStack(slot);

            // Empty or missing slots are skipped.
            if (piece == null || piece.isEmpty()) continue;

            ItemStack updated = LifeBoundManager.grantArmorHitXp(piece, defenderPlayerRef,
                    finalDamage, config);

            // Only a new stack reference is written back, the same identity rule as for the
            // weapon.
            if (updated != piece) {
                armorContainer.replaceItemStackInSlot(slot, piece, updated);
            }
        }
    }

    /**
     * Applies Life-Bound weapon traits (lifesteal, qi on hit) based on the damage dealt.
     */
    private static void applyWeaponTraits(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> attackerRef, @Nonnull PlayerRef attackerPlayerRef,
            @Nullable ItemStack weapon, float damageDealt) {
        // Traits act on actual damage dealt, so a null weapon or a non-positive amount does
        // nothing.
        if (weapon == null || damageDealt <= 0.0F) return;

        // lifesteal happens after actual damage dealt
        float lifestealPercent = LifeBoundTraits.amountOf(weapon, "lifesteal");
        // Example: 30 damage with 10 percent lifesteal adds 3 health to the attacker through
        // addStatValue.
        if (lifestealPercent > 0.0F) {
            EntityStatMap stats = commandBuffer.getComponent(attackerRef,
                    EntityStatMap.getComponentType());

            if (stats != null) {
                stats.addStatValue(DefaultEntityStatTypes.getHealth(),
                        damageDealt * (lifestealPercent / 100.0F));

            }
        }

        // Example: 30 damage with 20 percent qiOnHit adds 6 qi through CultivationManager.addQi;
        // attackers without a cultivation component get none.
        float qiPercent = LifeBoundTraits.amountOf(weapon, "qiOnHit");
        if (qiPercent > 0.0F) {
            CultivationComponent cultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());

            if (cultivation != null) {
                CultivationManager.addQi(commandBuffer, attackerRef, cultivation, damageDealt * (qiPercent / 100.0F), attackerPlayerRef);
            }
        }
    }
}
