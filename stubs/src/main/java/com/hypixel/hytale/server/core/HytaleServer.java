// Stand-in for the Hytale server: the data folder, the plugins, the registries, the universe and the lifecycle.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.Permissions;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HytaleServer {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    @Nullable
    private static volatile HytaleServer current;

    private final Path dataDirectory;
    private final boolean pvp;
    private final PluginManager pluginManager;
    private final ComponentRegistry<EntityStore> entityStoreRegistry = new ComponentRegistry<>("EntityStore");
    private final ComponentRegistry<ChunkStore> chunkStoreRegistry = new ComponentRegistry<>("ChunkStore");
    private final EventRegistry eventRegistry = new EventRegistry();
    private final Permissions permissions;
    private final Universe universe;

    /** A new server over {@code dataDirectory}; it becomes the one {@link #get()} returns. */
    public HytaleServer(@Nonnull Path dataDirectory, boolean pvp) {
        this.dataDirectory = dataDirectory;
        this.pvp = pvp;
        this.pluginManager = new PluginManager(dataDirectory.resolve("mods"));
        this.permissions = new Permissions(dataDirectory.resolve("permissions.json"));
        this.universe = new Universe(dataDirectory.resolve("universe"));
        current = this;
    }

    @Nonnull
    public static HytaleServer get() {
        HytaleServer server = current;
        if (server == null) throw new IllegalStateException("The server is not running");
        return server;
    }

    @Nonnull
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    /**
     * Loads the plugin named by the class path's manifest.json (constructor, setup(), start()),
     * then adds the world "default" and fires AddWorldEvent.
     */
    public void boot(@Nonnull ClassLoader loader) throws ReflectiveOperationException {
        PluginManifest manifest = PluginManifest.fromClasspath(loader);
        LOGGER.atInfo().log("Loading %s %s (%s)", manifest.getIdentifier(), manifest.getVersion(), manifest.getMain());
        for (Map.Entry<String, String> dependency : manifest.getOptionalDependencies().entrySet()) {
            boolean installed = this.pluginManager.getPlugin(PluginIdentifier.fromString(dependency.getKey())) != null;
            LOGGER.atInfo().log("Optional dependency %s %s: %s", dependency.getKey(), dependency.getValue(),
                    installed ? "installed" : "not installed");
        }
        PluginBase plugin = this.pluginManager.load(manifest, loader);
        this.pluginManager.setup(plugin);
        this.pluginManager.start(plugin);
        World world = new World("default", this.dataDirectory.resolve("universe").resolve("worlds").resolve("default"),
                this.pvp, this.entityStoreRegistry, this.chunkStoreRegistry);
        this.universe.setDefaultWorld(world);
        LOGGER.atInfo().log("Added world %s (seed %d, PvP %s)", world.getName(), world.getWorldConfig().getSeed(),
                world.getWorldConfig().isPvpEnabled() ? "on" : "off");
        this.eventRegistry.dispatch(new AddWorldEvent(world));
        world.drain();
    }

    /** Disconnects every player (saving them), shuts the plugins down and saves the loaded chunks. */
    public void shutdown() {
        World world = null;
        try {
            world = this.universe.getDefaultWorld();
        } catch (IllegalStateException ignored) {
            // never booted
        }
        for (PlayerRef player : this.universe.getPlayers()) {
            this.universe.disconnect(player);
        }
        if (world != null) world.drain();
        this.pluginManager.shutdownAll();
        if (world != null) {
            world.drain();
            world.getChunkStore().saveAll();
        }
        this.eventRegistry.unregisterAll();
        LOGGER.atInfo().log("Server stopped");
    }

    @Nonnull
    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return this.entityStoreRegistry;
    }

    @Nonnull
    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() {
        return this.chunkStoreRegistry;
    }

    @Nonnull
    public EventRegistry getEventRegistry() {
        return this.eventRegistry;
    }

    @Nonnull
    public Permissions getPermissions() {
        return this.permissions;
    }

    @Nonnull
    public Universe getUniverse() {
        return this.universe;
    }
}
