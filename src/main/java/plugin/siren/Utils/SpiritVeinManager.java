package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * Spirit veins: one per chunk, rolled deterministically from the world seed and the chunk index
 * (tier, pool size and alignment), so a vein can be read before its chunk ever stored one. The
 * stored component keeps the live pool, which refills at the configured rate.
 */
public final class SpiritVeinManager {

    /** A vein as sensed: tier, alignment (1 = turbid), fill ratio (0..1), current and maximum Qi. */
    public record VeinReading(int tier, int alignment, float ratio, float qi, float maxQi) {}

    private SpiritVeinManager() {}

    /**
     * The vein of a chunk at {@code nowMillis}, with the refill since its last update counted in. An
     * unloaded chunk, or one with no stored vein yet, reads as its freshly rolled (full) vein. Nothing
     * is written.
     */
    @Nonnull
    public static VeinReading read(@Nonnull Store<ChunkStore> store, @Nullable Ref<ChunkStore> chunkRef,
                                   long chunkIndex, long worldSeed, long nowMillis) {
        SpiritVeinComponent vein = chunkRef != null && chunkRef.isValid() ? store.getComponent(chunkRef, type()) : null;
        if (vein == null) {
            vein = roll(chunkIndex, worldSeed, nowMillis);
        }
        float qi = regeneratedQi(vein, nowMillis);
        float ratio = vein.getMaxQi() <= 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, qi / vein.getMaxQi()));
        return new VeinReading(vein.getTier(), vein.getAlignment(), ratio, qi, vein.getMaxQi());
    }

    /** The chunk's stored vein, rolling and storing it on first use. {@code chunkRef} must be valid. */
    @Nonnull
    public static SpiritVeinComponent getOrCreateVein(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> chunkRef,
                                                      long chunkIndex, long worldSeed) {
        SpiritVeinComponent vein = store.getComponent(chunkRef, type());
        if (vein == null) {
            vein = roll(chunkIndex, worldSeed, System.currentTimeMillis());
            store.putComponent(chunkRef, type(), vein);
        }
        return vein;
    }

    /** Refills the pool for the time since its last update, capped at the maximum. */
    public static void regenerate(@Nonnull SpiritVeinComponent vein, long nowMillis) {
        vein.setQi(regeneratedQi(vein, nowMillis));
        vein.setLastUpdateMillis(nowMillis);
    }

    /** The tier's multiplier on refill and on the Qi a cultivator absorbs: 1 normal, then the rich and dragon multipliers. */
    public static float getTierMultiplier(int tier) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        return switch (tier) {
            case 1 -> config.getSpiritVeinRichRegenMultiplier();
            case 2 -> config.getSpiritVeinDragonRegenMultiplier();
            default -> 1.0F;
        };
    }

    private static float regeneratedQi(@Nonnull SpiritVeinComponent vein, long nowMillis) {
        long last = vein.getLastUpdateMillis();
        if (last <= 0L || nowMillis <= last) {
            return vein.getQi();
        }
        float seconds = (nowMillis - last) / 1000.0F;
        float regen = Cultivation.getSpiritVeinConfig().get().getSpiritVeinRegenPerSecond() * getTierMultiplier(vein.getTier());
        return Math.min(vein.getMaxQi(), vein.getQi() + Math.max(0.0F, regen) * seconds);
    }

    /** Rolls a chunk's vein from the seed: tier, pool within the tier's range, alignment; the pool starts full. */
    @Nonnull
    private static SpiritVeinComponent roll(long chunkIndex, long worldSeed, long nowMillis) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        Random random = new Random(worldSeed * 31L + chunkIndex * 0x9E3779B97F4A7C15L);
        float tierRoll = random.nextFloat();
        int tier = tierRoll < config.getSpiritVeinDragonChance() ? 2
                : tierRoll < config.getSpiritVeinDragonChance() + config.getSpiritVeinRichChance() ? 1 : 0;
        float min = switch (tier) {
            case 1 -> config.getSpiritVeinRichMinQi();
            case 2 -> config.getSpiritVeinDragonMinQi();
            default -> config.getSpiritVeinMinQi();
        };
        float max = switch (tier) {
            case 1 -> config.getSpiritVeinRichMaxQi();
            case 2 -> config.getSpiritVeinDragonMaxQi();
            default -> config.getSpiritVeinMaxQi();
        };
        float maxQi = Math.max(0.0F, min + random.nextFloat() * Math.max(0.0F, max - min));
        int alignment = random.nextFloat() < Cultivation.getDaoConfig().get().getChunkEvilQiChance() ? 1 : 0;
        return new SpiritVeinComponent(tier, alignment, maxQi, nowMillis);
    }

    private static ComponentType<ChunkStore, SpiritVeinComponent> type() {
        return Cultivation.get().getSpiritVeinComponentType();
    }
}
