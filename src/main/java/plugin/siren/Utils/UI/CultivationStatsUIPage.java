/*
 * Builds the overview page for one player entity from its components and the loaded configs. It
 * shows realm and stage, Qi progress, global level, health and damage bonuses, the Body Tempering
 * section, meditation and breakthrough or advancement status. The nav bar is appended first. The
 * method returns right after the nav bar when the entity has no CultivationComponent, so the stat
 * labels keep whatever the document holds. Events are only forwarded as a nav key to
 * CultivationNav.open.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.Text;

/**
 * The player's own Cultivation overview: their realm, the Qi toward the next stage, the derived
 * modifiers, breakthrough state, and the tempering progress shown when Body Tempering is enabled.
 *
 * <p>Everything is read live from components at build time.
 */
public class CultivationStatsUIPage extends InteractiveCustomUIPage<CultivationStatsUIPage.StatsEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationStatsPage.ui";

    /**
     * The codec passed here decodes each event's data into a StatsEventData for handleDataEvent.
     */
    public CultivationStatsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, StatsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav bar needs a valid player; without one the stats are still filled in.
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, CultivationNav.OVERVIEW, palette);
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without cultivation data nothing below runs, including the tempering section, so it is
        // neither filled nor hidden.
        if (cultivation == null) {
            return;
        }

        // The config is read once per build and is only used for the health-per-level value.
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        int level = CultivationManager.getGlobalLevel(store, ref, cultivation);

        commandBuilder.set("#RealmLabel.TextSpans", Text.of("server.customUI.cultivation.stats.realm")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation)));

        // At the cap there is no next stage to accumulate toward, so no progress is shown.
        if (CultivationManager.isMaxLevel(store, ref, cultivation)) {
            commandBuilder.set("#QiLabel.Text", Text.of("server.customUI.cultivation.stats.qiMax"));
        } else {
            float qi = CultivationManager.getQi(store, ref, cultivation);
            // The requirement is truncated to an int before use, so a requirement below 1 becomes
            // 0 and shows 0 percent. Example: qi 150 and required 400 give 150 / 400 * 100 = 37.5,
            // which rounds to 38.
            int required = (int) CultivationManager.getQiRequiredForNext(store, ref, cultivation);
            // Guarded against a zero requirement to avoid dividing by zero.
            int percent = required <= 0 ? 0 : Math.round(qi / required * 100.0f);
            commandBuilder.set("#QiLabel.TextSpans", Text.of("server.customUI.cultivation.stats.qi")
                    .param("qi", (int) qi)
                    .param("required", required)
                    .param("percent", percent));
        }

        commandBuilder.set("#LevelLabel.TextSpans", Text.of("server.customUI.cultivation.stats.level")
                .param("level", level));

        // The progression health bonus, from the config's health per level.
        float healthBonus = CultivationManager.getProgressionHealthBonus(store, ref, cultivation, config.getHealthPerLevel());
        commandBuilder.set("#HealthLabel.TextSpans", Text.of("server.customUI.cultivation.stats.health")
                .param("bonus", (int) healthBonus));

        // The multiplier is turned into a bonus percent, e.g. 1.25 becomes 25. A multiplier below
        // 1 shows a negative value.
        float damagePercent = (CultivationManager.getDamageMultiplier(store, ref, cultivation) - 1.0f) * 100.0f;
        commandBuilder.set("#DamageLabel.TextSpans", Text.of("server.customUI.cultivation.stats.damage")
                .param("percent", Math.round(damagePercent)));

        buildTemperingSection(commandBuilder, store, ref);

        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing state component counts as not meditating, and below as no attempt in progress.
        boolean meditating = state != null && state.isMeditating();
        commandBuilder.set("#MeditatingLabel.Text", Text.of(meditating
                ? "server.customUI.cultivation.stats.meditatingYes"
                : "server.customUI.cultivation.stats.meditatingNo"));

        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
        // Only one message is set. An attempt in progress outranks a ready state, and a
        // breakthrough outranks an advancement. Example: 12 of 30 seconds shows 40 percent, with
        // the configured minimum chunk Qi alongside.
        if (state != null && state.isBreakthroughAttempting()) {
            float required = CultivationManager.getBreakthroughDurationSeconds(store, ref, cultivation);
            float progress = state.getBreakthroughProgressSeconds();
            int percent = required <= 0.0f ? 0 : Math.round(progress / required * 100.0f);
            commandBuilder.set("#BreakthroughLabel.TextSpans", Text.of("server.customUI.cultivation.stats.breakthroughProgress")
                    .param("percent", percent)
                    .param("minQi", (int) breakthroughConfig.getBreakthroughMinChunkQi()));
        } else if (state != null && state.isAdvancementAttempting()) {
            float required = CultivationManager.getAdvancementDurationSeconds(store, ref, cultivation);
            float progress = state.getAdvancementProgressSeconds();
            int percent = required <= 0.0f ? 0 : Math.round(progress / required * 100.0f);
            commandBuilder.set("#BreakthroughLabel.TextSpans", Text.of("server.customUI.cultivation.stats.advancementProgress")
                    .param("percent", percent)
                    .param("minQi", (int) breakthroughConfig.getAdvancementMinChunkQi()));
        } else if (CultivationManager.isReadyForBreakthrough(store, ref, cultivation)) {
            commandBuilder.set("#BreakthroughLabel.Text", Text.of("server.customUI.cultivation.stats.readyBreakthrough"));
        } else if (CultivationManager.isReadyForAdvancement(store, ref, cultivation)) {
            commandBuilder.set("#BreakthroughLabel.Text", Text.of("server.customUI.cultivation.stats.readyAdvancement"));
        } else {
            // With nothing to report, the label is cleared so no stale text remains.
            commandBuilder.set("#BreakthroughLabel.Text", "");
        }
    }

    /**
     * Fills the tempering labels, or hides the whole section when the entity has no tempering
     * component or Body Tempering is turned off.
     */
    private static void buildTemperingSection(@Nonnull UICommandBuilder commandBuilder,
                                              @Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref) {
        BodyTemperingComponent tempering = store.getComponent(ref, BodyTemperingComponent.getComponentType());
        if (tempering == null || !BodyTemperingManager.isEnabled()) {
            commandBuilder.set("#TemperingSection.Visible", false);
            return;
        }

        commandBuilder.set("#TemperingHeading.Text", Text.of("server.customUI.cultivation.stats.temperingHeading"));

        int max = BodyTemperingManager.getMaxLevel();
        int level = tempering.getLevel();
        // At the top level only the level is shown; otherwise the fraction of progress is scaled
        // to a percent, e.g. 0.625 rounds to 63.
        if (tempering.isMaxLevel()) {
            commandBuilder.set("#TemperingLevelLabel.TextSpans", Text.of("server.customUI.cultivation.stats.temperingLevelMax")
                    .param("level", level));
        } else {
            commandBuilder.set("#TemperingLevelLabel.TextSpans", Text.of("server.customUI.cultivation.stats.temperingLevel")
                    .param("level", level)
                    .param("max", max)
                    .param("percent", Math.round(BodyTemperingManager.getLevelProgress(tempering) * 100.0f)));
        }

        // The XP multiplier is derived from the protection score. It is computed either way but
        // only shown when the score is positive. For example, a score of 0.45 shows armor 45.
        float armorScore = BodyTemperingManager.getProtectionScore(store, ref);
        float xpMultiplier = BodyTemperingManager.getXpMultiplier(armorScore);
        if (armorScore <= 0.0f) {
            commandBuilder.set("#TemperingArmorLabel.TextSpans", Text.of("server.customUI.cultivation.stats.temperingArmorBare"));
        } else {
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, e.g.
            // "1.50".
            commandBuilder.set("#TemperingArmorLabel.TextSpans", Text.of("server.customUI.cultivation.stats.temperingArmor")
                    .param("armor", Math.round(armorScore * 100.0f))
                    .param("rate", String.format(Locale.ROOT, "%.2f", xpMultiplier)));
        }

        float reductionPercent = BodyTemperingManager.getDamageReductionPercent(tempering, armorScore);
        // EndlessLevelingBridge.handsOffProtection picks which message key describes the
        // reduction. The percent is shown with one decimal, e.g. 12.34 becomes "12.3".
        String protectionKey = EndlessLevelingBridge.handsOffProtection()
                ? "server.customUI.cultivation.stats.temperingProtectionEL"
                : "server.customUI.cultivation.stats.temperingProtection";
        commandBuilder.set("#TemperingProtectionLabel.TextSpans", Text.of(protectionKey)
                .param("percent", String.format(Locale.ROOT, "%.1f", reductionPercent)));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull StatsEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        // A null nav key is passed on as is; CultivationNav.open returns at once for a null
        // target.
        CultivationNav.open(store, ref, playerRef, data.nav);
    }

    /**
     * Holds the nav key set by each bound nav button; it is null when an event lacks that key.
     */
    public static class StatsEventData {
        public static final BuilderCodec<StatsEventData> CODEC = BuilderCodec.builder(StatsEventData.class, StatsEventData::new)
            .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                    (data, value) -> data.nav = value,
                    data -> data.nav)
                .build();

        private String nav;
    }
}
