/*
 * Builds and handles an interactive page where a player sees their Dao state and picks an element.
 * build reads the player's palette and their cultivation and Dao components, fills the status
 * labels (current element, yin/yang split, path, karma, switch hint and affinities), and appends
 * one button per element. Each selectable button is bound to send that element's name.
 * handleDataEvent gets the decoded DaoEventData: a Nav value is handed to CultivationNav,
 * otherwise the element goes to DaoManager.choose, the outcome is sent to the player as a message,
 * and the dao page is reopened so it rebuilds with the new state.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/**
 * UI pagina voor de Dao (kies element).
 */
public class DaoUIPage extends InteractiveCustomUIPage<DaoUIPage.DaoEventData> {


    /**
     * Both layout paths are resolved through CultivationAPI.document together with the player's
     * palette, not appended as raw paths.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoPage.ui";
    private static final String ELEMENT_BUTTON_PATH = "Pages/Cultivation/DaoElementButton.ui";

    /**
     * Players can dismiss the page, and CODEC turns incoming event payloads into DaoEventData.
     */
    public DaoUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DaoEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The navigation bar is built only when the player reference exists and is valid. The rest
        // of the page still renders without it.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "dao", palette);
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // dao is used below without a null check, while cultivation may be null and each block
        // that needs it tests for that.
        DaoComponent dao = DaoManager.getOrCreate(store, ref);

        DaoElement chosen = dao.getChosenElement();
        // Labels that take parameters are set through TextSpans, and plain keys through Text.
        if (chosen != null) {
            commandBuilder.set("#CurrentDaoLabel.TextSpans", Text.of("server.customUI.cultivation.dao.current")
                    .param("element", Text.of(chosen.getTranslationKey())));
        } else {
            commandBuilder.set("#CurrentDaoLabel.Text", Text.of("server.customUI.cultivation.dao.none"));
        }

        if (cultivation != null && DaoManager.isYinYangActive(cultivation)) {
            // Yang is derived from the rounded yin value, so the two always add up to 100. For
            // example, 62.4 rounds to 62 yin and 38 yang.
            int yinPercent = Math.round(dao.getYinPercent());
            commandBuilder.set("#YinYangLabel.TextSpans", Text.of("server.customUI.cultivation.dao.yinyang")
                    .param("yin", yinPercent)
                    .param("yang", 100 - yinPercent));
        } else {
            commandBuilder.set("#YinYangLabel.Text", Text.of("server.customUI.cultivation.dao.yinyangLocked"));
        }

        // The path is shown only when cultivation exists, paths are enabled in the config and
        // yin/yang is active. If any of these fails, the locked text is shown.
        if (cultivation == null || !Cultivation.getDaoConfig().get().isPathEnabled() || !DaoManager.isYinYangActive(cultivation)) {
            commandBuilder.set("#PathLabel.Text", Text.of("server.customUI.cultivation.dao.pathLocked"));
        } else {
            CultivationPath path = DaoManager.getPath(dao, cultivation);
            commandBuilder.set("#PathLabel.TextSpans", Text.of("server.customUI.cultivation.dao.path")
                    .param("path", Text.of(path.getTranslationKey())));
        }

        if (DaoManager.isKarmaEnabled()) {
            // Decay is applied while the page is built, so opening the page updates the stored
            // karma before it is read. A value of 0.4 rounds to 0 and shows the karmaNone text.
            DaoManager.decayKarma(dao);
            int karma = Math.round(dao.getKarma());
            if (karma > 0) {
                commandBuilder.set("#KarmaLabel.TextSpans", Text.of("server.customUI.cultivation.dao.karma")
                        .param("karma", karma)
                        .param("max", Math.round(Cultivation.getDaoConfig().get().getKarmaMax())));
            } else {
                commandBuilder.set("#KarmaLabel.Text", Text.of("server.customUI.cultivation.dao.karmaNone"));
            }
            commandBuilder.set("#KarmaLabel.TooltipText", Text.of("server.customUI.cultivation.dao.karmaTooltip"));
        }

        if (cultivation != null) {
            // The Qi cost is truncated by the int cast (12.9 becomes 12), while the cooldown hours
            // are rounded.
            commandBuilder.set("#HintLabel.TextSpans", Text.of("server.customUI.cultivation.dao.hint")
                    .param("cost", (int) DaoManager.getSwitchQiCost(cultivation))
                    .param("cooldown", Math.round(Cultivation.getDaoConfig().get().getDaoSwitchCooldownHours())));
        }

