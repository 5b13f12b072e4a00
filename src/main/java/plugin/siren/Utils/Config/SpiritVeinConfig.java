/*
 * Keeps the settings for spirit veins under each chunk, for meditation timing and held-item
 * modifiers, and for spirit sense, which CODEC loads from and saves to a config file. Veins come
 * in normal, rich and dragon tiers, each with a Qi range; rich and dragon tiers also have a roll
 * chance and a regen multiplier. The nested QiAbsorptionItem type holds the per-item multipliers
 * and is decoded as an array inside CODEC. CODEC writes fields directly, ifConfigUpdate then
 * restores the name, version floor and three description texts, and the getters return values
 * unclamped.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class SpiritVeinConfig {

    /** An item that, held in hand while meditating, multiplies the Qi absorbed. */
    public static class QiAbsorptionItem {
        /**
         * CODEC decodes each element of Qi-Absorption-Item-Modifiers with this codec into a new
         * instance created through the no-argument constructor.
         */
        public static final BuilderCodec<QiAbsorptionItem> CODEC = BuilderCodec.builder(QiAbsorptionItem.class, QiAbsorptionItem::new)
                .append(new KeyedCodec<>("ItemId", Codec.STRING), (o, v) -> o.ItemId = v, o -> o.ItemId).add()
                .append(new KeyedCodec<>("Multiplier", Codec.FLOAT), (o, v) -> o.Multiplier = v, o -> o.Multiplier).add()
                .build();

        private String ItemId = "";
        /**
         * A multiplier of 1.0 leaves the absorbed Qi unchanged, since the class comment says the
         * Qi is multiplied by it.
         */
        private float Multiplier = 1.0F;

        public QiAbsorptionItem() {}

        /**
         * This constructor builds the built-in defaults in QiAbsorptionItems directly, without
         * going through the codec.
         */
        public QiAbsorptionItem(String itemId, float multiplier) {
            this.ItemId = itemId;
            this.Multiplier = multiplier;
        }

        public String getItemId() { return ItemId; }
        public float getMultiplier() { return Multiplier; }
    }

    /**
     * The three blank keys differ in length, so each stays distinct; all of them decode into the
     * one Space field and are always written back as a single space.
     */
    public static final BuilderCodec<SpiritVeinConfig> CODEC = BuilderCodec.builder(SpiritVeinConfig.class, SpiritVeinConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Spirit-Vein-Min-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinMinQi = v, c -> c.SpiritVeinMinQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Max-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinMaxQi = v, c -> c.SpiritVeinMaxQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Chance", Codec.FLOAT), (c, v) -> c.SpiritVeinRichChance = v, c -> c.SpiritVeinRichChance).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Min-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinRichMinQi = v, c -> c.SpiritVeinRichMinQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Max-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinRichMaxQi = v, c -> c.SpiritVeinRichMaxQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Regen-Multiplier", Codec.FLOAT), (c, v) -> c.SpiritVeinRichRegenMultiplier = v, c -> c.SpiritVeinRichRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Chance", Codec.FLOAT), (c, v) -> c.SpiritVeinDragonChance = v, c -> c.SpiritVeinDragonChance).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Min-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinDragonMinQi = v, c -> c.SpiritVeinDragonMinQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Max-Qi", Codec.FLOAT), (c, v) -> c.SpiritVeinDragonMaxQi = v, c -> c.SpiritVeinDragonMaxQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Regen-Multiplier", Codec.FLOAT), (c, v) -> c.SpiritVeinDragonRegenMultiplier = v, c -> c.SpiritVeinDragonRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Vein-Regen-Per-Second", Codec.FLOAT), (c, v) -> c.SpiritVeinRegenPerSecond = v, c -> c.SpiritVeinRegenPerSecond).add()
            .append(new KeyedCodec<>("Spirit-Vein-Drain-Per-Second", Codec.FLOAT), (c, v) -> c.SpiritVeinDrainPerSecond = v, c -> c.SpiritVeinDrainPerSecond).add()
            .append(new KeyedCodec<>("Description-Spirit-Veins", Codec.STRING), (c, v) -> c.SpiritVeinsDesc = v, c -> c.SpiritVeinsDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Meditation-Tick-Interval-Seconds", Codec.FLOAT), (c, v) -> c.MeditationTickIntervalSeconds = v, c -> c.MeditationTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Meditation-Movement-Check-Interval-Seconds", Codec.FLOAT), (c, v) -> c.MeditationMovementCheckIntervalSeconds = v, c -> c.MeditationMovementCheckIntervalSeconds).add()
            .append(new KeyedCodec<>("Meditation-Movement-Cancel-Threshold", Codec.FLOAT), (c, v) -> c.MeditationMovementCancelThreshold = v, c -> c.MeditationMovementCancelThreshold).add()
            .append(new KeyedCodec<>("Qi-Absorption-Item-Modifiers", ArrayCodec.ofBuilderCodec(QiAbsorptionItem.CODEC, QiAbsorptionItem[]::new)), (c, v) -> c.QiAbsorptionItems = v, c -> c.QiAbsorptionItems).add()
            .append(new KeyedCodec<>("Description-Meditation", Codec.STRING), (c, v) -> c.MeditationDesc = v, c -> c.MeditationDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Spirit-Sense-Enabled", Codec.BOOLEAN), (c, v) -> c.SpiritSenseEnabled = v, c -> c.SpiritSenseEnabled).add()
            .append(new KeyedCodec<>("Spirit-Sense-Tick-Interval-Seconds", Codec.FLOAT), (c, v) -> c.SpiritSenseTickIntervalSeconds = v, c -> c.SpiritSenseTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Spirit-Sense-Min-Realm", Codec.INTEGER), (c, v) -> c.SpiritSenseMinRealm = v, c -> c.SpiritSenseMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Precise-Min-Realm", Codec.INTEGER), (c, v) -> c.SpiritSensePreciseMinRealm = v, c -> c.SpiritSensePreciseMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Radius-Per-Realm", Codec.INTEGER), (c, v) -> c.SpiritSenseRadiusPerRealm = v, c -> c.SpiritSenseRadiusPerRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Max-Radius-Chunks", Codec.INTEGER), (c, v) -> c.SpiritSenseMaxRadiusChunks = v, c -> c.SpiritSenseMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Spirit-Sense-Mote-Budget", Codec.INTEGER), (c, v) -> c.SpiritSenseMoteBudget = v, c -> c.SpiritSenseMoteBudget).add()
            .append(new KeyedCodec<>("Spirit-Sense-Beacon-Min-Tier", Codec.INTEGER), (c, v) -> c.SpiritSenseBeaconMinTier = v, c -> c.SpiritSenseBeaconMinTier).add()
            .append(new KeyedCodec<>("Description-Spirit-Sense", Codec.STRING), (c, v) -> c.SpiritSenseDesc = v, c -> c.SpiritSenseDesc).add()
            .build();

    private String ConfigNameDefault = "Spirit Vein Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * These are the pool bounds for a normal vein. Per SpiritVeinsDescDefault, a normal vein's
     * pool lies between 500 and 1500 Qi with these defaults.
     */
    private float SpiritVeinMinQi = 500.0F;
    private float SpiritVeinMaxQi = 1500.0F;
    /**
     * The chances are fractions from 0 to 1, so the defaults give a 15 percent rich roll and a 3
     * percent dragon roll, as the vein description puts it.
     */
    private float SpiritVeinRichChance = 0.15F;
    private float SpiritVeinRichMinQi = 2000.0F;
    private float SpiritVeinRichMaxQi = 4000.0F;
    private float SpiritVeinRichRegenMultiplier = 1.5F;
    private float SpiritVeinDragonChance = 0.03F;
    private float SpiritVeinDragonMinQi = 6000.0F;
    private float SpiritVeinDragonMaxQi = 10000.0F;
    private float SpiritVeinDragonRegenMultiplier = 2.5F;
    /**
     * Per the vein description, veins refill at this rate times the tier multiplier: 2.0 x 1.5 = 3
     * Qi per second for a rich vein, and 2.0 x 2.5 = 5 for a dragon vein.
     */
    private float SpiritVeinRegenPerSecond = 2.0F;
    /**
     * According to SpiritVeinsDescDefault, a meditator draws 5 Qi per second and absorbs that draw
     * times the tier multiplier. On a rich vein that is 5 x 1.5 = 7.5 Qi per second before other
     * bonuses.
     */
    private float SpiritVeinDrainPerSecond = 5.0F;
    private String SpiritVeinsDescDefault = "Every chunk sits on a spirit vein, rolled once from the world seed: a rich vein "
            + "with Rich-Chance, a dragon vein with Dragon-Chance (fractions 0-1), otherwise a normal one, holding a Qi pool between "
            + "its tier's Min-Qi and Max-Qi. A meditating cultivator draws Drain-Per-Second from the vein under them (more when "
            + "partnered); the Qi they absorb is that draw times the tier's Regen-Multiplier and their bonuses. Veins refill at "
            + "Regen-Per-Second times the tier's Regen-Multiplier.";
    private String SpiritVeinsDesc = SpiritVeinsDescDefault;

    /**
     * MeditationDescDefault says these intervals are read when meditation starts, so changes reach
     * only later sessions.
     */
    private float MeditationTickIntervalSeconds = 1.0F;
    private float MeditationMovementCheckIntervalSeconds = 0.5F;
    /**
     * This is a distance in blocks from where the cultivator sat down; per the description, moving
     * more than 1.5 blocks ends meditation.
     */
    private float MeditationMovementCancelThreshold = 1.5F;
    /**
     * There is one built-in modifier; per the description, holding that item while meditating
     * turns 100 absorbed Qi into 125.
     */
    private QiAbsorptionItem[] QiAbsorptionItems = {new QiAbsorptionItem("Cultivation_SpiritStone", 1.25F)};
    private String MeditationDescDefault = "Meditation ticks every Meditation-Tick-Interval-Seconds and stops when the "
            + "cultivator moves more than Meditation-Movement-Cancel-Threshold blocks from where they sat (checked every "
            + "Meditation-Movement-Check-Interval-Seconds; rituals hold them in place). Holding an item listed in Qi-Absorption-Item-Modifiers multiplies "
            + "the Qi absorbed by its Multiplier. Intervals are read at start.";
    private String MeditationDesc = MeditationDescDefault;

    private boolean SpiritSenseEnabled = true;
    private float SpiritSenseTickIntervalSeconds = 2.0F;
    /**
     * Realms are numbered with 0 for Body Refinement, per SpiritSenseDescDefault, so the default 1
     * keeps sense locked at the first realm.
     */
    private int SpiritSenseMinRealm = 1;
    private int SpiritSensePreciseMinRealm = 3;
    /**
     * Per the description, with a minimum realm of 1 and one chunk per realm, a realm 4 cultivator
     * senses 3 chunks. At realm 7 the raw 6 is capped at Spirit-Sense-Max-Radius-Chunks, which is
     * 4.
     */
    private int SpiritSenseRadiusPerRealm = 1;
    private int SpiritSenseMaxRadiusChunks = 4;
    /**
     * This is the number of motes per pulse; per the description, 0 shows no motes at all.
     */
    private int SpiritSenseMoteBudget = 12;
    /**
     * This uses the vein tier numbering 1 rich and 2 dragon, so the default 1 puts beacons over
     * both rich and dragon veins.
     */
    private int SpiritSenseBeaconMinTier = 1;
    private String SpiritSenseDescDefault = "Spirit sense unlocks at realm Spirit-Sense-Min-Realm (0 = Body Refinement) and reads "
            + "the veins (Spirit-Sense-Radius-Per-Realm chunks per realm above it, up to Spirit-Sense-Max-Radius-Chunks); from "
            + "Spirit-Sense-Precise-Min-Realm it shows exact Qi. Motes (Spirit-Sense-Mote-Budget per pulse, 0 = none) and beacons "
            + "over veins of at least Spirit-Sense-Beacon-Min-Tier (1 rich, 2 dragon) are seen only by the sensing player.";
    private String SpiritSenseDesc = SpiritSenseDescDefault;

    private String Space = " ";

    /**
     * This resets the name and the three descriptions when they differ from the built-ins beyond
     * letter case, and raises a version below 1. The numeric settings and the item list are left
     * untouched.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!SpiritVeinsDesc.equalsIgnoreCase(SpiritVeinsDescDefault)) {
            updated = true;
            SpiritVeinsDesc = SpiritVeinsDescDefault;
        }
        if (!MeditationDesc.equalsIgnoreCase(MeditationDescDefault)) {
            updated = true;
            MeditationDesc = MeditationDescDefault;
        }
        if (!SpiritSenseDesc.equalsIgnoreCase(SpiritSenseDescDefault)) {
            updated = true;
            SpiritSenseDesc = SpiritSenseDescDefault;
        }
        return updated;
    }

    /**
     * This returns the stored array itself rather than a copy, so changes to its elements change
     * this config.
     */
    public QiAbsorptionItem[] getQiAbsorptionItemModifiers() { return QiAbsorptionItems; }
    public float getMeditationTickIntervalSeconds() { return MeditationTickIntervalSeconds; }
    public float getMeditationMovementCheckIntervalSeconds() { return MeditationMovementCheckIntervalSeconds; }
    public float getMeditationMovementCancelThreshold() { return MeditationMovementCancelThreshold; }
    public float getSpiritSenseTickIntervalSeconds() { return SpiritSenseTickIntervalSeconds; }
    public boolean isSpiritSenseEnabled() { return SpiritSenseEnabled; }
    public void setSpiritSenseEnabled(boolean value) { SpiritSenseEnabled = value; }
    public int getSpiritSenseMinRealm() { return SpiritSenseMinRealm; }
    public int getSpiritSensePreciseMinRealm() { return SpiritSensePreciseMinRealm; }
    public int getSpiritSenseRadiusPerRealm() { return SpiritSenseRadiusPerRealm; }
    public int getSpiritSenseMaxRadiusChunks() { return SpiritSenseMaxRadiusChunks; }
    public int getSpiritSenseMoteBudget() { return SpiritSenseMoteBudget; }
    public int getSpiritSenseBeaconMinTier() { return SpiritSenseBeaconMinTier; }
    public float getSpiritVeinMinQi() { return SpiritVeinMinQi; }
    public float getSpiritVeinMaxQi() { return SpiritVeinMaxQi; }
    public float getSpiritVeinRichMinQi() { return SpiritVeinRichMinQi; }
    public float getSpiritVeinRichMaxQi() { return SpiritVeinRichMaxQi; }
    public float getSpiritVeinRichChance() { return SpiritVeinRichChance; }
    public void setSpiritVeinRichChance(float value) { SpiritVeinRichChance = value; }
    public float getSpiritVeinRichRegenMultiplier() { return SpiritVeinRichRegenMultiplier; }
    public void setSpiritVeinRichRegenMultiplier(float value) { SpiritVeinRichRegenMultiplier = value; }
    public float getSpiritVeinDragonChance() { return SpiritVeinDragonChance; }
    public void setSpiritVeinDragonChance(float value) { SpiritVeinDragonChance = value; }
    public float getSpiritVeinDragonMinQi() { return SpiritVeinDragonMinQi; }
    public void setSpiritVeinDragonMinQi(float value) { SpiritVeinDragonMinQi = value; }
    public float getSpiritVeinDragonMaxQi() { return SpiritVeinDragonMaxQi; }
    public void setSpiritVeinDragonMaxQi(float value) { SpiritVeinDragonMaxQi = value; }
    public float getSpiritVeinDragonRegenMultiplier() { return SpiritVeinDragonRegenMultiplier; }
    public void setSpiritVeinDragonRegenMultiplier(float value) { SpiritVeinDragonRegenMultiplier = value; }
    public float getSpiritVeinRegenPerSecond() { return SpiritVeinRegenPerSecond; }
    public void setSpiritVeinRegenPerSecond(float value) { SpiritVeinRegenPerSecond = value; }
    public float getSpiritVeinDrainPerSecond() { return SpiritVeinDrainPerSecond; }
    public void setSpiritVeinDrainPerSecond(float value) { SpiritVeinDrainPerSecond = value; }
}
