/*
 * Builds the rows an admin config page uses to edit fields and connects each row's input back to
 * that page. append picks a row document by the field's kind, sets the label and an optional
 * tooltip, fills the input through setValue and binds a ValueChanged event. That event carries the
 * field key plus the input's value under a key chosen by kind. setValue prefers a pending value in
 * AdminConfigEdits over the field's stored value, and setSavedValue reuses it with an empty edit
 * set so only stored values appear. BOOLEAN, TEXT and CHOICE have their own branches; every other
 * kind is handled as a number.
 */
package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigChoice;
import plugin.siren.API.AdminConfigField;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;

/**
 * Admin config field rows: markup, value filling and change bindings, kept in one
 * place for every page that draws them.
 */
public final class AdminConfigRows {

    /** Data-binding keys the field rows emit; read back by page implementations. */
    public static final String KEY_FIELD = "Field";
    /**
     * Carries the value of every field whose kind is not BOOLEAN, TEXT or CHOICE, so INT rows and
     * plain number rows report through the same key.
     */
    public static final String KEY_FIELD_VALUE = "@FieldValue";
    /** Boolean (checkbox) fields bind through this key instead of {@link #KEY_FIELD_VALUE}. */
    public static final String KEY_FIELD_BOOL = "@FieldBool";
    /** Text and choice fields bind through this key. */
    public static final String KEY_FIELD_TEXT = "@FieldText";

    /**
     * Row documents per kind; append passes the chosen one through CultivationAPI.document with
     * the caller's palette before appending it.
     */
    private static final String NUMBER_ROW = "Pages/Fields/NumberRow.ui";
    private static final String INT_ROW = "Pages/Fields/IntRow.ui";
    private static final String CHECKBOX_ROW = "Pages/Fields/CheckboxRow.ui";
    private static final String DROPDOWN_ROW = "Pages/Fields/DropdownRow.ui";
    private static final String TEXT_ROW = "Pages/Fields/TextRow.ui";

    private AdminConfigRows() {
    }

    /**
     * INT has its own document, and every kind without a case here falls back to NUMBER_ROW,
     * matching the numeric default branches in setValue and valueKeyFor.
     */
    @Nonnull
    public static String documentFor(@Nonnull AdminConfigField.Kind kind) {
        return switch (kind) {
            case INT -> INT_ROW;
            case BOOLEAN -> CHECKBOX_ROW;
            case CHOICE -> DROPDOWN_ROW;
            case TEXT -> TEXT_ROW;
            default -> NUMBER_ROW;
        };
    }

    /**
     * Appends one field row and binds its input: label, tooltip, value and the
     * kind-appropriate {@code ValueChanged} binding.
     */
    public static void append(@Nonnull UICommandBuilder commandBuilder,
                              @Nonnull UIEventBuilder eventBuilder,
                              @Nonnull String listSelector,
                              @Nonnull String rowSelector,
                              @Nonnull AdminConfigField field,
                              @Nonnull AdminConfigEdits edits,
                              @Nullable CultivationPalette palette) {
        AdminConfigField.Kind kind = field.getKind();
        commandBuilder.append(listSelector, CultivationAPI.document(palette, documentFor(kind)));
        commandBuilder.set(rowSelector + " #Label.TextSpans", field.getLabel());

        String tooltip = field.getTooltip();
        // The tooltip is set only when it is non-empty, so an empty or null tooltip leaves
        // whatever the row document defines.
        if (tooltip != null && !tooltip.isEmpty()) {
            commandBuilder.set(rowSelector + " #Label.TooltipText", tooltip);
        }

        // The value fill and the event binding both target this #Input element, and the binding
        // reads its .Value property back.
        String selector = rowSelector + " #Input";
        setValue(commandBuilder, selector, field, edits);
        // The event pairs the field key with the input's value under the key from valueKeyFor, so
        // a handler can tell which field changed and which typed AdminConfigEdits put method fits
        // the value.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                new EventData()
                        .append(KEY_FIELD, field.getKey())
                        .append(valueKeyFor(kind), selector + ".Value"),
                false);
    }

    /**
     * Fills {@code inputSelector.Value} from {@code edits} when a pending edit exists
     * for the field, otherwise from the field's current value.
     */
    public static void setValue(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull String inputSelector,
                                @Nonnull AdminConfigField field,
                                @Nonnull AdminConfigEdits edits) {
        String key = field.getKey();
        // Each branch reads the staged value through a typed getter, so a staged value of the
        // wrong type reads as null and the stored value is shown. For example, a String held under
        // a number field's key makes number() return null, and field.get() is used instead.
        switch (field.getKind()) {
            case BOOLEAN -> {
                Boolean staged = edits.bool(key);
                commandBuilder.set(inputSelector + ".Value",
                        staged != null ? staged : field.getBoolean());
            }
            case TEXT -> {
                String staged = edits.text(key);
                commandBuilder.set(inputSelector + ".Value", staged != null ? staged : field.getText());
            }
            case CHOICE -> {
                // The option list is sent along with every value fill.
                commandBuilder.set(inputSelector + ".Entries", dropdownEntries(field));
                String staged = edits.text(key);
                commandBuilder.set(inputSelector + ".Value", staged != null ? staged : field.getText());
            }
            default -> {
                Double staged = edits.number(key);
                commandBuilder.set(inputSelector + ".Value",
                        staged != null ? staged : field.get());
            }
        }
    }

    /**
     * Fills {@code inputSelector.Value} from the field's current value, ignoring any
     * pending edit.
     */
    public static void setSavedValue(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull String inputSelector,
                                     @Nonnull AdminConfigField field) {
        // A new, empty edit set makes every typed lookup return null, so each branch falls back to
        // the field's stored value.
        setValue(commandBuilder, inputSelector, field, new AdminConfigEdits());
    }

    @Nonnull
    private static String valueKeyFor(@Nonnull AdminConfigField.Kind kind) {
        // Groups kinds the same way setValue does; CHOICE shares the text key because its value is
        // read with text() and written with setText.
        return switch (kind) {
            case BOOLEAN -> KEY_FIELD_BOOL;
            case TEXT, CHOICE -> KEY_FIELD_TEXT;
            default -> KEY_FIELD_VALUE;
        };
    }

    @Nonnull
    private static List<DropdownEntryInfo> dropdownEntries(@Nonnull AdminConfigField field) {
        List<AdminConfigChoice> choices = field.getChoices();
        List<DropdownEntryInfo> entries = new ArrayList<>(choices.size());
        for (AdminConfigChoice choice : choices) {
            // A choice with a label key is shown through that localized message id; otherwise its
            // display name is used as literal text. The choice id becomes the entry's value.
            LocalizableString label = choice.labelKey() != null
                    ? LocalizableString.fromMessageId(choice.labelKey())
                    : LocalizableString.fromString(choice.displayName());
            entries.add(new DropdownEntryInfo(label, choice.id()));
        }
        return entries;
    }
}
