package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.ItemDisplayComposer;

/**
 * Central logic for weapon refinement (炼器). Stateless. Config is read live from the providers on
 * every call.
 *
 * <p>An item's refinement state is read on demand, never cached, and every effect (damage bonus,
 * the next-sharpen cost/chance) is derived from the tier on the spot.
 */
public final class RefinementManager {

    private static final String[] TIER_NUMERALS = {
            "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
            "XI", "XII", "XIII", "XIV", "XV"
    };

    private RefinementManager() {
    }

    public static boolean isEnabled() {
        return Cultivation.getRefinementConfig().get().isRefinementEnabled();
    }

    /** Whether the practitioner's realm has reached the configured unlock realm. */
    public static boolean isUnlocked(@Nonnull CultivationComponent cultivation) {
        CultivationRealm required = CultivationRealm.fromName(
                Cultivation.getRefinementConfig().get().getRefinementUnlockRealm());
        // Compares enum order; when no unlock realm resolves, refinement is always unlocked.
        return required == null || cultivation.getRealm().ordinal() >= required.ordinal();
    }

    // === Reading an item's state ===

    /** Null for an unrefined (or empty) stack. */
    @Nullable
    public static RefinementMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(RefinementMetadata.KEYED_CODEC);
    }

    public static int getTier(@Nullable ItemStack stack) {
        return tierOf(readMetadata(stack));
    }

    @Nullable
    public static DaoElement getElement(@Nullable ItemStack stack) {
        return elementOf(readMetadata(stack));
    }

    /** A record without an element carries no refinement — reads as tier 0. */
    public static int tierOf(@Nullable RefinementMetadata meta) {
        // Tier and element are read together: a record missing its element, or with tier 0 or
        // below, reads as unrefined in both tierOf and elementOf.
        return meta == null || meta.getElement() == null ? 0 : Math.max(0, meta.getTier());
    }

    @Nullable
    public static DaoElement elementOf(@Nullable RefinementMetadata meta) {
        return meta == null || meta.getTier() <= 0 ? null : meta.getElement();
    }

    /**
     * The tier the NEXT sharpen towards {@code element} would aim for: current tier + 1 when the
     * weapon already carries that element, otherwise a fresh T1 (an element change keeps no tier).
     */
    public static int getTargetTier(@Nullable ItemStack stack, @Nonnull DaoElement element) {
        // An unrefined weapon has a null element, so it never matches and targets tier 1.
        return getElement(stack) == element ? getTier(stack) + 1 : 1;
    }

    // === Per-tier economics ===

    public static float getQiCost(int targetTier) {
        RefinementConfig c = Cultivation.getRefinementConfig().get();
        // Cost grows geometrically from tier 1: a base of 100 with multiplier 1.5 gives 225 at
        // target tier 3. Targets of 1 or less pay the base.
        return (float) (c.getRefinementBaseQiCost()
                * Math.pow(c.getRefinementQiCostTierMultiplier(), Math.max(0, targetTier - 1)));
    }

    public static float getDurationSeconds(int targetTier) {
        RefinementConfig c = Cultivation.getRefinementConfig().get();
        // Duration grows linearly: a base of 10 s plus 5 s per tier gives 25 s at target tier 4.
        return c.getRefinementBaseDurationSeconds()
                + c.getRefinementDurationSecondsPerTier() * Math.max(0, targetTier - 1);
    }

    /** Chance for the NEXT sharpen to reach {@code targetTier}, capped at 1 and floored at the configured minimum. */
    public static float getSuccessChance(int targetTier) {
        RefinementConfig c = Cultivation.getRefinementConfig().get();
        // A base of 0.9 losing 0.1 per tier gives 0.5 at target tier 5, which is then clamped to 1
        // and to the configured minimum.
        float chance = c.getRefinementBaseSuccessChance()
                - c.getRefinementSuccessChanceLossPerTier() * Math.max(0, targetTier - 1);
        return Math.max(c.getRefinementMinSuccessChance(), Math.min(1.0F, chance));
    }

    /** Bonus damage percent for a weapon of the given tier; 0.0 when unrefined. */
    public static float getDamageBonusPercent(int tier) {
        if (tier <= 0) {
            return 0.0F;
        }
        return Cultivation.getRefinementConfig().get()
                .getRefinementDamageBonusPercentPerTier() * tier;
    }

    /**
     * Whether a failed sharpen TO {@code targetTier} drops the weapon one tier. The configured
     * threshold is the first tier at which a failure demotes; 0 disables demotion entirely.
     */
    public static boolean demotesOnFailure(int targetTier) {
        int from = Cultivation.getRefinementConfig().get()
                .getRefinementDemoteOnFailFromTier();
        // With a threshold of 5, failing toward tier 5 or higher demotes; failing toward tier 4
        // does not.
        return from > 0 && targetTier >= from;
    }

    /** Roman numeral for a tier, falling back to the digit beyond the table. */
    @Nonnull
    public static String getTierNumeral(int tier) {
        // Tiers outside 1..15, including 0 and negatives, fall back to their digits.
        if (tier >= 1 && tier <= TIER_NUMERALS.length) {
            return TIER_NUMERALS[tier - 1];
        }
        return String.valueOf(tier);
    }

    // === Outcomes ===

    /**
     * Stamps the sharpened weapon (success path).
     */
    @Nonnull
    public static ItemStack applySuccess(@Nonnull ItemStack stack, @Nonnull DaoElement element, int tier) {
        // The tier is floored at 1 so a stamped record never reads as unrefined.
        RefinementMetadata meta = new RefinementMetadata(element, Math.max(1, tier));
        return ItemDisplayComposer.refresh(stack.withMetadata("Refinement", RefinementMetadata.CODEC, meta));
    }

    /**
     * Applies the failure outcome: demote by one tier when {@code targetTier} clears the configured
     * threshold, shedding the record entirely at the bottom (or at once with Refinement-Destroy-On-Fail); otherwise the weapon comes back
     * untouched. An unrefined or already-plain weapon is always returned as-is.
     */
    @Nonnull
    public static ItemStack applyFailure(@Nonnull ItemStack stack, int targetTier) {
        if (!demotesOnFailure(targetTier)) {
            return stack;
        }
        RefinementMetadata meta = readMetadata(stack);
        // Same unrefined test as tierOf, so plain weapons pass through unchanged.
        if (meta == null || meta.getElement() == null || meta.getTier() <= 0) {
            return stack;
        }
        // Destroy-on-fail forces 0, and a tier 1 weapon also drops to 0; both remove the record
        // rather than store tier 0.
        int demoted = Cultivation.getRefinementConfig().get().isRefinementDestroyOnFail() ? 0 : meta.getTier() - 1;
        if (demoted <= 0) {
            // tier drops to zero: remove the record entirely
            return ItemDisplayComposer.refresh(stack.withMetadata("Refinement", RefinementMetadata.CODEC, null));
        }
        meta.setTier(demoted);
        return ItemDisplayComposer.refresh(stack.withMetadata("Refinement", RefinementMetadata.CODEC, meta));
    }
}
