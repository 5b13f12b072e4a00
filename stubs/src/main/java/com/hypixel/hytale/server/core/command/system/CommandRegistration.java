// Stand-in for the Hytale server's command registration: the handle returned when a command is registered.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistration {

    private final boolean registered;

    CommandRegistration(boolean registered) {
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }
}
