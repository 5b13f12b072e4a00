// Stand-in for the Hytale server's event titles: the big on-screen title shown to one player, printed.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EventTitleUtil {

    private EventTitleUtil() {
    }

    public static void showEventTitleToPlayer(@Nonnull PlayerRef playerRef, @Nonnull Message primary,
                                              @Nullable Message secondary, boolean major, @Nullable String icon,
                                              float durationSeconds, float fadeInSeconds, float fadeOutSeconds) {
        // The icon and fade times are ignored; only a console line is produced.
        StringBuilder line = new StringBuilder("[").append(playerRef.getUsername()).append("] ")
                .append(major ? "TITLE: " : "title: ").append(primary.toPlainString());
        if (secondary != null) line.append(" / ").append(secondary.toPlainString());
        line.append(" (").append(durationSeconds).append("s)");
        ConsoleOut.println(line.toString());
    }
}
