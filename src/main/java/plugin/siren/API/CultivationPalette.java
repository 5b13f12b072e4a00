package plugin.siren.API;

import javax.annotation.Nonnull;

/**
 * A UI skin a player can choose (stored as the palette id in their settings): it re-points the
 * {@code .ui} documents the menu pages and HUD append, and the aura particles shown around them.
 * Register one with {@link CultivationAPI#registerPalette}.
 */
public interface CultivationPalette {

    @Nonnull String getId();

    /** The document to append in place of {@code documentPath}; the same path when not re-skinned. */
    @Nonnull
    default String resolveDocument(@Nonnull String documentPath) {
        return documentPath;
    }

    /** The aura particle to spawn in place of the realm's default {@code particleId}. */
    @Nonnull
    default String resolveAura(@Nonnull String particleId) {
        return particleId;
    }
}
