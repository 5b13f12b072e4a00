/*
 * Registers the four codex entries of the craft category through CultivationAPI: spirit cores,
 * pills, refinement and manuals, with sortOrder 100 to 400. Each entry's body is a callback that
 * reads its config section when it runs and chains paragraph, heading, stat, recipe and note calls
 * onto the page. All text is given as translation keys under one shared prefix, and the stat
 * values come from the config. When their feature is switched off, refinement and manuals show
 * only a single disabled note instead of their stats.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;

/** The craft codex entries — spirit cores, pills (with their recipes), weapon refinement and
 *  manuals, with the numbers read from the config. */
final class CodexCraftEntries {

    /**
     * Shared prefix for every translation key here. Each key is this prefix plus a section and a
     * name, e.g. KEY + "pills.duration".
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * The class only holds static registration methods, so the private constructor keeps it from
     * being instantiated.
     */
    private CodexCraftEntries() {
    }

    /**
     * Registers each craft entry once. Every registrar builds one entry with its own cultivation:
     * id and sortOrder.
     */
    static void register() {
        spiritCores();
        pills();
        refinement();
        manuals();
    }

    private static void spiritCores() {
        // sortOrder 100 is the lowest of the four craft entries here, so spirit cores lead the
        // category.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritCores")
            .category("craft").sortOrder(100)
            .title(KEY + "spiritCores.title").summary(KEY + "spiritCores.summary")
            .body(page -> {
                // The config is fetched inside the callback rather than at registration, so the Qi
                // values shown are those the config holds when the body is built.
                SpiritCoreConfig cfg = Cultivation.getSpiritCoreConfig().get();
                // The three core grades and the meditation multiplier are passed as raw numbers.
                // Only the refinement page below formats values as percentages.
                page.paragraph(KEY + "spiritCores.body1")
                    .heading(KEY + "spiritCores.grades")
                    .stat(KEY + "spiritCores.spirit", cfg.getSpiritCoreQiValue())
                    .stat(KEY + "spiritCores.profound", cfg.getProfoundCoreQiValue())
                    .stat(KEY + "spiritCores.divine", cfg.getDivineCoreQiValue())
                    .stat(KEY + "spiritCores.meditationBonus", cfg.getMeditationCoreBonusMultiplier())
                    .note(KEY + "spiritCores.beastNote");
            })
            .build());
    }

    private static void pills() {
        // Each pill gets a heading, its stats, then a recipe row named by the pill's item id, so
        // one page covers all three pills.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:pills")
            .category("craft").sortOrder(200)
            .title(KEY + "pills.title").summary(KEY + "pills.summary")
            .body(page -> {
                AlchemyConfig cfg = Cultivation.getAlchemyConfig().get();
                // The same "pills.duration" label is used under both the Qi Gathering and the
                // Clarity headings, each time with that pill's own duration value.
                page.paragraph(KEY + "pills.body1")
                    .heading(KEY + "pills.qiGathering")
                    .stat(KEY + "pills.gainMultiplier", cfg.getQiPillGainMultiplier())
                    .stat(KEY + "pills.duration", cfg.getQiPillDurationSeconds())
                    .recipe("Cultivation_QiGatheringPill")
                    .heading(KEY + "pills.clarity")
                    .stat(KEY + "pills.ritualMultiplier", cfg.getClarityPillRitualSpeedMultiplier())
                    .stat(KEY + "pills.duration", cfg.getClarityPillDurationSeconds())
                    .recipe("Cultivation_ClarityPill")
                    .heading(KEY + "pills.ward")
                    .stat(KEY + "pills.wardCharges", cfg.getWardPillShieldCharges())
                    .stat(KEY + "pills.wardMaxCharges", cfg.getWardPillMaxStoredCharges())
                    .recipe("Cultivation_TribulationWardPill");
            })
            .build());
    }

    private static void refinement() {
        // sortOrder 300 places refinement between the pills and the manuals.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:refinement")
            .category("craft").sortOrder(300)
            .title(KEY + "refinement.title").summary(KEY + "refinement.summary")
            .body(page -> {
                RefinementConfig cfg = Cultivation.getRefinementConfig().get();
                // With refinement off, the page holds only the disabled note, and the return skips
                // every stat below it.
                if (!cfg.isRefinementEnabled()) {
                    page.note(KEY + "refinement.disabled");
                    return;
                }
                // Chance values go through formatPercent. The damage bonus is formatted as a plain
                // number with "%" appended. The unlock realm is shown through
                // CodexPathEntries.realmName, so a name that matches no realm displays as the
                // first realm.
                page.paragraph(KEY + "refinement.body1").paragraph(KEY + "refinement.body2")
                    .stat(KEY + "refinement.unlockRealm", CodexPathEntries.realmName(cfg.getRefinementUnlockRealm()))
                    .stat(KEY + "refinement.maxTier", cfg.getRefinementMaxTier())
                    .heading(KEY + "refinement.cost")
                    .stat(KEY + "refinement.baseQiCost", cfg.getRefinementBaseQiCost())
                    .stat(KEY + "refinement.qiCostMultiplier", cfg.getRefinementQiCostTierMultiplier())
                    .stat(KEY + "refinement.baseDuration", cfg.getRefinementBaseDurationSeconds())
                    .stat(KEY + "refinement.durationPerTier", cfg.getRefinementDurationSecondsPerTier())
                    .heading(KEY + "refinement.odds")
                    .stat(KEY + "refinement.baseChance", CodexPage.formatPercent(cfg.getRefinementBaseSuccessChance()))
                    .stat(KEY + "refinement.chanceLoss", CodexPage.formatPercent(cfg.getRefinementSuccessChanceLossPerTier()))
                    .stat(KEY + "refinement.minChance", CodexPage.formatPercent(cfg.getRefinementMinSuccessChance()))
                    .stat(KEY + "refinement.damagePerTier",
                        CodexPage.formatNumber(cfg.getRefinementDamageBonusPercentPerTier()) + "%")
                    .noteIf(cfg.isRefinementDestroyOnFail(), KEY + "refinement.destroyNote");
                // A demote tier of zero or below is left off the page, and only a positive tier
                // such as 3 is listed. It is appended after the optional destroy note, at the end
                // of the odds section.
                if (cfg.getRefinementDemoteOnFailFromTier() > 0) {
                    page.stat(KEY + "refinement.demoteFromTier", cfg.getRefinementDemoteOnFailFromTier());
                }
            })
            .build());
    }

    private static void manuals() {
        // sortOrder 400 makes manuals the last craft entry.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:manuals")
            .category("craft").sortOrder(400)
            .title(KEY + "manuals.title").summary(KEY + "manuals.summary")
            .body(page -> {
                ManualConfig cfg = Cultivation.getManualConfig().get();
                // With manuals off, only the disabled note appears.
                if (!cfg.isManualsEnabled()) {
                    page.note(KEY + "manuals.disabled");
                    return;
                }
                // The two notes test opposite values of the same flag, so exactly one of them is
                // shown: consumed or kept.
                page.paragraph(KEY + "manuals.body1").paragraph(KEY + "manuals.body2")
                    .noteIf(cfg.isManualConsumedOnUse(), KEY + "manuals.consumedNote")
                    .noteIf(!cfg.isManualConsumedOnUse(), KEY + "manuals.keptNote");
            })
            .build());
    }
}
