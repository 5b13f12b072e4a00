package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.LifeBoundTrait;
import plugin.siren.Utils.ItemDisplayComposer;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;

/**
 * Life-Bound treasures (本命法宝): binding an item to its owner, levelling it through combat, and what
 * its level is worth. Stateless; the item carries its own {@link LifeBoundMetadata}, and every writer
 * returns the restamped stack with its display refreshed.
 *
 * <p>A level costs Base-Xp-Requirement × Xp-Growth-Rate^(level − 1) XP; at Max-Level the item
 * awakens and stops gaining XP.
 */
public final class LifeBoundManager {

    /** Where a player's held item sits: the container, the slot in it, and the stack. */
    public record HeldItemLocation(ItemContainer container, short slot, ItemStack stack) {}

    private LifeBoundManager() {}

    /** The item in the player's active hotbar slot, or null for an empty hand. */
    @Nullable
    public static HeldItemLocation locateHeldItem(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return null;
        ItemContainer container = hotbar.getInventory();
        int active = hotbar.getActiveSlot();
        if (container == null || active < 0 || active >= container.getCapacity()) return null;
        short slot = (short) active;
        ItemStack stack = container.getItemStack(slot);
        return stack == null || stack.isEmpty() ? null : new HeldItemLocation(container, slot, stack);
    }

