package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

/** The gameplay body of a {@link Technique}, run when it is cast. */
@FunctionalInterface
public interface TechniqueEffect {
    void perform(@Nonnull TechniqueContext context);
}
