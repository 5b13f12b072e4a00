/*
 * Keeps a concurrent map from each Sect to an immutable Reading of its hall, which HallMarkers
 * reads on every map update. publish captures the sect's name and banner at that moment.
 * republishBanner refreshes only the banner, and forget drops the entry. Keys are Sect objects,
 * and Sect does not override equals, so entries match by instance.
 */
package plugin.siren.Utils.Sect;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class SectHallSnapshot {

    public record Reading(String sectName, String world, int chunkX, int chunkZ, int veinTier,
                          String bannerId) {
    }

    /**
     * ConcurrentHashMap lets publishers write while map updates iterate the values.
     */
    private static final Map<Sect, Reading> HALLS = new ConcurrentHashMap<>();

    private SectHallSnapshot() {
    }

    public static void publish(@Nonnull Sect sect, @Nonnull String world, int chunkX,
                               int chunkZ, int veinTier) {
        HALLS.put(sect, new Reading(sect.getName(), world, chunkX, chunkZ, veinTier, sect.getBannerId()));
    }

    /**
     * Has no effect for a sect that has no published reading; the sect name is not refreshed here.
     */
    public static void republishBanner(@Nonnull Sect sect) {
        HALLS.computeIfPresent(sect, (s, existing) -> new Reading(existing.sectName(), existing.world(),
                existing.chunkX(), existing.chunkZ(), existing.veinTier(), sect.getBannerId()));
    }

    public static void forget(@Nonnull Sect sect) {
        HALLS.remove(sect);
    }

    @Nonnull
    public static Collection<Reading> all() {
        // Returns a live view rather than a copy; iteration is weakly consistent, so it does not
        // throw while entries change.
        return HALLS.values();
    }
}
