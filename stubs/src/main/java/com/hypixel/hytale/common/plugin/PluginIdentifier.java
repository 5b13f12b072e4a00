// Stand-in for the Hytale plugin identifier: "Group:Name".
package com.hypixel.hytale.common.plugin;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class PluginIdentifier {

    private final String group;
    private final String name;

    public PluginIdentifier(@Nonnull String group, @Nonnull String name) {
        this.group = group;
        this.name = name;
    }

    /** Parses "Group:Name". */
    @Nonnull
    public static PluginIdentifier fromString(@Nonnull String text) {
        int colon = text.indexOf(':');
        if (colon <= 0 || colon == text.length() - 1 || text.indexOf(':', colon + 1) >= 0) {
            throw new IllegalArgumentException("Not a plugin identifier (Group:Name): " + text);
        }
        return new PluginIdentifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PluginIdentifier id && id.group.equals(this.group) && id.name.equals(this.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.group, this.name);
    }

    @Override
    public String toString() {
        return this.group + ":" + this.name;
    }
}
