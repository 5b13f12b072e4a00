// Stand-in for the Hytale protocol's DropItemStack packet (client to server): the client drops the held stack (the Q key).
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public class DropItemStack implements Packet {

    public DropItemStack() {
    }

    @Override
    public String toString() {
        return "DropItemStack";
    }
}
