// Stand-in for the Hytale protocol's ClientOpenWindow packet (client to server): the client opens a window (the E key).
package com.hypixel.hytale.protocol.packets.window;

import com.hypixel.hytale.protocol.Packet;

public class ClientOpenWindow implements Packet {

    public ClientOpenWindow() {
    }

    @Override
    public String toString() {
        return "ClientOpenWindow";
    }
}
