// Stand-in for the Hytale server's built-in command argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

public final class ArgTypes {

    public static final ArgumentType<String> STRING = new ArgumentType<>("string", token -> token);

    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", Integer::parseInt);

    public static final ArgumentType<Float> FLOAT = new ArgumentType<>("float", token -> {
        float value = Float.parseFloat(token);
        if (!Float.isFinite(value)) throw new NumberFormatException(token);
        return value;
    });

    /** A player by username (case-insensitive when online); an offline player's handle is not valid. */
    public static final ArgumentType<PlayerRef> PLAYER_REF = new ArgumentType<>("player", token -> {
        PlayerRef player = Universe.get().getKnownPlayer(token);
        if (player == null) throw new IllegalArgumentException("No player named " + token);
        return player;
    });

    private ArgTypes() {
    }
}
