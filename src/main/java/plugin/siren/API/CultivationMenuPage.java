package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * One tab of the Cultivation menu's nav bar. Built with {@link #builder(String)} and registered
 * through {@link CultivationAPI#registerMenuPage}; tabs are shown in sort order.
 */
public final class CultivationMenuPage {

    /** Opens the tab's page for a player. */
    @FunctionalInterface
    public interface Opener {
        void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef);
    }

    private final String key;
    private final String labelKey;
    private final int sortOrder;
    private final String permission;
    private final Opener opener;

    private CultivationMenuPage(@Nonnull Builder builder) {
        this.key = builder.key;
        this.labelKey = builder.labelKey;
        this.sortOrder = builder.sortOrder;
        this.permission = builder.permission;
        this.opener = Objects.requireNonNull(builder.opener, "onOpen");
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    /** The tab's label; the key itself when no label key was given. */
    @Nonnull
    public Message getLabel() {
        return labelKey == null ? Message.raw(key) : Text.of(labelKey);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** Whether the player may see and open the tab: always, unless it is gated on a permission. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return permission == null || playerRef.hasPermission(permission);
    }

    public void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        opener.open(store, ref, playerRef);
    }

    public static final class Builder {
        private final String key;
        private String labelKey;
        private int sortOrder;
        private String permission;
        private Opener opener;

        private Builder(@Nonnull String key) {
            this.key = key;
        }

        @Nonnull
        public Builder label(@Nonnull String translationKey) {
            this.labelKey = translationKey;
            return this;
        }

        @Nonnull
        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        /** Shows the tab only to players holding this permission. */
        @Nonnull
        public Builder permission(@Nullable String permission) {
            this.permission = permission;
            return this;
        }

        @Nonnull
        public Builder onOpen(@Nonnull Opener opener) {
            this.opener = opener;
            return this;
        }

        @Nonnull
        public CultivationMenuPage build() {
            return new CultivationMenuPage(this);
        }
    }
}
