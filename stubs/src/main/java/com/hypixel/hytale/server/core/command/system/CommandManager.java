// Stand-in for the Hytale server's command manager: the registered commands and the parser that dispatches a typed line.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.console.ConsoleOut;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CommandManager {

    /** In a command's permission groups: the command is open to every player. */
    private static final String OPEN_GROUP = "hytale:None";

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> roots = new LinkedHashMap<>();

    private CommandManager() {
    }

    @Nonnull
    public static CommandManager get() {
        return INSTANCE;
    }

    /** Registers a top-level command under its name and aliases; a later command of the same name replaces the earlier. */
    @Nonnull
    public synchronized CommandRegistration register(@Nonnull AbstractCommand command) {
        if (command.name() == null) return new CommandRegistration(false);
        roots.put(command.name(), command);
        for (String alias : command.aliases()) {
            roots.put(alias, command);
        }
        return new CommandRegistration(true);
    }

    /** Drops every registered command (a fresh server start in the same JVM). */
    public synchronized void resetStandIn() {
        roots.clear();
    }

    /** Parses and runs one typed line (without the leading '/'); errors and usage go to the sender. */
    public void dispatch(@Nonnull CommandSender sender, @Nonnull String line) {
        List<Token> tokens;
        try {
            tokens = tokenize(line.startsWith("/") ? line.substring(1) : line);
        } catch (IllegalArgumentException e) {
            reply(sender, e.getMessage());
            return;
        }
        if (tokens.isEmpty()) return;

        AbstractCommand command;
        synchronized (this) {
            command = roots.get(tokens.get(0).text.toLowerCase(Locale.ROOT));
        }
        if (command == null) {
            reply(sender, "Unknown command: /" + tokens.get(0).text);
            return;
        }
        if (!mayUse(sender, command)) {
            deny(sender, command);
            return;
        }

        int next = 1;
        while (next < tokens.size() && !tokens.get(next).quoted) {
            AbstractCommand child = null;
            for (AbstractCommand candidate : command.subCommands()) {
                if (candidate.answersTo(tokens.get(next).text)) {
                    child = candidate;
                    break;
                }
            }
            if (child == null) break;
            command = child;
            next++;
            if (!mayUse(sender, command)) {
                deny(sender, command);
                return;
            }
        }

        // The rest: --name value pairs for optional arguments, everything else positional.
        List<String> positional = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = next; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (!token.quoted && token.text.startsWith("--") && token.text.length() > 2) {
                if (i + 1 >= tokens.size()) {
                    usageError(sender, command, "Missing a value for " + token.text + ".");
                    return;
                }
                options.put(token.text.substring(2).toLowerCase(Locale.ROOT), tokens.get(++i).text);
            } else {
                positional.add(token.text);
            }
        }

        // The form (the command or one of its usage variants) whose required arguments match the count.
        AbstractCommand form = null;
        List<AbstractCommand> forms = new ArrayList<>();
        forms.add(command);
        forms.addAll(command.usageVariants());
        for (AbstractCommand candidate : forms) {
            if (candidate.requiredArgs().size() == positional.size()) {
                form = candidate;
                break;
            }
        }
        if (form == null) {
            String problem = command.subCommands().isEmpty() ? "Wrong number of arguments."
                    : positional.isEmpty() ? null : "Unknown sub-command: " + positional.get(0) + ".";
            usageError(sender, command, problem);
            return;
        }
        if (form != command && !mayUse(sender, form)) {
            deny(sender, command);
            return;
        }

        Map<Argument<?>, Object> values = new HashMap<>();
        for (int i = 0; i < positional.size(); i++) {
            RequiredArg<?> arg = form.requiredArgs().get(i);
            if (!parseInto(values, arg, positional.get(i))) {
                usageError(sender, command, invalid(arg, positional.get(i)));
                return;
            }
        }
        for (Map.Entry<String, String> option : options.entrySet()) {
            OptionalArg<?> arg = null;
            for (OptionalArg<?> candidate : form.optionalArgs()) {
                if (candidate.getName().equalsIgnoreCase(option.getKey())) {
                    arg = candidate;
                    break;
                }
            }
            if (arg == null) {
                usageError(sender, command, "Unknown option --" + option.getKey() + ".");
                return;
            }
            if (!parseInto(values, arg, option.getValue())) {
                usageError(sender, command, invalid(arg, option.getValue()));
                return;
            }
        }

        run(sender, form, new CommandContext(sender, values));
    }

    /** The usage lines of a command: one per form, plus one naming its sub-commands. */
    @Nonnull
    public static List<String> usage(@Nonnull AbstractCommand command) {
        String path = "/" + path(command);
        List<String> lines = new ArrayList<>();
        List<AbstractCommand> forms = new ArrayList<>();
        forms.add(command);
        forms.addAll(command.usageVariants());
        for (AbstractCommand form : forms) {
            if (form == command && !command.subCommands().isEmpty()
                    && form.requiredArgs().isEmpty() && form.optionalArgs().isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder(path);
            for (RequiredArg<?> arg : form.requiredArgs()) {
                line.append(" <").append(arg.getName()).append('>');
            }
            for (OptionalArg<?> arg : form.optionalArgs()) {
                line.append(" [--").append(arg.getName()).append(' ').append('<').append(arg.getType().getName()).append(">]");
            }
            lines.add(line.toString());
        }
        if (!command.subCommands().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (AbstractCommand sub : command.subCommands()) {
                names.add(sub.name());
            }
            lines.add(path + " <" + String.join("|", names) + ">");
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            out.add((i == 0 ? "Usage: " : "       ") + lines.get(i));
        }
        return out;
    }

    private static String path(@Nonnull AbstractCommand command) {
        AbstractCommand named = command;
        while (named.name() == null && named.parent() != null) {
            named = named.parent();
        }
        String own = named.name() == null ? "?" : named.name();
        AbstractCommand parent = named.parent();
        return parent == null ? own : path(parent) + " " + own;
    }

    /** Open groups ("hytale:None") let everyone in; otherwise the sender must hold the node (the sender resolves wildcards and ops). */
    private static boolean mayUse(@Nonnull CommandSender sender, @Nonnull AbstractCommand command) {
        if (command.permissionGroups().contains(OPEN_GROUP)) return true;
        String node = command.permission();
        return node == null || sender.hasPermission(node);
    }

    private static void deny(@Nonnull CommandSender sender, @Nonnull AbstractCommand command) {
        reply(sender, "You do not have permission to use /" + path(command) + ".");
    }

    private static <T> boolean parseInto(@Nonnull Map<Argument<?>, Object> values, @Nonnull Argument<T> arg,
                                         @Nonnull String token) {
        try {
            values.put(arg, arg.getType().parse(token));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String invalid(@Nonnull Argument<?> arg, @Nonnull String token) {
        return "'" + token + "' is not a valid " + arg.getType().getName() + " for <" + arg.getName() + ">.";
    }

    private static void usageError(@Nonnull CommandSender sender, @Nonnull AbstractCommand command,
                                   @Nullable String problem) {
        if (problem != null) reply(sender, problem);
        for (String line : usage(command)) {
            reply(sender, line);
        }
    }

    private static void run(@Nonnull CommandSender sender, @Nonnull AbstractCommand form,
                            @Nonnull CommandContext context) {
        CompletableFuture<Void> future;
        try {
            future = form.execute(context);
        } catch (Throwable t) {
            failed(sender, form, t);
            return;
        }
        if (future != null) {
            future.whenComplete((ignored, t) -> {
                if (t != null) failed(sender, form, t);
            });
        }
    }

    private static void failed(@Nonnull CommandSender sender, @Nonnull AbstractCommand form, @Nonnull Throwable t) {
        Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        reply(sender, "An error occurred while running /" + path(form) + ".");
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        ConsoleOut.println("Command /" + path(form) + " failed: " + trace.toString().stripTrailing());
    }

    private static void reply(@Nonnull CommandSender sender, @Nonnull String text) {
        sender.sendMessage(Message.raw(text));
    }

    private static List<Token> tokenize(@Nonnull String line) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean quoted = false;
        boolean pending = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                quoted = true;
                pending = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (pending) tokens.add(new Token(current.toString(), quoted));
                current.setLength(0);
                quoted = false;
                pending = false;
            } else {
                current.append(c);
                pending = true;
            }
        }
        if (inQuotes) throw new IllegalArgumentException("Unclosed quote in: /" + line);
        if (pending) tokens.add(new Token(current.toString(), quoted));
        return tokens;
    }

    private record Token(String text, boolean quoted) {
    }
}
