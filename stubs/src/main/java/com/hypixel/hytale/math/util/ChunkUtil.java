// Stand-in for the Hytale chunk maths: 16-block chunks and their packed long index.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {

    private ChunkUtil() {
    }

    /** The chunk coordinate of a block coordinate (floor of block / 16). */
    public static int chunkCoordinate(int block) {
        return block >> 4;
    }

    /** Packs a chunk's x and z into one key. */
    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }
}
