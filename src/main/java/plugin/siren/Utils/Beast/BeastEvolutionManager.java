package plugin.siren.Utils.Beast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Resolves and applies beast evolution. A beast evolves into its species' {@code EvolvesTo}
 * form when its growth realm has reached that species' {@code EvolveRealm}. An attempt
 * either evolves (success) or, on failure, may demote the growth stage or realm.
 */
public final class BeastEvolutionManager {

    private BeastEvolutionManager() {}

    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastEvolutionEnabled();
    }

    /** The form this species evolves into, or null if it has reached its final form. */
    @Nullable
    public static BeastSpecies getNextForm(@Nullable BeastSpecies species) {
        if (species == null) return null;
        String next = species.getEvolvesTo();
        // Any null from the registry lookup is also treated as a final form by isFinalForm.
        return next == null ? null : BeastRegistry.get(next);
    }

    /** True when the species has no further evolution (a final form). */
    public static boolean isFinalForm(@Nullable BeastSpecies species) {
        return getNextForm(species) == null;
    }

    /** The Qi cost to attempt an evolution on this beast now. */
    public static float getQiCost(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // The cost grows linearly with past evolutions. For example, base 100 and 50 per evolution
        // after 2 evolutions gives 200.
        return cfg.getEvolutionQiCost()
                + cfg.getEvolutionQiCostPerEvolution() * beast.getEvolutions();
    }

    public static float getDurationSeconds() {
        return Cultivation.getBeastConfig().get().getEvolutionDurationSeconds();
    }

    /** Success chance for this beast's next evolution, falling with prior evolutions. */
    public static float getSuccessChance(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float chance = cfg.getEvolutionBaseSuccessChance()
                - cfg.getEvolutionSuccessChanceLossPerEvolution() * beast.getEvolutions();
        // Math.max is applied last, so the configured minimum wins even if it exceeds 1. For
        // example, base 0.9, loss 0.2 and 5 evolutions gives -0.1, which is raised to the minimum.
        return Math.max(cfg.getEvolutionMinSuccessChance(), Math.min(1f, chance));
    }

    /**
     * Why this beast cannot evolve right now, or null if it can. Translation keys are returned
     * so the caller can surface them in the owner's locale.
     */
    @Nullable
    public static String getBlockReason(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        // Checks run in order and the first failure is reported, so "disabled" takes precedence
        // over a missing beast.
        if (!isEnabled()) return "server.cultivation.beast.evolve.playerMsg.disabled";
        if (!beast.hasBeast() || species == null) return "server.cultivation.beast.playerMsg.none";
        BeastSpecies next = getNextForm(species);
        if (next == null) return "server.cultivation.beast.evolve.playerMsg.finalForm";
        // The beast must have grown to the species' evolve realm.
        if (beast.getRealm().ordinal() < species.getEvolveRealm()) {
            return "server.cultivation.beast.evolve.playerMsg.realmTooLow";
        }
        return null;
    }

    /**
     * Applies a successful evolution onto the new species' role. Returns the new species
     * (for messaging).
     */
    @Nonnull
    public static BeastSpecies applySuccess(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies next) {
        // No block-reason or chance check is made here; the caller must have already passed both.
        beast.evolveInto(next.getRoleId());
        return next;
    }

    /**
     * Applies a failed evolution by demoting the growth stage (or the realm when already at
     * the early stage), if the config demotes on failure. Returns whether anything was demoted.
     */
    public static boolean applyFailure(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        if (!cfg.isEvolutionDemoteOnFail()) return false;
        // Stage ordinal 0 is treated as the early stage; above it, only the stage drops by one.
        int stage = beast.getStage().ordinal();
        if (stage > 0) {
            beast.setStage(CultivationStage.get(stage - 1));
            return true;
        }
        // Already at the early stage — demote the realm instead, settling at its peak.
        int realm = beast.getRealm().ordinal();
        if (realm > 0) {
            beast.setRealm(CultivationRealm.get(realm - 1));
            // The beast drops one realm but lands at that realm's peak stage instead of its start.
            beast.setStage(CultivationStage.PEAK);
            return true;
        }
        // At the lowest realm and stage there is nothing left to demote.
        return false;
    }
}
