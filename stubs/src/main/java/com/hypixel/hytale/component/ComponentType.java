// Stand-in for the Hytale ECS component type handle: the key of one kind of component in a store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ComponentType<E, T extends Component<E>> {

    private final Class<T> typeClass;
    @Nullable
    private final String id;
    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final Supplier<T> supplier;

    ComponentType(@Nonnull Class<T> typeClass, @Nullable String id, @Nullable Codec<T> codec, @Nullable Supplier<T> supplier) {
        this.typeClass = typeClass;
        this.id = id;
        this.codec = codec;
        this.supplier = supplier;
    }

    @Nonnull
    public Class<T> getTypeClass() {
        return this.typeClass;
    }

    /** The id the component is saved under, or null for a runtime-only component. */
    @Nullable
    public String getId() {
        return this.id;
    }

    @Nullable
    public Codec<T> getCodec() {
        return this.codec;
    }

    @Override
    public String toString() {
        return "ComponentType(" + this.typeClass.getSimpleName() + (this.id != null ? ", " + this.id : "") + ")";
    }
}
