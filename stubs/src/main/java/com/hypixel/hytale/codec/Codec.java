// Stand-in for the Hytale codec type: turns a value into JSON and back (gson).
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Codec<T> {

    Codec<String> STRING = new PrimitiveCodec<>("string", JsonElement::getAsString, JsonPrimitive::new);
    Codec<Integer> INTEGER = new PrimitiveCodec<>("integer", JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Float> FLOAT = new PrimitiveCodec<>("float", JsonElement::getAsFloat, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = new PrimitiveCodec<>("boolean", PrimitiveCodec::asBoolean, JsonPrimitive::new);
    Codec<Long> LONG = new PrimitiveCodec<>("long", JsonElement::getAsLong, JsonPrimitive::new);

    /** The value read from {@code json}, or null for JSON null. */
    @Nullable
    T decode(@Nonnull JsonElement json);

    @Nonnull
    JsonElement encode(@Nonnull T value);
}
