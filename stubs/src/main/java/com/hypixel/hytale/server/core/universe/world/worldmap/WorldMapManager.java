// Stand-in for the Hytale server's world map manager: a world's marker providers, run when a player's map refreshes.
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarker;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class WorldMapManager {

    private final Map<String, MarkerProvider> providers = new LinkedHashMap<>();

    public WorldMapManager() {
    }

    public void addMarkerProvider(@Nonnull String key, @Nonnull MarkerProvider provider) {
        providers.put(key, provider);
    }

    /** Refreshes the player's map: runs every provider and returns the markers they added. */
    @Nonnull
    public List<MapMarker> collect(@Nonnull World world, @Nonnull Player player) {
        double x = 0;
        double z = 0;
        PlayerRef playerRef = player.getPlayerRef();
        Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
        if (ref != null && ref.isValid()) {
            Store<EntityStore> store = ref.getStore();
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                Vector3d position = transform.getPosition();
                x = position.x;
                z = position.z;
            }
        }
        MarkersCollector collector = new MarkersCollector(x, z);
        for (Map.Entry<String, MarkerProvider> provider : new ArrayList<>(providers.entrySet())) {
            try {
                provider.getValue().update(world, player, collector);
            } catch (RuntimeException e) {
                ConsoleOut.println("Map marker provider " + provider.getKey() + " failed: " + e);
            }
        }
        return new ArrayList<>(collector.getMarkers());
    }

    /** Adds the markers a feature shows on a player's map. */
    public interface MarkerProvider {

        void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector);
    }
}
