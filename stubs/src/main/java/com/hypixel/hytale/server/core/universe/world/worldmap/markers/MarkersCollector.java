// Stand-in for the Hytale server's marker collector: gathers the markers providers add for one player's map.
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.math.vector.Transform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MarkersCollector {

    /** How far (in blocks, across the ground) from the player a marker is still on the map. */
    public static final double VIEW_DISTANCE = 512.0;

    private final double playerX;
    private final double playerZ;
    private final List<MapMarker> markers = new ArrayList<>();

    public MarkersCollector(double playerX, double playerZ) {
        this.playerX = playerX;
        this.playerZ = playerZ;
    }

    public boolean isInViewDistance(@Nonnull Transform transform) {
        Vector3d position = transform.getPosition();
        double dx = position.x - playerX;
        double dz = position.z - playerZ;
        return dx * dx + dz * dz <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    public void add(@Nonnull MapMarker marker) {
        markers.add(marker);
    }

    @Nonnull
    public List<MapMarker> getMarkers() {
        return markers;
    }
}
