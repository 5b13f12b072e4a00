// Stand-in for the Hytale ECS delayed entity system: runs for every matching entity once per interval.
package com.hypixel.hytale.component.system.tick;

public abstract class DelayedEntitySystem<E> extends EntityTickingSystem<E> {

    private final float intervalSec;

    public DelayedEntitySystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    /** Seconds of game time between two runs. */
    public float getTickInterval() {
        return this.intervalSec;
    }
}
