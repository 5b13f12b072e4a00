// Stand-in for the Hytale server's required command argument: positional, in declaration order.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

public class RequiredArg<T> extends Argument<T> {

    public RequiredArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }
}
