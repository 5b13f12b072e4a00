// Stand-in for the Hytale server logger: levelled, printf-style log lines printed to the console.
package com.hypixel.hytale.logger;

import com.hypixel.hytale.server.core.console.ConsoleOut;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HytaleLogger {

    private final String name;

    private HytaleLogger(@Nonnull String name) {
        this.name = name;
    }

    /** A logger named after the class that calls this. */
    @Nonnull
    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        while (caller.getEnclosingClass() != null) {
            caller = caller.getEnclosingClass();
        }
        return new HytaleLogger(caller.getSimpleName());
    }

    @Nonnull
    public Api atInfo() {
        return new Line("INFO", true, null);
    }

    @Nonnull
    public Api atWarning() {
        return new Line("WARN", true, null);
    }

    @Nonnull
    public Api atSevere() {
        return new Line("SEVERE", true, null);
    }

    /** Fine lines are below the console's level and are not printed. */
    @Nonnull
    public Api atFine() {
        // Fine lines are always off in this stub. In Hytale, whether they print depends on the
        // logger's configured level.
        return new Line("FINE", false, null);
    }

    public interface Api {

        @Nonnull
        Api withCause(@Nullable Throwable cause);

        void log(@Nullable String message);

        void log(@Nonnull String format, @Nullable Object... args);
    }

    private final class Line implements Api {

        private final String level;
        private final boolean enabled;
        @Nullable
        private final Throwable cause;

        Line(String level, boolean enabled, @Nullable Throwable cause) {
            this.level = level;
            this.enabled = enabled;
            this.cause = cause;
        }

        @Nonnull
        @Override
        public Api withCause(@Nullable Throwable cause) {
            return new Line(this.level, this.enabled, cause);
        }

        @Override
        public void log(@Nullable String message) {
            if (!this.enabled) return;
            ConsoleOut.println("[" + this.level + "] [" + HytaleLogger.this.name + "] " + message);
            if (this.cause != null) {
                StringWriter trace = new StringWriter();
                this.cause.printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    ConsoleOut.println("    " + line);
                }
            }
        }

        @Override
        public void log(@Nonnull String format, @Nullable Object... args) {
            if (!this.enabled) return;
            String message;
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                message = format + " (bad format: " + e.getMessage() + ")";
            }
            log(message);
        }
    }
}
