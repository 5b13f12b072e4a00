// Stand-in for the Hytale ECS query: which entities a system runs on.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

public interface Query<E> {

    /** Entities that have every one of {@code types}. */
    @SafeVarargs
    @Nonnull
    static <E> Query<E> and(@Nonnull ComponentType<E, ?>... types) {
        return new AndQuery<>(types);
    }

    boolean test(@Nonnull Store<E> store, @Nonnull Ref<E> ref);
}
