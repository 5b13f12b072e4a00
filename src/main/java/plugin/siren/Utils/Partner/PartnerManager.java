/*
 * Decides on each call whether a player's married partner counts as a meditation partner, and
 * applies the partner effects. resolvePartner runs findPartner's chain of checks: the feature is
 * on, the caller has the realm, a marriage partner exists, is online, is in the same world, has a
 * valid entity, is meditating and is within the radius. announceTransition then compares the
 * result with the partner UUID stored on the caller's CultivationStateComponent, so a message is
 * sent only when partnering starts or stops. getQiMultiplier and converge act on the partner
 * found.
 */
package plugin.siren.Utils.Partner;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/**
 * Central logic for the Marriage-backed partner buff. Stateless: the current partner is resolved
 * live on each call.
 */
public final class PartnerManager {

    private PartnerManager() {
    }

    /**
     * Both the marriage integration and the config flag must be on; findPartner, getQiMultiplier
     * and converge all check this first, so turning either off disables them.
     */
    public static boolean isEnabled() {
        return Cultivation.ifMarriage()
                && Cultivation.getPartnerConfig().get().isPartneredCultivationEnabled();
    }

    /**
     * Resolves the active meditation partner and fires the began/ended transition messages.
     * Returns the partner's entity ref when the buff applies.
     */
    @Nullable
    public static Ref<EntityStore> resolvePartner(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull PlayerRef playerRef,
                                                 @Nonnull CultivationComponent cultivation,
                                                 @Nonnull CultivationStateComponent state,
                                                 @Nonnull Vector3d position) {
        Ref<EntityStore> partnerRef = findPartner(commandBuffer, ref, playerRef, cultivation, position);
        // The partner UUID is looked up again only when findPartner succeeded. Passing null
        // otherwise means a partner who walks out of range or stops meditating is announced as
        // ended, just like a divorce.
        announceTransition(playerRef, state, partnerRef == null ? null : MarriageCompat.getPartner(playerRef.getUuid()));
        return partnerRef;
    }

    @Nullable
    public static CultivationRealm getRequiredRealm() {
        String name = Cultivation.getPartnerConfig().get().getPartnerUnlockRealm();
        return CultivationRealm.fromName(name);
    }

    public static boolean meetsRealmRequirement(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull CultivationComponent cultivation) {
        CultivationRealm required = getRequiredRealm();
        // A null required realm, for example when the configured name maps to no realm, means
        // there is no realm gate.
        if (required == null) {
            return true;
        }
        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
        // Compares enum ordinals, so realm order defines progress. With a required ordinal of 2,
        // ordinal 3 passes and 1 fails; a null effective realm always fails.
        return realm != null && realm.ordinal() >= required.ordinal();
    }

