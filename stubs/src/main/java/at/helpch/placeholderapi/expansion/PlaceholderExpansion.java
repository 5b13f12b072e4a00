// Stand-in for PlaceholderAPI's expansion type and its registry: %identifier_params% resolved by the expansion.
package at.helpch.placeholderapi.expansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class PlaceholderExpansion {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9]+)_([^%\\s]*)%");
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
    private static volatile boolean installed;

    @Nonnull
    public abstract String getIdentifier();

    @Nonnull
    public abstract String getAuthor();

    @Nonnull
    public abstract String getVersion();

    /** The value of {@code %identifier_params%} for the player (null when there is no player); null leaves it as typed. */
    @Nullable
    public abstract String onPlaceholderRequest(@Nullable PlayerRef player, @Nonnull String params);

    /** Whether the expansion stays registered across reloads. */
    public boolean persist() {
        return false;
    }

    /** True if this expansion is now registered; false when another one holds the identifier. */
    public boolean register() {
        if (!installed) throw new IllegalStateException("PlaceholderAPI is not installed");
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    /** Replaces every {@code %identifier_params%} of a registered expansion in {@code text}. */
    @Nonnull
    public static String resolve(@Nullable PlayerRef player, @Nonnull String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = REGISTERED.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Installs a fresh copy of PlaceholderAPI with no expansions (server start), or removes it. */
    public static void resetStandIn(boolean install) {
        REGISTERED.clear();
        installed = install;
    }

    public static boolean isInstalled() {
        return installed;
    }
}
