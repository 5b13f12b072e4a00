// Stand-in for the Hytale plugin init data: what the server hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public class JavaPluginInit {

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final Path file;

    public JavaPluginInit(@Nonnull PluginManifest manifest, @Nonnull Path dataDirectory, @Nonnull Path file) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
        this.file = file;
    }

    @Nonnull
    PluginManifest getManifest() {
        return this.manifest;
    }

    @Nonnull
    Path getDataDirectory() {
        return this.dataDirectory;
    }

    @Nonnull
    Path getFile() {
        return this.file;
    }
}
