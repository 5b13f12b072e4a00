package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared chunk geometry helpers.
 */
public final class ChunkGeometry {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ChunkGeometry() {}

    /**
     * The {@link BlockChunk} holding the given block, or {@code null} if its backing chunk
     * store entry isn't valid.
     */
    @Nullable
    public static BlockChunk getBlockChunk(@Nonnull World world, int blockX, int blockZ) {
        long chunkIndex = ChunkUtil.indexChunkFromBlock(blockX, blockZ);
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunkIndex);
        // A missing or invalidated reference means the chunk can't be read, so callers get null
        // instead of a component lookup on a dead ref.
        if (chunkRef == null || !chunkRef.isValid()) return null;
        return world.getChunkStore().getStore().getComponent(chunkRef, BlockChunk.getComponentType());
    }

    /** The chunk's height at the given coordinates, or {@code null} if the chunk isn't available. */
    @Nullable
    public static Integer groundHeightAt(@Nonnull World world, int blockX, int blockZ) {
        BlockChunk blockChunk = getBlockChunk(world, blockX, blockZ);
        // The result is boxed so "no chunk" stays distinct from any real height; callers that
        // unbox it must check for null first.
        return blockChunk == null ? null : blockChunk.getHeight(blockX, blockZ);
    }
}
