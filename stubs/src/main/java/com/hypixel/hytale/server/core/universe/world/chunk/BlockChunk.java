// Stand-in for the Hytale block chunk component: the blocks of one 16x16 chunk (a flat world, ground at y=64).
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

public class BlockChunk implements Component<ChunkStore> {

    /** The height of the flat ground. */
    public static final int GROUND_HEIGHT = 64;

    private static final ComponentType<ChunkStore, BlockChunk> TYPE = ComponentRegistry.hostType(BlockChunk.class, null, null);

    private final int chunkX;
    private final int chunkZ;

    public BlockChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Nonnull
    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return TYPE;
    }

    /** The ground height at a world block column. */
    public int getHeight(int blockX, int blockZ) {
        // Every column gives 64 in this stub, unlike Hytale, whose terrain heights vary.
        return GROUND_HEIGHT;
    }

    @Override
    public Component<ChunkStore> clone() {
        return new BlockChunk(this.chunkX, this.chunkZ);
    }
}
