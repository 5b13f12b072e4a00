// Stand-in for the Hytale server's UI event data: the key/value payload a bound element sends back.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class EventData {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public EventData() {
    }

    @Nonnull
    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    /** A key starting with '@' carries a reference to a UI value (e.g. "#Toggle #CheckBox.Value"); other keys a literal. */
    @Nonnull
    public EventData append(@Nonnull String key, @Nonnull String value) {
        entries.put(key, value);
        return this;
    }

    @Nonnull
    public Map<String, String> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /** The payload as the JSON a click sends; a value reference is shown as <value of SELECTOR>. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String value = entry.getKey().startsWith("@")
                    ? "<value of " + entry.getValue() + ">"
                    : new JsonPrimitive(entry.getValue()).toString();
            parts.add(new JsonPrimitive(entry.getKey()) + ":" + value);
        }
        return "{" + String.join(",", parts) + "}";
    }
}
