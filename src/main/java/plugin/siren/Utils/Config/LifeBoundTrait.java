/*
 * Holds one configurable trait definition. It has an id, a slot it applies to, an amount that
 * grows linearly with technique level up to a cap, a weight, and an optional technique-level
 * unlock. CODEC reads and writes each field under its own key and creates instances through the
 * no-argument constructor. The slot is kept as a string and turned back into a Slot on every read,
 * so an unrecognised name behaves as ANY. Callers pass a technique level to getAmount and
 * hasUnlockedTechnique, and an armor-tag flag to fits.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

public class LifeBoundTrait {

    public static final BuilderCodec<LifeBoundTrait> CODEC = BuilderCodec.builder(LifeBoundTrait.class, LifeBoundTrait::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (trait, value) -> trait.Id = value, trait -> trait.Id).add()
            .append(new KeyedCodec<>("Slot", Codec.STRING), (trait, value) -> trait.SlotName = value, trait -> trait.SlotName).add()
            .append(new KeyedCodec<>("BaseAmount", Codec.FLOAT), (trait, value) -> trait.BaseAmount = value, trait -> trait.BaseAmount).add()
            .append(new KeyedCodec<>("AmountPerLevel", Codec.FLOAT), (trait, value) -> trait.AmountPerLevel = value, trait -> trait.AmountPerLevel).add()
            .append(new KeyedCodec<>("MaxAmount", Codec.FLOAT), (trait, value) -> trait.MaxAmount = value, trait -> trait.MaxAmount).add()
            .append(new KeyedCodec<>("Weight", Codec.FLOAT), (trait, value) -> trait.Weight = value, trait -> trait.Weight).add()
            .append(new KeyedCodec<>("UnlockTechnique", Codec.STRING), (trait, value) -> trait.UnlockTechnique = value, trait -> trait.UnlockTechnique).add()
            .append(new KeyedCodec<>("UnlockTechniqueLevel", Codec.INTEGER), (trait, value) -> trait.UnlockTechniqueLevel = value, trait -> trait.UnlockTechniqueLevel).add()
            .build();

    private String Id = "";
    private String SlotName = Slot.ANY.name();
    private float BaseAmount = 0.0F;
    private float AmountPerLevel = 0.0F;
    private float MaxAmount = 100.0F;
    private float Weight = 1.0F;
    private String UnlockTechnique = "";
    private int UnlockTechniqueLevel = 0;

    public LifeBoundTrait() {}

    /**
     * A null slot throws NullPointerException here, because its name is read at once. The unlock
     * fields keep their blank defaults until unlocks is called.
     */
    public LifeBoundTrait(String id, Slot slot, float baseAmount, float amountPerLevel, float maxAmount, float weight) {
        this.Id = id;
        this.SlotName = slot.name();
        this.BaseAmount = baseAmount;
        this.AmountPerLevel = amountPerLevel;
        this.MaxAmount = maxAmount;
        this.Weight = weight;
    }

    /**
     * Returns this, so it can be chained straight onto the constructor.
     */
    public LifeBoundTrait unlocks(String techniqueId, int techniqueLevel) {
        this.UnlockTechnique = techniqueId;
        this.UnlockTechniqueLevel = techniqueLevel;
        return this;
    }

    public String getId() {
        return Id;
    }

    public Slot getSlot() {
        return Slot.fromName(SlotName);
    }

    public float getWeight() {
        return Weight;
    }

    /**
     * A negative level counts as zero, and then the result is capped. With base 2, 1.5 per level
     * and max 10, level 4 gives 8, level 10 gives 17 capped to 10, and level -3 gives 2. The cap
     * also applies when MaxAmount is below BaseAmount.
     */
    public float getAmount(int techniqueLevel) {
        float amount = BaseAmount + AmountPerLevel * Math.max(0, techniqueLevel);
        return Math.min(MaxAmount, amount);
    }

    /**
     * A null or blank id comes back as null, meaning the trait unlocks nothing.
     */
    public @Nullable String getUnlockTechnique() {
        return UnlockTechnique != null && !UnlockTechnique.isBlank() ? UnlockTechnique : null;
    }

    public int getUnlockTechniqueLevel() {
        return UnlockTechniqueLevel;
    }

    /**
     * This is false whenever no technique is set. Otherwise the level must reach
     * UnlockTechniqueLevel: with a required level of 3, level 3 passes and level 2 fails.
     */
    public boolean hasUnlockedTechnique(int techniqueLevel) {
        return getUnlockTechnique() != null && techniqueLevel >= UnlockTechniqueLevel;
    }

    /**
     * ANY fits every item. An armor-tagged item takes only ARMOR traits, and any other item takes
     * only WEAPON traits.
     */
    public boolean fits(boolean hasArmorTag) {
        Slot slot = getSlot();
        return slot == Slot.ANY || (hasArmorTag ? slot == Slot.ARMOR : slot == Slot.WEAPON);
    }

    public String getTranslationKey() {
        return "server.cultivation.lifebound.trait." + Id;
    }

    public String getBenefitKey() {
        return "server.cultivation.lifebound.benefit." + Id;
    }

    public enum Slot {
        WEAPON,
        ARMOR,
        ANY;

        /**
         * Matching trims the name and ignores case, so " armor " gives ARMOR. A null or unknown
         * name falls back to ANY.
         */
        public static Slot fromName(@Nullable String name) {
            if (name != null) {
                for (Slot slot : values()) {
                    if (slot.name().equalsIgnoreCase(name.trim())) return slot;
                }
            }
            return ANY;
        }
    }
}
