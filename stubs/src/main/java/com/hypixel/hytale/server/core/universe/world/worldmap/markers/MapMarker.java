// Stand-in for the Hytale server's map marker: one pin on a player's world map.
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MapMarker {

    private final String id;
    private final String icon;
    private final double x;
    private final double y;
    private final double z;
    @Nullable
    private final Message name;
    private final List<TintComponent> components;

    MapMarker(@Nonnull String id, @Nonnull String icon, double x, double y, double z, @Nullable Message name,
              @Nonnull List<TintComponent> components) {
        this.id = id;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.components = List.copyOf(components);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT, "marker %s %s at (%.0f, %.0f, %.0f)",
                id, icon, x, y, z));
        if (name != null) out.append(" \"").append(name.toPlainString()).append('"');
        for (TintComponent component : components) {
            out.append(' ').append(component);
        }
        return out.toString();
    }
}
