// Stand-in for the Hytale server's custom HUD: an overlay kept on a player's screen under a key, updated by commands.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.ui.builder.CustomUIState;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class CustomUIHud {

    private final PlayerRef playerRef;
    final String key;
    /** The client side of the HUD while it is shown; null when it is not. */
    @Nullable
    CustomUIState state;
    /** The last value printed per selector, so an update prints only what it changes. */
    private final Map<String, String> shownValues = new HashMap<>();

    protected CustomUIHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    protected abstract void build(@Nonnull UICommandBuilder commandBuilder);

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** Sends commands to the shown HUD (clear first when asked); ignored when the HUD is not shown. Prints what changed. */
    public void update(boolean clear, @Nonnull UICommandBuilder commandBuilder) {
        CustomUIState shown = state;
        if (shown == null) return;
        if (clear) {
            shown.reset();
            shownValues.clear();
        }
        String error = shown.apply(commandBuilder, null);
        if (error != null) {
            ConsoleOut.println("[" + playerRef.getUsername() + "] UI error: update of HUD " + key + " rejected: " + error);
            return;
        }
        List<String> lines = changes(commandBuilder);
        if (lines.isEmpty() && !clear) return;
        ConsoleOut.println("[" + playerRef.getUsername() + "] HUD " + key + " updated" + (clear ? " (cleared)" : "") + ":");
        for (String line : lines) {
            ConsoleOut.println("  " + line);
        }
    }

    void shown(@Nullable CustomUIState state, @Nullable UICommandBuilder built) {
        this.state = state;
        shownValues.clear();
        if (built != null) changes(built);
    }

    /** The commands as lines, leaving out a set that repeats the value its selector already shows. */
    private List<String> changes(@Nonnull UICommandBuilder commands) {
        List<String> lines = new ArrayList<>();
        for (UICommandBuilder.Command command : commands.getCommands()) {
            String line = CustomUIState.describe(command);
            if ("set".equals(command.kind()) && line.equals(shownValues.put(command.selector(), line))) continue;
            lines.add(line);
        }
        return lines;
    }
}
