/*
 * Builds and runs a dismissable page where a player picks or changes their race. build appends the
 * page document, a status header and a navigation bar. It then adds one card per race in the order
 * PlayerRace.all() gives, and binds each card's select button to send the action "select" with
 * that race's id. handleDataEvent decodes client events through RaceEventData.CODEC: a navigation
 * value switches pages, and a select asks RaceManager to apply the change and messages the player
 * with the outcome. A select then sends a partial update that rewrites the status label and each
 * card's eligibility text and button, addressing cards by position, so it relies on
 * PlayerRace.all() keeping the order it had when build ran.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * Interactive page for selecting or changing a player's race.
 */
public class RaceSelectionUIPage extends InteractiveCustomUIPage<RaceSelectionUIPage.RaceEventData> {
    /**
     * Both paths are passed through CultivationAPI.document with the player's palette; the card
     * document is resolved once per build and reused for every card.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/RaceSelectionPage.ui";
    private static final String RACE_CARD_PATH = "Pages/Cultivation/RaceCard.ui";

    public RaceSelectionUIPage(@Nonnull PlayerRef playerRef) {
        // CODEC turns each client event payload into a RaceEventData before handleDataEvent
        // receives it.
        super(playerRef, CustomPageLifetime.CanDismiss, RaceEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // One palette lookup serves the page document, the navigation bar and the card documents,
        // so they all share the same palette.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Update header labels about status
        updateStatusLabel(commandBuilder, ref, store);

        // Page navigation
        var navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Navigation is only built for a present, valid PlayerRef; without one the page still gets
        // its status label and race cards.
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "race", palette);
        }

        // Get player components
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        RaceComponent raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        // With no RaceComponent, currentRace is null and updateSelectButton compares each race
        // against null.
        PlayerRace currentRace = raceComponent != null ? raceComponent.getRace() : null;

        // Append one card per race
        String raceCardDocument = CultivationAPI.document(palette, RACE_CARD_PATH);
        // The index must match the card's child position in #RaceList, because the "#RaceList[i]"
        // selectors here and in handleDataEvent address the i-th appended card.
        int index = 0;
        for (PlayerRace race : PlayerRace.all()) {
            buildRaceCard(commandBuilder, eventBuilder, index, race, cultivation, currentRace, raceCardDocument);
            index++;
        }
    }

    /**
     * Leaves the label as the document defines it when the player has no RaceComponent. With 2
     * changes left the status shows choicesAvailable with count 2; 0 or any negative value shows
     * noChoicesAvailable.
     */
    private void updateStatusLabel(@Nonnull UICommandBuilder commandBuilder,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store) {
        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        if (race == null) {
            return;
        }

        int changesAvailable = race.getRaceChangesAvailable();
        Message choicesMessage = changesAvailable <= 0
            ? Text.of("server.customUI.cultivation.race.noChoicesAvailable")
            : Text.of("server.customUI.cultivation.race.choicesAvailable").param("count", changesAvailable);
        commandBuilder.set("#StatusLabel.TextSpans", Text.of("server.customUI.cultivation.race.status")
            .param("race", race.getRace().toMessage())
            .param("choices", choicesMessage));
    }

