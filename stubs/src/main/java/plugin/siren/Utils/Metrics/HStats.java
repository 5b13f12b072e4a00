// Stand-in for the HStats metrics client: an outside analytics service, so this sends nothing.
package plugin.siren.Utils.Metrics;

import javax.annotation.Nonnull;

public class HStats {

    public HStats(@Nonnull String modUuid, @Nonnull String version) {
    }
}
