// Stand-in for the Hytale rotation: pitch, yaw and roll in radians.
package com.hypixel.hytale.math.vector;

public class Rotation3f {

    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float getPitch() {
        return this.pitch;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getRoll() {
        return this.roll;
    }

    @Override
    public String toString() {
        return "(pitch " + this.pitch + ", yaw " + this.yaw + ", roll " + this.roll + ")";
    }
}
