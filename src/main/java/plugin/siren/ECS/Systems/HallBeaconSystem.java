package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Sect.SectHallSnapshot;

/**
 * Emits a banner particle for each sect hall chunk. The banner's particle wins if the hall has a banner;
 * otherwise a fallback is chosen by vein tier.
 */
public class HallBeaconSystem extends DelayedSystem<EntityStore> {

    /** Fallback beacon particle used when a hall has no banner. */
    private static final String BEACON_RICH_PARTICLE_ID = "Cultivation_HallBeaconRich";
    private static final String BEACON_DRAGON_PARTICLE_ID = "Cultivation_HallBeaconDragon";

    /** Y offset above the ground anchor so the beacon floats just above the hall. */
    private static final double BEACON_Y_OFFSET = 1.0;

    public HallBeaconSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        SectConfig config = Cultivation.getSectConfig().get();
        // Both the sect feature and the beacon toggle must be on.
        if (!config.isSectsEnabled() || !config.isSectHallBeaconEnabled()) {
            return;
        }

        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        String worldName = world.getName();

        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            // The snapshot holds halls from every world. Each world's store emits only its own
            // halls, so beacons do not appear in other worlds.
            if (!hall.world().equals(worldName)) {
                continue;
            }

            // Shifting left by 4 gives the chunk's first block, and adding 8 moves to the centre
            // block. Example: chunk 3 gives block 56, and chunk -1 gives block -8.
            int blockX = (hall.chunkX() << 4) + 8;
            int blockZ = (hall.chunkZ() << 4) + 8;
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            // Without a ground height the hall is skipped for this interval only. It is retried on
            // the next tick.
            if (groundY == null) {
                continue;
            }

            SectBanner banner = CultivationAPI.getSectBanner(hall.bannerId());
            // A banner's particle always wins. Without a banner, vein tier 2 or higher uses the
            // dragon beacon and lower tiers use the rich beacon.
            String particleId = banner != null ? banner.getParticleId() : (hall.veinTier() >= 2 ? BEACON_DRAGON_PARTICLE_ID : BEACON_RICH_PARTICLE_ID);

            // Adding 0.5 centres the particle within the block.
            Vector3d position = new Vector3d(blockX + 0.5, groundY + BEACON_Y_OFFSET, blockZ + 0.5);
            ParticleUtil.spawnParticleEffect(particleId, position, store);
        }
    }
}
