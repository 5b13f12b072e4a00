/*
 * Holds one dwelling's saved state in package-visible fields that DwellingManager reads and
 * changes directly, while other code sees only getters. CODEC saves and loads each field under its
 * own key. The public constructor is used for decoding, the package one starts a new abode or
 * spring, and moveTo then places it.
 */
package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A dwelling: a player's personal abode, or the spring of a sect hall ({@link #isSect()}). It covers the
 * chunks within its radius of the centre chunk and banks spring qi; {@link DwellingManager} keeps it.
 */
public final class Dwelling {

    /**
     * Each key pairs a setter and getter on the same field; an empty Sect marks a personal abode,
     * and an empty OwnerUuid marks a sect spring.
     */
    public static final BuilderCodec<Dwelling> CODEC = BuilderCodec.builder(Dwelling.class, Dwelling::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (d, v) -> d.ownerUuid = v, d -> d.ownerUuid).add()
            .append(new KeyedCodec<>("Sect", Codec.STRING), (d, v) -> d.sectName = v, d -> d.sectName).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (d, v) -> d.world = v, d -> d.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER), (d, v) -> d.chunkX = v, d -> d.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER), (d, v) -> d.chunkZ = v, d -> d.chunkZ).add()
            .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER), (d, v) -> d.radiusChunks = v, d -> d.radiusChunks).add()
            .append(new KeyedCodec<>("VeinTier", Codec.INTEGER), (d, v) -> d.veinTier = v, d -> d.veinTier).add()
            .append(new KeyedCodec<>("RealmOrdinal", Codec.INTEGER), (d, v) -> d.realmOrdinal = v, d -> d.realmOrdinal).add()
            .append(new KeyedCodec<>("SpringQi", Codec.FLOAT), (d, v) -> d.springQi = v, d -> d.springQi).add()
            .append(new KeyedCodec<>("LastAccrualMillis", Codec.LONG), (d, v) -> d.lastAccrualMillis = v, d -> d.lastAccrualMillis).add()
            .append(new KeyedCodec<>("UpkeepPaidUntilMillis", Codec.LONG), (d, v) -> d.upkeepPaidUntilMillis = v, d -> d.upkeepPaidUntilMillis).add()
            .build();

    /**
     * Strings start as "" rather than null because covers calls world.equals without a null check.
     */
    String ownerUuid = "";
    String sectName = "";
    String world = "";
    int chunkX;
    int chunkZ;
    int radiusChunks;
    int veinTier;
    /**
     * Realm of the cultivator drawing on it; getPoolCap scales the spring's cap by it.
     */
    int realmOrdinal;
    float springQi;
    /**
     * Epoch milliseconds up to which springQi has been filled.
     */
    long lastAccrualMillis;
    long upkeepPaidUntilMillis;

    public Dwelling() {
    }

    /**
     * Starts filling from nowMillis with freeHours of upkeep already paid, e.g. freeHours 2 gives
     * nowMillis + 7,200,000; it covers nothing until moveTo sets a world.
     */
    Dwelling(@Nonnull String ownerUuid, @Nonnull String sectName, long nowMillis, float freeHours) {
        this.ownerUuid = ownerUuid;
        this.sectName = sectName;
        this.lastAccrualMillis = nowMillis;
        this.upkeepPaidUntilMillis = nowMillis + (long) (freeHours * 3_600_000.0f);
    }

    public boolean isSect() {
        // Checks for null as well as empty, since a decoded name may be absent.
        return sectName != null && !sectName.isEmpty();
    }

    public String getSectName() {
        return sectName;
    }

    public String getWorld() {
        return world;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public int getRadiusChunks() {
        return radiusChunks;
    }

    public float getSpringQi() {
        return springQi;
    }

    /** Whether the chunk lies in the square of the radius around the centre chunk. */
    boolean covers(@Nonnull String world, int chunkX, int chunkZ) {
        // Example: centre (10, -4), radius 2 covers x 8..12 and z -6..-2, a 5x5 square; radius 0
        // covers only the centre.
        return this.world.equals(world)
                && Math.abs(chunkX - this.chunkX) <= radiusChunks
                && Math.abs(chunkZ - this.chunkZ) <= radiusChunks;
    }

    void moveTo(@Nonnull String world, int chunkX, int chunkZ, int radiusChunks, int veinTier) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // A negative radius becomes 0, so the dwelling still covers its centre chunk; the banked
        // qi and timestamps are left as they are.
        this.radiusChunks = Math.max(0, radiusChunks);
        this.veinTier = veinTier;
    }
}
