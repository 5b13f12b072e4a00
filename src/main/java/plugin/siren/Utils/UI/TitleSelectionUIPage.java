/*
 * Shows a page where a player picks the title they display, stored in their settings component.
 * build appends the page and status label, adds the shared navigation, then appends a "No Title"
 * row at index 0 followed by one row per title visible to the player, in catalog order. Each row's
 * button sends Action "select" with a title key. handleDataEvent routes navigation events to
 * CultivationNav; otherwise it asks TitleManager.equip, messages the player with the result, and
 * re-sends the label and every button state. The row indices from build must match the ones
 * recomputed in handleDataEvent, because both walk getTitles() with the same visibility filter.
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

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;

/**
 * Title picker for the player's active title (stored on {@link CultivationSettingsComponent}).
 *
 * <p>Lists a "No Title" row followed by every title visible to the player; a locked
 * row shows its unlock hint (see {@link CultivationTitle#getHint()}). After each
 * selection the status label and every row's button are refreshed from the server's
 * current state.
 *
 * <p>The "No Title" row unequips the current title via
 * {@link plugin.siren.Utils.TitleManager}.
 */
public class TitleSelectionUIPage extends InteractiveCustomUIPage<TitleSelectionUIPage.TitleEventData> {

    /** The main page document. */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/TitleSelectionPage.ui";

    /** One row of the list; appended once for "No Title" and once per visible title. */
    private static final String TITLE_CARD_PATH = "Pages/Cultivation/TitleCard.ui";

    /**
     * Sentinel key sent by the "No Title" row; handleDataEvent turns it into a null id for
     * TitleManager.equip.
     */
    private static final String NONE_KEY = "none";

    public TitleSelectionUIPage(@Nonnull PlayerRef playerRef) {
        // TitleEventData.CODEC decodes every event this page receives, including the Nav value
        // that handleDataEvent checks before anything else.
        super(playerRef, CustomPageLifetime.CanDismiss, TitleEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        updateStatusLabel(commandBuilder, ref, store);

        // The player reference is read from the entity store. Without a valid one, the navigation
        // bar and every list row are skipped, leaving only the page and the status label.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "titles", palette);
        }

        if (navPlayerRef == null || !navPlayerRef.isValid()) return;

        String currentTitleId = currentTitleId(store, ref);
        String titleCardDocument = CultivationAPI.document(palette, TITLE_CARD_PATH);
        // Tracks the list index the next appended card will occupy; the none card takes 0, so
        // titles start at 1.
        int row = 0;
        buildNoneCard(commandBuilder, eventBuilder, row++, titleCardDocument, currentTitleId);

        // A caption shows only on the first row of a run of equal section keys, so titles from one
        // section must be adjacent in getTitles() to share one caption. A null key shows no
        // caption but still ends the run: with keys "a", null, "a", the third row shows "a" again.
        String lastSectionKey = null;
        for (CultivationTitle title : CultivationAPI.getTitles()) {
            // Hidden titles are skipped before row++, so they take no index.
            if (!title.isVisibleTo(navPlayerRef)) continue;
            boolean sectionChanged = title.getSectionKey() != null
                    && !title.getSectionKey().equals(lastSectionKey);
            lastSectionKey = title.getSectionKey();
            buildTitleCard(commandBuilder, eventBuilder, row++, title, navPlayerRef, store, ref,
                    currentTitleId, titleCardDocument, sectionChanged);
        }
    }

    @Nullable
    private static String currentTitleId(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component reads as no title, the same as a null id.
        return settings != null ? settings.getTitleId() : null;
    }

    private static void updateStatusLabel(@Nonnull UICommandBuilder commandBuilder,
                                          @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        String titleId = currentTitleId(store, ref);
        // An empty id is treated like a null one, so the label shows the "none equipped" text.
        CultivationTitle equipped = (titleId != null && !titleId.isEmpty())
                ? CultivationAPI.getTitle(titleId) : null;
        Message equippedMessage = equipped != null
                ? equipped.getName()
                : Text.of("server.customUI.cultivation.title.noneEquipped");
        commandBuilder.set("#StatusLabel.TextSpans", Text.of("server.customUI.cultivation.title.status")
                .param("title", equippedMessage));
    }

