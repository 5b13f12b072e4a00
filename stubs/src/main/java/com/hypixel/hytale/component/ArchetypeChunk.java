// Stand-in for the Hytale ECS archetype chunk: the batch of entities a system is run over, by index.
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArchetypeChunk<E> {

    private final Store<E> store;
    private final List<Ref<E>> refs;

    public ArchetypeChunk(@Nonnull Store<E> store, @Nonnull List<Ref<E>> refs) {
        this.store = store;
        this.refs = List.copyOf(refs);
    }

    @Nullable
    public <T extends Component<E>> T getComponent(int index, @Nonnull ComponentType<E, T> type) {
        return this.store.getComponent(this.refs.get(index), type);
    }

    @Nonnull
    public Ref<E> getReferenceTo(int index) {
        return this.refs.get(index);
    }

    public int size() {
        return this.refs.size();
    }
}
