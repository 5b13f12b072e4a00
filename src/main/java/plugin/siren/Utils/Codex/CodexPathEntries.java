/*
 * Registers the four codex entries of the path category: realms, meditation, rituals and partnered
 * cultivation. Each entry has a body callback that reads its config when it runs and writes
 * translated paragraphs, headings and stats onto the page. The realms entry lists every
 * CultivationRealm with its position on the ladder. When the reading entity has a cultivation
 * component, that entry also ends with the reader's own realm and stage. Rituals and partner turn
 * whole page sections on or off by config flags. realmName turns a configured realm name into a
 * display message and is also used by the craft entries.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/** The path codex entries — realms, meditation, advancement and breakthrough rituals, and partnered
 *  cultivation, with the numbers read from the config, plus the reader's own realm and stage. */
final class CodexPathEntries {

    /**
     * This is the same prefix as in CodexCraftEntries, so both sets of entries share one
     * translation namespace.
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    private CodexPathEntries() {
    }

    /**
     * Registers each path entry once. Every registrar builds one entry with its own cultivation:
     * id and sortOrder.
     */
    static void register() {
        realms();
        meditation();
        rituals();
        partner();
    }

    private static void realms() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:realms")
            .category("path").sortOrder(100)
            .title(KEY + "realms.title").summary(KEY + "realms.summary")
            .body(page -> {
                // Two configs feed this page: cultivation for the per-level rewards and the skill
                // tree for the points gained per advancement and per breakthrough.
                CultivationConfig cfg = Cultivation.getCultivationConfig().get();
                SkillTreeConfig tree = Cultivation.getSkillTreeConfig().get();
                page.paragraph(KEY + "realms.body1").paragraph(KEY + "realms.body2")
                    .heading(KEY + "realms.ladder");
                CultivationRealm[] realms = CultivationRealm.values();
                // Each realm's stat shows its one-based position over the total; with five realms,
                // index 2 reads "3 / 5".
                for (int i = 0; i < realms.length; i++) {
                    page.stat(realms[i].getTranslationKey(), (i + 1) + " / " + realms.length);
                }
                // The damage value is formatted as a number with "%" appended, while the other
                // reward values are passed raw.
                page.heading(KEY + "realms.rewards")
                    .stat(KEY + "realms.baseQi", cfg.getBaseQiRequirement())
                    .stat(KEY + "realms.healthPerLevel", cfg.getHealthPerLevel())
                    .stat(KEY + "realms.damagePerLevel",
                        CodexPage.formatNumber(cfg.getDamagePercentPerLevel()) + "%")
                    .stat(KEY + "realms.pointsPerAdvancement", tree.getPointsPerAdvancement())
                    .stat(KEY + "realms.pointsPerBreakthrough", tree.getPointsPerBreakthrough());

                // The component is looked up for the entity the page is built for, which is the
                // page's own accessor and ref.
                CultivationComponent cultivation =
                    CultivationAPI.getCultivationComponent(page.getAccessor(), page.getRef());
                // A reader without a cultivation component sees the entry end after the rewards,
                // with no divider or personal note.
                if (cultivation == null) {
                    return;
                }
                // The labels come from CultivationManager rather than raw enum keys, and it is
                // given the accessor and ref as well as the component.
                page.divider().note(Text.of(KEY + "realms.you")
                    .param("realm", CultivationManager.getRankLabel(page.getAccessor(), page.getRef(), cultivation))
                    .param("stage", CultivationManager.getSubRankLabel(page.getAccessor(), page.getRef(), cultivation)));
            })
            .build());
    }

    private static void meditation() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:meditation")
            .category("path").sortOrder(200)
            .title(KEY + "meditation.title").summary(KEY + "meditation.summary")
            .body(page -> {
                // Only the movement threshold comes from the spirit-vein config; the rest of the
                // page is fixed text.
                SpiritVeinConfig cfg = Cultivation.getSpiritVeinConfig().get();
                page.paragraph(KEY + "meditation.body1").paragraph(KEY + "meditation.body2")
                    .heading(KEY + "meditation.stillness")
                    .paragraph(KEY + "meditation.stillnessBody")
                    .stat(KEY + "meditation.moveThreshold", cfg.getMeditationMovementCancelThreshold())
                    .note(KEY + "meditation.veinNote");
            })
            .build());
    }

    private static void rituals() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:rituals")
            .category("path").sortOrder(300)
            .title(KEY + "rituals.title").summary(KEY + "rituals.summary")
            .body(page -> {
                // Advancement and breakthrough reuse the same two stat labels under separate
                // headings, each with its own config value.
                BreakthroughConfig cfg = Cultivation.getBreakthroughConfig().get();
                page.paragraph(KEY + "rituals.body1")
                    .heading(KEY + "rituals.advancement")
                    .paragraph(KEY + "rituals.advancementBody")
                    .stat(KEY + "rituals.baseSeconds", cfg.getAdvancementBaseSeconds())
                    .stat(KEY + "rituals.minChunkQi", cfg.getAdvancementMinChunkQi())
                    .heading(KEY + "rituals.breakthrough")
                    .paragraph(KEY + "rituals.breakthroughBody")
                    .stat(KEY + "rituals.baseSeconds", cfg.getBreakthroughBaseSeconds())
                    .stat(KEY + "rituals.minChunkQi", cfg.getBreakthroughMinChunkQi())
                    .note(KEY + "rituals.interruptNote")
                    .heading(KEY + "rituals.tribulation");
                // The tribulation heading is always shown. When tribulation is off, the section
                // below it collapses into a single off note.
                if (cfg.isTribulationEnabled()) {
                    page.paragraph(KEY + "rituals.tribulationBody")
                        .stat(KEY + "rituals.strikeInterval", cfg.getTribulationStrikeIntervalSeconds())
                        .stat(KEY + "rituals.strikeDamage",
                            CodexPage.formatNumber(cfg.getTribulationDamagePercentOfMaxHealth()) + "%")
                        .noteIf(cfg.isAdvancementTribulationEnabled(), KEY + "rituals.advancementTribulation")
                        .noteIf(cfg.isTribulationLethal(), KEY + "rituals.tribulationLethal")
                        .noteIf(!cfg.isTribulationLethal(), KEY + "rituals.tribulationNonLethal");
                } else {
                    page.note(KEY + "rituals.tribulationOff");
                }
                // The heart-devil section follows the same pattern: the heading is always shown,
                // followed either by its body with optional notes or by a single off note.
                page.heading(KEY + "rituals.heartDevil");
                if (cfg.isHeartDevilEnabled()) {
                    page.paragraph(KEY + "rituals.heartDevilBody")
                        .noteIf(cfg.isHeartDevilOnAdvancement(), KEY + "rituals.heartDevilOnAdvancement")
                        .noteIf(cfg.isHeartDevilDeviationDemotes(), KEY + "rituals.heartDevilDemotes");
                } else {
                    page.note(KEY + "rituals.heartDevilOff");
                }
            })
            .build());
    }

    private static void partner() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:partner")
            .category("path").sortOrder(400)
            .title(KEY + "partner.title").summary(KEY + "partner.summary")
            .body(page -> {
                PartnerConfig cfg = Cultivation.getPartnerConfig().get();
                // With partnered cultivation off, the page shows only the disabled note and none
                // of the stats.
                if (!cfg.isPartneredCultivationEnabled()) {
                    page.note(KEY + "partner.disabled");
                    return;
                }
                // The needsMarriage note appears only when Cultivation.ifMarriage() returns false.
                // The unlock realm goes through realmName.
                page.paragraph(KEY + "partner.body1")
                    .stat(KEY + "partner.radius", cfg.getPartnerRadiusBlocks())
                    .stat(KEY + "partner.qiMultiplier", cfg.getPartnerQiMultiplier())
                    .stat(KEY + "partner.unlockRealm", realmName(cfg.getPartnerUnlockRealm()))
                    .noteIf(cfg.isPartnerConvergenceEnabled(), KEY + "partner.convergenceNote")
                    .noteIf(!Cultivation.ifMarriage(), KEY + "partner.needsMarriage");
            })
            .build());
    }

    /** The realm a configured unlock-realm name gates on; a name that is no realm gates nothing (the first realm). */
    static Message realmName(String name) {
        // realmName is used by the partner page here and by the refinement page in
        // CodexCraftEntries to display a configured unlock realm.
        CultivationRealm realm = CultivationRealm.fromName(name);
        return Text.of((realm != null ? realm : CultivationRealm.get(0)).getTranslationKey());
    }
}
