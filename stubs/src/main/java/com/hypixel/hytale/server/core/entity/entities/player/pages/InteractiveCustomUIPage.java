// Stand-in for the Hytale server's interactive custom page: its bound elements send event data, decoded by the page's codec.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.ui.builder.CustomUIState;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {

    private final BuilderCodec<T> eventDataCodec;

    protected InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                                      @Nonnull BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull T data) {
    }

    /** Sends more commands (and bindings) to the open page; ignored when the page is not open. */
    protected void sendUpdate(@Nullable UICommandBuilder commandBuilder, @Nullable UIEventBuilder eventBuilder,
                              boolean clear) {
        CustomUIState open = state;
        if (open == null) return;
        UICommandBuilder commands = commandBuilder == null ? new UICommandBuilder() : commandBuilder;
        String name = getClass().getSimpleName();
        if (clear) open.reset();
        String error = open.apply(commands, eventBuilder);
        if (error != null) {
            ConsoleOut.println("[" + playerRef.getUsername() + "] UI error: update of page " + name + " rejected: " + error);
            return;
        }
        ConsoleOut.println("[" + playerRef.getUsername() + "] page " + name + " updated" + (clear ? " (cleared)" : "") + ":");
        for (String line : CustomUIState.describe(commands, eventBuilder)) {
            ConsoleOut.println("  " + line);
        }
    }

    /** The event data a click sent, decoded through the page's codec. */
    T decodeEventData(@Nonnull String json) {
        return eventDataCodec.decode(JsonParser.parseString(json));
    }
}
