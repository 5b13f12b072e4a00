// Stand-in for the Hytale transform component: an entity's position and body rotation (saved with players).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {

    private static final Codec<TransformComponent> CODEC = new Codec<>() {
        @Override
        public TransformComponent decode(@Nonnull JsonElement json) {
            JsonObject object = json.getAsJsonObject();
            JsonArray p = object.getAsJsonArray("Position");
            JsonArray r = object.getAsJsonArray("Rotation");
            Vector3d position = new Vector3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
            Rotation3f rotation = r == null ? null : new Rotation3f(r.get(0).getAsFloat(), r.get(1).getAsFloat(), r.get(2).getAsFloat());
            return new TransformComponent(position, rotation);
        }

        @Nonnull
        @Override
        public JsonElement encode(@Nonnull TransformComponent value) {
            JsonObject object = new JsonObject();
            JsonArray p = new JsonArray();
            p.add(value.position.x);
            p.add(value.position.y);
            p.add(value.position.z);
            JsonArray r = new JsonArray();
            r.add(value.rotation.getPitch());
            r.add(value.rotation.getYaw());
            r.add(value.rotation.getRoll());
            object.add("Position", p);
            object.add("Rotation", r);
            return object;
        }
    };

    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            ComponentRegistry.hostType(TransformComponent.class, "Transform", CODEC);

    private final Vector3d position;
    private Rotation3f rotation;

    public TransformComponent(@Nonnull Vector3d position, @Nullable Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation != null ? rotation : new Rotation3f(0f, 0f, 0f);
    }

    @Nonnull
    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    /** The live position (changing it moves the entity). */
    @Nonnull
    public Vector3d getPosition() {
        return this.position;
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
        return new TransformComponent(this.position, this.rotation);
    }
}
