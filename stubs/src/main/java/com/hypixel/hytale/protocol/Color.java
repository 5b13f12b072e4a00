// Stand-in for the Hytale protocol's colour: three bytes, red, green and blue.
package com.hypixel.hytale.protocol;

public class Color {

    private final byte red;
    private final byte green;
    private final byte blue;

    public Color(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public String toString() {
        return String.format("#%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF);
    }
}
