// Stand-in for the Hytale server's HUD manager: the custom HUDs a player has on screen, by key.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.ui.builder.CustomUIState;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HudManager {

    private final PlayerRef owner;
    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

    public HudManager(@Nonnull PlayerRef owner) {
        this.owner = owner;
    }

    /** Shows the HUD under its key (replacing one of the same key): builds it, loads its documents and checks its selectors. */
    public void addCustomHud(@Nonnull PlayerRef playerRef, @Nonnull CustomUIHud hud) {
        CustomUIHud previous = huds.remove(hud.key);
        if (previous != null) previous.shown(null, null);
        UICommandBuilder commands = new UICommandBuilder();
        hud.build(commands);
        CustomUIState state = new CustomUIState();
        String error = state.apply(commands, null);
        if (error != null) {
            print("UI error: HUD " + hud.key + " failed to show: " + error);
            return;
        }
        hud.shown(state, commands);
        huds.put(hud.key, hud);
        print("HUD " + hud.key + " shown:");
        for (String line : CustomUIState.describe(commands, null)) {
            ConsoleOut.println("  " + line);
        }
    }

    public void removeCustomHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        CustomUIHud hud = huds.remove(key);
        if (hud == null) return;
        hud.shown(null, null);
        print("HUD " + key + " removed");
    }

    @Nullable
    public CustomUIHud getCustomHud(@Nonnull String key) {
        return huds.get(key);
    }

    private void print(@Nonnull String line) {
        ConsoleOut.println("[" + owner.getUsername() + "] " + line);
    }
}
