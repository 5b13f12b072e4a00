// Stand-in for the Hytale protocol's notification styles (the toast shown to a player).
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default,
    Success,
    Warning
}
