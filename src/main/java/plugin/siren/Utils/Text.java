package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/**
 * Translated messages: every translation key the mod shows goes through here.
 */
public final class Text {

    private Text() {}

    /** A fresh translation message for the given key; callers add params, colours and links. */
    @Nonnull
    public static Message of(@Nonnull String key) {
        return Message.translation(key);
    }
}
