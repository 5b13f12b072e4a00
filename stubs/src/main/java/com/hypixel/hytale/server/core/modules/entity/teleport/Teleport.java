// Stand-in for the Hytale teleport component: a request, applied (and removed) by the world on its next drain or tick.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class Teleport implements Component<EntityStore> {

    private static final ComponentType<EntityStore, Teleport> TYPE = ComponentRegistry.hostType(Teleport.class, null, null);

    private final Vector3d position;
    @Nullable
    private final Rotation3f rotation;

    private Teleport(@Nonnull Vector3d position, @Nullable Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    @Nonnull
    public static Teleport createForPlayer(@Nonnull Vector3d destination, @Nullable Rotation3f rotation) {
        return new Teleport(destination, rotation);
    }

    @Nonnull
    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public Vector3d getPosition() {
        return this.position;
    }

    @Nullable
    public Rotation3f getRotation() {
        return this.rotation;
    }

    @Override
    public Component<EntityStore> clone() {
        return new Teleport(this.position, this.rotation);
    }
}
