// Stand-in for the Hytale ECS system dependency on a system class (run AFTER it, within the same group).
package com.hypixel.hytale.component.dependency;

import javax.annotation.Nonnull;

public class SystemDependency<E, T> extends Dependency<E> {

    private final Class<T> systemClass;

    public SystemDependency(@Nonnull Order order, @Nonnull Class<T> systemClass) {
        super(order);
        this.systemClass = systemClass;
    }

    @Nonnull
    public Class<T> getSystemClass() {
        return this.systemClass;
    }
}
