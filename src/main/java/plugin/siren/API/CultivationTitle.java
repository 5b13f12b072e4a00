package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A title a player can equip. Built with {@link #builder(String)} and registered through
 * {@link CultivationAPI#registerTitle}. A title without an unlock condition is always unlocked;
 * names and hints given as suppliers are evaluated each time they are shown.
 */
public final class CultivationTitle {

    /** Decides, live, whether the cultivator has earned the title. */
    @FunctionalInterface
    public interface Unlock {
        boolean test(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef);
    }

    private final String key;
    private final Supplier<Message> name;
    private final String sectionKey;
    private final Unlock unlock;
    private final Supplier<Message> hint;
    private final String permission;

    private CultivationTitle(@Nonnull Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
        this.sectionKey = builder.sectionKey;
        this.unlock = builder.unlock;
        this.hint = builder.hint;
        this.permission = builder.permission;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    /** The title's name; its key when no name was given. */
    @Nonnull
    public Message getName() {
        return name == null ? Message.raw(key) : name.get();
    }

    /** The translation key of the section the title is listed under, or {@code null}. */
    @Nullable
    public String getSectionKey() {
        return sectionKey;
    }

    /** How to earn the title, or {@code null} when it has no hint. */
    @Nullable
    public Message getHint() {
        return hint == null ? null : hint.get();
    }

    /** Whether the player may see and equip the title: always, unless it is gated on a permission. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return permission == null || playerRef.hasPermission(permission);
    }

    public boolean isUnlockedFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        return unlock == null || unlock.test(store, ref, playerRef);
    }

    public static final class Builder {
        private final String key;
        private Supplier<Message> name;
        private String sectionKey;
        private Unlock unlock;
        private Supplier<Message> hint;
        private String permission;

        private Builder(@Nonnull String key) {
            this.key = key;
        }

        @Nonnull
        public Builder name(@Nonnull String translationKey) {
            this.name = () -> Text.of(translationKey);
            return this;
        }

        @Nonnull
        public Builder name(@Nonnull Supplier<Message> name) {
            this.name = name;
            return this;
        }

        @Nonnull
        public Builder section(@Nullable String translationKey) {
            this.sectionKey = translationKey;
            return this;
        }

        @Nonnull
        public Builder unlocked(@Nonnull Unlock unlock) {
            this.unlock = unlock;
            return this;
        }

        @Nonnull
        public Builder hint(@Nonnull String translationKey) {
            this.hint = () -> Text.of(translationKey);
            return this;
        }

        @Nonnull
        public Builder hint(@Nonnull Supplier<Message> hint) {
            this.hint = hint;
            return this;
        }

        /** Shows the title only to players holding this permission. */
        @Nonnull
        public Builder permission(@Nullable String permission) {
            this.permission = permission;
            return this;
        }

        @Nonnull
        public CultivationTitle build() {
            return new CultivationTitle(this);
        }
    }
}
