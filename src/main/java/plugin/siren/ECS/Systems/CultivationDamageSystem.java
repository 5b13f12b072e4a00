/*
 * Multiplies the damage of a hit from an entity by that attacker's cultivation damage multiplier,
 * during the filter-damage step. DuelPvpAllowanceSystem is ordered after this system, so its
 * final-blow check sees the scaled amount. The hit is left unchanged when it stays cancelled,
 * deals nothing, has no entity source, or the attacker has no CultivationComponent. It is also
 * left unchanged whenever EndlessLevelingBridge reports that it handles damage.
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

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.EndlessLevelingBridge;

/**
 * Scales a cultivator's outgoing damage by their cultivation damage multiplier (level, race and
 * skill tree), unless Endless Leveling has taken outgoing damage over.
 */
public class CultivationDamageSystem extends DamageEventSystem {

    /**
     * The query matches any entity with an EntityStatMap, so the target need not be a cultivator;
     * only the attacker's component decides.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // A cancelled blow on a duellist still gets through here, so it is scaled before the duel
        // system may uncancel it. Amounts of zero or less are skipped.
        if (DuelPvpAllowanceSystem.staysCancelled(damage, archetypeChunk, index)
                || damage.getAmount() <= 0.0F || EndlessLevelingBridge.handsOffDamage()) return;
        if (!(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> attackerRef = source.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;
        // The attacker may sit in another chunk, so its component is read through the command
        // buffer rather than this archetype chunk.
        CultivationComponent cultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
        if (cultivation == null) return;
        // With a multiplier of 1.5, a 10-point hit becomes 15.
        damage.setAmount(damage.getAmount() * CultivationManager.getDamageMultiplier(commandBuffer, attackerRef, cultivation));
    }
}
