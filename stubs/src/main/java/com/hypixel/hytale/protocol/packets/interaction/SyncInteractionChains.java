// Stand-in for the Hytale protocol's interaction chain sync packet (client to server).
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.Packet;

import java.util.Arrays;

public class SyncInteractionChains implements Packet {

    public SyncInteractionChain[] updates;

    public SyncInteractionChains() {
    }

    @Override
    public String toString() {
        return "SyncInteractionChains" + Arrays.toString(updates);
    }
}
