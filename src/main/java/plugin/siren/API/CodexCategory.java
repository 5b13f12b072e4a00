/*
 * A Codex index heading made of a fixed id, a translation key for its label and a sort number,
 * built through the static factory.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/** A heading of the Codex index; categories are listed in sort order. */
public final class CodexCategory {

    private final String id;
    private final String labelKey;
    private final int sortOrder;

    private CodexCategory(@Nonnull String id, @Nonnull String labelKey, int sortOrder) {
        this.id = id;
        this.labelKey = labelKey;
        this.sortOrder = sortOrder;
    }

    @Nonnull
    public static CodexCategory of(@Nonnull String id, @Nonnull String labelTranslationKey, int sortOrder) {
        return new CodexCategory(id, labelTranslationKey, sortOrder);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public Message getLabel() {
        // Builds a fresh Message from the key on each call rather than storing one.
        return Text.of(labelKey);
    }

    /**
     * Lower values sort earlier when the registry orders categories.
     */
    public int getSortOrder() {
        return sortOrder;
    }
}
