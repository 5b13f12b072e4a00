// Stand-in for the Hytale codec library's array codec: a JSON array of values of one codec.
package com.hypixel.hytale.codec.codecs.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArrayCodec<T> implements Codec<T[]> {

    private final Codec<T> elementCodec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(@Nonnull Codec<T> elementCodec, @Nonnull IntFunction<T[]> arrayFactory) {
        this.elementCodec = elementCodec;
        this.arrayFactory = arrayFactory;
    }

    @Nonnull
    public static <T> ArrayCodec<T> ofBuilderCodec(@Nonnull BuilderCodec<T> codec, @Nonnull IntFunction<T[]> arrayFactory) {
        return new ArrayCodec<>(codec, arrayFactory);
    }

    @Nullable
    @Override
    public T[] decode(@Nonnull JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonArray()) {
            throw new IllegalArgumentException("expected a JSON array, got " + json);
        }
        JsonArray array = json.getAsJsonArray();
        T[] values = this.arrayFactory.apply(array.size());
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            try {
                values[i] = element.isJsonNull() ? null : this.elementCodec.decode(element);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("[" + i + "]: " + e.getMessage(), e);
            }
        }
        return values;
    }

    @Nonnull
    @Override
    public JsonElement encode(@Nonnull T[] value) {
        JsonArray array = new JsonArray();
        for (T element : value) {
            array.add(element == null ? JsonNull.INSTANCE : this.elementCodec.encode(element));
        }
        return array;
    }
}