    @Nullable
    public static LifeBoundMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return stack.getFromMetadataOrNull(LifeBoundMetadata.KEYED_CODEC);
    }

    public static boolean isAwakenedLevel(int level, @Nonnull LifeBoundConfig config) {
        return level >= config.getLifeBoundMaxLevel();
    }

    /** XP needed to go from {@code level} to the next one. */
    private static float xpRequired(int level, @Nonnull LifeBoundConfig config) {
        return (float) (config.getLifeBoundBaseXpRequirement()
                * Math.pow(config.getLifeBoundXpGrowthRate(), Math.max(0, level - 1)));
    }

    /** Outgoing damage multiplier of a weapon for the attacker: 1.0 unless it is their Life-Bound treasure. */
    public static float getWeaponDamageMultiplier(@Nonnull ItemStack stack, @Nonnull UUID attacker, @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata meta = readMetadata(stack);
        if (meta == null || !attacker.equals(meta.getOwner())) return 1.0F;
        float percent = Math.min(LifeBoundTraits.amountOf(stack, LifeBoundTraits.WEAPON_DAMAGE),
                config.getLifeBoundWeaponMaxDamagePercent());
        if (isAwakenedLevel(meta.getLevel(), config)) {
            percent += config.getAwakenedBonusPercent();
        }
        return 1.0F + Math.max(0.0F, percent) / 100.0F;
    }

    /**
     * Damage reduction percent of the wearer's own Life-Bound armour: the pieces' reductions summed and
     * capped at Armor-Max-Damage-Reduction-Percent, then each awakened piece's bonus on top.
     */
    public static float getArmorDamageReductionPercent(@Nonnull ItemContainer armor, @Nonnull UUID wearer,
                                                       @Nonnull LifeBoundConfig config) {
        float total = 0.0F;
        float awakened = 0.0F;
        for (short slot = 0; slot < armor.getCapacity(); slot++) {
            ItemStack piece = armor.getItemStack(slot);
            LifeBoundMetadata meta = readMetadata(piece);
            if (meta == null || !wearer.equals(meta.getOwner())) continue;
            total += LifeBoundTraits.amountOf(piece, LifeBoundTraits.ARMOR_REDUCTION);
            if (isAwakenedLevel(meta.getLevel(), config)) {
                awakened += config.getAwakenedBonusPercent();
            }
        }
        return Math.min(total, config.getLifeBoundArmorMaxDamageReductionPercent()) + awakened;
    }

    /** A trait's amount summed over the player's own treasures in use: the held item (not armour) and the worn pieces. */
    public static float getTraitTotal(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull String traitId) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (player == null) return 0.0F;
        List<ItemStack> treasures = new ArrayList<>();
        HeldItemLocation held = locateHeldItem(accessor, ref);
        if (held != null && !LifeBoundTraits.isArmor(held.stack())) treasures.add(held.stack());
        InventoryComponent.Armor armor = accessor.getComponent(ref, InventoryComponent.Armor.getComponentType());
        ItemContainer worn = armor == null ? null : armor.getInventory();
        for (short slot = 0; worn != null && slot < worn.getCapacity(); slot++) treasures.add(worn.getItemStack(slot));
        float total = 0.0F;
        for (ItemStack stack : treasures) {
            LifeBoundMetadata meta = readMetadata(stack);
            if (meta != null && player.getUuid().equals(meta.getOwner())) total += LifeBoundTraits.amountOf(stack, traitId);
        }
        return total;
    }

    /** Weapon XP for a landed hit: final damage × Weapon-Xp-Per-Damage-Dealt. Same instance when nothing changed. */
    @Nonnull
    public static ItemStack grantWeaponHitXp(@Nonnull ItemStack stack, @Nonnull PlayerRef player, float finalDamage,
                                             @Nonnull LifeBoundConfig config) {
        return grantXp(stack, player, finalDamage * config.getLifeBoundWeaponXpPerDamageDealt(), config);
    }

    /** Armour XP for a survived hit: final damage × Armor-Xp-Per-Damage-Taken. Same instance when nothing changed. */
    @Nonnull
    public static ItemStack grantArmorHitXp(@Nonnull ItemStack stack, @Nonnull PlayerRef player, float finalDamage,
                                            @Nonnull LifeBoundConfig config) {
        return grantXp(stack, player, finalDamage * config.getLifeBoundArmorXpPerDamageTaken(), config);
    }

    /**
     * Adds XP to the player's own treasure and levels it up, announcing each level reached. A treasure
     * in another player's hands rebinds to them at level 1 / 0 XP with Reset-On-Transfer, and is
     * otherwise left alone.
     */
    @Nonnull
    private static ItemStack grantXp(@Nonnull ItemStack stack, @Nonnull PlayerRef player, float xp,
                                     @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata meta = readMetadata(stack);
        if (meta == null) return stack;
        if (!player.getUuid().equals(meta.getOwner())) {
            if (!config.isLifeBoundResetOnTransfer()) return stack;
            return stamp(stack, new LifeBoundMetadata(player.getUuid(), 1, 0.0F, meta.getTrait()));
        }
        int max = config.getLifeBoundMaxLevel();
        if (meta.getLevel() >= max || xp <= 0.0F) return stack;

        int startLevel = meta.getLevel();
        float banked = meta.getXp() + xp;
        int level = Math.max(1, startLevel);
        while (level < max && banked >= xpRequired(level, config)) {
            banked -= xpRequired(level, config);
            level++;
        }
        meta.setLevel(level);
        meta.setXp(level >= max ? 0.0F : banked);
        ItemStack updated = stamp(stack, meta);
        if (level > startLevel) {
            Ref<EntityStore> ref = player.getReference();
            for (int reached = startLevel + 1; reached <= level; reached++) {
                CultivationEvents.fireLifeBoundLevelUp(new CultivationEvents.LifeBoundLevelUpEvent(ref, player, reached));
            }
        }
        return updated;
    }

    /** The " [Lv. N]" style suffix of the item's name. */
    @Nonnull
    public static Message buildNameSuffix(@Nonnull LifeBoundMetadata meta) {
        return Text.of("server.cultivation.lifebound.nameSuffix").param("level", meta.getLevel());
    }

    /** The item's Life-Bound description line: level, trait and what the trait does at this level. */
    @Nonnull
    public static Message buildDescription(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata meta) {
        LifeBoundTrait trait = LifeBoundTraits.resolve(meta, LifeBoundTraits.isArmor(stack));
        float amount = trait.getAmount(meta.getLevel());
        Message benefit = Text.of(trait.getBenefitKey()).param("amount", PartnerManager.formatNumber(amount));
        return Text.of("server.cultivation.lifebound.description")
                .param("level", meta.getLevel())
                .param("trait", Text.of(trait.getTranslationKey()))
                .param("benefit", benefit);
    }

    /**
     * Binds the item to the player at level 1 / 0 XP. The trait is rolled only when none is stored yet;
     * a rebound treasure keeps the nature it was first bound with.
     */
    @Nonnull
    public static ItemStack bind(@Nonnull ItemStack stack, @Nonnull PlayerRef player) {
        LifeBoundMetadata existing = readMetadata(stack);
        String trait = existing == null ? null : existing.getTrait();
        if (trait == null) {
            trait = LifeBoundTraits.roll(LifeBoundTraits.isArmor(stack));
        }
        return stamp(stack, new LifeBoundMetadata(player.getUuid(), 1, 0.0F, trait));
    }

    /**
     * Sets a Life-Bound item's level (clamped to 1..Max-Level) and optionally its XP (kept below the
     * next level's cost). Null when the item is not Life-Bound.
     */
    @Nullable
    public static ItemStack adminSetLevel(@Nonnull ItemStack stack, int level, @Nullable Float xp, @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata meta = readMetadata(stack);
        if (meta == null) return null;
        int max = Math.max(1, config.getLifeBoundMaxLevel());
        int clamped = Math.max(1, Math.min(max, level));
        float banked = xp != null ? xp : meta.getXp();
        meta.setLevel(clamped);
        meta.setXp(clamped >= max ? 0.0F : Math.min(banked, Math.max(0.0F, xpRequired(clamped, config) - 0.01F)));
        return stamp(stack, meta);
    }

    @Nonnull
    private static ItemStack stamp(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata meta) {
        return ItemDisplayComposer.refresh(stack.withMetadata(LifeBoundMetadata.KEY, LifeBoundMetadata.CODEC, meta));
    }
}
