/*
 * Holds the tuning for Life-Bound items: how XP is earned and required, the weapon damage and
 * armor reduction bonuses and their caps, reset on transfer, awakened bonuses, and a list of
 * rollable traits. The static CODEC binds each field to a named key, using a setter when decoding
 * and a getter when encoding. Most number and flag keys are paired with a Description key whose
 * text is held in a hardcoded default. After loading, ifConfigUpdate restores the name and every
 * description to its default and raises a lower version. It returns true when anything changed, so
 * a caller can tell that the stored copy differs from what this class would write.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * A new instance holds every default from its field initializers; decoding through CODEC then
 * overwrites each field whose key the codec reads.
 */
public class LifeBoundConfig {

    /**
     * The four blank keys of one to four spaces all decode into the same Space field and always
     * encode the literal " " whatever Space holds, so they serve only as spacer entries between
     * groups. Each blank key has a different length so that no two keys collide. Description keys
     * are encoded from their fields, but ifConfigUpdate puts those fields back to the defaults.
     */
    public static final BuilderCodec<LifeBoundConfig> CODEC = BuilderCodec.builder(LifeBoundConfig.class, LifeBoundConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    (config) -> config.ConfigName)
            .add()

            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    (config) -> config.ConfigVersion)
            .add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    (config) -> " ")
            .add()

            .append(new KeyedCodec<>("LifeBound-Base-Xp-Requirement", Codec.FLOAT),
                    (config, value) -> config.LifeBoundBaseXpRequirement = value,
                    (config) -> config.LifeBoundBaseXpRequirement)
            .add().append(new KeyedCodec<>("LifeBound-Xp-Growth-Rate", Codec.FLOAT),
                    (config, value) -> config.LifeBoundXpGrowthRate = value,
                    (config) -> config.LifeBoundXpGrowthRate)
            .add().append(new KeyedCodec<>("LifeBound-Max-Level", Codec.INTEGER),
                    (config, value) -> config.LifeBoundMaxLevel = value,
                    (config) -> config.LifeBoundMaxLevel)
            .add().append(new KeyedCodec<>("Description-LifeBound-Max-Level", Codec.STRING),
                    (config, value) -> config.MaxLevelDesc = value,
                    (config) -> config.MaxLevelDesc)
            .add()

            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    (config) -> " ")
            .add()

            .append(new KeyedCodec<>("LifeBound-Weapon-Xp-Per-Damage-Dealt", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponXpPerDamageDealt = value,
                    (config) -> config.LifeBoundWeaponXpPerDamageDealt)
            .add()
            .append(new KeyedCodec<>("LifeBound-Armor-Xp-Per-Damage-Taken", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorXpPerDamageTaken = value,
                    (config) -> config.LifeBoundArmorXpPerDamageTaken)
            .add().append(new KeyedCodec<>("Description-LifeBound-Xp-Per-Damage", Codec.STRING),
                    (config, value) -> config.XpPerDamageDesc = value,
                    (config) -> config.XpPerDamageDesc)
            .add()

            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    (config) -> " ")
            .add()

            .append(new KeyedCodec<>("LifeBound-Weapon-Damage-Percent-Per-Level", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponDamagePercentPerLevel = value,
                    (config) -> config.LifeBoundWeaponDamagePercentPerLevel)
            .add().append(new KeyedCodec<>("LifeBound-Weapon-Max-Damage-Percent", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponMaxDamagePercent = value,
                    (config) -> config.LifeBoundWeaponMaxDamagePercent)
            .add().append(new KeyedCodec<>("Description-LifeBound-Weapon-Max-Damage-Percent", Codec.STRING),
                    (config, value) -> config.WeaponMaxDamageDesc = value,
                    (config) -> config.WeaponMaxDamageDesc)
            .add()
            .append(new KeyedCodec<>("LifeBound-Armor-Reduction-Percent-At-Max-Level", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorReductionPercentAtMaxLevel = value,
                    (config) -> config.LifeBoundArmorReductionPercentAtMaxLevel)
            .add().append(new KeyedCodec<>("Description-LifeBound-Armor-Reduction-Percent-At-Max-Level", Codec.STRING),
                    (config, value) -> config.ArmorReductionAtMaxLevelDesc = value,
                    (config) -> config.ArmorReductionAtMaxLevelDesc)
            .add()
            .append(new KeyedCodec<>("LifeBound-Armor-Max-Damage-Reduction-Percent", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorMaxDamageReductionPercent = value,
                    (config) -> config.LifeBoundArmorMaxDamageReductionPercent)
            .add().append(new KeyedCodec<>("Description-LifeBound-Armor-Max-Damage-Reduction-Percent", Codec.STRING),
                    (config, value) -> config.ArmorMaxReductionDesc = value,
                    (config) -> config.ArmorMaxReductionDesc)
            .add()

            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    (config) -> " ")
            .add()

            .append(new KeyedCodec<>("LifeBound-Reset-On-Transfer", Codec.BOOLEAN),
                    (config, value) -> config.LifeBoundResetOnTransfer = value,
                    (config) -> config.LifeBoundResetOnTransfer)
            .add()
            .append(new KeyedCodec<>("Description-LifeBound-Reset-On-Transfer", Codec.STRING),
                    (config, value) -> config.ResetOnTransferDesc = value,
                    (config) -> config.ResetOnTransferDesc)
            .add()

            .append(new KeyedCodec<>("Awakened-Bonus-Percent", Codec.FLOAT),
                    (config, value) -> config.AwakenedBonusPercent = value,
                    (config) -> config.AwakenedBonusPercent)
            .add().append(new KeyedCodec<>("Awakened-Proc-Chance", Codec.FLOAT),
                    (config, value) -> config.AwakenedProcChance = value,
                    (config) -> config.AwakenedProcChance)
            .add().append(new KeyedCodec<>("Description-Awakened", Codec.STRING),
                    (config, value) -> config.AwakenedDesc = value,
                    (config) -> config.AwakenedDesc)
            .add()



            .append(new KeyedCodec<>("Life-Bound-Traits-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.LifeBoundTraitsEnabled = value,
                    (config) -> config.LifeBoundTraitsEnabled)
            .add().append(new KeyedCodec<>("Description-Life-Bound-Traits", Codec.STRING),
                    (config, value) -> config.LifeBoundTraitsDesc = value,
                    (config) -> config.LifeBoundTraitsDesc)
            .add().append(new KeyedCodec<>("Life-Bound-Traits", ArrayCodec.ofBuilderCodec(LifeBoundTrait.CODEC, LifeBoundTrait[]::new)),
                    (config, value) -> config.LifeBoundTraits = value,
                    (config) -> config.LifeBoundTraits)
            .add()
            .build();
    /**
     * Every check runs without an early return, so one call fixes all stale fields at once. Each
     * comparison uses equalsIgnoreCase, so a stored text that differs only in letter case is kept
     * and does not count as a change. Each compared field must be non-null, because calling
     * equalsIgnoreCase on a null field throws NullPointerException. Numbers, flags and the trait
     * list are never touched, so a user's tuning survives this call.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The name is compared against its default like the descriptions are, so an edited name is
        // overwritten on the next check.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { configUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        if (!this.AwakenedDesc.equalsIgnoreCase(this.AwakenedDescDefault)) {
            configUpdated = true;
            this.AwakenedDesc = this.AwakenedDescDefault;
        }
        // The version is only raised, never lowered. A stored 2 becomes 3 and the method reports a
        // change, while a stored 5 is left at 5 and is not counted.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.MaxLevelDesc.equalsIgnoreCase(this.MaxLevelDescDefault)) {
            configUpdated = true;
            this.MaxLevelDesc = this.MaxLevelDescDefault;
        }
        if (!this.XpPerDamageDesc.equalsIgnoreCase(this.XpPerDamageDescDefault)) {
            configUpdated = true;
            this.XpPerDamageDesc = this.XpPerDamageDescDefault;
        }
        if (!this.WeaponMaxDamageDesc.equalsIgnoreCase(this.WeaponMaxDamageDescDefault)) {
            configUpdated = true;
            this.WeaponMaxDamageDesc = this.WeaponMaxDamageDescDefault;
        }
        if (!this.ArmorReductionAtMaxLevelDesc.equalsIgnoreCase(this.ArmorReductionAtMaxLevelDescDefault)) {
            configUpdated = true;
            this.ArmorReductionAtMaxLevelDesc = this.ArmorReductionAtMaxLevelDescDefault;
        }
        if (!this.ArmorMaxReductionDesc.equalsIgnoreCase(this.ArmorMaxReductionDescDefault)) {
            configUpdated = true;
            this.ArmorMaxReductionDesc = this.ArmorMaxReductionDescDefault;
        }
        if (!this.ResetOnTransferDesc.equalsIgnoreCase(this.ResetOnTransferDescDefault)) {
            configUpdated = true;
            this.ResetOnTransferDesc = this.ResetOnTransferDescDefault;
        }
        if (!this.LifeBoundTraitsDesc.equalsIgnoreCase(this.LifeBoundTraitsDescDefault)) {
            configUpdated = true;
            this.LifeBoundTraitsDesc = this.LifeBoundTraitsDescDefault;
        }
        // The result is false only when the name, the version and all eight descriptions already
        // matched.
        return configUpdated;
    }



    /**
     * Each Default field must stay declared above the field it seeds. Field initializers run from
     * top to bottom, and reading a field by simple name before its declaration will not compile.
     */
    private String ConfigNameDefault = "Life-Bound Treasure Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * A compile-time constant. Raising it makes ifConfigUpdate lift every older stored version to
     * the new number.
     */
    private final int ConfigVersionDefault = 3;
    private int ConfigVersion = ConfigVersionDefault;

    public float getLifeBoundBaseXpRequirement() { return this.LifeBoundBaseXpRequirement; }
    public void setLifeBoundBaseXpRequirement(float v) { this.LifeBoundBaseXpRequirement = v; }
    public float getLifeBoundXpGrowthRate() { return this.LifeBoundXpGrowthRate; }
    public void setLifeBoundXpGrowthRate(float v) { this.LifeBoundXpGrowthRate = v; }
    /**
     * These two have no Description key in the codec; they are changed only through the codec or
     * the setters above.
     */
    private float LifeBoundBaseXpRequirement = 75;
    private float LifeBoundXpGrowthRate = 1.07f;

    public int getLifeBoundMaxLevel() { return this.LifeBoundMaxLevel; }
    public void setLifeBoundMaxLevel(int v) { this.LifeBoundMaxLevel = v; }
    /**
     * This limit is not checked here, so a decoded zero or a negative value is kept as it is.
     */
    private int LifeBoundMaxLevel = 100;
    /**
     * The default text says that a piece at this level stops gaining XP rather than storing the
     * excess.
     */
    private String MaxLevelDescDefault = "The highest level a single Life-Bound weapon or armor piece can reach - once hit, it stops gaining XP entirely rather than banking it uselessly.";
    private String MaxLevelDesc = MaxLevelDescDefault;

    public float getLifeBoundWeaponXpPerDamageDealt() { return this.LifeBoundWeaponXpPerDamageDealt; }
    public void setLifeBoundWeaponXpPerDamageDealt(float v) { this.LifeBoundWeaponXpPerDamageDealt = v; }
    public float getLifeBoundArmorXpPerDamageTaken() { return this.LifeBoundArmorXpPerDamageTaken; }
    public void setLifeBoundArmorXpPerDamageTaken(float v) { this.LifeBoundArmorXpPerDamageTaken = v; }
    /**
     * Both rates multiply the final damage of a hit. With the defaults, taking a 20-damage hit
     * gives 20 × 0.1 = 2 armor XP, and dealing a 40-damage hit gives 40 × 0.15 = 6 weapon XP.
     */
    private float LifeBoundWeaponXpPerDamageDealt = 0.15f;
    private float LifeBoundArmorXpPerDamageTaken = 0.1f;
    private String XpPerDamageDescDefault = "Both values are a multiplier against the FINAL damage dealt/taken on a hit (after weapon bonus + armor reduction are already applied) - a 20-damage hit dealt with 0.15 grants 3 XP. Weapon XP fires on every hit that lands; armor XP only fires if the wearer survives the hit.";
    private String XpPerDamageDesc = XpPerDamageDescDefault;

    public float getLifeBoundWeaponDamagePercentPerLevel() { return this.LifeBoundWeaponDamagePercentPerLevel; }
    public void setLifeBoundWeaponDamagePercentPerLevel(float v) { this.LifeBoundWeaponDamagePercentPerLevel = v; }
    public float getLifeBoundWeaponMaxDamagePercent() { return this.LifeBoundWeaponMaxDamagePercent; }
    public void setLifeBoundWeaponMaxDamagePercent(float v) { this.LifeBoundWeaponMaxDamagePercent = v; }
    public float getLifeBoundArmorReductionPercentAtMaxLevel() { return this.LifeBoundArmorReductionPercentAtMaxLevel; }
    public void setLifeBoundArmorReductionPercentAtMaxLevel(float v) { this.LifeBoundArmorReductionPercentAtMaxLevel = v; }
    public float getLifeBoundArmorMaxDamageReductionPercent() { return this.LifeBoundArmorMaxDamageReductionPercent; }
    public void setLifeBoundArmorMaxDamageReductionPercent(float v) { this.LifeBoundArmorMaxDamageReductionPercent = v; }
    /**
     * With the defaults, 1.0 percent per level across 100 levels comes to 100, the same figure as
     * the cap on the next line.
     */
    private float LifeBoundWeaponDamagePercentPerLevel = 1.0f;
    private float LifeBoundWeaponMaxDamagePercent = 100f;
    private String WeaponMaxDamageDescDefault = "Hard cap on the damage bonus percent a single Life-Bound weapon can grant, regardless of how high its level-based bonus would otherwise reach - a fully-leveled weapon at Life-Bound-Max-Level is capped to this value.";
    private String WeaponMaxDamageDesc = WeaponMaxDamageDescDefault;

    /**
     * The default text describes a linear scale to this value at max level. For example, a
     * level-50 piece would give 55 / 2 = 27.5 percent.
     */
    private float LifeBoundArmorReductionPercentAtMaxLevel = 55f;
    private String ArmorReductionAtMaxLevelDescDefault = "The damage reduction percent a single Life-Bound armor piece grants once it hits Life-Bound-Max-Level - it scales up linearly from 0% at level 1 to this value at max level, so a level-50 piece grants half of this amount.";
    private String ArmorReductionAtMaxLevelDesc = ArmorReductionAtMaxLevelDescDefault;
    /**
     * This cap applies to the sum over all worn pieces. For example, two max-level pieces at 55
     * each would add up to 110 but are held to 60.
     */
    private float LifeBoundArmorMaxDamageReductionPercent = 60f;
    private String ArmorMaxReductionDescDefault = "Hard cap on the COMBINED damage reduction from every worn Life-Bound armor piece, regardless of how high their levels add up - prevents a fully-leveled set from approaching damage immunity.";
    private String ArmorMaxReductionDesc = ArmorMaxReductionDescDefault;

    /**
     * Read by callers to choose between rebinding an item that changed hands and leaving it bound
     * to its first owner.
     */
    public boolean isLifeBoundResetOnTransfer()
    {
        return this.LifeBoundResetOnTransfer;
    }

    public void setLifeBoundResetOnTransfer(boolean v)
    {
        this.LifeBoundResetOnTransfer = v;
    }
    /**
     * Defaults to rebinding, which resets the item to level 1 with 0 XP under the new holder.
     */
    private boolean LifeBoundResetOnTransfer = true;
    private String ResetOnTransferDescDefault = "If true, a Life-Bound item that ends up with a different player (traded, dropped and picked up, etc.) silently rebinds to them at level 1 / 0 XP the next time they land a hit with it. If false, it stays permanently bound to its original owner and does nothing for anyone else.";
    private String ResetOnTransferDesc = ResetOnTransferDescDefault;

    public float getAwakenedBonusPercent() { return this.AwakenedBonusPercent; }
    public void setAwakenedBonusPercent(float v) { this.AwakenedBonusPercent = v; }
    public float getAwakenedProcChance() { return this.AwakenedProcChance; }
    public void setAwakenedProcChance(float v) { this.AwakenedProcChance = v; }
    /**
     * AwakenedBonusPercent is in percent, like the other bonuses. AwakenedProcChance is a fraction
     * from 0 to 1, so the default 0.25 means one hit in four on average.
     */
    private float AwakenedBonusPercent = 10f;
    private float AwakenedProcChance = 0.25f;
    private String AwakenedDescDefault = "When a Life-Bound Treasure reaches LifeBound-Max-Level it awakens: Awakened-Bonus-Percent extra damage % (weapons) or damage reduction % (armor) on top of the normal max-level benefit (applied after the usual caps), and each landed weapon hit has Awakened-Proc-Chance (0-1) to flare with a spirit-energy particle burst.";
    private String AwakenedDesc = AwakenedDescDefault;

    // target of the blank separator keys in the codec; they always write " " back out
    private String Space = " ";

    public boolean isLifeBoundTraitsEnabled() { return LifeBoundTraitsEnabled; }
    public void setLifeBoundTraitsEnabled(boolean v) { LifeBoundTraitsEnabled = v; }
    /**
     * A null array, which a decode could store, comes back as a fresh empty array, so callers can
     * loop without a null check. Otherwise the field's own array is returned, not a copy, so
     * changing an element changes this config.
     */
    public LifeBoundTrait[] getLifeBoundTraits() { return LifeBoundTraits == null ? new LifeBoundTrait[0] : LifeBoundTraits; }
    /**
     * When false, the default description says every treasure falls back to the flat damage and
     * reduction split.
     */
    private boolean LifeBoundTraitsEnabled = true;
    private String LifeBoundTraitsDescDefault = "Life-Bound traits. Before these, every bound weapon was the same weapon with a different number on it; now the nature of a treasure is rolled ONCE when it is bound, weighted by each entry's Weight, restricted to what its Slot allows (WEAPON, ARMOR or ANY), and never rolled again - so the blade a cultivator happens to bind is theirs and cannot be traded for another kind. A trait's magnitude is BaseAmount + AmountPerLevel per treasure level, capped at MaxAmount, and what that magnitude MEANS depends on the trait: damage and reduction are percentages as before, lifesteal and qiOnHit are what one hit returns, qiGain multiplies meditation, and health is flat max health. A trait may also lend its owner an ART while the treasure is held, once it has grown to UnlockTechniqueLevel - that is UnlockTechnique, naming any registered technique id, and it is checked live, so sheathing the treasure takes the art away again. Weight 0 retires a trait from the roll without breaking treasures already carrying it. Set Life-Bound-Traits-Enabled false and every treasure falls back to the old flat damage/reduction split.";
    private String LifeBoundTraitsDesc = LifeBoundTraitsDescDefault;
    /**
     * There is no setter, so only the codec's Life-Bound-Traits key can replace this whole array.
     * The six defaults cover three WEAPON, two ARMOR and one ANY slot. Two of them also call
     * unlocks with a technique id and a number.
     */
    private LifeBoundTrait[] LifeBoundTraits = {
        new LifeBoundTrait("weaponDamage", LifeBoundTrait.Slot.WEAPON, 0f, 1.5f, 60f, 3f),
        new LifeBoundTrait("armorReduction", LifeBoundTrait.Slot.ARMOR, 0f, 1.0f, 40f, 3f),
        new LifeBoundTrait("lifesteal", LifeBoundTrait.Slot.WEAPON, 1.0f, 0.4f, 20f, 1.5f).unlocks("blood_devour", 8),
        new LifeBoundTrait("qiOnHit", LifeBoundTrait.Slot.WEAPON, 1.0f, 0.6f, 30f, 1.5f),
        new LifeBoundTrait("health", LifeBoundTrait.Slot.ARMOR, 2.0f, 1.2f, 60f, 1.5f),
        new LifeBoundTrait("qiGain", LifeBoundTrait.Slot.ANY, 2.0f, 0.8f, 35f, 1.0f).unlocks("qi_barrier", 10),
    };
}
