// Stand-in for the Hytale server's player command: refuses non-players and runs on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    /** A nameless usage variant. */
    protected AbstractPlayerCommand(@Nonnull String description) {
        super(description);
    }

    protected abstract void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world);

    @Nonnull
    @Override
    protected final CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        if (!context.isPlayer()) {
            context.sendMessage(Message.raw("This command can only be run by a player."));
            return CompletableFuture.completedFuture(null);
        }
        PlayerRef playerRef = context.senderAs(PlayerRef.class);
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Message.raw("You are not in a world."));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> execute(context, store, ref, playerRef, world), world);
    }
}
