// Stand-in for the Hytale codec library's field builder: one field of a builder codec (key, setter, getter).
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class BuilderField<T, F> {

    private final BuilderCodec.Builder<T> builder;
    private final KeyedCodec<F> codec;
    private final BiConsumer<T, F> setter;
    private final Function<T, F> getter;

    BuilderField(BuilderCodec.Builder<T> builder, KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        this.builder = builder;
        this.codec = codec;
        this.setter = setter;
        this.getter = getter;
    }

    /** Adds this field to the codec and returns the builder. */
    @Nonnull
    public BuilderCodec.Builder<T> add() {
        return this.builder.addBuilt(this);
    }

    String getKey() {
        return this.codec.getKey();
    }

    /** Calls the setter only when the key is present and not null, so field defaults stay. */
    void read(T target, JsonObject object) {
        JsonElement json = object.get(this.codec.getKey());
        if (json == null || json.isJsonNull()) {
            return;
        }
        F value;
        try {
            value = this.codec.getChildCodec().decode(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("field '" + this.codec.getKey() + "': " + e.getMessage(), e);
        }
        if (value != null) {
            this.setter.accept(target, value);
        }
    }

    void write(T source, JsonObject object) {
        F value = this.getter.apply(source);
        if (value != null) {
            object.add(this.codec.getKey(), this.codec.getChildCodec().encode(value));
        }
    }
}
