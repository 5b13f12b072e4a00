/*
 * Builds the world category of the cultivation codex and registers it through
 * CultivationAPI.registerCodexEntry, one entry per builder method, with ids under the cultivation
 * namespace and sort orders spaced by 100. Each entry's text comes from translation keys built on
 * the shared KEY prefix. Each entry's numbers are read from its config inside the body callback
 * rather than when the entry is built. Every body except spirit veins first checks its feature
 * switch and, when that is off, shows a single disabled note and nothing else. The spirit-sense
 * body also looks up the viewer's cultivation component and effective realm through the page's
 * accessor and ref to add a personal note.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/** The world codex entries — spirit veins, spirit sense, formations, dwellings, sects, wars and duels,
 *  with the numbers read from the config, plus a personalised line under the spirit-sense entry
 *  showing what <em>your</em> sense reaches. */
final class CodexWorldEntries {

    /**
     * Ends in a dot so every key is formed as KEY plus "section.field", for example KEY +
     * "wars.title".
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * Private so the class cannot be instantiated; everything is reached through the static
     * register method.
     */
    private CodexWorldEntries() {
    }

    /**
     * Runs each of the seven entry builders once, in the same order as their sort orders 100 to
     * 700.
     */
    static void register() {
        spiritVeins();
        spiritSense();
        formations();
        dwelling();
        sects();
        wars();
        duels();
    }

