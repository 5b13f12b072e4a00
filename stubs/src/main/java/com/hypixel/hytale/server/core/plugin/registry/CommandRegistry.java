// Stand-in for the Hytale plugin command registry: hands the plugin's commands to the command manager.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandRegistration;

import javax.annotation.Nonnull;

public class CommandRegistry {

    @Nonnull
    public CommandRegistration registerCommand(@Nonnull AbstractCommand command) {
        return CommandManager.get().register(command);
    }
}
