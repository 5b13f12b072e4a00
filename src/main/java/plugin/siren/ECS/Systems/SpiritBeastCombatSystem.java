/*
 * Handles hits whose source entity carries a BeastOwnerComponent, meaning a summoned spirit beast.
 * A hit on its own owner is cancelled outright. Otherwise the damage is multiplied by the owner's
 * beast species Power. A hit on a player is cancelled when the world has PvP off.
 * DuelPvpAllowanceSystem runs after this and can reverse that cancel between duellists.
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

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Damage dealt by a summoned spirit beast: scaled by its species' {@code Power}; never against
 * its own owner; and, as its owner's hand, against players only where the world allows PvP
 * (a duel lets it through later, see {@link DuelPvpAllowanceSystem}).
 */
public class SpiritBeastCombatSystem extends DamageEventSystem {

    /**
     * Any entity with stats can be the victim; the beast test is done on the attacker.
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
        // A hit that is already cancelled is left alone, so neither Power nor the PvP rule touches
        // it.
        if (damage.isCancelled() || !(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> beastRef = source.getRef();
        if (beastRef == null || !beastRef.isValid()) return;
        BeastOwnerComponent tag = commandBuffer.getComponent(beastRef, BeastOwnerComponent.getComponentType());
        // An attacker without the owner tag, or whose owner ref is gone, is not treated as a
        // beast, and the hit passes unchanged.
        Ref<EntityStore> ownerRef = tag == null ? null : tag.getOwnerRef();
        if (ownerRef == null || !ownerRef.isValid()) return;

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        // Identity is compared by entity index, the same way SpiritBeastSystem matches owner and
        // beast.
        if (victimRef.getIndex() == ownerRef.getIndex()) {
            damage.setCancelled(true);
            return;
        }

        SpiritBeastComponent beast = commandBuffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        // The species comes from the owner's SpiritBeastComponent; if none is found the amount
        // stays the same, but the PvP rule below still applies.
        BeastSpecies species = beast == null ? null : BeastManager.getSpecies(beast);
        if (species != null) {
            // A species Power of 1.5 turns an 8-point bite into 12.
            damage.setAmount(damage.getAmount() * species.getPower());
        }

        // Only player victims are affected; beasts may still hit non-player entities when PvP is
        // off.
        if (archetypeChunk.getComponent(index, PlayerRef.getComponentType()) != null
                && !store.getExternalData().getWorld().getWorldConfig().isPvpEnabled()) {
            damage.setCancelled(true);
        }
    }
}
