// Stand-in for the Hytale server's packet adapters: the registered inbound filters every client packet passes through.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

public final class PacketAdapters {

    private static final List<PlayerPacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static void registerInbound(@Nonnull PlayerPacketFilter filter) {
        INBOUND.add(filter);
    }

    /** Drops every filter (a fresh server start in the same JVM). */
    public static void resetStandIn() {
        INBOUND.clear();
    }

    /** Runs the filters in order on a packet from the player; true when one swallowed it (the rest then do not see it). */
    public static boolean handleInbound(@Nonnull PlayerRef playerRef, @Nonnull Packet packet) {
        for (PlayerPacketFilter filter : INBOUND) {
            if (filter.test(playerRef, packet)) return true;
        }
        return false;
    }
}
