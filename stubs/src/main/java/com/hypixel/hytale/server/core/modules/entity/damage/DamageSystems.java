// Stand-in for the Hytale damage pipeline: PvP gate, filter group, health, inspect group, then death.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public final class DamageSystems {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Entities whose death is being handled (a death system's own damage does not kill twice). */
    private static final Set<Ref<EntityStore>> DYING = Collections.newSetFromMap(new IdentityHashMap<>());

    private DamageSystems() {
    }

    /** Deals {@code damage} to {@code target} through the whole pipeline. */
    public static void executeDamage(@Nonnull Ref<EntityStore> target, @Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Damage damage) {
        if (!target.isValid()) return;
        Store<EntityStore> store = target.getStore();
        CommandBuffer<EntityStore> commandBuffer = store.getCommandBuffer();
        String targetName = EntityStore.nameOf(target);
        String sourceName = describe(damage.getSource());

        // The host's PvP rule: a player cannot hurt another player while the world's PvP is off.
        if (damage.getSource() instanceof Damage.EntitySource source) {
            Ref<EntityStore> attacker = source.getRef();
            if (attacker.isValid() && attacker.getIndex() != target.getIndex()
                    && store.getComponent(attacker, PlayerRef.getComponentType()) != null
                    && store.getComponent(target, PlayerRef.getComponentType()) != null
                    && !store.getExternalData().getWorld().getWorldConfig().isPvpEnabled()) {
                damage.setCancelled(true);
            }
        }

        List<DamageEventSystem> systems = new ArrayList<>();
        for (ISystem<EntityStore> system : store.getRegistry().getSystems()) {
            if (system instanceof DamageEventSystem damageSystem) systems.add(damageSystem);
        }
        DamageModule module = DamageModule.get();
        run(inGroup(systems, module.getFilterDamageGroup(), true), target, store, commandBuffer, damage);
        if (damage.isCancelled() || !target.isValid()) {
            ConsoleOut.println("[damage] " + sourceName + " -> " + targetName + ": cancelled");
            return;
        }

        EntityStatMap stats = store.getComponent(target, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        if (health != null) {
            health.set(health.get() - damage.getAmount());
        }
        ConsoleOut.println(String.format("[damage] %s -> %s: %.1f %s%s", sourceName, targetName, damage.getAmount(),
                causeName(damage), health == null ? "" : String.format(" (health %.1f/%.1f)", health.get(), health.getMax())));

        run(inGroup(systems, module.getInspectDamageGroup(), false), target, store, commandBuffer, damage);

        if (health != null && target.isValid() && health.get() <= health.getMin() && DYING.add(target)) {
            try {
                die(target, damage, store, commandBuffer, health);
            } finally {
                DYING.remove(target);
            }
        }
    }

    private static void die(Ref<EntityStore> target, Damage damage, Store<EntityStore> store,
                            CommandBuffer<EntityStore> commandBuffer, EntityStatValue health) {
        String name = EntityStore.nameOf(target);
        ConsoleOut.println("[world] " + name + " died (" + describe(damage.getSource()) + ")");
        for (ISystem<EntityStore> system : store.getRegistry().getSystems()) {
            if (!(system instanceof OnDeathSystem onDeath) || !target.isValid()) continue;
            Query<EntityStore> query = onDeath.getQuery();
            if (query != null && !query.test(store, target)) continue;
            try {
                onDeath.onDeath(target, damage, store, commandBuffer);
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("%s failed", system.getClass().getName());
            }
        }
        if (!target.isValid()) return;
        if (store.getComponent(target, PlayerRef.getComponentType()) != null) {
            health.set(health.getMax());
            EffectControllerComponent effects = store.getComponent(target, EffectControllerComponent.getComponentType());
            if (effects != null) effects.clearEffects();
            ConsoleOut.println(String.format("[world] %s respawned with full health (%.1f)", name, health.get()));
        } else {
            store.removeEntity(target);
            ConsoleOut.println("[world] " + name + " was removed");
        }
    }

    private static void run(List<DamageEventSystem> systems, Ref<EntityStore> target, Store<EntityStore> store,
                            CommandBuffer<EntityStore> commandBuffer, Damage damage) {
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, List.of(target));
        for (DamageEventSystem system : systems) {
            if (!target.isValid()) return;
            Query<EntityStore> query = system.getQuery();
            if (query != null && !query.test(store, target)) continue;
            try {
                system.handle(0, chunk, store, commandBuffer, damage);
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("%s failed", system.getClass().getName());
            }
        }
    }

    /** The group's systems in registration order, each moved after the systems it must run AFTER. */
    private static List<DamageEventSystem> inGroup(List<DamageEventSystem> all, SystemGroup<EntityStore> group, boolean orNone) {
        List<DamageEventSystem> remaining = new ArrayList<>();
        for (DamageEventSystem system : all) {
            SystemGroup<EntityStore> of = system.getGroup();
            if (of == group || (orNone && of == null)) remaining.add(system);
        }
        List<DamageEventSystem> ordered = new ArrayList<>();
        while (!remaining.isEmpty()) {
            DamageEventSystem next = null;
            for (DamageEventSystem candidate : remaining) {
                if (ready(candidate, remaining)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                LOGGER.atWarning().log("Damage systems depend on each other in a cycle; running them in registration order");
                ordered.addAll(remaining);
                break;
            }
            ordered.add(next);
            remaining.remove(next);
        }
        return ordered;
    }

    private static boolean ready(DamageEventSystem candidate, List<DamageEventSystem> remaining) {
        for (Dependency<EntityStore> dependency : candidate.getDependencies()) {
            if (!(dependency instanceof SystemDependency<?, ?> on) || dependency.getOrder() != Order.AFTER) continue;
            for (DamageEventSystem other : remaining) {
                if (other != candidate && on.getSystemClass().isInstance(other)) return false;
            }
        }
        return true;
    }

    private static String describe(Damage.Source source) {
        if (source instanceof Damage.EntitySource entity) {
            return entity.getRef().isValid() ? EntityStore.nameOf(entity.getRef()) : "a removed entity";
        }
        return "environment";
    }

    private static String causeName(Damage damage) {
        DamageCause cause = damage.getCause();
        return cause == null ? "damage" : cause.getId();
    }
}
