// Stand-in for the Hytale server's movement manager: a player's movement settings, sent to the client on update.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MovementManager implements Component<EntityStore> {

    private static final ComponentType<EntityStore, MovementManager> TYPE =
            ComponentRegistry.hostType(MovementManager.class, null, null);

    private final MovementSettings settings = new MovementSettings();
    private final MovementSettings defaultSettings = new MovementSettings();

    @Nonnull
    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public MovementSettings getSettings() {
        return settings;
    }

    @Nonnull
    public MovementSettings getDefaultSettings() {
        return defaultSettings;
    }

    /** Sends the current settings to the player's client. */
    public void update(@Nonnull PacketHandler packetHandler) {
        ConsoleOut.println("[" + packetHandler.getPlayerRef().getUsername() + "] <- " + settings);
    }

    @Override
    public Component<EntityStore> clone() {
        MovementManager copy = new MovementManager();
        copy.settings.canFly = settings.canFly;
        copy.settings.horizontalFlySpeed = settings.horizontalFlySpeed;
        copy.settings.verticalFlySpeed = settings.verticalFlySpeed;
        return copy;
    }
}
