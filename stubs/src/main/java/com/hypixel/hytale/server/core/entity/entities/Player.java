// Stand-in for the Hytale player entity component: the player's world, connection, pages and HUD.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class Player implements Component<EntityStore> {

    private static final ComponentType<EntityStore, Player> TYPE = ComponentRegistry.hostType(Player.class, null, null);

    private final PlayerRef playerRef;
    private final World world;
    private final PageManager pageManager;
    private final HudManager hudManager;

    public Player(@Nonnull PlayerRef playerRef, @Nonnull World world) {
        this.playerRef = playerRef;
        this.world = world;
        this.pageManager = new PageManager(playerRef);
        this.hudManager = new HudManager(playerRef);
    }

    @Nonnull
    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }

    @Nonnull
    public PageManager getPageManager() {
        return this.pageManager;
    }

    @Nonnull
    public HudManager getHudManager() {
        return this.hudManager;
    }

    /** The connection and its pages are not copied: a clone is the same player. */
    @Override
    public Component<EntityStore> clone() {
        return this;
    }
}
