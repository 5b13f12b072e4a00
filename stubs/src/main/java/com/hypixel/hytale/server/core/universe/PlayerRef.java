// Stand-in for the Hytale connected player: identity, connection and permissions; also a component on the player entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerRef implements Component<EntityStore>, CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = ComponentRegistry.hostType(PlayerRef.class, null, null);

    private final UUID uuid;
    private final String username;
    private final UUID worldUuid;
    private final PacketHandler packetHandler;
    @Nullable
    private volatile Ref<EntityStore> reference;
    private volatile boolean valid = true;

    public PlayerRef(@Nonnull UUID uuid, @Nonnull String username, @Nonnull UUID worldUuid) {
        this.uuid = uuid;
        this.username = username;
        this.worldUuid = worldUuid;
        this.packetHandler = new PacketHandler(this);
    }

    @Nonnull
    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public UUID getUuid() {
        return this.uuid;
    }

    @Nonnull
    public String getUsername() {
        return this.username;
    }

    /** Still connected. */
    public boolean isValid() {
        return this.valid;
    }

    /** The player's entity, or null once disconnected. */
    @Nullable
    public Ref<EntityStore> getReference() {
        return this.reference;
    }

    @Nonnull
    public UUID getWorldUuid() {
        return this.worldUuid;
    }

    @Nonnull
    public PacketHandler getPacketHandler() {
        return this.packetHandler;
    }

    @Override
    public String getDisplayName() {
        return this.username;
    }

    @Override
    public boolean hasPermission(String node) {
        return HytaleServer.get().getPermissions().has(this.username, node);
    }

    /** Chat to this player: printed as "[NAME] text" while connected. */
    @Override
    public void sendMessage(Message message) {
        if (!this.valid || message == null) return;
        ConsoleOut.println("[" + this.username + "] " + message.toPlainString());
    }

    void connect(@Nonnull Ref<EntityStore> reference) {
        this.reference = reference;
        this.valid = true;
    }

    void disconnect() {
        this.valid = false;
        this.reference = null;
    }

    /** The connection is not copied: a clone is the same player. */
    @Override
    public Component<EntityStore> clone() {
        return this;
    }

    @Override
    public String toString() {
        return "PlayerRef(" + this.username + ")";
    }
}
