// Stand-in for the Hytale server's console sender: the console types commands, holds every permission and prints replies.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.console.ConsoleOut;

public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {
    }

    @Override
    public String getDisplayName() {
        return "console";
    }

    @Override
    public void sendMessage(Message message) {
        ConsoleOut.println("[console] " + message.toPlainString());
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }
}
