package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.UI.Admin.AdminConfigEdits;
import plugin.siren.Utils.UI.Admin.AdminConfigRows;

/**
 * Mounts the admin-config sections registered by add-ons in the settings
 * panel.
 *
 * <p>Only sections with a sort order above 10000 that are shown in settings
 * are mounted here.
 */
public final class AddonConfigPanel {

    /** Document used as a section heading in the addon list. */
    private static final String SECTION_LABEL_PATH = "Pages/Cultivation/AddonConfigSectionLabel.ui";

    private AddonConfigPanel() {
    }

    /** Registered addon sections that are shown in settings. */
    @Nonnull
    public static List<AdminConfigSection> addonSections() {
        // The list is recomputed on every call, so build and refreshValues stay aligned only while
        // the registered sections and fields are unchanged between them.
        return CultivationAPI.getAdminConfigSections().stream()
                .filter(section -> section.getSortOrder() > AdminConfigSection.SORT_BUILTIN_LAST)
                .filter(AdminConfigSection::isShownInSettings)
                .filter(AdminConfigSection::isVisible)
                .toList();
    }

    public static boolean hasSections() {
        return !addonSections().isEmpty();
    }

    /**
     * Clears and rebuilds the addon list selector: a heading per section
     * followed by one row per field. Row indices run across the whole list
     * (not within a section), in the same order {@link #refreshValues} walks.
     */
    public static void build(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String listSelector,
            @Nonnull AdminConfigEdits edits,
            @Nullable CultivationPalette palette
    ) {
        // Clearing first makes each appended child's index equal to rowIndex, which is what makes
        // the headingSelector and field selectors valid.
        commandBuilder.clear(listSelector);
        String sectionLabelDocument = CultivationAPI.document(palette, SECTION_LABEL_PATH);
        int rowIndex = 0;
        for (AdminConfigSection section : addonSections()) {
            // Each heading takes one index slot ahead of its fields, e.g. two sections with 2 and
            // 1 fields put headings at 0 and 3 and fields at 1, 2, 4.
            String headingSelector = listSelector + "[" + rowIndex + "]";
            rowIndex++;
            commandBuilder.append(listSelector, sectionLabelDocument);
            commandBuilder.set(headingSelector + " #Label.Text", section.getLabel());
            commandBuilder.set(headingSelector + " #Hint.Text", section.getHint());
            for (AdminConfigField field : section.getFields()) {
                AdminConfigRows.append(
                        commandBuilder, eventBuilder,
                        listSelector, listSelector + "[" + rowIndex + "]",
                        field, edits, palette);
                rowIndex++;
            }
        }
    }

    /**
     * Rewrites the input of every field row with the field's saved value,
     * skipping the section heading rows.
     */
    public static void refreshValues(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String listSelector
    ) {
        int rowIndex = 0;
        for (AdminConfigSection section : addonSections()) {
            // Skips the heading slot so field indices match those used in build.
            rowIndex++;
            for (AdminConfigField field : section.getFields()) {
                AdminConfigRows.setSavedValue(commandBuilder, listSelector + "[" + rowIndex + "] #Input", field);
                rowIndex++;
            }
        }
    }

    /** Applies staged edits to the addon sections. */
    public static int applyEdits(@Nonnull AdminConfigEdits edits) {
        // Edits apply only to the same filtered addon sections the panel shows; the count comes
        // from applyTo.
        return edits.applyTo(addonSections());
    }
}
