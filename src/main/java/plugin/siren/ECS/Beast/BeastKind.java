package plugin.siren.ECS.Beast;

import javax.annotation.Nullable;

/**
 * The role a spirit-beast species plays for its owner. Stored in the Beast config by name
 * ({@code Kind}); a Gatherer raises its owner's meditation Qi draw.
 */
public enum BeastKind {
    GUARDIAN,
    GATHERER;

    /** Resolve a stored name back to a {@link BeastKind}, or {@code null} if unknown. */
    @Nullable
    public static BeastKind fromName(@Nullable String name) {
        if (name == null) return null;
        for (BeastKind kind : values()) {
            if (kind.name().equalsIgnoreCase(name.trim())) return kind;
        }
        return null;
    }
}
