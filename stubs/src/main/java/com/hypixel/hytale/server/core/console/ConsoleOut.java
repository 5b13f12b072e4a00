// Stand-in for the Hytale server's console output: every line the server prints goes through here.
package com.hypixel.hytale.server.core.console;

import javax.annotation.Nullable;

public final class ConsoleOut {

    @Nullable
    private static StringBuilder capture;

    private ConsoleOut() {
    }

    /** Prints one line to standard output, or into the capture buffer while a capture runs. */
    public static synchronized void println(@Nullable String line) {
        String text = line == null ? "null" : line;
        if (capture != null) {
            capture.append(text).append('\n');
        } else {
            System.out.println(text);
        }
    }

    /** Starts capturing printed lines (nested captures share one buffer); returns the previous buffer. */
    @Nullable
    static synchronized StringBuilder beginCapture() {
        StringBuilder previous = capture;
        capture = new StringBuilder();
        return previous;
    }

    /** Ends the capture, restores the previous buffer and returns what was printed. */
    static synchronized String endCapture(@Nullable StringBuilder previous) {
        String text = capture == null ? "" : capture.toString();
        capture = previous;
        if (previous != null) {
            previous.append(text);
        }
        return text;
    }
}
