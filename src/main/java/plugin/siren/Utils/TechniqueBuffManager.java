package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueBuffComponent;

/** Starts the timed technique buffs that TechniqueBuffSystem counts down and TechniqueCombatSystem applies. */
public final class TechniqueBuffManager {

    private TechniqueBuffManager() {}

    /** Cuts the damage the entity takes by {@code reductionPercent} for {@code durationSeconds}. */
    public static void activateIronBody(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                        float durationSeconds, float reductionPercent) {
        if (durationSeconds <= 0f || reductionPercent <= 0f) return;
        getOrCreate(accessor, ref).activateIronBody(durationSeconds, reductionPercent);
    }

    /** Raises the damage the entity deals by {@code bonusPercent} for {@code durationSeconds}. */
    public static void activateQiInfusion(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                          float durationSeconds, float bonusPercent) {
        if (durationSeconds <= 0f || bonusPercent <= 0f) return;
        getOrCreate(accessor, ref).activateQiInfusion(durationSeconds, bonusPercent);
    }

    @Nonnull
    private static TechniqueBuffComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        TechniqueBuffComponent buffs = accessor.getComponent(ref, TechniqueBuffComponent.getComponentType());
        if (buffs == null) {
            buffs = new TechniqueBuffComponent();
            accessor.putComponent(ref, TechniqueBuffComponent.getComponentType(), buffs);
        }
        return buffs;
    }
}
