// Stand-in for the Hytale server's command base: name, aliases, sub-commands, usage variants, arguments and permission.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractCommand {

    @Nullable
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final List<OptionalArg<?>> optionalArgs = new ArrayList<>();
    private final List<String> permissionGroups = new ArrayList<>();
    @Nullable
    private String permission;
    @Nullable
    private AbstractCommand parent;

    protected AbstractCommand(@Nonnull String name, @Nonnull String description) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description;
    }

    /** A nameless usage variant: the same command as its owner with another argument list. */
    protected AbstractCommand(@Nonnull String description) {
        this.name = null;
        this.description = description;
    }

    @Nonnull
    protected abstract CompletableFuture<Void> execute(@Nonnull CommandContext context);

    public void addAliases(@Nonnull String... aliases) {
        for (String alias : aliases) {
            this.aliases.add(alias.toLowerCase(Locale.ROOT));
        }
    }

    public void addSubCommand(@Nonnull AbstractCommand command) {
        command.parent = this;
        subCommands.add(command);
    }

    public void addUsageVariant(@Nonnull AbstractCommand variant) {
        variant.parent = this;
        usageVariants.add(variant);
    }

    public void requirePermission(@Nonnull String permission) {
        this.permission = permission;
    }

    public void setPermissionGroups(@Nonnull String... groups) {
        permissionGroups.clear();
        Collections.addAll(permissionGroups, groups);
    }

    @Nonnull
    protected <T> RequiredArg<T> withRequiredArg(@Nonnull String name, @Nonnull String description,
                                                 @Nonnull ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    @Nonnull
    protected <T> OptionalArg<T> withOptionalArg(@Nonnull String name, @Nonnull String description,
                                                 @Nonnull ArgumentType<T> type) {
        OptionalArg<T> arg = new OptionalArg<>(name, description, type);
        optionalArgs.add(arg);
        return arg;
    }

    // ---- read by the dispatcher ----

    @Nullable
    String name() {
        return name;
    }

    String description() {
        return description;
    }

    boolean answersTo(@Nonnull String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        return lower.equals(name) || aliases.contains(lower);
    }

    List<String> aliases() {
        return aliases;
    }

    List<AbstractCommand> subCommands() {
        return subCommands;
    }

    List<AbstractCommand> usageVariants() {
        return usageVariants;
    }

    List<RequiredArg<?>> requiredArgs() {
        return requiredArgs;
    }

    List<OptionalArg<?>> optionalArgs() {
        return optionalArgs;
    }

    @Nullable
    String permission() {
        return permission;
    }

    List<String> permissionGroups() {
        return permissionGroups;
    }

    @Nullable
    AbstractCommand parent() {
        return parent;
    }
}
