package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.SpiritVeinManager;

/**
 * Drives the player's spirit sense, tied to cultivation realm:
 *
 * <ol>
 *   <li><b>Sense</b> — publishes the player's sense radius and position snapshot and stores the
 *       tier/alignment/qi of the spirit vein under them, refreshing the HUD when it changes.</li>
 *   <li><b>Motes</b> — samples a budget of points around the player and spawns a particle at each
 *       with a chance equal to the local vein ratio.</li>
 *   <li><b>Beacons</b> — raises a ground beacon over each chunk in range whose vein tier reaches
 *       the configured minimum, up to a per-pulse cap.</li>
 * </ol>
 *
 * <p>Particles are sent only to the player themselves. Every vein-chunk read in a pulse goes through a
 * pulse-local cache, so each chunk is read at most once per pulse.
 */
public class SpiritSenseSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle ids for motes and beacons. */
    private static final String MOTE_PARTICLE_ID = "Cultivation_SpiritMote";
    private static final String MOTE_TURBID_PARTICLE_ID = "Cultivation_SpiritMoteTurbid";
    private static final String BEACON_RICH_PARTICLE_ID = "Cultivation_VeinBeaconRich";
    private static final String BEACON_DRAGON_PARTICLE_ID = "Cultivation_VeinBeaconDragon";

    /** Mote spread around the player: {@code base + radiusChunks * perChunk} blocks. */
    private static final double MOTE_SPREAD_BASE_BLOCKS = 3.5;
    /**
     * Example: with a sense radius of 2 chunks, the spread is 3.5 + 2 * 5 = 13.5 blocks.
     */
    private static final double MOTE_SPREAD_PER_CHUNK = 5.0;
    /**
     * The vertical offset is drawn from [-1, 2) blocks around the player's position; the upper
     * bound is exclusive.
     */
    private static final double MOTE_MIN_Y_OFFSET = -1.0;
    private static final double MOTE_MAX_Y_OFFSET = 2.0;

    /** Mote sizes by vein tier — richer veins emit bigger motes. */
    private static final float MOTE_SCALE_NORMAL = 1.0f;
    private static final float MOTE_SCALE_RICH = 1.35f;
    private static final float MOTE_SCALE_DRAGON = 1.8f;

    /** Cap on ground beacons raised per pulse. */
    private static final int MAX_BEACONS_PER_PULSE = 12;
    /** Height of the beacon above the ground block. */
    private static final double BEACON_Y_OFFSET = 1.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public SpiritSenseSystem(float intervalSec,
                             ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                             ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, cultivationStateComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        final CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
        final CultivationComponent cult = archetypeChunk.getComponent(index, cultivationComponentType);
        if (state == null || cult == null) return;

        // The config is fetched on every pulse, so changes take effect on the next pulse.
        final SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            clearSense(commandBuffer, ref, cult, state);
            return;
        }

        // Per-player toggle: when off, clear any prior sense state.
        final CultivationSettingsComponent settings = commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as enabled.
        if (settings != null && !settings.isSenseEnabled()) {
            clearSense(commandBuffer, ref, cult, state);
            return;
        }

        // The effective realm drives the sense radius, precision and the min-realm gate.
        final CultivationRealm realm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cult);
        // A null realm counts as ordinal 0, so it only passes the gate when the minimum realm is
        // 0.
        final int realmOrdinal = realm == null ? 0 : realm.ordinal();
        if (realmOrdinal < config.getSpiritSenseMinRealm()) {
            clearSense(commandBuffer, ref, cult, state);
            return;
        }

        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid() || transform == null) return;

        final World world = player.getWorld();
        if (world == null) return;

        // Example: with min realm 2, 1 chunk per realm and ordinal 5, the radius is (5 - 2) * 1 =
        // 3 chunks, capped at the configured maximum. At exactly the minimum realm the radius is
        // 0, so only the player's own chunk is scanned. The outer max keeps the radius from going
        // negative.
        final int radius = Math.max(0, Math.min(config.getSpiritSenseMaxRadiusChunks(),
                (realmOrdinal - config.getSpiritSenseMinRealm()) * config.getSpiritSenseRadiusPerRealm()));
        final boolean precise = realmOrdinal >= config.getSpiritSensePreciseMinRealm();

        final ChunkStore chunkStore = world.getChunkStore();
        final Store<ChunkStore> chunkDataStore = chunkStore.getStore();
        final long worldSeed = world.getWorldConfig().getSeed();
        final long now = System.currentTimeMillis();

        final Vector3d pos = transform.getPosition();
        // Flooring before the int cast maps negative coordinates to the correct block. For
        // example, -0.5 becomes -1; a plain cast would give 0.
        final int centerChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        final int centerChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        SpiritSenseSnapshot.publish(playerRef.getUuid(), radius, precise, world.getName(), centerChunkX,
                centerChunkZ);

        // Pulse-local vein-reading cache shared by this tick's mote sampling and beacon scan, which
        // overlap heavily. Per-tick, never persisted.
        final Map<Long, SpiritVeinManager.VeinReading> pulseCache = new HashMap<>();

        // Read the vein under the player first so HUD-state changes refresh the bars, even if no
        // particles end up spawning this pulse.
        final SpiritVeinManager.VeinReading here = readVein(pulseCache, chunkStore, chunkDataStore, centerChunkX, centerChunkZ, worldSeed, now);
        // The ratio is compared in whole percent and qi in whole units, so small drift does not
        // refresh the HUD every pulse. Qi only counts while precise.
        final boolean stateChanged = !state.isSenseActive()
                || state.isSensePrecise() != precise
                || state.getSenseTier() != here.tier()
                || state.getSenseAlignment() != here.alignment()
                || Math.round(state.getSenseRatio() * 100f) != Math.round(here.ratio() * 100f)
                || (precise && Math.round(state.getSenseQi()) != Math.round(here.qi()));
        // The reading is stored on every pulse, even when nothing crossed the refresh threshold.
        state.setSenseReading(precise, here.tier(), here.alignment(), here.qi(), here.maxQi());
        if (stateChanged) CultivationManager.refreshHud(commandBuffer, ref, cult);

        // The player is the only recipient of every mote and beacon.
        final List<Ref<EntityStore>> audience = List.of(ref);
        spawnMotes(commandBuffer, pulseCache, chunkStore, chunkDataStore, worldSeed, now, config,
                pos, radius, audience);
        spawnBeacons(commandBuffer, pulseCache, world, chunkStore, chunkDataStore, worldSeed, now, config,
                centerChunkX, centerChunkZ, radius, audience);
    }

    /**
     * Samples {@code SpiritSenseMoteBudget} points around the player, one per angular sector at a
     * random distance within the spread, and spawns a mote at each with a chance equal to the vein
     * ratio of the chunk it lands in. Turbid-aligned veins use the turbid mote; the mote size follows
     * the vein tier.
     */
    private void spawnMotes(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                            @Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
                            @Nonnull ChunkStore chunkStore, @Nonnull Store<ChunkStore> chunkDataStore,
                            long worldSeed, long now, @Nonnull SpiritVeinConfig config,
                            @Nonnull Vector3d pos, int radius,
                            @Nonnull List<Ref<EntityStore>> audience) {
        // A negative budget is clamped to 0, which spawns no motes.
        final int budget = Math.max(0, config.getSpiritSenseMoteBudget());
        if (budget <= 0) return;

        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final double spread = MOTE_SPREAD_BASE_BLOCKS + radius * MOTE_SPREAD_PER_CHUNK;

        for (int i = 0; i < budget; i++) {
            // Evenly spaced directions, with jitter inside each sector.
            final double angle = ((i + random.nextDouble()) / budget) * (Math.PI * 2.0);
            // Distance is uniform along the radius, so motes land more densely near the player
            // than at the edge of the spread.
            final double dist = spread * random.nextDouble();
            final double x = pos.x + Math.cos(angle) * dist;
            final double z = pos.z + Math.sin(angle) * dist;

            final int moteX = (int) Math.floor(x);
            final int moteZ = (int) Math.floor(z);
            final int chunkX = ChunkUtil.chunkCoordinate(moteX);
            final int chunkZ = ChunkUtil.chunkCoordinate(moteZ);

            final SpiritVeinManager.VeinReading reading = readVein(pulseCache, chunkStore, chunkDataStore, chunkX, chunkZ, worldSeed, now);

            // Gate particle density by the spirit-vein ratio of the sampled chunk.
            if (random.nextFloat() >= reading.ratio()) continue;

            final double y = pos.y + random.nextDouble(MOTE_MIN_Y_OFFSET, MOTE_MAX_Y_OFFSET);
            // Alignment 1 selects the turbid mote; every other alignment uses the normal one.
            final String particleId = reading.alignment() == 1
                    ? MOTE_TURBID_PARTICLE_ID
                    : MOTE_PARTICLE_ID;

            ParticleUtil.spawnParticleEffect(particleId,
                    x, y, z,
                    0f, 0f, 0f,
                    moteScale(reading.tier()),
                    null, null, audience, commandBuffer);
        }
    }

    /** Raises a beacon over the centre of each chunk within the sense radius whose vein tier is at least
     *  {@code SpiritSenseBeaconMinTier}, up to {@link #MAX_BEACONS_PER_PULSE} per pulse. */
    private void spawnBeacons(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
                              @Nonnull World world, @Nonnull ChunkStore chunkStore,
                              @Nonnull Store<ChunkStore> chunkDataStore, long worldSeed, long now,
                              @Nonnull SpiritVeinConfig config,
                              int centerChunkX, int centerChunkZ, int radius,
                              @Nonnull List<Ref<EntityStore>> audience) {
        final int minTier = config.getSpiritSenseBeaconMinTier();
        // The highest tier is 2, so a minTier above that would beacon nothing — skip the scan.
        if (minTier > 2) return;

        // The scan covers a square of (2r+1)² chunks, for example 49 chunks at r = 3. It runs from
        // the most negative x upward, so once the cap is hit the remaining higher-x chunks get no
        // beacon.
        int raised = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The cap is checked before each read, so no chunk is read after the twelfth
                // beacon.
                if (raised >= MAX_BEACONS_PER_PULSE) return;
                final int chunkX = centerChunkX + dx;
                final int chunkZ = centerChunkZ + dz;

                final SpiritVeinManager.VeinReading reading = readVein(pulseCache, chunkStore, chunkDataStore, chunkX, chunkZ, worldSeed, now);
                if (reading.tier() < minTier) continue;

                // Stand on the chunk's centre column.
                final int bx = chunkX * 16 + 8;
                final int bz = chunkZ * 16 + 8;
                final Integer groundY = ChunkGeometry.groundHeightAt(world, bx, bz);
                if (groundY == null) continue; // no ground height available

                final String particleId = reading.tier() >= 2
                        ? BEACON_DRAGON_PARTICLE_ID
                        : BEACON_RICH_PARTICLE_ID;
                ParticleUtil.spawnParticleEffect(particleId,
                        bx + 0.5, groundY + BEACON_Y_OFFSET, bz + 0.5,
                        0f, 0f, 0f, 1.0f,
                        null, null, audience, commandBuffer);
                raised++;
            }
        }
    }

    /** Reads (or reuses this pulse's cached) reading for a single chunk. Shared by the mote and
     *  beacon passes so each chunk is read at most once per pulse. */
    @Nonnull
    private static SpiritVeinManager.VeinReading readVein(@Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
                                                         @Nonnull ChunkStore chunkStore, @Nonnull Store<ChunkStore> chunkDataStore,
                                                         int chunkX, int chunkZ, long worldSeed, long now) {
        // The cache is keyed by the same packed index used to look up the chunk, so mote and
        // beacon passes hit the same entries.
        final long chunkHash = ChunkUtil.indexChunk(chunkX, chunkZ);
        SpiritVeinManager.VeinReading reading = pulseCache.get(chunkHash);
        if (reading == null) {
            reading = SpiritVeinManager.read(chunkDataStore, chunkStore.getChunkReference(chunkHash),
                    chunkHash, worldSeed, now);
            pulseCache.put(chunkHash, reading);
        }
        return reading;
    }

    /**
     * Tiers other than 1 and 2, including 0 and any unexpected value, use the normal size.
     */
    private static float moteScale(int tier) {
        return switch (tier) {
            case 1 -> MOTE_SCALE_RICH;
            case 2 -> MOTE_SCALE_DRAGON;
            default -> MOTE_SCALE_NORMAL;
        };
    }

    /** Clears an active sense reading: drops the published snapshot and refreshes the HUD. */
    private static void clearSense(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationComponent cult, @Nonnull CultivationStateComponent state) {
        // Drop the published snapshot too (also when a command or the settings page already cleared the reading).
        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // The snapshot is dropped on every cleared pulse, even when the reading is already
        // inactive.
        if (playerRef != null && playerRef.getUuid() != null) {
            SpiritSenseSnapshot.forget(playerRef.getUuid());
        }
        // The HUD is refreshed only on the transition out of an active reading, not on every pulse
        // while the sense stays off.
        if (!state.isSenseActive()) return;
        state.clearSenseReading();
        CultivationManager.refreshHud(commandBuffer, ref, cult);
    }
}
