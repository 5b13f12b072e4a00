// Stand-in for the Hytale NPC module: spawns NPC entities of a role.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class NPCPlugin {

    private static final NPCPlugin INSTANCE = new NPCPlugin();

    @Nonnull
    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** A new NPC of {@code roleId} at {@code position}, with 100/100 health. */
    @Nonnull
    public Ref<EntityStore> spawnNPC(@Nonnull Store<EntityStore> store, @Nonnull String roleId, @Nonnull Vector3d position) {
        Ref<EntityStore> ref = store.createEntity();
        store.putComponent(ref, NPCEntity.getComponentType(), new NPCEntity(roleId));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position, null));
        store.putComponent(ref, HeadRotation.getComponentType(), new HeadRotation());
        store.putComponent(ref, EntityStatMap.getComponentType(), EntityStatMap.withHealth(100f));
        store.putComponent(ref, EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        ConsoleOut.println(String.format("[world] spawned %s at %.1f %.1f %.1f", EntityStore.nameOf(ref), position.x, position.y, position.z));
        return ref;
    }
}
