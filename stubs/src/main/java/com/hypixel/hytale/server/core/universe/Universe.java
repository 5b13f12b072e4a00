// Stand-in for the Hytale universe: the world and the connected players, who are saved on leave and restored on join.
package com.hypixel.hytale.server.core.universe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class Universe {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path playersDirectory;
    private final Map<UUID, PlayerRef> players = new LinkedHashMap<>();
    private final Map<UUID, JsonObject> unread = new LinkedHashMap<>();
    @Nullable
    private World world;

    public Universe(@Nonnull Path directory) {
        this.playersDirectory = directory.resolve("players");
    }

    @Nonnull
    public static Universe get() {
        return HytaleServer.get().getUniverse();
    }

    /** The connected player, or null. */
    @Nullable
    public synchronized PlayerRef getPlayer(@Nonnull UUID uuid) {
        return this.players.get(uuid);
    }

    /** The connected player of that name, or null. */
    @Nullable
    public synchronized PlayerRef getPlayerByUsername(@Nonnull String username, @Nonnull NameMatching matching) {
        for (PlayerRef player : this.players.values()) {
            boolean match = matching == NameMatching.EXACT_IGNORE_CASE
                    ? player.getUsername().equalsIgnoreCase(username) : player.getUsername().equals(username);
            if (match) return player;
        }
        return null;
    }

    @Nonnull
    public synchronized List<PlayerRef> getPlayers() {
        return new ArrayList<>(this.players.values());
    }

    @Nonnull
    public World getDefaultWorld() {
        if (this.world == null) throw new IllegalStateException("No world yet");
        return this.world;
    }

    public void setDefaultWorld(@Nonnull World world) {
        this.world = world;
    }

    /** The UUID a player name always gets. */
    @Nonnull
    public static UUID uuidOf(@Nonnull String username) {
        return UUID.nameUUIDFromBytes(("player:" + username).getBytes(StandardCharsets.UTF_8));
    }

    /** Connects a player: creates the entity, restores its saved components, then fires PlayerReadyEvent. */
    @Nonnull
    public PlayerRef connect(@Nonnull String username) {
        UUID uuid = uuidOf(username);
        PlayerRef existing = getPlayer(uuid);
        if (existing != null) return existing;

        World world = getDefaultWorld();
        Store<EntityStore> store = world.getEntityStore().getStore();
        PlayerRef playerRef = new PlayerRef(uuid, username, world.getUuid());
        Player player = new Player(playerRef, world);
        Ref<EntityStore> ref = store.createEntity();
        store.putComponent(ref, PlayerRef.getComponentType(), playerRef);
        store.putComponent(ref, Player.getComponentType(), player);
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, BlockChunk.GROUND_HEIGHT + 1, 0), null));
        store.putComponent(ref, HeadRotation.getComponentType(), new HeadRotation());
        store.putComponent(ref, EntityStatMap.getComponentType(), EntityStatMap.withHealth(100f));
        store.putComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        store.putComponent(ref, MovementManager.getComponentType(), new MovementManager());
        store.putComponent(ref, EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        store.putComponent(ref, InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
        store.putComponent(ref, InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
        store.putComponent(ref, InventoryComponent.Armor.getComponentType(), new InventoryComponent.Armor());

        Path file = fileOf(uuid);
        boolean returning = Files.isRegularFile(file);
        if (returning) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement components = json.get("Components");
                if (components != null && components.isJsonObject()) {
                    JsonObject rest = store.loadComponents(ref, components.getAsJsonObject());
                    if (rest.size() > 0) this.unread.put(uuid, rest);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.atSevere().withCause(e).log("Cannot read saved player %s", file);
            }
        }
        playerRef.connect(ref);
        synchronized (this) {
            this.players.put(uuid, playerRef);
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3d at = transform != null ? transform.getPosition() : new Vector3d();
        ConsoleOut.println(String.format("[world] %s %s the world at %.1f %.1f %.1f", username,
                returning ? "rejoined" : "joined", at.x, at.y, at.z));
        world.updateChunks();
        HytaleServer.get().getEventRegistry().dispatch(new PlayerReadyEvent(player, ref));
        return playerRef;
    }

    /** Disconnects a player: fires PlayerDisconnectEvent, saves the player, removes the entity. */
    public void disconnect(@Nonnull PlayerRef playerRef) {
        if (getPlayer(playerRef.getUuid()) != playerRef) return;
        HytaleServer.get().getEventRegistry().dispatch(new PlayerDisconnectEvent(playerRef));
        save(playerRef);
        Ref<EntityStore> ref = playerRef.getReference();
        synchronized (this) {
            this.players.remove(playerRef.getUuid());
        }
        this.unread.remove(playerRef.getUuid());
        playerRef.disconnect();
        if (ref != null && ref.isValid()) ref.getStore().removeEntity(ref);
        ConsoleOut.println("[world] " + playerRef.getUsername() + " left the world");
        if (this.world != null) this.world.updateChunks();
    }

    /**
     * A player by username: the online one, else an offline handle (not valid, no entity) for a player who has played
     * here before, else null.
     */
    @Nullable
    public PlayerRef getKnownPlayer(@Nonnull String username) {
        PlayerRef online = getPlayerByUsername(username, NameMatching.EXACT_IGNORE_CASE);
        if (online != null || !Files.isRegularFile(fileOf(uuidOf(username)))) return online;
        PlayerRef offline = new PlayerRef(uuidOf(username), username, getDefaultWorld().getUuid());
        offline.disconnect();
        return offline;
    }

    /** Writes the player's saved components to {@code universe/players/<uuid>.json}. */
    public void save(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        JsonObject components = ref.getStore().saveComponents(ref);
        JsonObject rest = this.unread.get(playerRef.getUuid());
        if (rest != null) {
            for (Map.Entry<String, JsonElement> e : rest.entrySet()) {
                if (!components.has(e.getKey())) components.add(e.getKey(), e.getValue());
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("Username", playerRef.getUsername());
        json.add("Components", components);
        Path file = fileOf(playerRef.getUuid());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.atSevere().withCause(e).log("Cannot save player %s", playerRef.getUsername());
        }
    }

    private Path fileOf(UUID uuid) {
        return this.playersDirectory.resolve(uuid + ".json");
    }
}
