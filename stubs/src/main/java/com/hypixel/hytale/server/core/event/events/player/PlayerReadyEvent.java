// Stand-in for the Hytale event fired when a joining player's entity is ready in the world.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class PlayerReadyEvent {

    private final Player player;
    private final Ref<EntityStore> playerRef;

    public PlayerReadyEvent(@Nonnull Player player, @Nonnull Ref<EntityStore> playerRef) {
        this.player = player;
        this.playerRef = playerRef;
    }

    @Nonnull
    public Player getPlayer() {
        return this.player;
    }

    /** The player's entity. */
    @Nonnull
    public Ref<EntityStore> getPlayerRef() {
        return this.playerRef;
    }
}
