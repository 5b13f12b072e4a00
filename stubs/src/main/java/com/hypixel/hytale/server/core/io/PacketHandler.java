// Stand-in for the Hytale server's packet handler: a player's connection; a packet sent to the client is printed.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public class PacketHandler {

    private final PlayerRef playerRef;

    public PacketHandler(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public void writeNoCache(@Nonnull Packet packet) {
        ConsoleOut.println("[" + playerRef.getUsername() + "] <- " + packet);
    }
}
