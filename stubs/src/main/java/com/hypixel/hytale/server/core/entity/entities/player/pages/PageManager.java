// Stand-in for the Hytale server's page manager: the custom page a player has open, and the UI events sent to it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.ui.builder.CustomUIState;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PageManager {

    private final PlayerRef playerRef;
    @Nullable
    private CustomUIPage page;

    public PageManager(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** Replaces the open page: builds the new one, loads its documents and checks its selectors; a failing page does not open. */
    public void openCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                               @Nonnull CustomUIPage newPage) {
        close();
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        newPage.build(ref, commands, events, store);
        String name = newPage.getClass().getSimpleName();
        CustomUIState state = new CustomUIState();
        String error = state.apply(commands, events);
        if (error != null) {
            print("UI error: page " + name + " failed to open: " + error);
            return;
        }
        newPage.state = state;
        page = newPage;
        print("opened page " + name + ":");
        for (String line : CustomUIState.describe(commands, events)) {
            ConsoleOut.println("  " + line);
        }
    }

    /** A UI event from the client (the console's click verb): decoded through the open page's codec and handled by it. */
    public void handleEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String json) {
        CustomUIPage open = page;
        if (!(open instanceof InteractiveCustomUIPage<?> interactive)) {
            print("UI error: no interactive page is open");
            return;
        }
        dispatch(interactive, ref, store, json);
    }

    private <T> void dispatch(@Nonnull InteractiveCustomUIPage<T> interactive, @Nonnull Ref<EntityStore> ref,
                              @Nonnull Store<EntityStore> store, @Nonnull String json) {
        T data;
        try {
            data = interactive.decodeEventData(json);
        } catch (RuntimeException e) {
            print("UI error: event " + json + " does not decode for page "
                    + interactive.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
            return;
        }
        if (data == null) {
            print("UI error: event " + json + " is empty");
            return;
        }
        interactive.handleDataEvent(ref, store, data);
    }

    private void close() {
        if (page != null) {
            page.state = null;
            page = null;
        }
    }

    private void print(@Nonnull String line) {
        ConsoleOut.println("[" + playerRef.getUsername() + "] " + line);
    }
}
