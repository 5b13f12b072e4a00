// Stand-in for the Hytale ECS system group: a named stage that systems join (e.g. the damage filter stage).
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

public class SystemGroup<E> {

    private final String name;

    public SystemGroup(@Nonnull String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SystemGroup(" + this.name + ")";
    }
}
