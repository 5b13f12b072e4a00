package plugin.siren.society;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;


import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.PluginTestBase;

/** Config files written before boot, walking to a chunk, and the spirit vein under it. */
abstract class SocietyTestBase extends PluginTestBase {

    /** Writes config files before boot, given as pairs of a path under the plugin's folder and its JSON. */
    static void configs(String... pathsAndJson) {
        // Stops at the last full pair, so a trailing path with no JSON after it is ignored.
        for (int i = 0; i + 1 < pathsAndJson.length; i += 2) {
            writeConfig(pathsAndJson[i], pathsAndJson[i + 1]);
        }
    }

    /** The console line that walks the current player to the middle of a chunk. */
    static String at(int chunkX, int chunkZ) {
        // Chunks are 16 blocks wide, so +8 is the middle block: chunk 2 gives x 40, chunk -1 gives
        // x -8.
        return "move " + (chunkX * 16 + 8) + " 65 " + (chunkZ * 16 + 8);
    }

    /** Walks the current player to the chunk and lays a full vein of the tier (0 normal, 1 rich, 2 dragon) under it. */
    static String stand(int chunkX, int chunkZ, int tier) {
        String out = run(at(chunkX, chunkZ));
        ChunkStore chunks = server.world().getChunkStore();
        Ref<ChunkStore> chunk = chunks.getChunkReference(ChunkUtil.indexChunk(chunkX, chunkZ));
        chunks.getStore().putComponent(chunk, Cultivation.get().getSpiritVeinComponentType(),
                new SpiritVeinComponent(tier, 0, 5000.0F, System.currentTimeMillis()));
        // The returned text is only the move command's console output.
        return out;
    }
}
