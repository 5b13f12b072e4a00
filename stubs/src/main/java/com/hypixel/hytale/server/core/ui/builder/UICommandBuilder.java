// Stand-in for the Hytale server's UI command builder: the ordered commands that build or change a custom page or HUD.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UICommandBuilder {

    /** One recorded command: append (document, into an optional selector), clear (selector) or set (selector, value). */
    public record Command(@Nonnull String kind, @Nullable String selector, @Nullable String document,
                         @Nullable Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder() {
    }

    @Nonnull
    public UICommandBuilder append(@Nonnull String documentPath) {
        commands.add(new Command("append", null, documentPath, null));
        return this;
    }

    @Nonnull
    public UICommandBuilder append(@Nonnull String selector, @Nonnull String documentPath) {
        commands.add(new Command("append", selector, documentPath, null));
        return this;
    }

    @Nonnull
    public UICommandBuilder clear(@Nonnull String selector) {
        commands.add(new Command("clear", selector, null, null));
        return this;
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull String value) {
        return record(selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull Message value) {
        return record(selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, boolean value) {
        return record(selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, float value) {
        return record(selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, double value) {
        return record(selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull List<DropdownEntryInfo> entries) {
        return record(selector, List.copyOf(entries));
    }

    @Nonnull
    public UICommandBuilder setObject(@Nonnull String selector, @Nonnull Object value) {
        return record(selector, value);
    }

    @Nonnull
    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    private UICommandBuilder record(String selector, Object value) {
        commands.add(new Command("set", selector, null, value));
        return this;
    }
}
