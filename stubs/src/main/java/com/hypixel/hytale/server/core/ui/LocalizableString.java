// Stand-in for the Hytale server's localizable UI string: a translation key or a literal text.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

public final class LocalizableString {

    private final Message message;

    private LocalizableString(Message message) {
        this.message = message;
    }

    @Nonnull
    public static LocalizableString fromMessageId(@Nonnull String key) {
        return new LocalizableString(Message.translation(key));
    }

    @Nonnull
    public static LocalizableString fromString(@Nonnull String text) {
        return new LocalizableString(Message.raw(text));
    }

    @Override
    public String toString() {
        return message.toPlainString();
    }
}
