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
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/**
 * Lets damage between the two sides of an active duel through where the world's PvP is off
 * ({@code DuelOverridesWorldPvp}); a duellist's summoned beast fights for them. A blow that
 * would bring a duellist down instead leaves them standing, beaten: the duel ends and the
 * wager goes to the winner. Runs after the damage modifiers so the final blow is judged on the
 * final amount.
 */
public class DuelPvpAllowanceSystem extends DamageEventSystem {

    private static final Query<EntityStore> QUERY = Query.and(PlayerRef.getComponentType(), EntityStatMap.getComponentType());

    /**
     * Runs after every damage modifier, so the lethal check below uses the final amount.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, CultivationDamageSystem.class),
            new SystemDependency<>(Order.AFTER, DaoCombatSystem.class),
            new SystemDependency<>(Order.AFTER, TechniqueCombatSystem.class),
            new SystemDependency<>(Order.AFTER, SpiritBeastCombatSystem.class),
            new SystemDependency<>(Order.AFTER, BodyTemperingProtectionSystem.class),
            new SystemDependency<>(Order.AFTER, LifeBoundCombatSystem.class));

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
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

    /**
     * Whether a damage step should pass over this hit as cancelled. A blow on a duellist that
     * PvP cancelled is not passed over: this system may yet let it through, so it is shaped first.
     */
    public static boolean staysCancelled(@Nonnull Damage damage, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, int index) {
        PlayerRef victim = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        // True only for a cancelled hit whose victim is not in a duel. A cancelled hit on a
        // duellist is still shaped, because handle may uncancel it.
        return damage.isCancelled() && (victim == null || DuelManager.getDuel(victim.getUuid()) == null);
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        if (!(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> attackerRef = source.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;
        BeastOwnerComponent beastTag = commandBuffer.getComponent(attackerRef, BeastOwnerComponent.getComponentType());
        // A beast's hit counts as its owner's, so a summoned beast fights in its owner's duel.
        if (beastTag != null) attackerRef = beastTag.getOwnerRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        PlayerRef attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        PlayerRef victim = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (attacker == null || victim == null) return;

        // Stale duels are swept before the lookup, so one that has lapsed no longer lets damage
        // through.
        DuelManager.sweepStale();
        DuelManager.Duel duel = DuelManager.getDuel(victim.getUuid());
        // Only the victim's duel opponent gets through; other players' hits are left as they are.
        if (duel == null || !duel.opponent().equals(attacker.getUuid())) return;

        // A hit is uncancelled only when world PvP is off and the override is enabled. With world
        // PvP on, a cancelled hit was cancelled for another reason and stays cancelled.
        if (damage.isCancelled()) {
            boolean worldPvp = store.getExternalData().getWorld().getWorldConfig().isPvpEnabled();
            if (worldPvp || !Cultivation.getDuelConfig().get().isDuelOverridesWorldPvp()) return;
            damage.setCancelled(false);
        }

        EntityStatMap stats = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        // A hit that leaves health above its minimum passes unchanged.
        if (health == null || health.get() - damage.getAmount() > health.getMin()) return;

        // Beaten: the blow stops one point short of bringing the loser down.
        damage.setAmount(Math.max(0f, health.get() - health.getMin() - 1f));
        UUID winner = attacker.getUuid();
        UUID loser = victim.getUuid();
        DuelManager.Duel ended = DuelManager.endDuel(loser);
        // Null means the duel was already ended, so no second payout or messages. The capped blow
        // still stands.
        if (ended == null) return;
        DuelManager.payout(winner, loser, ended.wager());
        victim.sendMessage(Text.of("server.cultivation.duel.playerMsg.defeated").param("player", attacker.getUsername()));
        attacker.sendMessage(Text.of("server.cultivation.duel.playerMsg.victory").param("player", victim.getUsername()));
        // Fired only after the payout and both messages.
        DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(winner, loser, ended.wager(), DuelEvents.DuelEndReason.DEFEATED));
    }
}
