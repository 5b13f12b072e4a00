// Stand-in for the Hytale ECS delayed system: a store-wide task run once per interval of game time.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

public abstract class DelayedSystem<E> implements ISystem<E> {

    private final float intervalSec;

    public DelayedSystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    /** Seconds of game time between two runs. */
    public float getTickInterval() {
        return this.intervalSec;
    }

    public abstract void delayedTick(float dt, int systemIndex, @Nonnull Store<E> store);
}
