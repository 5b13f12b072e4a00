// Stand-in for the Modifold analytics client: an outside analytics service, so this sends nothing.
package plugin.siren.Utils.Metrics;

import javax.annotation.Nonnull;

public class ModifoldAnalytics {

    public ModifoldAnalytics(@Nonnull String projectSlug, @Nonnull String version) {
    }
}
