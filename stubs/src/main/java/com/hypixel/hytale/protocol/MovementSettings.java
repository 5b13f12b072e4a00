// Stand-in for the Hytale protocol's movement settings: what a player's client may do when moving.
package com.hypixel.hytale.protocol;

public class MovementSettings {

    public boolean canFly;
    public float horizontalFlySpeed = 10.0f;
    public float verticalFlySpeed = 10.0f;

    @Override
    public String toString() {
        return "MovementSettings{canFly=" + canFly + ", horizontalFlySpeed=" + horizontalFlySpeed
                + ", verticalFlySpeed=" + verticalFlySpeed + "}";
    }
}
