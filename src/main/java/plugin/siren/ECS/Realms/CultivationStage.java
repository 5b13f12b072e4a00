package plugin.siren.ECS.Realms;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The four stages of every realm, lowest first. Early to Peak are advancements; Peak breaks
 * through into the next realm.
 */
public enum CultivationStage {
    EARLY("server.cultivation.stage.early"),
    MIDDLE("server.cultivation.stage.middle"),
    LATE("server.cultivation.stage.late"),
    PEAK("server.cultivation.stage.peak");

    private static final CultivationStage[] VALUES = values();

    private final String translationKey;

    CultivationStage(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** The stage at {@code ordinal}, clamped to Early and Peak. */
    @Nonnull
    public static CultivationStage get(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    /** Resolve a stage name ({@code LATE}, ignoring case), or {@code null} if unknown. */
    @Nullable
    public static CultivationStage fromName(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        for (CultivationStage stage : VALUES) {
            if (stage.name().equalsIgnoreCase(trimmed)) return stage;
        }
        return null;
    }
}
