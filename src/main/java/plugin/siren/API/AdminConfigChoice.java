package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One option of a {@link AdminConfigField.Kind#CHOICE} field: the value stored on selection, and its
 * label, a translation key when given, otherwise the plain display name.
 */
public record AdminConfigChoice(@Nonnull String id, @Nullable String labelKey, @Nonnull String displayName) {}
