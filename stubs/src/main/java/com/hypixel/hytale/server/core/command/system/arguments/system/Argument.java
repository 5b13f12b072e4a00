// Stand-in for the Hytale server's command argument: a named, typed value that a command declares.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

public abstract class Argument<T> {

    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    protected Argument(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    @Nonnull
    public ArgumentType<T> getType() {
        return type;
    }

    public T get(@Nonnull CommandContext context) {
        return context.get(this);
    }
}
