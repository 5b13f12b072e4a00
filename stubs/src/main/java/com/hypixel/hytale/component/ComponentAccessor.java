// Stand-in for the Hytale ECS component accessor: read and write components (a store or a command buffer).
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ComponentAccessor<E> {

    @Nullable
    <T extends Component<E>> T getComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type);

    <T extends Component<E>> void putComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type, @Nonnull T component);

    @Nonnull
    E getExternalData();

    @Nonnull
    <R> R getResource(@Nonnull ResourceType<E, R> type);
}
