// Stand-in for the Hytale codec library's primitive codecs (string, numbers, booleans).
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class PrimitiveCodec<T> implements Codec<T> {

    private final String name;
    private final Function<JsonElement, T> reader;
    private final Function<T, JsonElement> writer;

    PrimitiveCodec(String name, Function<JsonElement, T> reader, Function<T, JsonElement> writer) {
        this.name = name;
        this.reader = reader;
        this.writer = writer;
    }

    @Nullable
    @Override
    public T decode(@Nonnull JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new IllegalArgumentException("expected a " + this.name + ", got " + json);
        }
        try {
            return this.reader.apply(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("expected a " + this.name + ", got " + json, e);
        }
    }

    @Nonnull
    @Override
    public JsonElement encode(@Nonnull T value) {
        return value == null ? JsonNull.INSTANCE : this.writer.apply(value);
    }

    static Boolean asBoolean(JsonElement json) {
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        }
        String text = json.getAsString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("not a boolean: " + json);
    }
}
