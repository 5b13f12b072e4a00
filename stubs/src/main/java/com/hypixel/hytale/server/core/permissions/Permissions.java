// Stand-in for the Hytale permissions module: operators and granted nodes per player name, kept in permissions.json.
package com.hypixel.hytale.server.core.permissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class Permissions {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Set<String> ops = new LinkedHashSet<>();
    private final Map<String, Set<String>> nodes = new LinkedHashMap<>();

    public Permissions(@Nonnull Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("Ops")) {
                    for (JsonElement op : json.getAsJsonArray("Ops")) this.ops.add(op.getAsString());
                }
                if (json.has("Nodes")) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("Nodes").entrySet()) {
                        Set<String> granted = new LinkedHashSet<>();
                        for (JsonElement node : e.getValue().getAsJsonArray()) granted.add(node.getAsString());
                        this.nodes.put(e.getKey(), granted);
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    /** An operator has every node; otherwise the node itself, "*", or a parent wildcard ("a.*" covers "a" and "a.b"). */
    public synchronized boolean has(@Nonnull String username, @Nonnull String node) {
        String key = username.toLowerCase(Locale.ROOT);
        if (this.ops.contains(key)) return true;
        for (String granted : this.nodes.getOrDefault(key, Set.of())) {
            if (granted.equals(node) || granted.equals("*")) return true;
            if (granted.endsWith(".*")) {
                String parent = granted.substring(0, granted.length() - 2);
                if (node.equals(parent) || node.startsWith(parent + ".")) return true;
            }
        }
        return false;
    }

    public synchronized void op(@Nonnull String username) {
        this.ops.add(username.toLowerCase(Locale.ROOT));
        save();
    }

    public synchronized void grant(@Nonnull String username, @Nonnull String node) {
        this.nodes.computeIfAbsent(username.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(node);
        save();
    }

    private void save() {
        JsonObject json = new JsonObject();
        JsonArray opArray = new JsonArray();
        this.ops.forEach(opArray::add);
        json.add("Ops", opArray);
        JsonObject nodeObject = new JsonObject();
        for (Map.Entry<String, Set<String>> e : this.nodes.entrySet()) {
            JsonArray granted = new JsonArray();
            e.getValue().forEach(granted::add);
            nodeObject.add(e.getKey(), granted);
        }
        json.add("Nodes", nodeObject);
        try {
            Files.createDirectories(this.file.toAbsolutePath().getParent());
            Files.writeString(this.file, GSON.toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
