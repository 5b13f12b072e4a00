// Stand-in for the Hytale protocol's set-active-slot packet (server to client): selects a hotbar slot.
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public class SetActiveSlot implements Packet {

    private final int section;
    private final int slot;

    public SetActiveSlot(int section, int slot) {
        this.section = section;
        this.slot = slot;
    }

    @Override
    public String toString() {
        return "SetActiveSlot{section=" + section + ", slot=" + slot + "}";
    }
}
