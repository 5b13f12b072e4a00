package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.LifeBoundTrait;

/**
 * Resolves which trait a life-bound item carries and what it does. New trait ids are rolled by the weights
 * declared on each {@link LifeBoundTrait}.
 *
 * <p>The stored trait id comes from the item's {@link LifeBoundMetadata}. Whether the system is on is read
 * through {@link #isEnabled()} at resolution time. While it is off, stored traits are ignored and the built-in
 * fallback of the slot is used. Weapons and armour each have their own weighted pool of eligible traits.
 */
public final class LifeBoundTraits {

    /** Built-in trait ids used by the fallback path. A catalogue entry with the same id takes their place. */
    public static final String WEAPON_DAMAGE = "weaponDamage";
    public static final String ARMOR_REDUCTION = "armorReduction";

    private LifeBoundTraits() {}

    /** @return whether the trait system is on; when false no traits are rolled and effects fall back. */
    public static boolean isEnabled() {
        // The flag is read on every call, so callers never hold a cached on/off state.
        return Cultivation.getLifeBoundConfig().get().isLifeBoundTraitsEnabled();
    }

    /** @return whether the stack is worn armour (routes traits by slot; weapon otherwise). */
    public static boolean isArmor(@Nullable ItemStack stack) {
        return stack != null && stack.getItem() != null && stack.getItem().getArmor() != null;
    }

    // ---- catalogue access -----------------------------------------------------------------

    /** Traits registered at runtime, in addition to the configured ones. */
    private static final List<LifeBoundTrait> EXTRA_TRAITS = new ArrayList<>();

    /**
     * Adds a runtime trait to the rollable catalogue, replacing an earlier runtime trait with the same id.
     * Config traits win on an id clash. Null traits and blank ids are ignored.
     */
    public static synchronized void registerTrait(@Nullable LifeBoundTrait trait) {
        if (trait == null || trait.getId() == null || trait.getId().isBlank()) return;
        // Ids match case-insensitively, so "Foo" replaces an earlier runtime "foo". Every stored
        // entry has a non-blank id because of the guard above.
        EXTRA_TRAITS.removeIf(existing -> existing.getId().equalsIgnoreCase(trait.getId()));
        EXTRA_TRAITS.add(trait);
    }

    /**
     * @return the rollable catalogue: the configured {@link LifeBoundConfig#getLifeBoundTraits()} plus any
     * {@link #registerTrait runtime} traits, config first. Null entries are skipped.
     */
    @Nonnull
    public static synchronized List<LifeBoundTrait> allTraits() {
        // A new list is built on every call, so callers can change it without touching
        // EXTRA_TRAITS.
        List<LifeBoundTrait> all = new ArrayList<>();
        for (LifeBoundTrait trait : Cultivation.getLifeBoundConfig().get().getLifeBoundTraits()) {
            if (trait != null) all.add(trait);
        }
        for (LifeBoundTrait extra : EXTRA_TRAITS) {
            // Config entries are added first, so a runtime trait whose id matches a config id in
            // any case is dropped and the config entry wins.
            if (all.stream().noneMatch(t -> t.getId().equalsIgnoreCase(extra.getId()))) all.add(extra);
        }
        return all;
    }

