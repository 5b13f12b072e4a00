// Stand-in for the Hytale server's particle effects: nothing is drawn; each spawn is printed when asked.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class ParticleUtil {

    /** One spawned effect; viewers null = everyone nearby, else the usernames (or entity indexes) it was sent to. */
    public record Spawn(@Nonnull String id, double x, double y, double z, float scale, @Nullable List<String> viewers) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "particle %s at (%.1f, %.1f, %.1f) scale %s%s", id, x, y, z, scale,
                    viewers == null ? "" : " for " + viewers);
        }
    }

    /**
     * Starts false, so a spawn prints nothing until setPrinting(true) is called. The real server
     * sends the effect to players either way.
     */
    private static volatile boolean printing;

    private ParticleUtil() {
    }

    public static void spawnParticleEffect(@Nonnull String id, @Nonnull Vector3d position,
                                           @Nonnull ComponentAccessor<EntityStore> accessor) {
        print(id, position.x, position.y, position.z, 1.0f, null, accessor);
    }

    /**
     * Arguments a, b, c and d are ignored here; only the id, position and scale are kept.
     */
    public static void spawnParticleEffect(@Nonnull String id, @Nonnull Vector3d position, float a, float b, float c,
                                           float scale, float d, @Nonnull ComponentAccessor<EntityStore> accessor) {
        print(id, position.x, position.y, position.z, scale, null, accessor);
    }

    public static void spawnParticleEffect(@Nonnull String id, double x, double y, double z, float a, float b, float c,
                                           float scale, @Nullable Object e, @Nullable Object f,
                                           @Nullable List<Ref<EntityStore>> viewers,
                                           @Nonnull ComponentAccessor<EntityStore> accessor) {
        print(id, x, y, z, scale, viewers, accessor);
    }

    public static void spawnParticleEffect(@Nonnull String id, double x, double y, double z, float a, float b, float c,
                                           float scale, @Nullable Object e, @Nullable Object f,
                                           @Nullable List<Ref<EntityStore>> viewers,
                                           @Nonnull ComponentAccessor<EntityStore> accessor, float g) {
        print(id, x, y, z, scale, viewers, accessor);
    }

    /** Whether spawns are printed to the console (the console's --particles option). */
    public static void setPrinting(boolean print) {
        printing = print;
    }

    private static void print(String id, double x, double y, double z, float scale,
                               @Nullable List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor) {
        if (!printing) return;
        List<String> names = null;
        if (viewers != null) {
            names = new ArrayList<>();
            for (Ref<EntityStore> viewer : viewers) {
                PlayerRef player = viewer != null && viewer.isValid()
                        ? accessor.getComponent(viewer, PlayerRef.getComponentType()) : null;
                names.add(player != null ? player.getUsername() : "#" + (viewer == null ? "?" : viewer.getIndex()));
            }
        }
        ConsoleOut.println(new Spawn(id, x, y, z, scale, names).toString());
    }
}
