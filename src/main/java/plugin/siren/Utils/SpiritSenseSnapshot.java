package plugin.siren.Utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The last spirit-sense pulse of each sensing player (radius, precision, world and centre chunk),
 * read by the world-map markers and the Sense page outside the store.
 */
public final class SpiritSenseSnapshot {

    public record Reading(int radiusChunks, boolean precise, String world, int centerChunkX, int centerChunkZ) {
    }

    private static final Map<UUID, Reading> READINGS = new ConcurrentHashMap<>();

    private SpiritSenseSnapshot() {
    }

    public static void publish(@Nonnull UUID player, int radiusChunks, boolean precise, @Nonnull String worldName,
                               int centerChunkX, int centerChunkZ) {
        READINGS.put(player, new Reading(radiusChunks, precise, worldName, centerChunkX, centerChunkZ));
    }

    public static void forget(@Nonnull UUID player) {
        READINGS.remove(player);
    }

    /** The player's published reading, or {@code null} while they are not sensing. */
    @Nullable
    public static Reading get(@Nonnull UUID player) {
        return READINGS.get(player);
    }
}
