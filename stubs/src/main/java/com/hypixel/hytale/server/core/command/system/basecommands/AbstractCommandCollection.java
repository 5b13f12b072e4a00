// Stand-in for the Hytale server's command collection: a command that only groups sub-commands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public abstract class AbstractCommandCollection extends AbstractCommand {

    protected AbstractCommandCollection(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    /** Typed bare: the sub-commands it groups. */
    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        for (String line : CommandManager.usage(this)) {
            context.sendMessage(Message.raw(line));
        }
        return CompletableFuture.completedFuture(null);
    }
}
