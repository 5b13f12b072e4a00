/*
 * Registers five codex entries in the "self" category: races, skill tree, Dao, Life-Bound and
 * techniques. Each entry has a title, a summary and a body lambda that writes paragraphs,
 * headings, stats and notes onto a CodexPage. register() is the only entry point and calls one
 * private builder per entry, and sortOrder 100 to 500 fixes their order. Each body fetches its
 * config inside the lambda rather than at registration. The races, skill tree and Dao bodies end
 * with a line about the reading player, looked up through the page's accessor and ref.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/** The self codex entries — races, the skill tree, the Dao, Life-Bound treasures and techniques,
 *  with the numbers read from the config, plus the reader's own race, points and element. */
final class CodexSelfEntries {

    /**
     * Prefix of every translation key used here, so a key such as "races.title" resolves to KEY +
     * "races.title".
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    private CodexSelfEntries() {
    }

    /**
     * Must run once for these entries to exist in the codex, since the builders only register
     * through CultivationAPI.registerCodexEntry.
     */
    static void register() {
        races();
        skillTree();
        dao();
        lifeBound();
        techniques();
    }

    /**
     * Lists race bonuses for each PlayerRace, then names the reader's own race.
     */
    private static void races() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:races")
            .category("self").sortOrder(100)
            .title(KEY + "races.title").summary(KEY + "races.summary")
            .body(page -> {
                page.paragraph(KEY + "races.body1").heading(KEY + "races.bonuses");
                // One line per registered race, add-on races included.
                for (PlayerRace race : PlayerRace.all()) {
                    // Bonus figures come from the per-race config, so the codex shows edited
                    // values and not hard-coded ones.
                    RaceConfig cfg = Cultivation.getRaceConfig(race);
                    page.note(Text.of(KEY + "races.line")
                        .param("race", race.toMessage())
                        .param("health", CodexPage.formatNumber(cfg.getHealthBonusPercent()))
                        .param("damage", CodexPage.formatNumber(cfg.getDamageBonusPercent()))
                        .param("qi", CodexPage.formatNumber(cfg.getQiGainRatePercentBonus()))
                        .param("breakthrough", CodexPage.formatNumber(cfg.getBreakthroughDurationPercentReduction()))
                        .param("realm", CodexPathEntries.realmName(cfg.getUnlockRealm())));
                }
                // The divider separates the general rules from the reader-specific line that
                // follows.
                page.note(KEY + "races.changeNote")
                    .divider()
                    .note(Text.of(KEY + "races.you").param("race",
                        CultivationManager.getRace(page.getAccessor(), page.getRef()).toMessage()));
            })
            .build());
    }

    /**
     * Shows skill point income, the Qi cost reduction cap and the respec status, then the reader's
     * unspent points.
     */
    private static void skillTree() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:skillTree")
            .category("self").sortOrder(200)
            .title(KEY + "skillTree.title").summary(KEY + "skillTree.summary")
            .body(page -> {
                // Point counts are passed to stat() unformatted, while the percentage cap goes
                // through formatNumber and gets a "%" suffix.
                SkillTreeConfig cfg = Cultivation.getSkillTreeConfig().get();
                // The two noteIf calls use opposite conditions, so exactly one respec note
                // appears.
                page.paragraph(KEY + "skillTree.body1")
                    .heading(KEY + "skillTree.points")
                    .stat(KEY + "skillTree.pointsPerAdvancement", cfg.getPointsPerAdvancement())
                    .stat(KEY + "skillTree.pointsPerBreakthrough", cfg.getPointsPerBreakthrough())
                    .stat(KEY + "skillTree.qiCostCap",
                        CodexPage.formatNumber(cfg.getQiCostReductionCapPercent()) + "%")
                    .noteIf(cfg.isRespecEnabled(), KEY + "skillTree.respecNote")
                    .noteIf(!cfg.isRespecEnabled(), KEY + "skillTree.respecOff");

                // The component may be missing for this ref, and then the personal points line is
                // left out entirely.
                SkillTreeComponent tree = page.getAccessor().getComponent(page.getRef(),
                    SkillTreeComponent.getComponentType());
                if (tree != null) {
                    page.divider().note(Text.of(KEY + "skillTree.you").param("points", tree.getAvailablePoints()));
                }
            })
            .build());
    }

    /**
     * Shows Dao combat modifiers, optional switching costs and the path and karma notes, then the
     * reader's chosen element.
     */
    private static void dao() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dao")
            .category("self").sortOrder(300)
            .title(KEY + "dao.title").summary(KEY + "dao.summary")
            .body(page -> {
                DaoConfig cfg = Cultivation.getDaoConfig().get();
                // With the Dao disabled, the page holds only the disabled note and returns before
                // any stats or reader line.
                if (!cfg.isDaoEnabled()) {
                    page.note(KEY + "dao.disabled");
                    return;
                }
                page.paragraph(KEY + "dao.body1").paragraph(KEY + "dao.body2")
                    .heading(KEY + "dao.combat")
                    .stat(KEY + "dao.damageBonus", CodexPage.formatNumber(cfg.getDaoDamageBonusPercent()) + "%")
                    .stat(KEY + "dao.counterBonus", CodexPage.formatNumber(cfg.getDaoCounterBonusPercent()) + "%")
                    .stat(KEY + "dao.counterPenalty", CodexPage.formatNumber(cfg.getDaoCounterPenaltyPercent()) + "%")
                    .stat(KEY + "dao.woodHeal", CodexPage.formatNumber(cfg.getDaoWoodHealPercentOfDamage()) + "%")
                    .stat(KEY + "dao.balanceBonus", CodexPage.formatNumber(cfg.getBalanceBonusPercent()) + "%");
                // The switching section, heading included, only appears when switching is enabled.
                if (cfg.isDaoSwitchEnabled()) {
                    page.heading(KEY + "dao.switching")
                        .stat(KEY + "dao.switchCost", cfg.getDaoSwitchBaseQiCost())
                        .stat(KEY + "dao.switchCooldown", cfg.getDaoSwitchCooldownHours());
                }
                page.noteIf(cfg.isPathEnabled(), KEY + "dao.pathNote")
                    .noteIf(cfg.isKarmaEnabled(), KEY + "dao.karmaNote");

                // A missing component and a component with no chosen element both end up with
                // element null, and both show the "youNone" line.
                DaoComponent dao = page.getAccessor().getComponent(page.getRef(), DaoComponent.getComponentType());
                DaoElement element = dao == null ? null : dao.getChosenElement();
                // The element is shown through its own translation key, wrapped as Text, rather
                // than as a plain name.
                page.divider().note(element == null ? Text.of(KEY + "dao.youNone")
                    : Text.of(KEY + "dao.you").param("element", Text.of(element.getTranslationKey())));
            })
            .build());
    }

    /**
     * Life-Bound treasure numbers for weapon, armor and awakening; this entry has no
     * reader-specific line.
     */
    private static void lifeBound() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:lifeBound")
            .category("self").sortOrder(400)
            .title(KEY + "lifeBound.title").summary(KEY + "lifeBound.summary")
            .body(page -> {
                LifeBoundConfig cfg = Cultivation.getLifeBoundConfig().get();
                page.paragraph(KEY + "lifeBound.body1").paragraph(KEY + "lifeBound.body2")
                    .stat(KEY + "lifeBound.maxLevel", cfg.getLifeBoundMaxLevel())
                    .heading(KEY + "lifeBound.weapon")
                    .stat(KEY + "lifeBound.weaponPerLevel",
                        CodexPage.formatNumber(cfg.getLifeBoundWeaponDamagePercentPerLevel()) + "%")
                    .stat(KEY + "lifeBound.weaponMax",
                        CodexPage.formatNumber(cfg.getLifeBoundWeaponMaxDamagePercent()) + "%")
                    .heading(KEY + "lifeBound.armor")
                    .stat(KEY + "lifeBound.armorAtMax",
                        CodexPage.formatNumber(cfg.getLifeBoundArmorReductionPercentAtMaxLevel()) + "%")
                    .stat(KEY + "lifeBound.armorMax",
                        CodexPage.formatNumber(cfg.getLifeBoundArmorMaxDamageReductionPercent()) + "%")
                    .heading(KEY + "lifeBound.awakening")
                    .stat(KEY + "lifeBound.awakenedBonus",
                        CodexPage.formatNumber(cfg.getAwakenedBonusPercent()) + "%")
                    .noteIf(cfg.isLifeBoundTraitsEnabled(), KEY + "lifeBound.traitsNote")
                    .noteIf(cfg.isLifeBoundResetOnTransfer(), KEY + "lifeBound.transferNote");
            })
            .build());
    }

    /**
     * Technique presets and optional mastery XP rates, skipped entirely when techniques are off.
     */
    private static void techniques() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:techniques")
            .category("self").sortOrder(500)
            .title(KEY + "techniques.title").summary(KEY + "techniques.summary")
            .body(page -> {
                TechniqueConfig cfg = Cultivation.getTechniqueConfig().get();
                // An early return leaves only the disabled note on the page.
                if (!cfg.isTechniquesEnabled()) {
                    page.note(KEY + "techniques.disabled");
                    return;
                }
                page.paragraph(KEY + "techniques.body1")
                    .stat(KEY + "techniques.presets", CultivationAPI.getMaxTechniquePresets())
                    .noteIf(cfg.isTechniqueHotkeysEnabled(), KEY + "techniques.hotkeysNote");
                // The mastery heading, body and both XP stats are added together or not at all.
                if (cfg.isMasteryEnabled()) {
                    page.heading(KEY + "techniques.mastery")
                        .paragraph(KEY + "techniques.masteryBody")
                        .stat(KEY + "techniques.xpPerUse", cfg.getMasteryXpPerUse())
                        .stat(KEY + "techniques.xpPerQi", cfg.getMasteryXpPerQiCost());
                }
            })
            .build());
    }
}
