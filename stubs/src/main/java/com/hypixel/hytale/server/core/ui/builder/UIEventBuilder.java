// Stand-in for the Hytale server's UI event builder: which elements report events to the page, with what data.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class UIEventBuilder {

    /** One recorded binding. */
    public record Binding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull EventData data) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder() {
    }

    @Nonnull
    public UIEventBuilder addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                          @Nonnull EventData data) {
        bindings.add(new Binding(type, selector, data));
        return this;
    }

    @Nonnull
    public UIEventBuilder addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                          @Nonnull EventData data, boolean flag) {
        return addEventBinding(type, selector, data);
    }

    @Nonnull
    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