    /** @return the trait with this id (case-insensitive), or {@code null} if none. */
    @Nullable
    public static LifeBoundTrait byId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        for (LifeBoundTrait trait : allTraits()) {
            if (trait != null && id.equalsIgnoreCase(trait.getId())) {
                return trait;
            }
        }
        return null;
    }

    // ---- resolution -----------------------------------------------------------------------

    /**
     * @return the stored trait when the system is on and it fits the slot; otherwise the catalogue entry for
     * the slot's built-in id, or, if there is none, a built-in trait built from the config values.
     */
    @Nonnull
    public static LifeBoundTrait resolve(@Nonnull LifeBoundMetadata meta, boolean armor) {
        if (isEnabled()) {
            LifeBoundTrait stored = byId(meta.getTrait());
            // A stored trait for the other slot is ignored, so a weapon trait on armour falls
            // through to the armour fallback.
            if (stored != null && stored.fits(armor)) return stored;
        }
        // A catalogue entry with a built-in id takes the place of the config-built trait below.
        LifeBoundTrait fallback = byId(armor ? ARMOR_REDUCTION : WEAPON_DAMAGE);
        if (fallback != null) return fallback;

        // No usable stored trait and no fallback in the catalogue: build the built-in trait straight from config.
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();
        return armor
                ? new LifeBoundTrait(
                        ARMOR_REDUCTION,
                        LifeBoundTrait.Slot.ARMOR,
                        0f,
                        config.getLifeBoundArmorReductionPercentAtMaxLevel() / Math.max(1, config.getLifeBoundMaxLevel()),
                        config.getLifeBoundArmorMaxDamageReductionPercent(),
                        1f)
                : new LifeBoundTrait(
                        WEAPON_DAMAGE,
                        LifeBoundTrait.Slot.WEAPON,
                        0f,
                        config.getLifeBoundWeaponDamagePercentPerLevel(),
                        config.getLifeBoundWeaponMaxDamagePercent(),
                        1f);
    }

    // ---- rolling --------------------------------------------------------------------------

    /**
     * Rolls a trait id for a fresh instance of a weapon or armour piece by weight, restricted to that
     * slot. With the trait system off (or no eligible entry) this returns the built-in fallback of the slot.
     */
    @Nonnull
    public static String roll(boolean armor) {
        // While the system is off, the result is always the built-in id and no random number is
        // drawn.
        if (!isEnabled()) return armor ? ARMOR_REDUCTION : WEAPON_DAMAGE;

        List<LifeBoundTrait> eligible = new ArrayList<>();
        float total = 0f;
        for (LifeBoundTrait trait : allTraits()) {
            // Zero or negative weights are excluded, so they can never be picked and do not
            // inflate the total.
            if (trait != null && trait.getWeight() > 0f && trait.fits(armor)) {
                eligible.add(trait);
                total += trait.getWeight();
            }
        }
        if (eligible.isEmpty() || total <= 0f) return armor ? ARMOR_REDUCTION : WEAPON_DAMAGE;

        // pick lies in [0, total). With weights 3 and 1, a pick of 2.5 lands on the first trait
        // (2.5 - 3 < 0). A pick of 3.2 lands on the second (0.2, then -0.8).
        float pick = ThreadLocalRandom.current().nextFloat() * total;
        for (LifeBoundTrait trait : eligible) {
            pick -= trait.getWeight();
            if (pick <= 0f) return trait.getId();
        }
        // Float rounding can leave pick slightly above zero after every weight is subtracted. In
        // that case the last eligible trait is returned.
        return eligible.get(eligible.size() - 1).getId();
    }

    // ---- effects ------------------------------------------------------------------------------

    /**
     * @param stack a weapon or armour piece
     * @param traitId the trait to query
     * @return this instance's {@link LifeBoundTrait#getAmount effect} at its current level when its resolved
     * trait is {@code traitId}, else {@code 0} (also for a null stack or one without life-bound metadata).
     */
    public static float amountOf(@Nullable ItemStack stack, @Nonnull String traitId) {
        if (stack == null) return 0f;
        LifeBoundMetadata meta = LifeBoundManager.readMetadata(stack);
        if (meta == null) return 0f;
        LifeBoundTrait trait = resolve(meta, isArmor(stack));
        // Traits resolve to the slot fallback while the system is off, so querying a built-in id
        // can still return a non-zero amount.
        return trait.getId().equalsIgnoreCase(traitId) ? trait.getAmount(meta.getLevel()) : 0f;
    }

    /**
     * @param stack the item (or null)
     * @return the technique id this instance's trait grants at its current level, or null when it grants
     * nothing (null stack, trait system off, no life-bound metadata, or the unlock threshold not met).
     */
    @Nullable
    public static String getGrantedTechnique(@Nullable ItemStack stack) {
        // Unlike amountOf, this checks the flag itself, so fallback traits grant no technique
        // while the system is off.
        if (stack == null || !isEnabled()) return null;
        LifeBoundMetadata meta = LifeBoundManager.readMetadata(stack);
        if (meta == null) return null;
        LifeBoundTrait trait = resolve(meta, isArmor(stack));
        return trait.hasUnlockedTechnique(meta.getLevel()) ? trait.getUnlockTechnique() : null;
    }
}
