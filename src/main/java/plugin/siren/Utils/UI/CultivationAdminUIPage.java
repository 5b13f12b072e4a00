/*
 * Builds the admin page and answers its clicks; the page object keeps two pieces of state between
 * events: the staged config edits and the key of the selected section. build draws the shared
 * navigation for any valid player and then, only for holders of the admin permission, binds the
 * player-action buttons, one button per visible config section, the Save button and the selected
 * section's field rows. handleDataEvent checks event kinds in a fixed order: navigation, then the
 * permission, then section choice, field edit, Save and player action. Only the first kind found
 * in the payload is handled. Section clicks and saves send partial updates instead of rebuilding
 * the page.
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

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.LenientDoubleCodec;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.Admin.AdminConfigEdits;
import plugin.siren.Utils.UI.Admin.AdminConfigRows;
import plugin.siren.Utils.UI.Admin.AdminPlayerActions;

/**
 * The admin tab: per-player actions (realm, stage, Qi, race, a race choice, a skill point, reset)
 * on a target named by username or uuid (blank = yourself), and a live editor for every visible
 * config section, one section at a time. Field edits are staged until Save.
 */
public class CultivationAdminUIPage extends InteractiveCustomUIPage<CultivationAdminUIPage.AdminEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationAdminPage.ui";
    private static final String SECTION_BUTTON_PATH = "Pages/Cultivation/AdminSectionButton.ui";
    /**
     * Prefix for this page's translation keys; for example, the Set Qi button's label key is KEY +
     * "action." followed by the SET_QI action id.
     */
    private static final String KEY = "server.customUI.cultivation.admin.";

    /** Player-action buttons, by action id. */
    private static final String[][] ACTION_BUTTONS = {
            {AdminPlayerActions.SET_REALM, "#SetRealmButton"},
            {AdminPlayerActions.SET_STAGE, "#SetStageButton"},
            {AdminPlayerActions.SET_QI, "#SetQiButton"},
            {AdminPlayerActions.SET_RACE, "#SetRaceButton"},
            {AdminPlayerActions.GRANT_RACE_CHOICE, "#GrantRaceChoiceButton"},
            {AdminPlayerActions.GRANT_SKILL_POINTS, "#GrantSkillPointsButton"},
            {AdminPlayerActions.RESET, "#ResetButton"},
    };

    /**
     * Field values typed into rows stay here until Save. They also survive switching sections,
     * because only Save clears them.
     */
    private final AdminConfigEdits edits = new AdminConfigEdits();
    /**
     * Key of the section chosen by its button. While null, or when no visible section has this
     * key, selected() falls back to the first section.
     */
    @Nullable
    private String selectedSection;

    public CultivationAdminUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AdminEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The base document is appended before the player checks, so even a player without the
        // permission gets the page frame.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        // Navigation is drawn before the permission check so that non-admins can still reach the
        // other tabs.
        CultivationNav.build(commandBuilder, eventBuilder, playerRef, CultivationNav.ADMIN, palette);
        if (!playerRef.hasPermission(CultivationNav.ADMIN_PERMISSION)) return;

        for (String[] button : ACTION_BUTTONS) {
            commandBuilder.set(button[1] + ".Text", Text.of(KEY + "action." + button[0]));
            // Every action button sends its own action id together with the current contents of
            // all five inputs. The handler can then build the full request from any single click.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, button[1], new EventData()
                    .append(AdminEventData.KEY_ACTION, button[0])
                    .append(AdminEventData.KEY_TARGET, "#TargetInput.Value")
                    .append(AdminEventData.KEY_REALM, "#RealmInput.Value")
                    .append(AdminEventData.KEY_STAGE, "#StageInput.Value")
                    .append(AdminEventData.KEY_RACE, "#RaceInput.Value")
                    .append(AdminEventData.KEY_QI, "#QiInput.Value"));
        }

        List<AdminConfigSection> sections = sections();
        String buttonDocument = CultivationAPI.document(palette, SECTION_BUTTON_PATH);
        for (int i = 0; i < sections.size(); i++) {
            AdminConfigSection section = sections.get(i);
            // Rows are appended one per loop pass, so child i of #SectionButtons is section i. The
            // binding sends the section's key rather than i, so the handler never depends on list
            // positions.
            String selector = "#SectionButtons[" + i + "]";
            commandBuilder.append("#SectionButtons", buttonDocument);
            UiText.setText(commandBuilder, selector + ".Text", section.getLabel());
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                    EventData.of(AdminEventData.KEY_SECTION, section.getKey()));
        }
        commandBuilder.set("#SaveButton.Text", Text.of(KEY + "save"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
                EventData.of(AdminEventData.KEY_ACTION, AdminEventData.ACTION_SAVE));
        // The field list is drawn last, after every section button exists, because buildFields
        // sets the Disabled flag on those buttons by index.
        buildFields(commandBuilder, eventBuilder, sections, palette);
    }

    /** Redraws the selected section's fields (the first section when none is selected) and marks its button. */
    private void buildFields(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull List<AdminConfigSection> sections, @Nullable CultivationPalette palette) {
        // Clearing first keeps a redraw for another section from stacking its rows under the
        // previous section's rows.
        commandBuilder.clear("#FieldList");
        AdminConfigSection selected = selected(sections);
        for (int i = 0; i < sections.size(); i++) {
            // Comparing by reference works because selected() returns an element of this same
            // list. The selected section's button is disabled, which marks it as the current one.
            commandBuilder.set("#SectionButtons[" + i + "].Disabled", sections.get(i) == selected);
        }
        // With no visible sections nothing is selected, and the cleared list stays empty.
        if (selected == null) return;
        commandBuilder.set("#SectionHint.TextSpans", selected.getHint());
        List<AdminConfigField> fields = selected.getFields();
        for (int i = 0; i < fields.size(); i++) {
            // Row i is addressed as #FieldList[i], matching the order in which rows are appended
            // here. The Save handler relies on the same indexing.
            AdminConfigRows.append(commandBuilder, eventBuilder, "#FieldList", "#FieldList[" + i + "]",
                    fields.get(i), edits, palette);
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AdminEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;
        if (data.nav != null) {
            // Navigation is served without the admin check and ends the handling.
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }
        // The permission is checked again at the click, not only when the tab is shown.
        if (!playerRef.isValid() || !playerRef.hasPermission(CultivationNav.ADMIN_PERMISSION)) return;

        // A section click redraws only the field list and the button states. Staged edits in other
        // sections are kept.
        if (data.section != null) {
            selectedSection = data.section;
            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            buildFields(commandBuilder, eventBuilder, sections(), CultivationAPI.getPalette(store, ref));
            sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }
        if (data.field != null) {
            // Only one value is staged per event, checked in the order number, boolean, text. A
            // field event that carries none of the three changes nothing. Staging sends no redraw.
            if (data.fieldValue != null) {
                edits.putNumber(data.field, data.fieldValue);
            } else if (data.fieldBool != null) {
                edits.putBoolean(data.field, data.fieldBool);
            } else if (data.fieldText != null) {
                edits.putText(data.field, data.fieldText);
            }
            return;
        }
        if (AdminEventData.ACTION_SAVE.equals(data.action)) {
            List<AdminConfigSection> sections = sections();
            // Edits are applied to the freshly listed sections before being cleared. If the order
            // were reversed, nothing would be saved.
            edits.applyTo(sections);
            edits.clear();
            playerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.saved"));
            AdminConfigSection selected = selected(sections);
            if (selected != null) {
                UICommandBuilder commandBuilder = new UICommandBuilder();
                List<AdminConfigField> fields = selected.getFields();
                for (int i = 0; i < fields.size(); i++) {
                    // Rewrites each visible row's input with the value now held in the config.
                    // This assumes the rows are still in the order buildFields drew them.
                    AdminConfigRows.setSavedValue(commandBuilder, "#FieldList[" + i + "] #Input", fields.get(i));
                }
                // No event builder is passed because this update only rewrites values and adds no
                // new elements to bind.
                sendUpdate(commandBuilder, null, false);
            }
            return;
        }
        if (data.action != null) {
            // A missing target is sent as an empty string. Realm, stage, race and Qi are passed
            // through as decoded and may be null.
            AdminPlayerActions.apply(store, ref, new AdminPlayerActions.Request(data.action,
                    data.target == null ? "" : data.target, data.realm, data.stage, data.race, data.qi));
        }
    }

    /** Every visible config section, by sort order. */
    @Nonnull
    private static List<AdminConfigSection> sections() {
        // Hidden sections are dropped before sorting. Stream sorting is stable, so sections with
        // equal sort orders keep the order in which the API lists them.
        return CultivationAPI.getAdminConfigSections().stream()
                .filter(AdminConfigSection::isVisible)
                .sorted(Comparator.comparingInt(AdminConfigSection::getSortOrder))
                .toList();
    }

    @Nullable
    private AdminConfigSection selected(@Nonnull List<AdminConfigSection> sections) {
        for (AdminConfigSection section : sections) {
            if (section.getKey().equals(selectedSection)) return section;
        }
        return sections.isEmpty() ? null : sections.get(0);
    }

    /**
     * One decoded click. Each binding sends only some keys, so every field is nullable and the
     * handler tests them for null in turn.
     */
    public static class AdminEventData {
        static final String KEY_ACTION = "Action";
        /**
         * The keys that start with @ are the ones bound to UI input selectors in build, so their
         * values come from those inputs.
         */
        static final String KEY_TARGET = "@Target";
        static final String KEY_REALM = "@Realm";
        static final String KEY_STAGE = "@Stage";
        static final String KEY_RACE = "@Race";
        static final String KEY_QI = "@Qi";
        static final String KEY_SECTION = "Section";
        static final String ACTION_SAVE = "save";

        private String nav;
        private String action;
        private String target;
        private String realm;
        private String stage;
        private String race;
        /**
         * Qi and field numbers are read with the lenient double codec, not a strict one. A number
         * stays null when its key is absent.
         */
        private Double qi;
        private String section;
        private String field;
        private Double fieldValue;
        private Boolean fieldBool;
        private String fieldText;

        /**
         * Every key here must match a key that some binding sends. The navigation key and the
         * field-row keys are defined in CultivationNav and AdminConfigRows, which create those
         * bindings.
         */
        public static final BuilderCodec<AdminEventData> CODEC = BuilderCodec.builder(AdminEventData.class, AdminEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING), (d, v) -> d.nav = v, d -> d.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (d, v) -> d.target = v, d -> d.target)
                .addField(new KeyedCodec<>(KEY_REALM, Codec.STRING), (d, v) -> d.realm = v, d -> d.realm)
                .addField(new KeyedCodec<>(KEY_STAGE, Codec.STRING), (d, v) -> d.stage = v, d -> d.stage)
                .addField(new KeyedCodec<>(KEY_RACE, Codec.STRING), (d, v) -> d.race = v, d -> d.race)
                .addField(new KeyedCodec<>(KEY_QI, LenientDoubleCodec.INSTANCE), (d, v) -> d.qi = v, d -> d.qi)
                .addField(new KeyedCodec<>(KEY_SECTION, Codec.STRING), (d, v) -> d.section = v, d -> d.section)
                .addField(new KeyedCodec<>(AdminConfigRows.KEY_FIELD, Codec.STRING), (d, v) -> d.field = v, d -> d.field)
                .addField(new KeyedCodec<>(AdminConfigRows.KEY_FIELD_VALUE, LenientDoubleCodec.INSTANCE), (d, v) -> d.fieldValue = v, d -> d.fieldValue)
                .addField(new KeyedCodec<>(AdminConfigRows.KEY_FIELD_BOOL, Codec.BOOLEAN), (d, v) -> d.fieldBool = v, d -> d.fieldBool)
                .addField(new KeyedCodec<>(AdminConfigRows.KEY_FIELD_TEXT, Codec.STRING), (d, v) -> d.fieldText = v, d -> d.fieldText)
                .build();
    }
}
