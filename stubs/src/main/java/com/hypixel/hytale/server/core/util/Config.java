// Stand-in for the Hytale plugin config file: one JSON file bound to a builder codec.
package com.hypixel.hytale.server.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

public class Config<T> {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

    private final Path file;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(@Nonnull Path file, @Nonnull BuilderCodec<T> codec) {
        this.file = file;
        this.codec = codec;
        this.value = load();
    }

    private T load() {
        JsonElement json = new JsonObject();
        if (Files.isRegularFile(this.file)) {
            try {
                json = JsonParser.parseString(Files.readString(this.file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read config " + this.file + ": " + e.getMessage(), e);
            }
        }
        try {
            T decoded = this.codec.decode(json.isJsonNull() ? new JsonObject() : json);
            return decoded != null ? decoded : this.codec.decode(new JsonObject());
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad config " + this.file + ": " + e.getMessage(), e);
        }
    }

    /** The live object; callers change it and then {@link #save()}. */
    @Nonnull
    public T get() {
        return this.value;
    }

    /** Encodes {@link #get()} and writes the file. */
    public void save() {
        String text = GSON.toJson(this.codec.encode(this.value)) + System.lineSeparator();
        try {
            Files.createDirectories(this.file.toAbsolutePath().getParent());
            Path temp = this.file.resolveSibling(this.file.getFileName() + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write config " + this.file, e);
        }
    }
}
