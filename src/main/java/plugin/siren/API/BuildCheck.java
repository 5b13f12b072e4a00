/*
 * Read-only record of one mod's build verification: its identity and version, manifest URL,
 * optional local digest, and its latest status with the time it was checked.
 */
package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface BuildCheck {

    @Nonnull String getModId();
    @Nonnull String getDisplayName();
    @Nonnull String getVersion();
    @Nonnull String getManifestUrl();
    @Nullable String getLocalDigest();
    @Nonnull BuildStatus getStatus();
    long getLastCheckedMillis();
}
