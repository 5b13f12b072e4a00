// Stand-in for the Hytale server's notifications: a toast sent through a player's connection, printed.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.io.PacketHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message primary,
                                        @Nullable Message secondary, @Nullable String icon, @Nullable String sound,
                                        @Nonnull NotificationStyle style) {
        // The icon and sound are ignored, and nothing is sent through the handler.
        StringBuilder line = new StringBuilder("[").append(handler.getPlayerRef().getUsername())
                .append("] notification (").append(style).append("): ").append(primary.toPlainString());
        if (secondary != null) line.append(" / ").append(secondary.toPlainString());
        ConsoleOut.println(line.toString());
    }
}
