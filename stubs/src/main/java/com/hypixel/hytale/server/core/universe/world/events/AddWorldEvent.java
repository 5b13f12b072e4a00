// Stand-in for the Hytale event fired when a world is added to the universe.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

public class AddWorldEvent {

    private final World world;

    public AddWorldEvent(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }
}
