// Stand-in for the Hytale protocol's map marker tint: the colour a marker icon is drawn in.
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;

public class TintComponent {

    private final Color color;

    public TintComponent(Color color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "tint " + color;
    }
}
