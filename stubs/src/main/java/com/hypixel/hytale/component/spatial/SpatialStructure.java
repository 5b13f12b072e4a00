// Stand-in for the Hytale ECS spatial structure: finds indexed entries near a point.
package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.List;

import javax.annotation.Nonnull;

public interface SpatialStructure<T> {

    /** Appends every indexed entry within {@code radius} blocks of {@code center} to {@code out}. */
    void collect(@Nonnull Vector3d center, double radius, @Nonnull List<T> out);
}
