package plugin.siren.ECS.Dao;

import javax.annotation.Nonnull;

/** The moral path a cultivator's yin-yang lean and karma put them on (see {@code DaoManager.getPath}). */
public enum CultivationPath {
    RIGHTEOUS("server.cultivation.dao.path.righteous"),
    DEVIL("server.cultivation.dao.path.devil"),
    UNALIGNED("server.cultivation.dao.path.unaligned");

    private final String translationKey;

    CultivationPath(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }
}
