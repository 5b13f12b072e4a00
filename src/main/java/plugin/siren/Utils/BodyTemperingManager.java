package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.Config.BodyTemperingConfig;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;

/**
 * Body tempering rules: XP from damage taken, the level curve, and the damage reduction of the
 * tempered body. Armour shields the body, so it slows tempering and covers part of what the body
 * would guard; the protection score is the share of armour slots filled (0..1).
 */
public final class BodyTemperingManager {

    private BodyTemperingManager() {}

    public static boolean isEnabled() {
        return config().isBodyTemperingEnabled();
    }

    public static int getMaxLevel() {
        return Math.max(BodyTemperingComponent.MIN_LEVEL, config().getMaxLevel());
    }

    /** Share of the entity's armour slots holding armour, 0 (bare or no armour inventory) to 1. */
    public static float getProtectionScore(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Armor armor = accessor.getComponent(ref, InventoryComponent.Armor.getComponentType());
        if (armor == null) return 0.0f;
        ItemContainer container = armor.getInventory();
        int capacity = container.getCapacity();
        if (capacity <= 0) return 0.0f;
        int worn = 0;
        for (short slot = 0; slot < capacity; slot++) {
            if (LifeBoundTraits.isArmor(container.getItemStack(slot))) worn++;
        }
        return (float) worn / capacity;
    }

    /** Fraction of incoming damage the tempered body removes. */
    public static float getDamageReduction(@Nonnull BodyTemperingComponent c, float protectionScore) {
        return getDamageReductionPercent(c, protectionScore) / 100.0f;
    }

    /** Percent of incoming damage the tempered body removes: grows with level, scaled down by armour. */
    public static float getDamageReductionPercent(@Nonnull BodyTemperingComponent c, float armorScore) {
        BodyTemperingConfig config = config();
        int max = getMaxLevel();
        float levelShare = max <= BodyTemperingComponent.MIN_LEVEL
                ? 1.0f
                : (float) (c.getLevel() - BodyTemperingComponent.MIN_LEVEL) / (max - BodyTemperingComponent.MIN_LEVEL);
        float percent = config.getReductionPercentAtMaxLevel() * levelShare
                * lerpByArmor(armorScore, config.getArmoredReductionMultiplier());
        return Math.max(0.0f, Math.min(100.0f, percent));
    }

    /** The XP rate for an armour score: 1 bare, down to the configured armoured multiplier. */
    public static float getXpMultiplier(float armorScore) {
        return Math.max(0.0f, lerpByArmor(armorScore, config().getArmoredXpMultiplier()));
    }

    public static float getXpForDamage(float damageTaken, float protectionScore) {
        if (damageTaken <= 0.0f) return 0.0f;
        return damageTaken * config().getXpPerDamageTaken() * getXpMultiplier(protectionScore);
    }

    /**
     * Adds tempering XP and raises the level while the XP meets the requirement; XP stops at max
     * level. The resulting protection is handed to Endless Leveling (which keeps it only while it takes
     * protection over; the bridge does nothing when Endless Leveling is absent).
     *
     * @return the number of levels gained
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                            @Nonnull BodyTemperingComponent c, @Nullable PlayerRef playerRef, float xp) {
        if (c.isMaxLevel()) {
            c.setXp(0.0f);
            return 0;
        }
        c.addXp(xp);
        int gained = 0;
        while (!c.isMaxLevel() && c.getXp() >= getXpRequired(c.getLevel())) {
            c.setXp(c.getXp() - getXpRequired(c.getLevel()));
            c.setLevel(c.getLevel() + 1);
            gained++;
        }
        if (c.isMaxLevel()) {
            c.setXp(0.0f);
        }
        publishProtection(accessor, ref, c);
        return gained;
    }

    /** Hands the body's current protection to Endless Leveling (nothing happens when it is absent). */
    public static void publishProtection(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull BodyTemperingComponent c) {
        EndlessLevelingBridge.publishProtection(accessor, ref,
                isEnabled() ? getDamageReductionPercent(c, getProtectionScore(accessor, ref)) : 0.0f);
    }

    /** Progress toward the next level, 0..1; 1 at max level. */
    public static float getLevelProgress(@Nonnull BodyTemperingComponent c) {
        if (c.isMaxLevel()) return 1.0f;
        float required = getXpRequired(c.getLevel());
        return required <= 0.0f ? 1.0f : Math.max(0.0f, Math.min(1.0f, c.getXp() / required));
    }

    /** XP needed to go from {@code level} to the next. */
    private static float getXpRequired(int level) {
        BodyTemperingConfig config = config();
        return config.getBaseXpRequirement()
                * (float) Math.pow(config.getXpGrowthRate(), level - BodyTemperingComponent.MIN_LEVEL);
    }

    /** 1 when bare, falling linearly to {@code fullArmorValue} at full armour. */
    private static float lerpByArmor(float armorScore, float fullArmorValue) {
        float score = Math.max(0.0f, Math.min(1.0f, armorScore));
        return 1.0f - score * (1.0f - fullArmorValue);
    }

    @Nonnull
    private static BodyTemperingConfig config() {
        return Cultivation.getBodyTemperingConfig().get();
    }
}