    @Nullable
    private static Ref<EntityStore> findPartner(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull PlayerRef playerRef,
                                               @Nonnull CultivationComponent cultivation,
                                               @Nonnull Vector3d position) {
        if (!isEnabled()) {
            return null;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        // Only the calling player's realm is gated, not the partner's.
        if (!meetsRealmRequirement(commandBuffer, ref, cultivation)) {
            return null;
        }
        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        if (partnerUuid == null) {
            return null; // no partner
        }
        PlayerRef partnerPlayerRef = Universe.get().getPlayer(partnerUuid);
        if (partnerPlayerRef == null || !partnerPlayerRef.isValid()) {
            return null;
        }
        // the partner must be in the same world
        UUID ourWorld = playerRef.getWorldUuid();
        UUID theirWorld = partnerPlayerRef.getWorldUuid();
        // A missing world UUID on either side is treated as a different world.
        if (ourWorld == null || theirWorld == null || !ourWorld.equals(theirWorld)) {
            return null;
        }
        Ref<EntityStore> partnerRef = partnerPlayerRef.getReference();
        if (partnerRef == null || !partnerRef.isValid()) {
            return null;
        }
        CultivationStateComponent partnerState = commandBuffer
                .getComponent(partnerRef, CultivationStateComponent.getComponentType());
        // The partner has to be meditating too, not just present.
        if (partnerState == null || !partnerState.isMeditating()) {
            return null;
        }
        TransformComponent partnerTransform = commandBuffer
                .getComponent(partnerRef, TransformComponent.getComponentType());
        if (partnerTransform == null) {
            return null;
        }
        Vector3d partnerPosition = partnerTransform.getPosition();
        if (partnerPosition == null) {
            return null;
        }
        float radius = config.getPartnerRadiusBlocks();
        // Compares squared distances to avoid a square root. With a radius of 5 the limit is 25,
        // so a partner exactly 5 blocks away qualifies and one at a squared distance of 26 does
        // not.
        if (position.distanceSquared(partnerPosition) > (double) radius * radius) {
            return null;
        }
        return partnerRef;
    }

    private static void announceTransition(@Nonnull PlayerRef playerRef,
                                           @Nonnull CultivationStateComponent state,
                                           @Nullable UUID partnerUuid) {
        // Only the null versus non-null transition matters. If a different partner replaces a
        // stored one, no message is sent and the stored UUID is not updated.
        UUID previous = state.getPartneredWith();
        if (partnerUuid != null && previous == null) {
            state.setPartneredWith(partnerUuid);
            // An unavailable partner name is sent as an empty parameter rather than null.
            String partnerName = MarriageCompat.getPartnerName(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.began")
                    .param("partner", partnerName == null ? "" : partnerName));
        } else if (partnerUuid == null && previous != null) {
            state.setPartneredWith(null);
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.ended"));
        }
    }

    public static float getQiMultiplier(boolean partnered) {
        if (!partnered || !isEnabled()) {
            // 1.0 leaves qi gain unchanged when unpartnered or when the feature is off.
            return 1.0F;
        }
        return Cultivation.getPartnerConfig().get().getPartnerQiMultiplier();
    }

    /** Whole numbers without decimals, anything else rounded to two places. */
    @Nonnull
    public static String formatNumber(float value) {
        // Whole values print without a decimal, for example 3.0 gives "3". Infinity is excluded
        // because casting it to long would print Long.MAX_VALUE instead.
        if (value == Math.rint(value) && !Float.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        // Rounds to two places through a float, for example 2.456 gives 245.6, which rounds to 246
        // and prints as 2.46.
        return String.valueOf(Math.round(value * 100.0F) / 100.0F);
    }

    /**
     * A married practitioner absorbs a little alignment from a meditating partner, when partnered
     * cultivation and convergence are enabled and yin-yang is active.
     */
    public static void converge(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull DaoComponent dao,
                                @Nonnull CultivationComponent cultivation,
                                @Nonnull Ref<EntityStore> partnerRef) {
        if (!isEnabled()) {
            return;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!config.isPartnerConvergenceEnabled()) {
            return;
        }
        if (!DaoManager.isYinYangActive(cultivation)) {
            return;
        }
        DaoComponent partnerDao = commandBuffer
                .getComponent(partnerRef, DaoComponent.getComponentType());
        if (partnerDao == null) {
            return;
        }
        float ourYin = dao.getYinPercent();
        float theirYin = partnerDao.getYinPercent();
        // A positive gap means the partner is more yin than this practitioner.
        float gap = theirYin - ourYin;
        // The deadzone prevents endless small corrections. With a deadzone of 5, yin percentages
        // of 40 and 43 give a gap of 3 and nothing changes.
        if (Math.abs(gap) <= config.getPartnerConvergenceDeadzonePercent()) {
            return;
        }
        // shift toward the partner's alignment, never past the gap
        float shift = Math.min(config.getPartnerConvergenceShiftPerTick(), Math.abs(gap));
        if (shift <= 0.0F) {
            // A configured step of zero or less disables the shift.
            return;
        }
        // The yin bias comes from this practitioner's race config, not the partner's.
        float raceYinBias = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref))
                .getQiAlignmentYinBiasPercent();
        // The direction flag is true when the partner has more yin, moving this practitioner
        // toward yin.
        DaoManager.shiftAlignment(dao, shift, gap > 0.0F, raceYinBias);
    }
}
