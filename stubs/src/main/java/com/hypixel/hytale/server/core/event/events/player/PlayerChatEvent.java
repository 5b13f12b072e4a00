// Stand-in for the Hytale chat event: a player's chat line, which listeners may format or cancel.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public class PlayerChatEvent {

    private final PlayerRef sender;
    private final String content;
    private boolean cancelled;
    private Formatter formatter = (sender, content) -> Message.raw(sender.getUsername() + ": " + content);

    public PlayerChatEvent(@Nonnull PlayerRef sender, @Nonnull String content) {
        this.sender = sender;
        this.content = content;
    }

    @Nonnull
    public PlayerRef getSender() {
        return this.sender;
    }

    @Nonnull
    public String getContent() {
        return this.content;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setFormatter(@Nonnull Formatter formatter) {
        this.formatter = formatter;
    }

    @Nonnull
    public Formatter getFormatter() {
        return this.formatter;
    }

    /** Turns the sender and the line into the chat message everyone sees. */
    public interface Formatter {
        Message format(PlayerRef sender, String content);
    }
}
