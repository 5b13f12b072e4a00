package plugin.siren.Compatibility.Marriage;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.MarriageAPI;

/**
 * Bridge to Marriage's public API. All calls are read-only queries.
 */
public final class MarriageCompat {

    /**
     * Identifier of the Marriage plugin this bridge targets.
     */
    public static final String PLUGIN_ID = "Siren:Marriage";

    private MarriageCompat() {
    }

    /** True when the two distinct players are married to each other. */
    public static boolean arePartners(@Nonnull UUID playerA, @Nonnull UUID playerB) {
        // The equality check runs first, so a player is never reported as their own partner and
        // the API is not queried in that case.
        return !playerA.equals(playerB) && MarriageAPI.areMarried(playerA, playerB);
    }

    /** The player's spouse, or null when there is none. */
    @Nullable
    public static UUID getPartner(@Nonnull UUID player) {
        // Returned as the API gives it, with no extra checks.
        return MarriageAPI.getPartner(player);
    }

    /** The partner's name, or null when there is none. */
    @Nullable
    public static String getPartnerName(@Nonnull UUID player) {
        return MarriageAPI.getPartnerName(player);
    }

    /** The version reported by the Marriage API. */
    @Nonnull
    public static String getMarriageVersion() {
        return MarriageAPI.getVersion();
    }
}
