package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * One article of the Codex. Built with {@link #builder(String)} and registered through
 * {@link CultivationAPI#registerCodexEntry}. Its body is written into a {@link CodexPage} each
 * time the article is opened, so it may read config and the reader's state live.
 */
public final class CodexEntry {

    private final String id;
    private final String category;
    private final int sortOrder;
    private final String titleKey;
    private final String summaryKey;
    private final Consumer<CodexPage> body;
    private final String permission;

    private CodexEntry(@Nonnull Builder builder) {
        this.id = builder.id;
        this.category = builder.category;
        this.sortOrder = builder.sortOrder;
        this.titleKey = builder.titleKey;
        this.summaryKey = builder.summaryKey;
        this.body = builder.body;
        this.permission = builder.permission;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** The id of the category the entry is listed under. */
    @Nonnull
    public String getCategory() {
        return category;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** The title; the entry id when no title key was given. */
    @Nonnull
    public Message getTitle() {
        return titleKey == null ? Message.raw(id) : Text.of(titleKey);
    }

    @Nonnull
    public Message getSummary() {
        return summaryKey == null ? Message.empty() : Text.of(summaryKey);
    }

    /** Writes the article's blocks into the page. */
    public void writeBody(@Nonnull CodexPage page) {
        if (body != null) body.accept(page);
    }

    /** Whether the player may read the entry: always, unless it is gated on a permission. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return permission == null || playerRef.hasPermission(permission);
    }

    public static final class Builder {
        private final String id;
        private String category = "";
        private int sortOrder;
        private String titleKey;
        private String summaryKey;
        private Consumer<CodexPage> body;
        private String permission;

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        @Nonnull
        public Builder category(@Nonnull String categoryId) {
            this.category = categoryId;
            return this;
        }

        @Nonnull
        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        @Nonnull
        public Builder title(@Nonnull String translationKey) {
            this.titleKey = translationKey;
            return this;
        }

        @Nonnull
        public Builder summary(@Nonnull String translationKey) {
            this.summaryKey = translationKey;
            return this;
        }

        @Nonnull
        public Builder body(@Nonnull Consumer<CodexPage> body) {
            this.body = body;
            return this;
        }

        /** Shows the entry only to players holding this permission. */
        @Nonnull
        public Builder permission(@Nullable String permission) {
            this.permission = permission;
            return this;
        }

        @Nonnull
        public CodexEntry build() {
            return new CodexEntry(this);
        }
    }
}
