// Stand-in for the Hytale protocol's custom UI event binding types: what a bound element reports.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