    /**
     * Covers the three vein tiers (normal, rich, dragon) and has no enabled check, so its full
     * page is built whenever the body runs.
     */
    private static void spiritVeins() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritVeins")
            .category("world").sortOrder(100)
            .title(KEY + "spiritVeins.title").summary(KEY + "spiritVeins.summary")
            .body(page -> {
                // Fetched through get() inside the body, not at registration, so the stats come
                // from whatever config get() returns when the page is built.
                SpiritVeinConfig cfg = Cultivation.getSpiritVeinConfig().get();
                // Qi pools go through range(), chances through formatPercent, and the regen
                // multipliers and per-second rates are passed to stat unformatted. The final
                // evil-qi chance comes from the Dao config, not the spirit vein config.
                page.paragraph(KEY + "spiritVeins.body1").paragraph(KEY + "spiritVeins.body2")
                    .heading(KEY + "spiritVeins.tiers")
                    .stat(KEY + "spiritVeins.normalPool",
                        range(cfg.getSpiritVeinMinQi(), cfg.getSpiritVeinMaxQi()))
                    .stat(KEY + "spiritVeins.richPool",
                        range(cfg.getSpiritVeinRichMinQi(), cfg.getSpiritVeinRichMaxQi()))
                    .stat(KEY + "spiritVeins.richChance",
                        CodexPage.formatPercent(cfg.getSpiritVeinRichChance()))
                    .stat(KEY + "spiritVeins.richRegen", cfg.getSpiritVeinRichRegenMultiplier())
                    .stat(KEY + "spiritVeins.dragonPool",
                        range(cfg.getSpiritVeinDragonMinQi(), cfg.getSpiritVeinDragonMaxQi()))
                    .stat(KEY + "spiritVeins.dragonChance",
                        CodexPage.formatPercent(cfg.getSpiritVeinDragonChance()))
                    .stat(KEY + "spiritVeins.dragonRegen",
                        cfg.getSpiritVeinDragonRegenMultiplier())
                    .heading(KEY + "spiritVeins.flow").paragraph(KEY + "spiritVeins.flowBody")
                    .stat(KEY + "spiritVeins.regenPerSecond", cfg.getSpiritVeinRegenPerSecond())
                    .stat(KEY + "spiritVeins.drainPerSecond", cfg.getSpiritVeinDrainPerSecond())
                    .note(KEY + "spiritVeins.drainNote")
                    .heading(KEY + "spiritVeins.alignment")
                    .paragraph(KEY + "spiritVeins.alignmentBody")
                    .stat(KEY + "spiritVeins.evilChance", CodexPage.formatPercent(
                        Cultivation.getDaoConfig().get().getChunkEvilQiChance()));
            })
            .build());
    }

    /**
     * Gives the general spirit-sense rules and, below a divider, a note with what the viewing
     * cultivator's own sense reaches.
     */
    private static void spiritSense() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritSense")
            .category("world").sortOrder(200)
            .title(KEY + "spiritSense.title").summary(KEY + "spiritSense.summary")
            .body(page -> {
                SpiritVeinConfig cfg = Cultivation.getSpiritVeinConfig().get();
                if (!cfg.isSpiritSenseEnabled()) {
                    page.note(KEY + "spiritSense.disabled");
                    return;
                }
                // The config stores realms as integers; get() turns them into realms for display,
                // and the same integers are compared with realm ordinals further down.
                CultivationRealm unlock = CultivationRealm.get(cfg.getSpiritSenseMinRealm());
                CultivationRealm precise = CultivationRealm.get(cfg.getSpiritSensePreciseMinRealm());
                // Full-width span when the radius hits its cap: the radius on each side plus the
                // centre chunk, so a max radius of 3 gives 3 * 2 + 1 = 7, shown as "7x7".
                int maxSpan = cfg.getSpiritSenseMaxRadiusChunks() * 2 + 1;
                page.paragraph(KEY + "spiritSense.body1").paragraph(KEY + "spiritSense.body2")
                    .heading(KEY + "spiritSense.reach")
                    .stat(KEY + "spiritSense.unlockRealm", Text.of(unlock.getTranslationKey()))
                    .stat(KEY + "spiritSense.preciseRealm", Text.of(precise.getTranslationKey()))
                    .stat(KEY + "spiritSense.perRealm", cfg.getSpiritSenseRadiusPerRealm())
                    .stat(KEY + "spiritSense.maxSpan", maxSpan + "x" + maxSpan)
                    .paragraph(KEY + "spiritSense.reachBody")
                    .heading(KEY + "spiritSense.aura").paragraph(KEY + "spiritSense.auraBody")
                    .note(KEY + "spiritSense.toggleNote");

                // When the viewer has no cultivation component, the body returns here, so the page
                // keeps the general text but gets no divider and no personal note.
                CultivationComponent cultivation =
                    CultivationAPI.getCultivationComponent(page.getAccessor(), page.getRef());
                if (cultivation == null) {
                    return;
                }
                CultivationRealm current =
                    CultivationManager.getEffectiveRealm(page.getAccessor(), page.getRef(), cultivation);
                // A viewer with no effective realm counts as ordinal 0, which is locked whenever
                // the unlock realm is above 0.
                int ordinal = current == null ? 0 : current.ordinal();
                // Sits between the general rules and the personal note and is only added once a
                // component was found.
                page.divider();
                // Locked when the viewer's ordinal is below the unlock realm; the note names the
                // unlock realm so the player knows what to reach.
                if (ordinal < cfg.getSpiritSenseMinRealm()) {
                    page.note(Text.of(KEY + "spiritSense.youLocked").param("realm",
                        Text.of(unlock.getTranslationKey())));
                } else {
                    // Chunk span the sense reaches: radius clamped to the max, doubled plus the centre chunk.
                    int span = Math.max(0, Math.min(cfg.getSpiritSenseMaxRadiusChunks(),
                        (ordinal - cfg.getSpiritSenseMinRealm()) * cfg.getSpiritSenseRadiusPerRealm())) * 2 + 1;
                    // Worked case with unlock realm 2, 1 chunk per realm and a max radius of 4:
                    // ordinal 5 gives (5 - 2) * 1 = 3, span 7x7; ordinal 9 gives 7, clamped to 4,
                    // span 9x9; ordinal 2 gives 1x1. The vague or precise wording depends only on
                    // whether the ordinal reaches the precise realm, and the span is the same
                    // either way.
                    page.note(Text.of(ordinal >= cfg.getSpiritSensePreciseMinRealm()
                        ? KEY + "spiritSense.youPrecise" : KEY + "spiritSense.youVague")
                        .param("span", span + "x" + span));
                }
            })
            .build());
    }

    /**
     * Describes the three formation kinds (gathering, warding, trapping), each with its own radius
     * shown under the same "formations.radius" label, followed by the per-controller limit.
     */
    private static void formations() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:formations")
            .category("world").sortOrder(300)
            .title(KEY + "formations.title").summary(KEY + "formations.summary")
            .body(page -> {
                // Read at render time like the other entries; when formations are off, only the
                // disabled note is shown.
                FormationConfig cfg = Cultivation.getFormationConfig().get();
                if (!cfg.isFormationsEnabled()) {
                    page.note(KEY + "formations.disabled");
                    return;
                }
                // Trap damage is already stored as a percent of max health, so it is passed
                // through formatNumber with a literal "%" added rather than through formatPercent.
                // The two lethal and non-lethal noteIf calls test opposite conditions, so exactly
                // one of them appears.
                page.paragraph(KEY + "formations.body1")
                    .heading(KEY + "formations.gathering")
                    .paragraph(KEY + "formations.gatheringBody")
                    .stat(KEY + "formations.radius", cfg.getQiGatheringRadiusChunks())
                    .stat(KEY + "formations.gatheringMultiplier", cfg.getQiGatheringRegenMultiplier())
                    .noteIf(cfg.isQiGatheringBenefitsEveryone(), KEY + "formations.gatheringOpen")
                    .heading(KEY + "formations.warding")
                    .paragraph(KEY + "formations.wardingBody")
                    .stat(KEY + "formations.radius", cfg.getWardingRadiusChunks())
                    .stat(KEY + "formations.wardingMultiplier",
                        cfg.getWardingOutsiderRegenMultiplier())
                    .heading(KEY + "formations.trapping")
                    .paragraph(KEY + "formations.trappingBody")
                    .stat(KEY + "formations.radius", cfg.getTrappingRadiusChunks())
                    .stat(KEY + "formations.trapInterval", cfg.getTrappingIntervalSeconds())
                    .stat(KEY + "formations.trapDamage",
                        CodexPage.formatNumber(cfg.getTrappingDamagePercentOfMaxHealth())
                            + "%")
                    .noteIf(cfg.isTrappingLethal(), KEY + "formations.trapLethal")
                    .noteIf(!cfg.isTrappingLethal(), KEY + "formations.trapNonLethal")
                    .divider()
                    .stat(KEY + "formations.maxPerController",
                        cfg.getMaxFormationsPerController());
            })
            .build());
    }

    /**
     * The claiming and spirit-spring sections are always shown while dwellings are enabled; the
     * upkeep and seclusion sections are appended only when their own switches are on.
     */
    private static void dwelling() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dwelling")
            .category("world").sortOrder(400)
            .title(KEY + "dwelling.title").summary(KEY + "dwelling.summary")
            .body(page -> {
                // With dwellings disabled, only the disabled note is shown, whatever the upkeep
                // and seclusion switches say.
                DwellingConfig cfg = Cultivation.getDwellingConfig().get();
                if (!cfg.isDwellingsEnabled()) {
                    page.note(KEY + "dwelling.disabled");
                    return;
                }
                page.paragraph(KEY + "dwelling.body1")
                    .heading(KEY + "dwelling.claiming")
                    .paragraph(KEY + "dwelling.claimingBody")
                    .stat(KEY + "dwelling.radius", cfg.getDwellingRadiusChunks())
                    .stat(KEY + "dwelling.ownerRegen", cfg.getDwellingOwnerRegenMultiplier())
                    .stat(KEY + "dwelling.outsiderRegen",
                        cfg.getDwellingOutsiderRegenMultiplier())
                    .heading(KEY + "dwelling.spring")
                    .paragraph(KEY + "dwelling.springBody")
                    .stat(KEY + "dwelling.springPerHour", cfg.getSpringQiPerHour())
                    .stat(KEY + "dwelling.springRich", cfg.getSpringRichVeinMultiplier())
                    .stat(KEY + "dwelling.springDragon", cfg.getSpringDragonVeinMultiplier())
                    .stat(KEY + "dwelling.springCap", cfg.getSpringPoolBaseCap())
                    .stat(KEY + "dwelling.springCapPerRealm", cfg.getSpringPoolCapPerRealm())
                    .note(KEY + "dwelling.springNote");
                // Upkeep figures are given in hours: free hours at the start, the most hours that
                // can be banked, and the grace period.
                if (cfg.isUpkeepEnabled()) {
                    page.heading(KEY + "dwelling.upkeep")
                        .paragraph(KEY + "dwelling.upkeepBody")
                        .stat(KEY + "dwelling.upkeepFree", cfg.getUpkeepInitialFreeHours())
                        .stat(KEY + "dwelling.upkeepBanked", cfg.getUpkeepMaxBankedHours())
                        .stat(KEY + "dwelling.upkeepGrace", cfg.getUpkeepGraceHours());
                }
                // Added after upkeep, so when both are enabled seclusion is the last section on
                // the page.
                if (cfg.isSeclusionEnabled()) {
                    page.heading(KEY + "dwelling.seclusion")
                        .paragraph(KEY + "dwelling.seclusionBody")
                        .stat(KEY + "dwelling.seclusionPerHour", cfg.getSeclusionQiPerHour())
                        .stat(KEY + "dwelling.seclusionMax", cfg.getSeclusionMaxHours());
                }
            })
            .build());
    }

    /**
     * Covers the sect hall requirements and qi bonuses, then membership limits, with an extra note
     * only when inscriptions are enabled.
     */
    private static void sects() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:sects")
            .category("world").sortOrder(500)
            .title(KEY + "sects.title").summary(KEY + "sects.summary")
            .body(page -> {
                // When sects are off, only the disabled note is shown.
                SectConfig cfg = Cultivation.getSectConfig().get();
                if (!cfg.isSectsEnabled()) {
                    page.note(KEY + "sects.disabled");
                    return;
                }
                // The hall's minimum vein tier is shown as a raw number, while the rich and dragon
                // hall bonuses are stored percentages printed with formatNumber plus a literal
                // "%".
                page.paragraph(KEY + "sects.body1").paragraph(KEY + "sects.body2")
                    .heading(KEY + "sects.hall")
                    .paragraph(KEY + "sects.hallBody")
                    .stat(KEY + "sects.hallMinTier", cfg.getSectHallMinVeinTier())
                    .stat(KEY + "sects.richBonus",
                        CodexPage.formatNumber(cfg.getSectQiBonusPercentRichHall()) + "%")
                    .stat(KEY + "sects.dragonBonus",
                        CodexPage.formatNumber(cfg.getSectQiBonusPercentDragonHall()) + "%")
                    .heading(KEY + "sects.membership")
                    .stat(KEY + "sects.maxMembers", cfg.getSectMaxMembers())
                    .stat(KEY + "sects.inviteExpiry", cfg.getSectInviteExpirySeconds())
                    .paragraph(KEY + "sects.membershipBody")
                    .noteIf(cfg.isSectInscriptionEnabled(), KEY + "sects.inscriptionNote");
            })
            .build());
    }

    /**
     * Lists the siege timings in seconds, plus a cooldown in hours, and adds a note only when the
     * defender must be online.
     */
    private static void wars() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:wars")
            .category("world").sortOrder(600)
            .title(KEY + "wars.title").summary(KEY + "wars.summary")
            .body(page -> {
                // When wars are off, only the disabled note is shown.
                WarConfig cfg = Cultivation.getWarConfig().get();
                if (!cfg.isWarsEnabled()) {
                    page.note(KEY + "wars.disabled");
                    return;
                }
                page.paragraph(KEY + "wars.body1").paragraph(KEY + "wars.body2")
                    .heading(KEY + "wars.siege")
                    .stat(KEY + "wars.holdSeconds", cfg.getWarRequiredHoldSeconds())
                    .stat(KEY + "wars.window", cfg.getWarWindowSeconds())
                    .stat(KEY + "wars.grace", cfg.getWarDefenderGraceSeconds())
                    .stat(KEY + "wars.cooldown", cfg.getWarCooldownHours())
                    .noteIf(cfg.isWarRequiresDefenderOnline(), KEY + "wars.onlineNote");
            })
            .build());
    }

    /**
     * Lists the duel limits: the maximum wager, the challenge expiry and the maximum duration in
     * seconds. The PvP note appears only when duels override the world's PvP setting.
     */
    private static void duels() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:duels")
            .category("world").sortOrder(700)
            .title(KEY + "duels.title").summary(KEY + "duels.summary")
            .body(page -> {
                // When duels are off, only the disabled note is shown.
                DuelConfig cfg = Cultivation.getDuelConfig().get();
                if (!cfg.isDuelsEnabled()) {
                    page.note(KEY + "duels.disabled");
                    return;
                }
                page.paragraph(KEY + "duels.body1")
                    .heading(KEY + "duels.rules")
                    .stat(KEY + "duels.maxWager", cfg.getDuelMaxWager())
                    .stat(KEY + "duels.expiry", cfg.getDuelChallengeExpirySeconds())
                    .stat(KEY + "duels.maxDuration", cfg.getDuelMaxDurationSeconds())
                    .paragraph(KEY + "duels.rulesBody")
                    .noteIf(cfg.isDuelOverridesWorldPvp(), KEY + "duels.pvpNote");
            })
            .build());
    }

    /** {@code "lo - hi"} — both ends of the range, formatted. */
    private static String range(float lo, float hi) {
        // Each end goes through formatNumber separately, so a range of 50 to 200 becomes
        // formatNumber(50) + " - " + formatNumber(200); the ends are not reordered or checked.
        return CodexPage.formatNumber(lo) + " - " + CodexPage.formatNumber(hi);
    }
}
