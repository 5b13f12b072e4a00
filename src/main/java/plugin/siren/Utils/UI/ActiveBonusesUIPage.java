/*
 * Builds a dismissable custom page listing the player's active bonuses. Rows are grouped by where
 * the bonus comes from: realm progression, race config and summed skill-tree stats. build appends
 * the page document and the shared navigation bar, then asks buildRows for one formatted message
 * per non-zero bonus and appends a row document for each. Values are read fresh from the entity's
 * components on every build, so nothing is cached between builds. handleDataEvent only reacts to
 * navigation events, handing the chosen target to CultivationNav.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * Read-only breakdown of the bonuses the player currently has, split by
 * where they come from (realm progression, race, skill tree). Values are
 * recomputed from CultivationManager/SkillTreeManager each time the page
 * is built.
 */
public class ActiveBonusesUIPage extends InteractiveCustomUIPage<ActiveBonusesUIPage.BonusesEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/ActiveBonusesPage.ui";
    /**
     * Appended once per bonus row into #BonusList, then filled with that row's message.
     */
    private static final String ROW_DOCUMENT_PATH = "Pages/Cultivation/BonusRow.ui";

    /**
     * Translation keys shown as the row's "source" parameter.
     */
    private static final String SOURCE_REALM = "server.customUI.cultivation.bonuses.source.realm";
    private static final String SOURCE_RACE = "server.customUI.cultivation.bonuses.source.race";
    private static final String SOURCE_SKILL_TREE = "server.customUI.cultivation.bonuses.source.skillTree";
    /**
     * Breakthrough speed has no SkillTreeStat, so it needs its own stat key.
     */
    private static final String STAT_BREAKTHROUGH_SPEED = "server.customUI.cultivation.bonuses.stat.breakthroughSpeed";

    public ActiveBonusesUIPage(@Nonnull PlayerRef playerRef) {
        // The codec decodes client events into BonusesEventData before handleDataEvent receives
        // them.
        super(playerRef, CustomPageLifetime.CanDismiss, BonusesEventData.CODEC);
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        // The palette is resolved once and reused for the page, the nav bar and every row
        // document.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);

        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav bar is only built for an entity with a valid PlayerRef; without one the page
        // still shows its rows.
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "bonuses", palette);
        }

        List<Message> rows = buildRows(store, ref);
        String rowDocument = CultivationAPI.document(palette, ROW_DOCUMENT_PATH);
        int index = 0;
        for (Message row : rows) {
            commandBuilder.append("#BonusList", rowDocument);
            // index counts the rows appended so far, so "#BonusList[2]" addresses the third row.
            // The append must come before its set call.
            commandBuilder.set("#BonusList[" + index + "].TextSpans", row);
            index++;
        }
    }

    private List<Message> buildRows(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        List<Message> rows = new ArrayList<>();

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationConfig config = Cultivation.getCultivationConfig().get();
            // Progression health is a flat amount, so it gets no "%" suffix.
            addIfNonZero(rows, SOURCE_REALM, SkillTreeStat.HEALTH.getTranslationKey(),
                    CultivationManager.getProgressionHealthBonus(store, ref, cultivation, config.getHealthPerLevel()), false);
            // The multiplier is turned into a percent: 1.25 becomes (1.25 - 1) * 100 = 25, shown
            // as "+25%". A multiplier of exactly 1 gives 0 and no row.
            addIfNonZero(rows, SOURCE_REALM, SkillTreeStat.DAMAGE_PERCENT.getTranslationKey(),
                    (CultivationManager.getProgressionDamageMultiplier(store, ref, cultivation, config.getDamagePercentPerLevel()) - 1.0f) * 100.0f, true);
        }

        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        if (race != null) {
            // Config is looked up by the component's race id.
            RaceConfig raceConfig = Cultivation.getRaceConfig(race.getRace());
            addIfNonZero(rows, SOURCE_RACE, SkillTreeStat.HEALTH.getTranslationKey(), raceConfig.getHealthBonusPercent(), true);
            addIfNonZero(rows, SOURCE_RACE, SkillTreeStat.DAMAGE_PERCENT.getTranslationKey(), raceConfig.getDamageBonusPercent(), true);
            addIfNonZero(rows, SOURCE_RACE, SkillTreeStat.QI_GAIN_PERCENT.getTranslationKey(), raceConfig.getQiGainRatePercentBonus(), true);
            // The duration reduction is shown as a positive percent, so a 10 reduction reads
            // "+10%".
            addIfNonZero(rows, SOURCE_RACE, STAT_BREAKTHROUGH_SPEED, raceConfig.getBreakthroughDurationPercentReduction(), true);
        }

        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skillTree != null) {
            // Each summed stat becomes its own row. isPercent picks the suffix, and row order
            // follows the map's iteration order.
            Map<SkillTreeStat, Float> sums = SkillTreeManager.sumAllStats(skillTree);
            for (Map.Entry<SkillTreeStat, Float> entry : sums.entrySet()) {
                addIfNonZero(rows, SOURCE_SKILL_TREE, entry.getKey().getTranslationKey(),
                        entry.getValue(), entry.getKey().isPercent());
            }
        }

        // Ensures the list is never blank by adding a single placeholder message.
        if (rows.isEmpty()) {
            rows.add(Text.of("server.customUI.cultivation.bonuses.empty"));
        }
        return rows;
    }

    private static void addIfNonZero(
            List<Message> rows,
            String sourceKey,
            String statKey,
            float amount,
            boolean percent
    ) {
        // Only an exact zero is skipped.
        if (amount == 0.0f) {
            return;
        }
        // Only non-negative values get a "+" prefix; negatives already carry "-" from the
        // formatter. For example, -5 as a percent gives "-5%" and 12.5 flat gives "+12.5".
        String signed = (amount >= 0.0f ? "+" : "") + formatNumber(amount) + (percent ? "%" : "");
        rows.add(Text.of("server.customUI.cultivation.bonuses.row")
                .param("source", Text.of(sourceKey))
                .param("stat", Text.of(statKey))
                .param("amount", signed));
    }

    private static String formatNumber(float value) {
        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, then 3.14.
        value = Math.round(value * 100.0f) / 100.0f;
        // Whole values print without a trailing ".0": 25.0 becomes "25".
        return value == Math.floor(value)
                ? String.valueOf((int) value)
                : String.valueOf(value);
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull BonusesEventData data
    ) {
        // Events without a Nav value are ignored.
        if (data.nav == null) {
            return;
        }
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null) {
            // The nav target string is handed on unchanged to CultivationNav, which opens the
            // matching page.
            CultivationNav.open(store, ref, navPlayerRef, data.nav);
        }
    }

    /**
     * Event payload sent by the client; CODEC maps the optional "Nav" key onto nav.
     */
    public static class BonusesEventData {
        public static final BuilderCodec<BonusesEventData> CODEC = BuilderCodec.builder(BonusesEventData.class, BonusesEventData::new)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (data, value) -> data.nav = value,
                        data -> data.nav)
                .build();

        /**
         * Stays null when the event carries no "Nav" key, which handleDataEvent treats as a no-op.
         */
        private String nav;
    }
}
