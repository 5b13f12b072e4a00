// Stand-in for the Hytale plugin manifest: the plugin's manifest.json (Group, Name, Version, Main, dependencies).
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PluginManifest {

    private final String group;
    private final String name;
    private final String version;
    @Nullable
    private final String main;
    private final Map<String, String> optionalDependencies;

    public PluginManifest(@Nonnull String group, @Nonnull String name, @Nonnull String version, @Nullable String main,
                          @Nonnull Map<String, String> optionalDependencies) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
        this.optionalDependencies = Map.copyOf(optionalDependencies);
    }

    /** Reads {@code manifest.json} from the class path. */
    @Nonnull
    public static PluginManifest fromClasspath(@Nonnull ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("No manifest.json on the class path");
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> optional = new LinkedHashMap<>();
            JsonElement deps = json.get("OptionalDependencies");
            if (deps != null && deps.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : deps.getAsJsonObject().entrySet()) {
                    optional.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new PluginManifest(required(json, "Group"), required(json, "Name"), required(json, "Version"),
                    json.has("Main") ? json.get("Main").getAsString() : null, optional);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read manifest.json", e);
        }
    }

    private static String required(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalStateException("manifest.json has no \"" + key + "\"");
        }
        return value.getAsString();
    }

    @Nonnull
    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(this.group, this.name);
    }

    @Nonnull
    public String getGroup() {
        return this.group;
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    @Nonnull
    public String getVersion() {
        return this.version;
    }

    @Nullable
    public String getMain() {
        return this.main;
    }

    @Nonnull
    public Map<String, String> getOptionalDependencies() {
        return this.optionalDependencies;
    }
}
