// Stand-in for the Hytale ECS registry of one store kind: its component types and its systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ComponentRegistry<E> {

    /** The host's own component types (saved ones carry an id), shared by every server of this process. */
    private static final List<ComponentType<?, ?>> HOST_TYPES = new CopyOnWriteArrayList<>();

    private final String name;
    private final List<ComponentType<E, ?>> types = new CopyOnWriteArrayList<>();
    private final List<ISystem<E>> systems = new CopyOnWriteArrayList<>();

    public ComponentRegistry(@Nonnull String name) {
        this.name = name;
    }

    /** A host component type; with an id and codec it is saved with its entity. */
    @Nonnull
    public static <E, T extends Component<E>> ComponentType<E, T> hostType(@Nonnull Class<T> type, @Nullable String id,
                                                                         @Nullable Codec<T> codec) {
        ComponentType<E, T> componentType = new ComponentType<>(type, id, codec, null);
        HOST_TYPES.add(componentType);
        return componentType;
    }

    /** A component saved under {@code id} through {@code codec}. */
    @Nonnull
    public <T extends Component<E>> ComponentType<E, T> registerComponent(@Nonnull Class<T> type, @Nonnull String id,
                                                                         @Nonnull BuilderCodec<T> codec) {
        if (findById(id) != null) {
            throw new IllegalArgumentException(this.name + ": component id '" + id + "' is already registered");
        }
        ComponentType<E, T> componentType = new ComponentType<>(type, id, codec, null);
        this.types.add(componentType);
        return componentType;
    }

    /** A runtime-only component (never saved). */
    @Nonnull
    public <T extends Component<E>> ComponentType<E, T> registerComponent(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier) {
        ComponentType<E, T> componentType = new ComponentType<>(type, null, null, supplier);
        this.types.add(componentType);
        return componentType;
    }

    public void registerSystem(@Nonnull ISystem<E> system) {
        this.systems.add(system);
    }

    @Nonnull
    public List<ISystem<E>> getSystems() {
        return new ArrayList<>(this.systems);
    }

    /** The saved component type with this id: the plugin's first, then the host's. */
    @Nullable
    @SuppressWarnings("unchecked")
    public ComponentType<E, ?> findById(@Nonnull String id) {
        for (ComponentType<E, ?> type : this.types) {
            if (id.equals(type.getId())) return type;
        }
        for (ComponentType<?, ?> type : HOST_TYPES) {
            if (id.equals(type.getId())) return (ComponentType<E, ?>) type;
        }
        return null;
    }
}
