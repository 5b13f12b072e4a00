/*
 * Bundles everything one beast art activation needs: the component accessor, the owner and beast
 * refs, the owner's optional player handle, the beast's component, the rule in force and whether
 * the activation was commanded. Effects receive it through BeastArtEffect.perform. They use its
 * helpers to read tuning parameters, look up positions, spawn particles and message the player.
 */
package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastArtRule;

public final class BeastArtContext {
    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ownerRef;
    private final Ref<EntityStore> beastRef;
    @Nullable
    private final PlayerRef playerRef;
    private final SpiritBeastComponent beast;
    private final BeastArtRule rule;
    /**
     * Only carried through to effects; BuiltInBeastArts uses it so that an area art which hits
     * nothing still reports a miss when it was commanded.
     */
    private final boolean commanded;

    public BeastArtContext(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ownerRef,
            @Nonnull Ref<EntityStore> beastRef,
            @Nullable PlayerRef playerRef,
            @Nonnull SpiritBeastComponent beast,
            @Nonnull BeastArtRule rule,
            boolean commanded) {
        this.accessor = accessor;
        this.ownerRef = ownerRef;
        this.beastRef = beastRef;
        this.playerRef = playerRef;
        this.beast = beast;
        this.rule = rule;
        this.commanded = commanded;
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getOwnerRef() {
        return ownerRef;
    }

    @Nonnull
    public Ref<EntityStore> getBeastRef() {
        return beastRef;
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public SpiritBeastComponent getBeast() {
        return beast;
    }

    @Nonnull
    public BeastArtRule getRule() {
        return rule;
    }

    public boolean isCommanded() {
        return commanded;
    }

    /**
     * Global level of the beast's component, which each built-in effect multiplies by its
     * per-level parameter.
     */
    public int getBeastLevel() {
        return beast.getGlobalLevel();
    }

    /**
     * Reads from the rule this context was built with, which the caller chooses; each call
     * supplies its own fallback.
     */
    public float getParam(@Nonnull String key, float fallback) {
        return rule.getParam(key, fallback);
    }

    @Nullable
    public Vector3d getBeastPosition() {
        // Returns null when the beast has no transform. Otherwise it returns a new Vector3d built
        // from the beast's position, so callers may modify the result.
        TransformComponent transform = accessor.getComponent(beastRef, TransformComponent.getComponentType());
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    @Nullable
    public Vector3d getOwnerPosition() {
        TransformComponent transform = accessor.getComponent(ownerRef, TransformComponent.getComponentType());
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position) {
        ParticleUtil.spawnParticleEffect(particleId, position, accessor);
    }

    public void sendMessage(@Nonnull Message message) {
        // Drops the message when there is no player handle or the handle is no longer valid, so
        // effects can call this unconditionally.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
