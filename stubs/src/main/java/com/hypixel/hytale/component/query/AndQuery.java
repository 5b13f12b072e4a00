// Stand-in for the Hytale ECS "all of these components" query.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

import java.util.List;

import javax.annotation.Nonnull;

final class AndQuery<E> implements Query<E> {

    private final List<ComponentType<E, ?>> types;

    AndQuery(ComponentType<E, ?>[] types) {
        this.types = List.of(types);
    }

    @Override
    public boolean test(@Nonnull Store<E> store, @Nonnull Ref<E> ref) {
        for (ComponentType<E, ?> type : this.types) {
            if (!store.hasComponent(ref, type)) return false;
        }
        return true;
    }
}