    /** Appends the "No Title" row as row {@code index}. */
    private static void buildNoneCard(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull UIEventBuilder eventBuilder, int index,
                                      @Nonnull String titleCardDocument, @Nullable String currentTitleId) {
        commandBuilder.append("#TitleList", titleCardDocument);
        // This selector assumes the card just appended sits at position index in #TitleList, so
        // index must count every earlier append.
        String rowSelector = "#TitleList[" + index + "]";
        // No section caption and no lock hint: equipping nothing is always permitted.
        commandBuilder.set(rowSelector + " #SectionCaption.Visible", false);
        commandBuilder.set(rowSelector + " #Card #NameLabel.TextSpans",
                Text.of("server.customUI.cultivation.title.noTitleCard"));
        commandBuilder.set(rowSelector + " #Card #HintLabel.Visible", false);

        // The none row counts as selected when the stored id is null or empty, and it is always
        // passed as unlocked.
        boolean selected = currentTitleId == null || currentTitleId.isEmpty();
        updateSelectButton(commandBuilder, index, selected, true);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #Card #SelectButton",
                new EventData().append(TitleEventData.KEY_ACTION, "select").append(TitleEventData.KEY_TITLE, NONE_KEY));
    }

    /** Appends one title row as row {@code index}. */
    private static void buildTitleCard(@Nonnull UICommandBuilder commandBuilder,
                                       @Nonnull UIEventBuilder eventBuilder, int index,
                                       @Nonnull CultivationTitle title, @Nonnull PlayerRef playerRef,
                                       @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nullable String currentTitleId, @Nonnull String titleCardDocument,
                                       boolean showSectionCaption) {
        commandBuilder.append("#TitleList", titleCardDocument);
        String rowSelector = "#TitleList[" + index + "]";

        commandBuilder.set(rowSelector + " #SectionCaption.Visible", showSectionCaption);
        if (showSectionCaption) {
            commandBuilder.set(rowSelector + " #SectionCaption #SectionLabel.TextSpans",
                    Text.of(title.getSectionKey()));
        }

        commandBuilder.set(rowSelector + " #Card #NameLabel.TextSpans", title.getName());

        // equals on the title's key returns false for a null current id, so no title row is
        // selected then.
        boolean selected = title.getKey().equals(currentTitleId);
        // The equipped title counts as unlocked even if isUnlockedFor would deny it, so it shows
        // as selected rather than locked.
        boolean unlocked = selected || title.isUnlockedFor(store, ref, playerRef);
        Message hintMessage = title.getHint();
        // Only locked titles that define a hint show it; unlocked or hint-less rows hide the
        // label.
        boolean showHint = !unlocked && hintMessage != null;
        commandBuilder.set(rowSelector + " #Card #HintLabel.Visible", showHint);
        if (showHint) {
            commandBuilder.set(rowSelector + " #Card #HintLabel.TextSpans", hintMessage);
        }

        updateSelectButton(commandBuilder, index, selected, unlocked);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #Card #SelectButton",
                new EventData().append(TitleEventData.KEY_ACTION, "select").append(TitleEventData.KEY_TITLE, title.getKey()));
    }

    /** Sets the row button's label and disables it when the title is current or locked. */
    private static void updateSelectButton(@Nonnull UICommandBuilder commandBuilder, int index,
                                           boolean selected, boolean unlocked) {
        String selector = "#TitleList[" + index + "] #Card #SelectButton";
        // Selected takes precedence over locked: selected=true with unlocked=false gives the
        // selected text. Either state disables the button.
        String textKey = selected ? "server.customUI.cultivation.title.selectedButton"
                : (!unlocked ? "server.customUI.cultivation.title.lockedButton"
                : "server.customUI.cultivation.title.selectButton");
        commandBuilder.set(selector + ".Text", Text.of(textKey));
        commandBuilder.set(selector + ".Disabled", selected || !unlocked);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull TitleEventData data) {
        // Navigation events end handling here and never touch the equipped title.
        if (data.nav != null) {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }

        // Anything other than a select event carrying a title is ignored.
        if (!"select".equals(data.action) || data.title == null) return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        String titleId = NONE_KEY.equals(data.title) ? null : data.title;
        TitleManager.Result result = TitleManager.equip(store, ref, playerRef, titleId);
        switch (result) {
            case SUCCESS -> {
                CultivationTitle equipped = CultivationAPI.getTitle(titleId);
                // If the catalog does not resolve the id, the raw id is shown as the title name.
                Message titleName = equipped != null ? equipped.getName() : Message.raw(titleId);
                playerRef.sendMessage(Text.of(
                        "server.cultivation.title.playerMsg.equipped").param("title", titleName));
            }
            case CLEARED -> playerRef.sendMessage(Text.of(
                    "server.cultivation.title.playerMsg.cleared"));
            case NOT_EARNED -> playerRef.sendMessage(Text.of(
                    "server.cultivation.title.playerMsg.notEarned"));
            case NOT_FOUND -> playerRef.sendMessage(Text.of(
                    "server.cultivation.title.playerMsg.unknown"));
            // Other results send no message, but the label and buttons are still refreshed below.
            default -> {
            }
        }

        // Re-push the status label and every row's button state in one update.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        updateStatusLabel(commandBuilder, ref, store);
        // Re-read after equip, so the buttons reflect what was stored, not the requested id.
        String currentTitleId = currentTitleId(store, ref);
        int index = 0;
        // Index 0 is the none row; the loop below applies the same visibility filter as build, so
        // each title keeps the index it was built with.
        updateSelectButton(commandBuilder, index++,
                currentTitleId == null || currentTitleId.isEmpty(), true);
        for (CultivationTitle catalogTitle : CultivationAPI.getTitles()) {
            if (!catalogTitle.isVisibleTo(playerRef)) continue;
            // Objects.equals is used because the current id may be null after clearing.
            boolean sel = Objects.equals(catalogTitle.getKey(), currentTitleId);
            // Same rule as in buildTitleCard: the equipped title is always treated as unlocked.
            boolean unlocked = sel || catalogTitle.isUnlockedFor(store, ref, playerRef);
            updateSelectButton(commandBuilder, index++, sel, unlocked);
        }
        // Only property updates go out; no rows are appended here, so captions, names and hints
        // keep their values from build.
        sendUpdate(commandBuilder, null, false);
    }

    public static class TitleEventData {
        /**
         * These keys are shared by the event bindings above and the codec below, so a rename must
         * change both at once.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TITLE = "Title";

        public static final BuilderCodec<TitleEventData> CODEC = BuilderCodec.builder(
                        TitleEventData.class, TitleEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, s) -> data.action = s, data -> data.action)
                .addField(new KeyedCodec<>(KEY_TITLE, Codec.STRING),
                        (data, s) -> data.title = s, data -> data.title)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (data, s) -> data.nav = s, data -> data.nav)
                .build();

        private String action;
        private String title;
        private String nav;
    }
}
