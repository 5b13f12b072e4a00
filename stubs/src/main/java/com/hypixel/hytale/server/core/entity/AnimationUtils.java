// Stand-in for the Hytale server's animation helper: no models are drawn here, so a played animation is printed.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * Ignores sendToSelf and only prints, where the server plays the animation on the model.
     */
    public static void playAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, @Nonnull String animationId,
                                     boolean sendToSelf, @Nonnull ComponentAccessor<EntityStore> accessor) {
        ConsoleOut.println("[world] " + nameOf(ref, accessor) + " plays animation " + animationId + " (" + slot + ")");
    }

    public static void stopAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, boolean sendToSelf,
                                     @Nonnull ComponentAccessor<EntityStore> accessor) {
        ConsoleOut.println("[world] " + nameOf(ref, accessor) + " stops animation (" + slot + ")");
    }

    private static String nameOf(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        return player != null ? player.getUsername() : "entity #" + ref.getIndex();
    }
}
