// Stand-in for the Hytale plugin base: manifest, configs, registries and the setup/shutdown hooks.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecRegistry;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.registry.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public abstract class PluginBase {

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final Path file;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected PluginBase(@Nonnull JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.dataDirectory = init.getDataDirectory();
        this.file = init.getFile();
    }

    @Nonnull
    public PluginManifest getManifest() {
        return this.manifest;
    }

    /** A JSON file {@code <data folder>/<name>.json}, read now (codec defaults when absent), written on save(). */
    @Nonnull
    public <T> Config<T> withConfig(@Nonnull String name, @Nonnull BuilderCodec<T> codec) {
        return new Config<>(this.dataDirectory.resolve(name + ".json"), codec);
    }

    @Nonnull
    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return HytaleServer.get().getEntityStoreRegistry();
    }

    @Nonnull
    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() {
        return HytaleServer.get().getChunkStoreRegistry();
    }

    @Nonnull
    public CommandRegistry getCommandRegistry() {
        return this.commandRegistry;
    }

    @Nonnull
    public EventRegistry getEventRegistry() {
        return HytaleServer.get().getEventRegistry();
    }

    /** The registry behind a type-dispatching codec such as {@code Interaction.CODEC}. */
    @Nonnull
    public <T> CodecRegistry<T> getCodecRegistry(@Nonnull Codec<T> codec) {
        if (codec instanceof CodecRegistry<T> registry) {
            return registry;
        }
        throw new IllegalArgumentException(codec + " has no codec registry");
    }

    /** The plugin's jar, or its classes folder when run from a build. */
    @Nonnull
    public Path getFile() {
        return this.file;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }
}
