// Stand-in for the Hytale codec library's keyed codec: one named JSON field and the codec of its value.
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;

public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
        this(key, codec, true);
    }

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    @Nonnull
    public String getKey() {
        return this.key;
    }

    @Nonnull
    public Codec<T> getChildCodec() {
        return this.codec;
    }
}
