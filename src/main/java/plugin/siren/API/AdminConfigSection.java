/*
 * Groups admin config fields under a key, label and hint, and exposes a sort order, visibility and
 * a save hook for the whole group.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

public interface AdminConfigSection {

    /**
     * Sort anchors: a section that does not override getSortOrder gets SORT_LAST, which is larger
     * than both built-in bounds.
     */
    int SORT_BUILTIN_FIRST = 100;
    int SORT_BUILTIN_LAST = 10_000;
    int SORT_LAST = 100_000;

    @Nonnull String getKey();
    @Nonnull Message getLabel();
    @Nonnull Message getHint();
    @Nonnull List<AdminConfigField> getFields();

    default boolean isShownInSettings() { return true; }

    default int getSortOrder() { return SORT_LAST; }
    default boolean isVisible() { return true; }

    void save();
}
