/*
 * Callback a beast art runs, given the activation's context.
 */
package plugin.siren.ECS.Beast;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface BeastArtEffect {
    void perform(@Nonnull BeastArtContext context);
}
