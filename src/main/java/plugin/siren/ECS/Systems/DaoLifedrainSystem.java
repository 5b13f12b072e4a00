/*
 * After damage has been worked out, heals a Wood-Dao attacker by a configured percent of the final
 * damage of each hit. It runs in the inspect-damage group and only reads the hit. The only thing
 * it changes is the attacker's health stat, through its EntityStatMap.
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
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DaoConfig;

/** After a hit lands, a Wood-Dao attacker drains Dao-Wood-Heal-Percent-Of-Damage percent of it back as health. */
public class DaoLifedrainSystem extends DamageEventSystem {

    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        // Running in the inspect group means the heal is based on the amount left after the
        // filter-group systems have changed it.
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        DaoConfig config = Cultivation.getDaoConfig().get();
        // The config is checked first, so a disabled feature or a heal percent of zero or less
        // costs no component lookups.
        if (!config.isDaoEnabled() || config.getDaoWoodHealPercentOfDamage() <= 0.0F) return;
        float dealt = damage.getAmount();
        // Cancelled hits, hits of zero or less, and hits from no entity heal nothing.
        if (damage.isCancelled() || dealt <= 0.0F || !(damage.getSource() instanceof Damage.EntitySource entitySource)) return;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        DaoComponent dao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
        // Only the WOOD element drains; a cultivator with any other element, or none chosen, gets
        // nothing.
        if (dao == null || dao.getChosenElement() != DaoElement.WOOD) return;
        EntityStatMap stats = commandBuffer.getComponent(attackerRef, EntityStatMap.getComponentType());
        if (stats != null) {
            // At 25%, a 40-point hit heals the attacker 10 health, added through the stat map.
            stats.addStatValue(DefaultEntityStatTypes.getHealth(), dealt * config.getDaoWoodHealPercentOfDamage() / 100.0F);
        }
    }
}
