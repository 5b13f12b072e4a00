// Stand-in for the Hytale transform: a position in the world (used for map markers).
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

import javax.annotation.Nonnull;

public class Transform {

    private final Vector3d position;

    public Transform(double x, double y, double z) {
        this.position = new Vector3d(x, y, z);
    }

    @Nonnull
    public Vector3d getPosition() {
        return this.position;
    }

    @Override
    public String toString() {
        return "(" + this.position.x + ", " + this.position.y + ", " + this.position.z + ")";
    }
}
