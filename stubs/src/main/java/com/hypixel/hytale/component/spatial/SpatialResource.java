// Stand-in for the Hytale ECS spatial resource: a per-store spatial index of entities.
package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SpatialResource<T, E> {

    private final SpatialStructure<T> structure;

    public SpatialResource(@Nonnull SpatialStructure<T> structure) {
        this.structure = structure;
    }

    /** An empty scratch list for {@link SpatialStructure#collect}. */
    @Nonnull
    public static <T> List<T> getThreadLocalReferenceList() {
        // This stub returns a new list on every call. The Hytale method reuses one list per
        // thread, which callers clear.
        return new ArrayList<>();
    }

    @Nonnull
    public SpatialStructure<T> getSpatialStructure() {
        return this.structure;
    }
}
