// Stand-in for the Hytale display name component: the nameplate shown above an entity.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class PersistentDisplayName implements Component<EntityStore> {

    private static final ComponentType<EntityStore, PersistentDisplayName> TYPE =
            ComponentRegistry.hostType(PersistentDisplayName.class, null, null);

    private final Message displayName;

    public PersistentDisplayName(@Nonnull Message displayName) {
        this.displayName = displayName;
    }

    @Nonnull
    public static ComponentType<EntityStore, PersistentDisplayName> getComponentType() {
        return TYPE;
    }

    @Override
    public Component<EntityStore> clone() {
        return new PersistentDisplayName(this.displayName);
    }

    @Override
    public String toString() {
        return this.displayName.toPlainString();
    }
}
