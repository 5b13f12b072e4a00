// Stand-in for the Hytale ECS entity reference: points at one entity of a store until it is removed.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

public class Ref<E> {

    private final Store<E> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(@Nonnull Store<E> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() {
        return this.valid;
    }

    public int getIndex() {
        return this.index;
    }

    @Nonnull
    public Store<E> getStore() {
        return this.store;
    }

    void invalidate() {
        this.valid = false;
    }

    @Override
    public String toString() {
        return "Ref(" + this.index + (this.valid ? "" : ", removed") + ")";
    }
}
