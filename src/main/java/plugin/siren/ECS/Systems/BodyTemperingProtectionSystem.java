/*
 * Scales down incoming damage for entities that have a Body Tempering component. handle reads the
 * entity's tempering state and protection score and asks BodyTemperingManager for a reduction
 * fraction. It then multiplies the damage amount by one minus that fraction.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.EndlessLevelingBridge;

/**
 * Applies Body Tempering's damage reduction to incoming damage.
 */
public class BodyTemperingProtectionSystem extends DamageEventSystem {
    private static final Query<EntityStore> QUERY = Query.and(BodyTemperingComponent.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Placed in the damage module's filter group, which is where this handler rewrites the
        // damage amount.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Does nothing when Body Tempering is disabled or when the EndlessLeveling bridge's
        // handsOffProtection returns true.
        if (!BodyTemperingManager.isEnabled() || EndlessLevelingBridge.handsOffProtection()) {
            return;
        }

        float amount = damage.getAmount();
        // Zero or negative damage passes through unchanged.
        if (amount <= 0.0f) {
            return;
        }

        BodyTemperingComponent tempering = archetypeChunk.getComponent(index, BodyTemperingComponent.getComponentType());
        if (tempering == null) {
            return;
        }

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        if (victimRef == null || !victimRef.isValid()) {
            return;
        }

        // The fraction depends on both the tempering component and a protection score computed
        // from the victim's ref.
        float reduction = BodyTemperingManager.getDamageReduction(
                tempering, BodyTemperingManager.getProtectionScore(commandBuffer, victimRef));
        if (reduction <= 0.0f) {
            return;
        }

        // Worked example: a 20-point hit with a reduction of 0.25 becomes 20 × 0.75 = 15. A
        // non-positive reduction has already returned above and leaves the amount untouched.
        damage.setAmount(amount * (1.0f - reduction));
    }
}
