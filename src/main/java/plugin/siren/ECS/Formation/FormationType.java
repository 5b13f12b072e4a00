package plugin.siren.ECS.Formation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The kinds of formation a player can lay on a chunk. */
public enum FormationType {
    QI_GATHERING("server.cultivation.formation.type.qiGathering"),
    WARDING("server.cultivation.formation.type.warding"),
    TRAPPING("server.cultivation.formation.type.trapping");

    private final String translationKey;

    FormationType(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** Parses a constant name case-insensitively; {@code null} when it names none. */
    @Nullable
    public static FormationType fromName(@Nullable String name) {
        if (name != null) {
            for (FormationType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) return type;
            }
        }
        return null;
    }
}
