/*
 * Shows each sect's hall on the world map for players in the same world. Each update reads every
 * published hall from SectHallSnapshot and keeps those in the viewer's world and view distance. It
 * places a marker at the centre of the hall's chunk. The icon depends on the vein tier, and the
 * marker is tinted with the banner's swatch when the banner resolves. Marker names come from
 * localized keys, with a banner variant that also carries the banner's name.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * Map marker provider used through the single INSTANCE; PROVIDER_KEY also prefixes every marker id
 * it emits.
 */
public final class HallMarkers implements WorldMapManager.MarkerProvider {
    public static final HallMarkers    INSTANCE    = new HallMarkers();
    public static final String         PROVIDER_KEY   = "cultivation_sect_halls";
    private static final String        RICH_HALL_MARKER   = "UserC.png";
    private static final String        DRAGON_HALL_MARKER  = "UserD.png";

    private HallMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // With sects disabled in config, no hall markers are added at all.
        if (!Cultivation.getSectConfig().get().isSectsEnabled()) return;
        String worldName = world.getName();
        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            if (!hall.world().equals(worldName)) continue;
            // Chunk coordinates become block coordinates at the chunk centre, assuming 16-block
            // chunks: chunk 3 gives 3<<4 = 48, plus 8 = 56, and chunk -1 gives -16 + 8 = -8;
            // height is fixed at 0.
            Transform at = new Transform((hall.chunkX() << 4) + 8, 0, (hall.chunkZ() << 4) + 8);
            if (!collector.isInViewDistance(at)) continue;
            // Tier 2 and above get the dragon icon; every lower tier, including NO_HALL_TIER (-1),
            // gets the rich icon.
            boolean dragon = hall.veinTier() >= 2;
            SectBanner banner = CultivationAPI.getSectBanner(hall.bannerId());
            // The id is unique per world and chunk, for example
            // cultivation_sect_halls_overworld_3_-1, so two readings for the same chunk produce
            // the same id.
            MapMarkerBuilder marker = new MapMarkerBuilder(
                    PROVIDER_KEY + "_" + worldName + "_" + hall.chunkX() + "_" + hall.chunkZ(),
                    dragon ? DRAGON_HALL_MARKER : RICH_HALL_MARKER, at)
                    .withName(markerName(dragon, banner, hall.sectName()));
            // Tinting is skipped when the banner id resolves to no registered banner, and the name
            // then uses the key without a banner.
            if (banner != null) marker.withComponent(new TintComponent(CultivationMarkers.rgb(banner.getSwatch())));
            collector.add(marker.build());
        }
    }

    /**
     * Picks one of four lang keys from the dragon flag and banner presence; the sect name is
     * always passed, and the banner name only when a banner exists.
     */
    private static @Nonnull Message markerName(boolean dragon, @Nullable SectBanner banner,
                                               @Nonnull String sectName) {
        if (banner == null) {
            return Text.of(dragon ? "server.cultivation.sect.hall.marker.dragon"
                            : "server.cultivation.sect.hall.marker.rich")
                    .param("sect", sectName);
        }
        return Text.of(dragon ? "server.cultivation.sect.hall.marker.dragonBanner"
                        : "server.cultivation.sect.hall.marker.richBanner")
                .param("sect", sectName).param("banner", banner.getName());
    }
}
