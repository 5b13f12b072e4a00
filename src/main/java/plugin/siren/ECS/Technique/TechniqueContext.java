/*
 * Bundles one cast of one technique by one player: the ECS accessor and entity ref, the player
 * handle, and the rule to apply. Effects read player state through it, such as cultivation realm
 * and stage, position, look direction and mastery, and act through it by requesting a teleport,
 * spawning particles or messaging the player. Every reader queries the accessor again on each
 * call, so values reflect the entity at call time and nothing is cached. Lookups that find no
 * component return null or 0 instead of throwing.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueMasteryManager;

/**
 * Everything a {@link TechniqueEffect} needs to execute a technique: the ECS
 * accessor, the player entity, its {@link PlayerRef}, the technique + its
 * tuning rule, and lightweight convenience helpers for the common effect verbs
 * (teleport, aim, particles, messages).
 */
public final class TechniqueContext {

    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final Technique technique;
    /**
     * The rule for this cast, which is not necessarily the technique's default rule.
     */
    private final TechniqueRule rule;

    public TechniqueContext(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef,
                            @Nonnull Technique technique,
                            @Nonnull TechniqueRule rule) {
        this.accessor = accessor;
        this.ref = ref;
        this.playerRef = playerRef;
        this.technique = technique;
        this.rule = rule;
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public Technique getTechnique() {
        return technique;
    }

    @Nonnull
    public TechniqueRule getRule() {
        return rule;
    }

    /** Convenience accessor for this technique's per-technique tuning params. */
    public float getParam(@Nonnull String key, float fallback) {
        // Delegates to the rule, so the fallback handling for a missing key is decided by
        // TechniqueRule.
        return rule.getParam(key, fallback);
    }

    @Nullable
    public CultivationComponent getCultivation() {
        return accessor.getComponent(ref, CultivationComponent.getComponentType());
    }

    public int getRealmIndex() {
        CultivationComponent cultivation = getCultivation();
        // Falls back to 0 when the component is missing, which is indistinguishable from the first
        // realm's ordinal; reordering the realm enum would shift these indexes.
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    public int getStageIndex() {
        CultivationComponent cultivation = getCultivation();
        return cultivation == null ? 0 : cultivation.getStage().ordinal();
    }

    @Nullable
    public Vector3d getPosition() {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        // Builds a new vector from the transform's position, so moving the result does not move
        // the entity.
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    @Nullable
    public Vector3d getLookDirection() {
        HeadRotation headRotation = accessor.getComponent(ref, HeadRotation.getComponentType());
        return headRotation == null ? null : headRotation.getDirection();
    }

    @Nonnull
    public World getWorld() {
        // Resolved through the accessor's external data rather than the player handle.
        return accessor.getExternalData().getWorld();
    }

    /** Moves the player to {@code destination} while preserving current facing. */
    public void teleport(@Nonnull Vector3d destination) {
        // Prefers head rotation, so facing includes where the head points, and falls back to the
        // body transform's rotation.
        Rotation3f rotation = null;
        HeadRotation headRotation = accessor.getComponent(ref, HeadRotation.getComponentType());
        if (headRotation != null) {
            rotation = headRotation.getRotation();
        } else {
            TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                rotation = transform.getRotation();
            }
        }
        // With neither component present, the method returns without teleporting and without
        // telling the caller.
        if (rotation == null) {
            return;
        }
        Teleport teleport = Teleport.createForPlayer(destination, rotation);
        // The teleport is only requested here by attaching a Teleport component to the entity;
        // this method does not set the position itself.
        accessor.putComponent(ref, Teleport.getComponentType(), teleport);
    }

    /** The player's current mastery multiplier for this technique. */
    public float getMasteryMultiplier() {
        // Looked up again on every call by technique id, so a mastery change takes effect on the
        // next call.
        return TechniqueMasteryManager.getPowerMultiplier(accessor, ref, technique.getId());
    }

    /** Convenience: scales a base {@code magnitude} by this player's mastery. */
    public float scaled(float magnitude) {
        // Example: a magnitude of 10 with a mastery multiplier of 1.5 gives 15.
        return magnitude * getMasteryMultiplier();
    }

    /** Spawns the particle effect {@code particleId} at {@code position}. */
    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position) {
        ParticleUtil.spawnParticleEffect(particleId, position, accessor);
    }

    public void sendMessage(@Nonnull Message message) {
        // Skips sending when the player handle reports it is no longer valid, so effects can call
        // this without checking first.
        if (playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