    private void buildRaceCard(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder,
                               int index,
                               @Nonnull PlayerRace race,
                               @Nullable CultivationComponent cultivation,
                               @Nullable PlayerRace currentRace,
                               @Nonnull String raceCardDocument) {
        // The card is appended before any set call so that rowSelector points at this new child.
        commandBuilder.append("#RaceList", raceCardDocument);

        String rowSelector = "#RaceList[" + index + "]";
        RaceConfig config = Cultivation.getRaceConfig(race);

        commandBuilder.set(rowSelector + " #NameLabel.Text", race.toMessage());
        commandBuilder.set(rowSelector + " #DescriptionLabel.Text", config.getDescription());
        // Health, damage and qi gain go through formatPercent, while breakthroughSpeed is only
        // rounded, with no sign or percent: 12.6 becomes 13.
        commandBuilder.set(rowSelector + " #StatsLabel.TextSpans", Text.of("server.customUI.cultivation.race.stats")
            .param("health", formatPercent(config.getHealthBonusPercent()))
            .param("damage", formatPercent(config.getDamageBonusPercent()))
            .param("qiGain", formatPercent(config.getQiGainRatePercentBonus()))
            .param("breakthroughSpeed", Math.round(config.getBreakthroughDurationPercentReduction())));
        commandBuilder.set(rowSelector + " #EligibilityLabel.TextSpans",
            eligibilityText(config, cultivation, race));
        updateSelectButton(commandBuilder, rowSelector, race, cultivation, currentRace);

        // The payload keys match those CODEC reads, so a click arrives as action "select" with
        // race set to this race's id.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            rowSelector + " #SelectButton",
            new EventData()
                .append(RaceEventData.KEY_ACTION, "select")
                .append(RaceEventData.KEY_RACE, race.getId()));
    }

    private static void updateSelectButton(@Nonnull UICommandBuilder commandBuilder,
                                           @Nonnull String rowSelector,
                                           @Nonnull PlayerRace race,
                                           @Nullable CultivationComponent cultivation,
                                           @Nullable PlayerRace currentRace) {
        // The current race is treated as eligible, so it shows selectedButton and is disabled. Any
        // other race is locked and disabled when cultivation is null or RaceManager says it is not
        // eligible; otherwise it shows selectButton and stays enabled.
        boolean isCurrent = race == currentRace;
        boolean eligible = isCurrent || (cultivation != null && RaceManager.isEligibleForRaceSelection(cultivation, race));
        String textKey;
        if (isCurrent) {
            textKey = "server.customUI.cultivation.race.selectedButton";
        } else if (!eligible) {
            textKey = "server.customUI.cultivation.race.lockedButton";
        } else {
            textKey = "server.customUI.cultivation.race.selectButton";
        }
        commandBuilder.set(rowSelector + " #SelectButton.Text", Text.of(textKey));
        commandBuilder.set(rowSelector + " #SelectButton.Disabled", isCurrent || !eligible);
    }

    /**
     * With no cultivation the label is an empty message. A race the player is eligible for shows
     * eligible; any other names its unlock realm.
     */
    private static Message eligibilityText(RaceConfig config, @Nullable CultivationComponent cultivation, PlayerRace race) {
        if (cultivation == null) {
            return Message.raw("");
        }
        if (RaceManager.isEligibleForRaceSelection(cultivation, race)) {
            return Text.of("server.customUI.cultivation.race.eligible");
        }
        CultivationRealm unlockRealm = CultivationRealm.fromName(config.getUnlockRealm());
        // A realm name that CultivationRealm.fromName recognises is shown through its translation
        // key; otherwise the configured string is shown as raw text.
        Message realmMessage = unlockRealm != null ? Text.of(unlockRealm.getTranslationKey()) : Message.raw(config.getUnlockRealm());
        return Text.of("server.customUI.cultivation.race.notEligible").param("realm", realmMessage);
    }

    private static String formatPercent(float percent) {
        // The plus sign is added only for zero or more; negatives carry their own minus. For
        // example, 15.4 gives "+15%", 0 gives "+0%" and -7.6 gives "-8%".
        return (percent >= 0 ? "+" : "") + Math.round(percent) + "%";
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull RaceEventData data) {
        // Handle navigation first
        if (data.nav != null) {
            var navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }

        // Events without action "select" and a race id fall through and do nothing.
        if ("select".equals(data.action) && data.race != null) {
            PlayerRace newRace = PlayerRace.get(data.race);
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // If any needed component is missing or the player ref is invalid, the event is
            // dropped with no message and no refresh.
            if (cultivation == null || race == null || playerRef == null || !playerRef.isValid()) {
                return;
            }

            // RaceManager decides the outcome and applies the change. Each of the four results
            // listed below sends its own chat message.
            RaceManager.SelectResult result = RaceManager.selectRace(store, ref, race, cultivation, newRace);
            switch (result) {
                case SUCCESS:
                    playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.chosen")
                        .param("race", newRace.toMessage()));
                    break;
                case NOT_ELIGIBLE:
                    playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.notEligible"));
                    break;
                case NO_CHANGES_LEFT:
                    playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.noChoicesLeft"));
                    break;
                case SAME_RACE:
                    playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.alreadyThatRace"));
                    break;
            }

            // The refresh runs after every result, including failures, and uses a fresh builder
            // holding only set commands, so cards built earlier keep their names, descriptions and
            // stats.
            UICommandBuilder commandBuilder = new UICommandBuilder();
            updateStatusLabel(commandBuilder, ref, store);

            int index = 0;
            // The current race is read after selectRace, so if the selection changed this
            // component, the new race shows as selected.
            PlayerRace currentRace = race.getRace();

            for (PlayerRace r : PlayerRace.all()) {
                RaceConfig config = Cultivation.getRaceConfig(r);
                String rowSelector = "#RaceList[" + index + "]";
                commandBuilder.set(rowSelector + " #EligibilityLabel.TextSpans", eligibilityText(config, cultivation, r));
                updateSelectButton(commandBuilder, rowSelector, r, cultivation, currentRace);
                index++;
            }

            // No event builder is passed, because the cards and their button bindings from build
            // are not recreated here.
            sendUpdate(commandBuilder, null, false);
            return;
        }
    }

    /**
     * Event data for race selection UI events.
     */
    public static class RaceEventData {
        /**
         * These keys serve both the button bindings and CODEC; "Nav" is only decoded here, and its
         * value goes to CultivationNav.open.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_RACE = "Race";

        public static final BuilderCodec<RaceEventData> CODEC = BuilderCodec
            .<RaceEventData>builder(RaceEventData.class, RaceEventData::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (data, value) -> data.action = value, data -> data.action)
            .addField(new KeyedCodec<>(KEY_RACE, Codec.STRING), (data, value) -> data.race = value, data -> data.race)
            .addField(new KeyedCodec<>("Nav", Codec.STRING), (data, value) -> data.nav = value, data -> data.nav)
            .build();

        /**
         * A field stays null when its key is absent from the event, which handleDataEvent checks
         * before acting.
         */
        private String action;
        private String race;
        private String nav;
    }
}
