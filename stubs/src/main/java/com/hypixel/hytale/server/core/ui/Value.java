// Stand-in for the Hytale server's UI property value: a literal value for a UI object field.
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

public final class Value<T> {

    private final T value;

    private Value(T value) {
        this.value = value;
    }

    @Nonnull
    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
