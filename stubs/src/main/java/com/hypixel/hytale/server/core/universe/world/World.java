// Stand-in for the Hytale world: its entity and chunk stores, its config, its map, and the task queue of its thread.
package com.hypixel.hytale.server.core.universe.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class World implements Executor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Chunks within this many chunks of a player are loaded. */
    public static final int CHUNK_RADIUS = 4;
    private static final int MAX_DRAIN_PASSES = 1000;

    private final String name;
    private final UUID uuid;
    private final WorldConfig worldConfig;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final WorldMapManager worldMapManager = new WorldMapManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double gameTime;

    public World(@Nonnull String name, @Nonnull Path directory, boolean pvp,
                 @Nonnull ComponentRegistry<EntityStore> entityRegistry, @Nonnull ComponentRegistry<ChunkStore> chunkRegistry) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.worldConfig = new WorldConfig(loadSeed(directory.resolve("config.json")), pvp);
        this.entityStore = new EntityStore(this, entityRegistry);
        this.chunkStore = new ChunkStore(this, chunkRegistry, directory.resolve("chunks"));
    }

    /** The seed kept in the world's config.json; a new world gets a random one. */
    private static long loadSeed(Path file) {
        try {
            if (Files.isRegularFile(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("Seed")) return json.get("Seed").getAsLong();
            }
            long seed = ThreadLocalRandom.current().nextLong();
            JsonObject json = new JsonObject();
            json.addProperty("Seed", seed);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json + System.lineSeparator(), StandardCharsets.UTF_8);
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Queues a task for the world thread (run when the queue is next drained). */
    @Override
    public void execute(@Nonnull Runnable task) {
        this.tasks.add(task);
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    @Nonnull
    public UUID getUuid() {
        return this.uuid;
    }

    @Nonnull
    public ChunkStore getChunkStore() {
        return this.chunkStore;
    }

    @Nonnull
    public EntityStore getEntityStore() {
        return this.entityStore;
    }

    @Nonnull
    public WorldConfig getWorldConfig() {
        return this.worldConfig;
    }

    @Nonnull
    public WorldMapManager getWorldMapManager() {
        return this.worldMapManager;
    }

    /** Seconds of game time ticked so far. */
    public double getGameTime() {
        return this.gameTime;
    }

    /** One tick of {@code dt} seconds: every system of both stores, effect timers, then the task queue. */
    public void tick(float dt) {
        this.gameTime += dt;
        this.entityStore.getStore().tick(dt);
        this.chunkStore.getStore().tick(dt);
        Store<EntityStore> store = this.entityStore.getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            EffectControllerComponent effects = store.getComponent(ref, EffectControllerComponent.getComponentType());
            if (effects != null) effects.tickEffects(ref, dt);
        }
        drain();
    }

    /** Runs the queued tasks (and the tasks they queue), then applies teleports and loads chunks around players. */
    public void drain() {
        for (int pass = 0; pass < MAX_DRAIN_PASSES && !this.tasks.isEmpty(); pass++) {
            List<Runnable> batch = new ArrayList<>();
            for (Runnable task; (task = this.tasks.poll()) != null; ) batch.add(task);
            for (Runnable task : batch) {
                try {
                    task.run();
                } catch (Throwable t) {
                    LOGGER.atSevere().withCause(t).log("World task failed");
                }
            }
            applyTeleports();
        }
        if (!this.tasks.isEmpty()) {
            LOGGER.atWarning().log("%d world tasks keep re-queueing; left for the next drain", this.tasks.size());
        }
        applyTeleports();
        updateChunks();
    }

    /** Moves every entity that has a Teleport request and consumes the request. */
    private void applyTeleports() {
        Store<EntityStore> store = this.entityStore.getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            store.removeComponentIfExists(ref, Teleport.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) continue;
            Vector3d to = teleport.getPosition();
            transform.getPosition().set(to);
            Rotation3f rotation = teleport.getRotation();
            if (rotation != null) {
                transform.setRotation(rotation);
                HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
                if (head != null) head.setRotation(rotation);
            }
            ConsoleOut.println(String.format("[world] %s teleported to %.1f %.1f %.1f", EntityStore.nameOf(ref), to.x, to.y, to.z));
        }
    }

    /** Keeps the chunks within {@link #CHUNK_RADIUS} of a player loaded. */
    public void updateChunks() {
        Store<EntityStore> store = this.entityStore.getStore();
        Set<Long> wanted = new HashSet<>();
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (store.getComponent(ref, PlayerRef.getComponentType()) == null) continue;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) continue;
            int cx = ChunkUtil.chunkCoordinate((int) Math.floor(transform.getPosition().x));
            int cz = ChunkUtil.chunkCoordinate((int) Math.floor(transform.getPosition().z));
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                    wanted.add(ChunkUtil.indexChunk(cx + dx, cz + dz));
                }
            }
        }
        this.chunkStore.keepLoaded(wanted);
    }

    @Override
    public String toString() {
        return "World(" + this.name + ")";
    }
}
