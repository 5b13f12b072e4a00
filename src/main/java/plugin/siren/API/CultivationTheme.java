/*
 * Identifies a theme by id and turns translation keys into messages; translate may return null.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CultivationTheme {

    @Nonnull String getId();

    @Nullable Message translate(@Nonnull String key);
}
