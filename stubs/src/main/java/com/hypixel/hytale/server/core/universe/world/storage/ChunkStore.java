// Stand-in for the Hytale chunk store of a world: the loaded chunks as entities, their components saved per chunk.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChunkStore {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final World world;
    private final Path directory;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> loaded = new LinkedHashMap<>();
    private final Map<Long, JsonObject> unread = new HashMap<>();

    public ChunkStore(@Nonnull World world, @Nonnull ComponentRegistry<ChunkStore> registry, @Nonnull Path directory) {
        this.world = world;
        this.directory = directory;
        this.store = new Store<>(this, registry);
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    @Nonnull
    public Store<ChunkStore> getStore() {
        return this.store;
    }

    /** The loaded chunk's entity, or null when that chunk is not loaded. */
    @Nullable
    public synchronized Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return this.loaded.get(chunkIndex);
    }

    /** Loads the wanted chunks that are not loaded, and saves and unloads the others. */
    public synchronized void keepLoaded(@Nonnull Set<Long> wanted) {
        for (Long index : new ArrayList<>(this.loaded.keySet())) {
            if (!wanted.contains(index)) unload(index);
        }
        for (Long index : wanted) {
            if (!this.loaded.containsKey(index)) load(index);
        }
    }

    /** Saves every loaded chunk. */
    public synchronized void saveAll() {
        for (Long index : this.loaded.keySet()) save(index);
    }

    private void load(long index) {
        int x = ChunkUtil.xOfChunkIndex(index);
        int z = ChunkUtil.zOfChunkIndex(index);
        Ref<ChunkStore> ref = this.store.createEntity();
        this.store.putComponent(ref, BlockChunk.getComponentType(), new BlockChunk(x, z));
        Path file = fileOf(index);
        if (Files.isRegularFile(file)) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                JsonObject rest = this.store.loadComponents(ref, json.getAsJsonObject());
                if (rest.size() > 0) this.unread.put(index, rest);
            } catch (IOException | RuntimeException e) {
                LOGGER.atSevere().withCause(e).log("Cannot read chunk %d,%d", x, z);
            }
        }
        this.loaded.put(index, ref);
    }

    private void unload(long index) {
        save(index);
        Ref<ChunkStore> ref = this.loaded.remove(index);
        this.unread.remove(index);
        if (ref != null) this.store.removeEntity(ref);
    }

    private void save(long index) {
        Ref<ChunkStore> ref = this.loaded.get(index);
        if (ref == null || !ref.isValid()) return;
        JsonObject json = this.store.saveComponents(ref);
        JsonObject rest = this.unread.get(index);
        if (rest != null) {
            for (Map.Entry<String, JsonElement> e : rest.entrySet()) {
                if (!json.has(e.getKey())) json.add(e.getKey(), e.getValue());
            }
        }
        Path file = fileOf(index);
        try {
            if (json.size() == 0) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.atSevere().withCause(e).log("Cannot save chunk %s", file);
        }
    }

    private Path fileOf(long index) {
        return this.directory.resolve(ChunkUtil.xOfChunkIndex(index) + "." + ChunkUtil.zOfChunkIndex(index) + ".json");
    }
}
