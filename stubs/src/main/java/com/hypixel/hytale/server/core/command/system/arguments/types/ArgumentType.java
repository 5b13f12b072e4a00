// Stand-in for the Hytale server's command argument type: turns one typed token into a value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

import javax.annotation.Nonnull;

public final class ArgumentType<T> {

    private final String name;
    private final Function<String, T> parser;

    ArgumentType(@Nonnull String name, @Nonnull Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    /** What the type is called in a usage line, e.g. "integer". */
    @Nonnull
    public String getName() {
        return name;
    }

    /** The value of a token; throws IllegalArgumentException when the token is not one. */
    public T parse(@Nonnull String token) {
        return parser.apply(token);
    }
}
