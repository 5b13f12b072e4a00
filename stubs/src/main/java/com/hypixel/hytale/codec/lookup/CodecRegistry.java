// Stand-in for the Hytale codec registry: a codec that picks the registered sub-type codec by its "Type" id.
package com.hypixel.hytale.codec.lookup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CodecRegistry<T> implements Codec<T> {

    public static final String TYPE_KEY = "Type";

    private final String name;
    private final Map<String, Entry<? extends T>> byId = new LinkedHashMap<>();

    public CodecRegistry(@Nonnull String name) {
        this.name = name;
    }

    /** Registers (or replaces) the codec of sub-type {@code type} under {@code id}. */
    @Nonnull
    public synchronized <S extends T> CodecRegistry<T> register(@Nonnull String id, @Nonnull Class<S> type, @Nonnull Codec<S> codec) {
        this.byId.put(id, new Entry<>(type, codec));
        return this;
    }

    /** The value registered under {@code id}, decoded from {@code json}; null when no such id. */
    @Nullable
    public synchronized T decode(@Nonnull String id, @Nonnull JsonElement json) {
        Entry<? extends T> entry = this.byId.get(id);
        return entry == null ? null : entry.codec.decode(json);
    }

    public synchronized boolean has(@Nonnull String id) {
        return this.byId.containsKey(id);
    }

    @Nullable
    @Override
    public T decode(@Nonnull JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        JsonElement id = json.isJsonObject() ? json.getAsJsonObject().get(TYPE_KEY) : null;
        if (id == null || !id.isJsonPrimitive()) {
            throw new IllegalArgumentException(this.name + ": missing \"" + TYPE_KEY + "\" in " + json);
        }
        if (!has(id.getAsString())) {
            throw new IllegalArgumentException(this.name + ": unknown type '" + id.getAsString() + "'");
        }
        return decode(id.getAsString(), json);
    }

    @Nonnull
    @Override
    @SuppressWarnings("unchecked")
    public synchronized JsonElement encode(@Nonnull T value) {
        for (Map.Entry<String, Entry<? extends T>> e : this.byId.entrySet()) {
            if (e.getValue().type == value.getClass()) {
                JsonElement body = ((Codec<T>) e.getValue().codec).encode(value);
                JsonObject object = body.isJsonObject() ? body.getAsJsonObject().deepCopy() : new JsonObject();
                object.addProperty(TYPE_KEY, e.getKey());
                return object;
            }
        }
        throw new IllegalArgumentException(this.name + ": " + value.getClass().getName() + " is not registered");
    }

    private record Entry<S>(Class<S> type, Codec<S> codec) {
    }
}
