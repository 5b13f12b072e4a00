package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;

/**
 * Helper for writing a {@link Message} onto a custom page widget property.
 */
public final class UiText {

    private UiText() {}

    /**
     * Writes {@code label} onto a widget selector.
     *
     * <p>A message with non-null {@link Message#getRawText() raw text} is written as
     * that plain string; any other message is written as the message itself.
     */
    public static void setText(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector,
                               @Nonnull Message label) {
        String raw = label.getRawText();
        // An empty raw string is still raw text and is written as an empty String.
        if (raw != null) {
            commandBuilder.set(selector, raw);
        } else {
            commandBuilder.set(selector, label);
        }
    }

}
