// Stand-in for the Hytale ECS command buffer: the writes a system makes; this host applies them at once.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CommandBuffer<E> implements ComponentAccessor<E> {

    private final Store<E> store;

    CommandBuffer(@Nonnull Store<E> store) {
        this.store = store;
    }

    @Nonnull
    public Store<E> getStore() {
        return this.store;
    }

    @Nullable
    @Override
    public <T extends Component<E>> T getComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type) {
        return this.store.getComponent(ref, type);
    }

    @Override
    public <T extends Component<E>> void putComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type, @Nonnull T component) {
        this.store.putComponent(ref, type, component);
    }

    @Nonnull
    @Override
    public E getExternalData() {
        return this.store.getExternalData();
    }

    @Nonnull
    @Override
    public <R> R getResource(@Nonnull ResourceType<E, R> type) {
        return this.store.getResource(type);
    }
}
