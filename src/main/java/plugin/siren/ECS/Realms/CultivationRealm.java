package plugin.siren.ECS.Realms;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The seven cultivation realms, lowest first. A realm is climbed stage by stage
 * ({@link CultivationStage}); its Peak breaks through into the next realm's Early stage.
 */
public enum CultivationRealm {
    BODY_REFINEMENT("server.cultivation.realm.bodyRefinement"),
    QI_CONDENSATION("server.cultivation.realm.qiCondensation"),
    FOUNDATION_ESTABLISHMENT("server.cultivation.realm.foundationEstablishment"),
    GOLDEN_CORE_FORMATION("server.cultivation.realm.goldenCoreFormation"),
    NASCENT_SOUL("server.cultivation.realm.nascentSoul"),
    SOUL_FORMATION("server.cultivation.realm.soulFormation"),
    VOID_REFINEMENT("server.cultivation.realm.voidRefinement");

    private static final CultivationRealm[] VALUES = values();

    private final String translationKey;

    CultivationRealm(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** The realm at {@code ordinal}, clamped to the first and last realm. */
    @Nonnull
    public static CultivationRealm get(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    /** Resolve a realm name ({@code QI_CONDENSATION}, ignoring case), or {@code null} if unknown. */
    @Nullable
    public static CultivationRealm fromName(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        for (CultivationRealm realm : VALUES) {
            if (realm.name().equalsIgnoreCase(trimmed)) return realm;
        }
        return null;
    }
}
