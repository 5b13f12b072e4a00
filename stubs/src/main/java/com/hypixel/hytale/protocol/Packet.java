// Stand-in for the Hytale protocol's packet type: what the client and server exchange.
package com.hypixel.hytale.protocol;

public interface Packet {
}
