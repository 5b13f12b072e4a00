// Stand-in for the Hytale entity store of a world: the owner of the world's entity Store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

public class EntityStore {

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(@Nonnull World world, @Nonnull ComponentRegistry<EntityStore> registry) {
        this.world = world;
        this.store = new Store<>(this, registry);
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return this.store;
    }

    /** A readable name for an entity: the player's name, or the NPC's role and index. */
    @Nonnull
    public static String nameOf(@Nonnull Ref<EntityStore> ref) {
        Store<EntityStore> store = ref.getStore();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player != null) return player.getUsername();
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc != null) return npc.getRoleName() + "#" + ref.getIndex();
        return "entity#" + ref.getIndex();
    }
}
