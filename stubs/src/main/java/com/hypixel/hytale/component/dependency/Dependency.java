// Stand-in for the Hytale ECS system dependency: an ordering constraint of one system against another.
package com.hypixel.hytale.component.dependency;

import javax.annotation.Nonnull;

public abstract class Dependency<E> {

    private final Order order;

    protected Dependency(@Nonnull Order order) {
        this.order = order;
    }

    @Nonnull
    public Order getOrder() {
        return this.order;
    }
}