        String elementButtonDocument = CultivationAPI.document(palette, ELEMENT_BUTTON_PATH);

        // Each row keeps its own counter, so a button's selector index matches its position within
        // its own row. For the ring sequence classic, classic, shadow, classic, the indices are 0,
        // 1, 0, 2. The append-then-index pattern relies on each append landing at the end of that
        // row.
        int classicIndex = 0;
        int shadowIndex = 0;
        for (DaoElement element : DaoElement.values()) {
            String rowSelector = element.isClassicRing() ? "#ClassicRow" : "#ShadowRow";
            int index = element.isClassicRing() ? classicIndex++ : shadowIndex++;
            String buttonSelector = rowSelector + "[" + index + "]";
            commandBuilder.append(rowSelector, elementButtonDocument);
            commandBuilder.set(buttonSelector + ".Text", Text.of(element.getTranslationKey()));
            commandBuilder.set(buttonSelector + ".TooltipText", Text.of("server.customUI.cultivation.dao.elementTooltip")
                    .param("overcomes", Text.of(element.overcomes().getTranslationKey()))
                    .param("overcomeBy", Text.of(element.overcomeBy().getTranslationKey())));
            // The current element's button is disabled and gets no binding, so it cannot be chosen
            // again. Every other button sends its enum name under KEY_ELEMENT, which
            // handleDataEvent resolves with fromName.
            if (chosen == element) {
                commandBuilder.set(buttonSelector + ".Disabled", true);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, buttonSelector,
                        new EventData().append(DaoEventData.KEY_ELEMENT, element.name()));
            }
        }

        // Only positive affinities are listed. They are truncated to whole numbers and joined with
        // two spaces, for example "NAME 12  NAME 3". If none are positive, the affinity label is
        // left as the layout defines it.
        StringBuilder affinitySummary = new StringBuilder();
        for (DaoElement element : DaoElement.values()) {
            float affinity = dao.getAffinity(element);
            if (affinity > 0) {
                if (affinitySummary.length() > 0) {
                    affinitySummary.append("  ");
                }
                affinitySummary.append(element.name()).append(' ').append((int) affinity);
            }
        }
        if (affinitySummary.length() > 0) {
            commandBuilder.set("#AffinityLabel.TextSpans", Text.of("server.customUI.cultivation.dao.affinities")
                    .param("affinities", affinitySummary.toString()));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull DaoEventData data) {
        // A navigation request takes priority over an element pick and returns without reopening
        // this page.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        // An event with neither field set does nothing.
        if (data.element == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        DaoElement element = DaoElement.fromName(data.element);
        // An unknown element name, a missing or invalid player, or missing cultivation data each
        // abort silently, with no message.
        if (playerRef == null || !playerRef.isValid() || cultivation == null || element == null) {
            return;
        }

        DaoComponent dao = DaoManager.getOrCreate(store, ref);
        DaoManager.ChooseResult result = DaoManager.choose(store, ref, dao, cultivation, element);
        // Each listed result sends one message, and a result not listed here sends none. The page
        // is reopened in every case after this switch, so the labels and disabled button reflect
        // the outcome.
        switch (result) {
            case SUCCESS:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.chosen").param("element", Text.of(element.getTranslationKey())));
                break;
            case DISABLED:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.disabled"));
                break;
            case REALM_TOO_LOW:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.realmTooLow"));
                break;
            case SWITCH_DISABLED:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.switchDisabled"));
                break;
            case ON_COOLDOWN:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.onCooldown"));
                break;
            case NOT_ENOUGH_QI:
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.notEnoughQi")
                        .param("cost", String.valueOf((int) DaoManager.getSwitchQiCost(cultivation))));
                break;
        }
        CultivationNav.open(store, ref, playerRef, "dao");
    }

    public static class DaoEventData {

        /**
         * This key is shared by the event binding in build and the codec field, so the two must
         * stay the same.
         */
        static final String KEY_ELEMENT = "Element";

        /**
         * The codec decodes two optional string fields. handleDataEvent treats a null field as not
         * sent and checks nav first.
         */
        public static final BuilderCodec<DaoEventData> CODEC = BuilderCodec.builder(DaoEventData.class, DaoEventData::new)
                .addField(new KeyedCodec<>(KEY_ELEMENT, Codec.STRING), (e, s) -> e.element = s, e -> e.element)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .build();

        private String element;
        private String nav;
    }
}
