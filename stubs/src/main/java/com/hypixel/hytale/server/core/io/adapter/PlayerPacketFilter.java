// Stand-in for the Hytale server's inbound packet filter: sees each packet a player sends; true swallows it.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

@FunctionalInterface
public interface PlayerPacketFilter {

    boolean test(@Nullable PlayerRef playerRef, @Nullable Packet packet);
}
