/*
 * Supplies world-map markers for spirit veins around each viewing player. For each player, update
 * reads that player's published sense reading, scans the square of chunks the reading covers, and
 * adds one marker for every chunk whose vein tier is at least 1. Each marker's icon and tint
 * follow the vein's tier and alignment. markerName builds a plain label, or one that also shows
 * the vein's Qi when the sense was precise. The provider keeps no state of its own; its input
 * comes from the snapshot, the chunk store, the world seed and the current time.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * World-map markers for the rich and dragon veins the viewing player senses: every chunk inside
 * their published sense radius ({@link SpiritSenseSnapshot}) whose vein is rich or better. A precise
 * sense also names the vein's Qi.
 */
public final class SpiritSenseMarkers implements WorldMapManager.MarkerProvider {

    public static final SpiritSenseMarkers INSTANCE = new SpiritSenseMarkers();
    /**
     * Marker ids start with this key, then add the world name and chunk coordinates, so each vein
     * chunk gets one fixed id per world.
     */
    public static final String PROVIDER_KEY = "cultivation_spirit_veins";

    private static final String RICH_MARKER = "UserC.png";
    private static final String DRAGON_MARKER = "UserD.png";
    private static final Color RICH_TINT = CultivationMarkers.rgb(0x7DFFC2);
    private static final Color DRAGON_TINT = CultivationMarkers.rgb(0xF0C44F);
    /**
     * Used in place of the tier tint whenever the vein's alignment is 1, whatever its tier.
     */
    private static final Color TURBID_TINT = CultivationMarkers.rgb(0x9B6BD8);

    private SpiritSenseMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // Adds nothing when sense is turned off in config, the player ref is gone, no reading is
        // published, or the reading belongs to another world.
        if (!Cultivation.getSpiritVeinConfig().get().isSpiritSenseEnabled()) return;
        PlayerRef playerRef = player.getPlayerRef();
        if (playerRef == null || !playerRef.isValid()) return;
        SpiritSenseSnapshot.Reading sense = SpiritSenseSnapshot.get(playerRef.getUuid());
        String worldName = world.getName();
        if (sense == null || !sense.world().equals(worldName)) return;

        ChunkStore chunkStore = world.getChunkStore();
        long seed = world.getWorldConfig().getSeed();
        long now = System.currentTimeMillis();
        int radius = sense.radiusChunks();
        // The scan covers a square, not a circle: radius 2 around chunk (10, -3) spans x 8..12 and
        // z -5..-1, which is 25 chunks.
        for (int x = sense.centerChunkX() - radius; x <= sense.centerChunkX() + radius; x++) {
            for (int z = sense.centerChunkZ() - radius; z <= sense.centerChunkZ() + radius; z++) {
                long index = ChunkUtil.indexChunk(x, z);
                SpiritVeinManager.VeinReading vein = SpiritVeinManager.read(chunkStore.getStore(),
                        chunkStore.getChunkReference(index), index, seed, now);
                // Chunks whose tier is below 1 get no marker. The vein is read before the
                // view-distance check, so chunks out of view are still read.
                if (vein.tier() < 1) continue;
                // Puts the marker at the chunk's centre block. Chunk x 3 gives (3 << 4) + 8 = 56,
                // and chunk x -1 gives -16 + 8 = -8.
                Transform at = new Transform((x << 4) + 8, 0, (z << 4) + 8);
                if (!collector.isInViewDistance(at)) continue;
                // Tier 2 or above uses the dragon icon; tier 1 uses the rich icon.
                boolean dragon = vein.tier() >= 2;
                collector.add(new MapMarkerBuilder(PROVIDER_KEY + "_" + worldName + "_" + x + "_" + z,
                        dragon ? DRAGON_MARKER : RICH_MARKER, at)
                        .withName(markerName(vein, sense.precise()))
                        .withComponent(new TintComponent(vein.alignment() == 1 ? TURBID_TINT : dragon ? DRAGON_TINT : RICH_TINT))
                        .build());
            }
        }
    }

    @Nonnull
    private static Message markerName(@Nonnull SpiritVeinManager.VeinReading vein, boolean precise) {
        Message tier = Text.of(vein.tier() >= 2 ? "server.customUI.cultivation.sense.tier.dragon"
                : "server.customUI.cultivation.sense.tier.rich");
        if (!precise) {
            return Text.of("server.cultivation.sense.marker").param("tier", tier);
        }
        // Qi and max Qi are cast to int, so any fraction is dropped from the label.
        return Text.of("server.cultivation.sense.markerPrecise").param("tier", tier)
                .param("qi", (int) vein.qi()).param("maxQi", (int) vein.maxQi());
    }
}
