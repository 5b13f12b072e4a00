// Stand-in for the Hytale NPC component: marks an entity as an NPC of a role (it stands still; no AI here).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class NPCEntity implements Component<EntityStore> {

    private static final ComponentType<EntityStore, NPCEntity> TYPE = ComponentRegistry.hostType(NPCEntity.class, null, null);

    private final String roleName;

    public NPCEntity(@Nonnull String roleName) {
        this.roleName = roleName;
    }

    @Nonnull
    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public String getRoleName() {
        return this.roleName;
    }

    @Override
    public Component<EntityStore> clone() {
        return new NPCEntity(this.roleName);
    }
}
