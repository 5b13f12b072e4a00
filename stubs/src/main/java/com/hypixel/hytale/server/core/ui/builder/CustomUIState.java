// Stand-in for the client side of one custom page or HUD: the documents it loaded, the #Ids they declare, and the checks a client makes.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CustomUIState {

    /** Where appended documents live on the classpath. */
    public static final String DOCUMENT_ROOT = "Common/UI/Custom/";

    private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");
    private static final Map<String, Optional<Set<String>>> DOCUMENTS = new ConcurrentHashMap<>();

    private final Set<String> ids = new HashSet<>();

    /**
     * Applies commands and bindings in order, as a client would: each appended document must exist and each selector's
     * #Ids must be declared by a document loaded so far. Returns null when all hold, else the first failure (then
     * nothing is applied).
     */
    @Nullable
    public String apply(@Nonnull UICommandBuilder commands, @Nullable UIEventBuilder events) {
        Set<String> next = new HashSet<>(ids);
        for (UICommandBuilder.Command command : commands.getCommands()) {
            if (command.selector() != null) {
                String missing = undeclared(command.selector(), next);
                if (missing != null) return missing;
            }
            if (command.document() != null) {
                Set<String> declared = document(command.document());
                if (declared == null) {
                    return "document " + command.document() + " not found (" + DOCUMENT_ROOT + command.document() + ")";
                }
                next.addAll(declared);
            }
        }
        if (events != null) {
            for (UIEventBuilder.Binding binding : events.getBindings()) {
                String missing = undeclared(binding.selector(), next);
                if (missing != null) return missing;
                for (Map.Entry<String, String> entry : binding.data().getEntries().entrySet()) {
                    if (!entry.getKey().startsWith("@")) continue;
                    missing = undeclared(entry.getValue(), next);
                    if (missing != null) return missing;
                }
            }
        }
        ids.addAll(next);
        return null;
    }

    /** Forgets every loaded document (a cleared page or HUD). */
    public void reset() {
        ids.clear();
    }

    /** The commands and bindings as readable lines. */
    @Nonnull
    public static List<String> describe(@Nonnull UICommandBuilder commands, @Nullable UIEventBuilder events) {
        List<String> lines = new ArrayList<>();
        for (UICommandBuilder.Command command : commands.getCommands()) {
            lines.add(describe(command));
        }
        if (events != null) {
            for (UIEventBuilder.Binding binding : events.getBindings()) {
                lines.add("bind " + binding.type() + " " + binding.selector() + " -> " + binding.data());
            }
        }
        return lines;
    }

    /** One command as a readable line. */
    @Nonnull
    public static String describe(@Nonnull UICommandBuilder.Command command) {
        return switch (command.kind()) {
            case "append" -> command.selector() == null
                    ? "append " + command.document()
                    : "append " + command.selector() + " <- " + command.document();
            case "clear" -> "clear " + command.selector();
            default -> "set " + command.selector() + " = " + render(command.value());
        };
    }

    private static String render(@Nullable Object value) {
        if (value instanceof Message message) return message.toPlainString();
        if (value instanceof Collection<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object item : list) parts.add(render(item));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(value);
    }

    @Nullable
    private static String undeclared(@Nonnull String selector, @Nonnull Set<String> declared) {
        Matcher matcher = ID.matcher(selector);
        boolean any = false;
        while (matcher.find()) {
            any = true;
            if (!declared.contains(matcher.group(1))) {
                return "selector \"" + selector + "\": #" + matcher.group(1) + " is declared in no loaded document";
            }
        }
        return any ? null : "selector \"" + selector + "\" names no #Id";
    }

    /** The #Ids a document declares, or null when the document is not on the classpath. */
    @Nullable
    private static Set<String> document(@Nonnull String path) {
        return DOCUMENTS.computeIfAbsent(path, CustomUIState::load).orElse(null);
    }

    private static Optional<Set<String>> load(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = CustomUIState.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(DOCUMENT_ROOT + path)) {
            if (in == null) return Optional.empty();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Set<String> declared = new HashSet<>();
            Matcher matcher = ID.matcher(text);
            while (matcher.find()) {
                declared.add(matcher.group(1));
            }
            return Optional.of(declared);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
