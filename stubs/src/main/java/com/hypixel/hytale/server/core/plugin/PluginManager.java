// Stand-in for the Hytale plugin manager: loads plugins, runs their lifecycle and answers who is installed.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PluginManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final Path modsDirectory;
    private final Map<PluginIdentifier, PluginBase> plugins = new LinkedHashMap<>();

    public PluginManager(@Nonnull Path modsDirectory) {
        this.modsDirectory = modsDirectory;
    }

    /** The loaded plugin, or null when it is not installed. */
    @Nullable
    public synchronized PluginBase getPlugin(@Nonnull PluginIdentifier identifier) {
        return this.plugins.get(identifier);
    }

    @Nonnull
    public synchronized List<PluginBase> getPlugins() {
        return new ArrayList<>(this.plugins.values());
    }

    /** Another mod, present as its manifest only (its API lives in its stand-in classes). */
    public synchronized void addInstalledMod(@Nonnull String group, @Nonnull String name, @Nonnull String version,
                                             @Nonnull Class<?> apiClass) {
        PluginManifest manifest = new PluginManifest(group, name, version, null, Map.of());
        this.plugins.put(manifest.getIdentifier(), new InstalledMod(init(manifest, apiClass)));
        LOGGER.atInfo().log("Loaded %s %s", manifest.getIdentifier(), version);
    }

    /** Runs the constructor of the manifest's main class. */
    @Nonnull
    public PluginBase load(@Nonnull PluginManifest manifest, @Nonnull ClassLoader loader) throws ReflectiveOperationException {
        if (manifest.getMain() == null) {
            throw new IllegalStateException(manifest.getIdentifier() + ": manifest.json has no \"Main\"");
        }
        Class<?> mainClass = Class.forName(manifest.getMain(), true, loader);
        if (!PluginBase.class.isAssignableFrom(mainClass)) {
            throw new IllegalStateException(manifest.getMain() + " is not a plugin class");
        }
        JavaPluginInit init = init(manifest, mainClass);
        PluginBase plugin;
        try {
            plugin = (PluginBase) mainClass.getConstructor(JavaPluginInit.class).newInstance(init);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        synchronized (this) {
            this.plugins.put(manifest.getIdentifier(), plugin);
        }
        return plugin;
    }

    public void setup(@Nonnull PluginBase plugin) {
        plugin.setup();
    }

    /** Calls the plugin's {@code start()} when its class declares one. */
    public void start(@Nonnull PluginBase plugin) throws ReflectiveOperationException {
        for (Class<?> type = plugin.getClass(); type != null && type != PluginBase.class; type = type.getSuperclass()) {
            Method start;
            try {
                start = type.getDeclaredMethod("start");
            } catch (NoSuchMethodException e) {
                continue;
            }
            start.setAccessible(true);
            try {
                start.invoke(plugin);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
            return;
        }
    }

    /** Shuts the plugins down, last loaded first. */
    public void shutdownAll() {
        List<PluginBase> loaded = getPlugins();
        Collections.reverse(loaded);
        for (PluginBase plugin : loaded) {
            try {
                plugin.shutdown();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("%s failed to shut down", plugin.getManifest().getIdentifier());
            }
        }
    }

    private JavaPluginInit init(PluginManifest manifest, Class<?> mainClass) {
        Path data = this.modsDirectory.resolve(manifest.getGroup() + "_" + manifest.getName());
        return new JavaPluginInit(manifest, data, locationOf(mainClass));
    }

    private static Path locationOf(Class<?> type) {
        try {
            CodeSource source = type.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) {
                return Path.of(source.getLocation().toURI());
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall through
        }
        return Path.of(".");
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException runtime) return runtime;
        if (cause instanceof Error error) throw error;
        return new IllegalStateException(cause);
    }

    /** Another mod that the server counts as installed. */
    private static final class InstalledMod extends PluginBase {
        InstalledMod(JavaPluginInit init) {
            super(init);
        }
    }
}
