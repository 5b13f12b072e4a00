package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Compatibility.EndlessLeveling.EndlessLevelingCompat;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.EndlessLevelingConfig;

/**
 * Decides what, if anything, Cultivation should forward into EndlessLeveling's player data. Every
 * bridge is gated on {@link Cultivation#ifEndlessLeveling()}; the {@link EndlessLevelingConfig} then
 * picks which of those bridges are on.
 */
public final class EndlessLevelingBridge {

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private EndlessLevelingBridge() {}

    /**
     * Whether Cultivation should hand its protection bonus off to EndlessLeveling.
     */
    public static boolean handsOffProtection() {
        return Cultivation.ifEndlessLeveling() && config().isHandoffProtection();
    }

    /**
     * Whether Cultivation should hand its health bonus off to EndlessLeveling.
     */
    public static boolean handsOffHealth() {
        return Cultivation.ifEndlessLeveling() && config().isHandoffHealth();
    }

    /**
     * Whether Cultivation should hand its outgoing-damage multiplier off to EndlessLeveling as a
     * damage bonus percent.
     */
    public static boolean handsOffDamage() {
        return Cultivation.ifEndlessLeveling() && config().isHandoffDamage();
    }

    /**
     * Publish a protection bonus into EndlessLeveling for {@code ref}'s player, clamped at zero, and
     * clearing it when the handoff is off. No-ops when EndlessLeveling is not active or the ref is
     * not a valid player.
     */
    public static void publishProtection(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, float reductionPercent) {
        // This check comes before the UUID lookup, so no component access happens while
        // EndlessLeveling is inactive.
        if (!Cultivation.ifEndlessLeveling()) return;
        UUID player = uuidOf(accessor, ref);
        if (player == null) return;
        // When the handoff is off, 0 is still published instead of returning early, so a value
        // sent while it was on gets overwritten. Negative reductions are clamped to 0.
        float bonus = config().isHandoffProtection() ? Math.max(0f, reductionPercent) : 0f;
        EndlessLevelingCompat.setProtectionBonus(player, bonus);
    }

    /**
     * Publish a health bonus into EndlessLeveling for {@code ref}'s player, scaled by
     * {@link EndlessLevelingConfig#getHandoffHealthScale()}, clearing the contribution when the
     * handoff is off. No-ops when EndlessLeveling is not active or the ref is not a valid player.
     */
    public static void publishHealth(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, float healthBonus) {
        if (!Cultivation.ifEndlessLeveling()) return;
        UUID player = uuidOf(accessor, ref);
        if (player == null) return;
        // Unlike protection and damage, this is not clamped, so a negative bonus is forwarded
        // after scaling. For example, a bonus of 40 with scale 0.5 publishes 20.
        float bonus = config().isHandoffHealth()
                ? healthBonus * config().getHandoffHealthScale()
                : 0f;
        EndlessLevelingCompat.setHealthBonus(player, bonus);
    }

    /**
     * Publish an outgoing-damage multiplier into EndlessLeveling as a percent bonus for the player
     * behind {@code ref}, scaled by {@link EndlessLevelingConfig#getHandoffDamageScale()}, clearing
     * the contribution when the handoff is off. No-ops when EndlessLeveling is not active or the ref
     * is not a valid player. A multiplier of {@code 1.0} maps to {@code 0}; the result never goes
     * below zero.
     */
    public static void publishDamage(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, float multiplier) {
        if (!Cultivation.ifEndlessLeveling()) return;
        UUID player = uuidOf(accessor, ref);
        if (player == null) return;
        // For example, multiplier 1.25 with scale 0.5 gives 0.25 * 100 * 0.5 = 12.5. Multiplier
        // 0.8 gives -20, which the clamp below turns into 0.
        float percent = config().isHandoffDamage()
                ? (multiplier - 1f) * 100f * config().getHandoffDamageScale()
                : 0f;
        EndlessLevelingCompat.setDamageBonusPercent(player, Math.max(0f, percent));
    }

    /**
     * Clear every contribution Cultivation made for {@code player}.
     */
    public static void clear(@Nullable UUID player) {
        // A null player or an inactive EndlessLeveling makes this a no-op.
        if (player == null || !Cultivation.ifEndlessLeveling()) return;
        EndlessLevelingCompat.clear(player);
    }

    /**
     * Returns null when the entity has no PlayerRef component or its PlayerRef is no longer valid.
     * The publishers treat that as a no-op.
     */
    private static @Nullable UUID uuidOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null || !playerRef.isValid() ? null : playerRef.getUuid();
    }

    /**
     * Fetched on every call and never cached in this class.
     */
    private static @Nonnull EndlessLevelingConfig config() {
        return Cultivation.getEndlessLevelingConfig().get();
    }
}
