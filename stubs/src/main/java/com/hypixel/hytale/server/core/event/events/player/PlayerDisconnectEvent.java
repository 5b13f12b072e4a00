// Stand-in for the Hytale event fired when a player leaves (before the player is saved and removed).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public class PlayerDisconnectEvent {

    private final PlayerRef playerRef;

    public PlayerDisconnectEvent(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }
}
