/*
 * Pluggable progression system that is queried and changed per entity through an ECS component
 * accessor and an entity ref. It covers level and progress reads, rank labels, readiness checks
 * and timed completion of breakthroughs and advancements, demotion, and mapping to an equivalent
 * CultivationRealm. The default health and damage formulas are built only on getLevel, so a
 * provider that changes how getLevel works also changes both bonuses unless it overrides them.
 */
package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

public interface ProgressionProvider {

    @Nonnull String getId();
    int getLevel(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    int getMaxLevel();
    boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    float getProgress(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    float getProgressRequiredForNext(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    /**
     * The notification target is nullable, so progress must still be applied when there is no
     * player to inform.
     */
    void addProgress(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef, float amount, @Nullable PlayerRef notificationTarget);

    @Nonnull Message getRankLabel(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    @Nullable Message getSubRankLabel(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);

    /**
     * These level-only label lookups return null by default, so callers get no label unless a
     * provider overrides them.
     */
    @Nullable
    default Message getRankLabelForLevel(int level) {
        return null;
    }

    @Nullable
    default Message getSubRankLabelForLevel(int level) {
        return null;
    }

    /**
     * Returns false unless a provider overrides it to opt in.
     */
    default boolean supportsProfiles() {
        return false;
    }

    @Nonnull CultivationRealm getEquivalentRealm(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    float getBreakthroughDurationSeconds(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);
    float getAdvancementDurationSeconds(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef);

    /**
     * The player argument is nullable here and in completeAdvancement and demote, so these calls
     * must work without a player.
     */
    void completeBreakthrough(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef, @Nullable PlayerRef playerRef);
    void completeAdvancement(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef, @Nullable PlayerRef playerRef);
    void demote(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef, @Nullable PlayerRef playerRef, boolean reduceMax);

    /**
     * Linear in level: at level 4 with 2.5 health per level, the bonus is 10; at level 0 it is 0.
     */
    default float getHealthBonus(@Nonnull ComponentAccessor<EntityStore> componentAccessor, @Nonnull Ref<EntityStore> entityRef, float configuredHealthPerLevel) {
        return getLevel(componentAccessor, entityRef) * configuredHealthPerLevel;
    }

    default float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
                                      @Nonnull Ref<EntityStore> entityRef,
                                      float configuredDamagePercentPerLevel) {
        // The percent is divided by 100 before scaling, so level 3 at 10 percent per level gives 1
        // + 3 * 0.1, about 1.3, while level 0 gives exactly 1.
        return 1.0f + getLevel(componentAccessor, entityRef) * (configuredDamagePercentPerLevel / 100.0f);
    }
}
