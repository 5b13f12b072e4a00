// Stand-in for the Hytale server's optional command argument: typed as --name value.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

public class OptionalArg<T> extends Argument<T> {

    public OptionalArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }

    public boolean provided(@Nonnull CommandContext context) {
        return context.provided(this);
    }
}
