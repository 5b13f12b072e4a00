// Stand-in for the Hytale server's command context: the sender of one typed command and its parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CommandContext {

    private final CommandSender sender;
    private final Map<Argument<?>, Object> values;

    CommandContext(@Nonnull CommandSender sender, @Nonnull Map<Argument<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    public <T> T senderAs(@Nonnull Class<T> type) {
        return type.cast(sender);
    }

    /** The sending player's entity, or null for the console. */
    @Nullable
    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef playerRef ? playerRef.getReference() : null;
    }

    public void sendMessage(@Nonnull Message message) {
        sender.sendMessage(message);
    }

    /** Whether the typed line gave a value for the argument. */
    public boolean provided(@Nonnull Argument<?> argument) {
        return values.containsKey(argument);
    }

    /** The parsed value of the argument, null when not given. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@Nonnull Argument<T> argument) {
        return (T) values.get(argument);
    }
}
