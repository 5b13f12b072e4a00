package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Formation.FormationType;

/** A placed formation: its type, its owner and the owner's sect, and the chunk square it covers. */
public final class Formation {

    public static final BuilderCodec<Formation> CODEC = BuilderCodec.builder(Formation.class, Formation::new)
            .append(new KeyedCodec<>("Type", Codec.STRING), (f, v) -> f.type = v, f -> f.type).add()
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (f, v) -> f.ownerUuid = v, f -> f.ownerUuid).add()
            .append(new KeyedCodec<>("Sect", Codec.STRING), (f, v) -> f.sectName = v, f -> f.sectName).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (f, v) -> f.world = v, f -> f.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER), (f, v) -> f.chunkX = v, f -> f.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER), (f, v) -> f.chunkZ = v, f -> f.chunkZ).add()
            .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER), (f, v) -> f.radiusChunks = v, f -> f.radiusChunks).add()
            .build();

    private String type = "";
    private String ownerUuid = "";
    private String sectName = "";
    private String world = "";
    private int chunkX;
    private int chunkZ;
    private int radiusChunks;

    public Formation() {
    }

    public Formation(@Nonnull FormationType type, @Nonnull String ownerUuid, @Nonnull String sectName,
                     @Nonnull String world, int chunkX, int chunkZ, int radiusChunks) {
        this.type = type.name();
        this.ownerUuid = ownerUuid;
        this.sectName = sectName;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.radiusChunks = Math.max(0, radiusChunks);
    }

    /** The type, or {@code null} when the saved name is not a known type. */
    @Nullable
    public FormationType getType() {
        return FormationType.fromName(type);
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

    /** Name of the owner's sect when it was placed; {@code ""} for none. */
    public String getSectName() {
        return sectName == null ? "" : sectName;
    }

    void clearSect() {
        sectName = "";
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

    /** Whether the chunk lies in the square of {@link #getRadiusChunks()} around the centre chunk. */
    public boolean covers(@Nonnull String world, int chunkX, int chunkZ) {
        return this.world.equals(world)
                && Math.abs(chunkX - this.chunkX) <= radiusChunks
                && Math.abs(chunkZ - this.chunkZ) <= radiusChunks;
    }
}
