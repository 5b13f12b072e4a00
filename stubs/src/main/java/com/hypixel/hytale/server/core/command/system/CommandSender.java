// Stand-in for the Hytale server's command sender: whoever typed a command (a player or the console).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {

    String getDisplayName();

    void sendMessage(Message message);

    boolean hasPermission(String node);
}
