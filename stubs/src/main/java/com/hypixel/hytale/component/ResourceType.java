// Stand-in for the Hytale ECS resource type: the key of a per-store resource and how to make it.
package com.hypixel.hytale.component;

import java.util.function.Function;

import javax.annotation.Nonnull;

public class ResourceType<E, R> {

    private final Function<Store<E>, R> factory;

    public ResourceType(@Nonnull Function<Store<E>, R> factory) {
        this.factory = factory;
    }

    @Nonnull
    R create(@Nonnull Store<E> store) {
        return this.factory.apply(store);
    }
}
