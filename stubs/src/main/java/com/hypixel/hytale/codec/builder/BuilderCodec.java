// Stand-in for the Hytale codec library's builder codec: an object codec built from fields (key, setter, getter).
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BuilderCodec<T> implements Codec<T> {

    private final Class<T> type;
    private final Supplier<T> supplier;
    private final List<BuilderField<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> supplier, List<BuilderField<T, ?>> fields) {
        this.type = type;
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier) {
        return new Builder<>(type, supplier);
    }

    @Nullable
    @Override
    public T decode(@Nonnull JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException(this.type.getSimpleName() + ": expected a JSON object, got " + json);
        }
        JsonObject object = json.getAsJsonObject();
        T value = this.supplier.get();
        for (BuilderField<T, ?> field : this.fields) {
            field.read(value, object);
        }
        return value;
    }

    @Nonnull
    @Override
    public JsonElement encode(@Nonnull T value) {
        JsonObject object = new JsonObject();
        for (BuilderField<T, ?> field : this.fields) {
            field.write(value, object);
        }
        return object;
    }

    @Override
    public String toString() {
        return "BuilderCodec<" + this.type.getSimpleName() + ">";
    }

    public static class Builder<T> {

        private final Class<T> type;
        private final Supplier<T> supplier;
        private final List<BuilderField<T, ?>> fields = new ArrayList<>();

        Builder(Class<T> type, Supplier<T> supplier) {
            this.type = type;
            this.supplier = supplier;
        }

        /** Starts a field; {@link BuilderField#add()} adds it and returns this builder. */
        @Nonnull
        public <F> BuilderField<T, F> append(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter,
                                             @Nonnull Function<T, F> getter) {
            return new BuilderField<>(this, codec, setter, getter);
        }

        /** Adds a field in one step. */
        @Nonnull
        public <F> Builder<T> addField(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter,
                                       @Nonnull Function<T, F> getter) {
            return new BuilderField<>(this, codec, setter, getter).add();
        }

        @Nonnull
        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this.type, this.supplier, this.fields);
        }

        Builder<T> addBuilt(BuilderField<T, ?> field) {
            for (BuilderField<T, ?> existing : this.fields) {
                if (existing.getKey().equals(field.getKey())) {
                    throw new IllegalStateException(this.type.getSimpleName() + ": duplicate key '" + field.getKey() + "'");
                }
            }
            this.fields.add(field);
            return this;
        }
    }
}
