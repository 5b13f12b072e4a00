// Stand-in for the Hytale protocol's SwitchHotbarBlockSet packet (client to server): the client switches its hotbar block set (the R key).
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public class SwitchHotbarBlockSet implements Packet {

    public SwitchHotbarBlockSet() {
    }

    @Override
    public String toString() {
        return "SwitchHotbarBlockSet";
    }
}
