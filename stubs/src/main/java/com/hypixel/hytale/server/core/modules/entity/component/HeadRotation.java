// Stand-in for the Hytale head rotation component: where an entity looks.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class HeadRotation implements Component<EntityStore> {

    private static final ComponentType<EntityStore, HeadRotation> TYPE = ComponentRegistry.hostType(HeadRotation.class, null, null);

    private Rotation3f rotation;

    public HeadRotation() {
        this(new Rotation3f(0f, 0f, 0f));
    }

    public HeadRotation(@Nonnull Rotation3f rotation) {
        this.rotation = rotation;
    }

    @Nonnull
    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    /** The unit look vector: yaw 0 and pitch 0 look towards -Z; positive pitch looks up. */
    @Nonnull
    public Vector3d getDirection() {
        double pitch = this.rotation.getPitch();
        double yaw = this.rotation.getYaw();
        return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch));
    }

    @Nonnull
    public Rotation3f getRotation() {
        return this.rotation;
    }

    public void setRotation(@Nonnull Rotation3f rotation) {
        this.rotation = rotation;
    }

    @Override
    public Component<EntityStore> clone() {
        return new HeadRotation(this.rotation);
    }
}
