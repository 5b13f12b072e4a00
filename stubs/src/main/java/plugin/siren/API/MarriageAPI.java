// Stand-in for the Marriage mod's API: marriages kept in memory (the console verb "marry A B" makes them).
package plugin.siren.API;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MarriageAPI {

    private static final String VERSION = "2.0.0";

    private static final Map<UUID, UUID> PARTNERS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
    private static volatile boolean installed;

    private MarriageAPI() {
    }

    public static boolean areMarried(@Nonnull UUID a, @Nonnull UUID b) {
        check();
        return b.equals(PARTNERS.get(a));
    }

    /** The player's spouse, or null. */
    @Nullable
    public static UUID getPartner(@Nonnull UUID player) {
        check();
        return PARTNERS.get(player);
    }

    /** The spouse's name, or null. */
    @Nullable
    public static String getPartnerName(@Nonnull UUID player) {
        check();
        UUID partner = PARTNERS.get(player);
        return partner == null ? null : NAMES.get(partner);
    }

    @Nonnull
    public static String getVersion() {
        check();
        return VERSION;
    }

    /** Marries two players (each leaves any earlier spouse). */
    public static void marry(@Nonnull UUID a, @Nonnull String nameA, @Nonnull UUID b, @Nonnull String nameB) {
        check();
        divorce(a);
        divorce(b);
        PARTNERS.put(a, b);
        PARTNERS.put(b, a);
        NAMES.put(a, nameA);
        NAMES.put(b, nameB);
    }

    private static void divorce(UUID player) {
        UUID old = PARTNERS.remove(player);
        if (old != null) PARTNERS.remove(old);
    }

    /** Installs a fresh copy of the mod with no marriages (server start), or removes it. */
    public static void resetStandIn(boolean install) {
        PARTNERS.clear();
        NAMES.clear();
        installed = install;
    }

    public static boolean isInstalled() {
        return installed;
    }

    private static void check() {
        if (!installed) throw new IllegalStateException("Marriage is not installed");
    }
}
