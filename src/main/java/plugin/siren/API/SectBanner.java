package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A banner a sect may fly over its hall: a name, a section in the list, a map-marker swatch and the
 * beacon particle. Built with {@link #builder(String)} and registered through
 * {@link CultivationAPI#registerSectBanner(SectBanner)}.
 */
public final class SectBanner {

    private final String key;
    private final String nameKey;
    private final String sectionKey;
    private final int swatch;
    private final String particleId;
    private final String permission;

    private SectBanner(Builder builder) {
        this.key = builder.key;
        this.nameKey = builder.nameKey == null ? builder.key : builder.nameKey;
        this.sectionKey = builder.sectionKey;
        this.swatch = builder.swatch;
        this.particleId = builder.particleId;
        this.permission = builder.permission;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /** The banner id, {@code mod:name}. */
    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getName() {
        return Text.of(nameKey);
    }

    @Nullable
    public String getSectionKey() {
        return sectionKey;
    }

    /** Map-marker tint, {@code 0xRRGGBB}. */
    public int getSwatch() {
        return swatch;
    }

    @Nullable
    public String getParticleId() {
        return particleId;
    }

    /** Whether the player may fly this banner: always, unless it was built with a permission they lack. */
    public boolean isAvailableTo(@Nonnull PlayerRef player) {
        return permission == null || player.hasPermission(permission);
    }

    public static final class Builder {
        private final String key;
        private String nameKey;
        private String sectionKey;
        private int swatch = 0xFFFFFF;
        private String particleId;
        private String permission;

        private Builder(@Nonnull String key) {
            this.key = key;
        }

        public Builder name(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        public Builder section(@Nonnull String sectionKey) {
            this.sectionKey = sectionKey;
            return this;
        }

        public Builder swatch(int rgb) {
            this.swatch = rgb & 0xFFFFFF;
            return this;
        }

        public Builder particle(@Nonnull String particleId) {
            this.particleId = particleId;
            return this;
        }

        /** Restricts the banner to players holding this permission node. */
        public Builder permission(@Nullable String node) {
            this.permission = node == null || node.isBlank() ? null : node;
            return this;
        }

        @Nonnull
        public SectBanner build() {
            return new SectBanner(this);
        }
    }
}
