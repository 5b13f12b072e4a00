// Stand-in for the Hytale server's map marker builder: fluent and mutating, builds one map marker.
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class MapMarkerBuilder {

    private final String id;
    private final String icon;
    private final Transform at;
    @Nullable
    private Message name;
    private final List<TintComponent> components = new ArrayList<>();

    public MapMarkerBuilder(@Nonnull String id, @Nonnull String icon, @Nonnull Transform at) {
        this.id = id;
        this.icon = icon;
        this.at = at;
    }

    @Nonnull
    public MapMarkerBuilder withName(@Nonnull Message name) {
        this.name = name;
        return this;
    }

    @Nonnull
    public MapMarkerBuilder withComponent(@Nonnull TintComponent component) {
        components.add(component);
        return this;
    }

    @Nonnull
    public MapMarker build() {
        Vector3d position = at.getPosition();
        return new MapMarker(id, icon, position.x, position.y, position.z, name, components);
    }
}
