package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read-only view of a single registered mod's update metadata.
 */
public interface UpdateCheck {

    /** The registered mod's unique id. */
    @Nonnull
    String getModId();

    /** The human-readable mod name. */
    @Nonnull
    String getDisplayName();

    /** The version of the mod running locally. */
    @Nonnull
    String getCurrentVersion();

    /** The URL the manifest is fetched from. */
    @Nonnull
    String getManifestUrl();

    /** The download URL the remote manifest reported, or {@code null} if unknown. */
    @Nullable
    String getDownloadUrl();

    /** The newest version the remote manifest reported, or {@code null} if unknown. */
    @Nullable
    String getLatestVersion();

    /** {@code true} if a newer remote version is available. */
    boolean isUpdateAvailable();

    /** {@code true} if the update notice has been switched off. */
    boolean isSuppressed();

    /**
     * @return the epoch-millis time of the last completed check
     */
    long getLastCheckedMillis();
}
