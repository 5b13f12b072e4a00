/*
 * Holds the spirit-beast settings: feature toggles, meditation sharing, evolution costs and odds,
 * beast art behaviour, and the species and art rule tables. CODEC maps each field to a hyphenated
 * file key, and nested arrays are handled through the BeastSpecies and BeastArtRule codecs.
 * ifConfigUpdate restores the name, raises the version and rewrites the five description texts,
 * leaving tuning values alone. Some setters clamp their input, while CODEC's lambdas assign fields
 * directly, so decoded values keep whatever the file held.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;

public class BeastConfig {

    /**
     * The Beast-Species and Beast-Arts keys use ArrayCodec over the element builder codecs, so
     * each array entry is a nested object in the file. Each Description-* key is paired with a
     * field that ifConfigUpdate resets.
     */
    public static final BuilderCodec<BeastConfig> CODEC = BuilderCodec.builder(BeastConfig.class, BeastConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Beasts-Enabled", Codec.BOOLEAN), (o, v) -> o.BeastsEnabled = v, o -> o.BeastsEnabled).add()
            .append(new KeyedCodec<>("Beast-Realm-Capped-By-Owner", Codec.BOOLEAN), (o, v) -> o.BeastRealmCappedByOwner = v, o -> o.BeastRealmCappedByOwner).add()
            .append(new KeyedCodec<>("Tame-Consume-Talisman-On-Failure", Codec.BOOLEAN), (o, v) -> o.TameConsumeTalismanOnFailure = v, o -> o.TameConsumeTalismanOnFailure).add()
            .append(new KeyedCodec<>("Beast-Xp-Per-Qi-Item-Point", Codec.FLOAT), (o, v) -> o.BeastXpPerQiItemPoint = v, o -> o.BeastXpPerQiItemPoint).add()
            .append(new KeyedCodec<>("Meditation-Qi-Share-Percent", Codec.FLOAT), (o, v) -> o.MeditationQiSharePercent = v, o -> o.MeditationQiSharePercent).add()
            .append(new KeyedCodec<>("Meditation-Share-Taken-From-Owner", Codec.BOOLEAN), (o, v) -> o.MeditationShareTakenFromOwner = v, o -> o.MeditationShareTakenFromOwner).add()
            .append(new KeyedCodec<>("Gatherer-Qi-Multiplier", Codec.FLOAT), (o, v) -> o.GathererQiMultiplier = v, o -> o.GathererQiMultiplier).add()
            .append(new KeyedCodec<>("Beast-Mounts-Enabled", Codec.BOOLEAN), (o, v) -> o.BeastMountsEnabled = v, o -> o.BeastMountsEnabled).add()
            .append(new KeyedCodec<>("Description-Beasts", Codec.STRING), (o, v) -> o.BeastsDesc = v, o -> o.BeastsDesc).add()

            .append(new KeyedCodec<>("Beast-Evolution-Enabled", Codec.BOOLEAN), (o, v) -> o.BeastEvolutionEnabled = v, o -> o.BeastEvolutionEnabled).add()
            .append(new KeyedCodec<>("Evolution-Qi-Cost", Codec.FLOAT), (o, v) -> o.EvolutionQiCost = v, o -> o.EvolutionQiCost).add()
            .append(new KeyedCodec<>("Evolution-Qi-Cost-Per-Evolution", Codec.FLOAT), (o, v) -> o.EvolutionQiCostPerEvolution = v, o -> o.EvolutionQiCostPerEvolution).add()
            .append(new KeyedCodec<>("Evolution-Duration-Seconds", Codec.FLOAT), (o, v) -> o.EvolutionDurationSeconds = v, o -> o.EvolutionDurationSeconds).add()
            .append(new KeyedCodec<>("Evolution-Min-Chunk-Qi", Codec.FLOAT), (o, v) -> o.EvolutionMinChunkQi = v, o -> o.EvolutionMinChunkQi).add()
            .append(new KeyedCodec<>("Evolution-Base-Success-Chance", Codec.FLOAT), (o, v) -> o.EvolutionBaseSuccessChance = v, o -> o.EvolutionBaseSuccessChance).add()
            .append(new KeyedCodec<>("Evolution-Success-Chance-Loss-Per-Evolution", Codec.FLOAT), (o, v) -> o.EvolutionSuccessChanceLossPerEvolution = v, o -> o.EvolutionSuccessChanceLossPerEvolution).add()
            .append(new KeyedCodec<>("Evolution-Min-Success-Chance", Codec.FLOAT), (o, v) -> o.EvolutionMinSuccessChance = v, o -> o.EvolutionMinSuccessChance).add()
            .append(new KeyedCodec<>("Evolution-Demote-On-Fail", Codec.BOOLEAN), (o, v) -> o.EvolutionDemoteOnFail = v, o -> o.EvolutionDemoteOnFail).add()
            .append(new KeyedCodec<>("Description-Beast-Evolution", Codec.STRING), (o, v) -> o.EvolutionDesc = v, o -> o.EvolutionDesc).add()

            .append(new KeyedCodec<>("Beast-Arts-Enabled", Codec.BOOLEAN), (o, v) -> o.BeastArtsEnabled = v, o -> o.BeastArtsEnabled).add()
            .append(new KeyedCodec<>("Beast-Arts-Autonomous", Codec.BOOLEAN), (o, v) -> o.BeastArtsAutonomous = v, o -> o.BeastArtsAutonomous).add()
            .append(new KeyedCodec<>("Beast-Arts-Owner-Commanded", Codec.BOOLEAN), (o, v) -> o.BeastArtsOwnerCommanded = v, o -> o.BeastArtsOwnerCommanded).add()
            .append(new KeyedCodec<>("Beast-Arts-Autonomous-Range", Codec.FLOAT), (o, v) -> o.BeastArtsAutonomousRange = v, o -> o.BeastArtsAutonomousRange).add()
            .append(new KeyedCodec<>("Description-Beast-Arts", Codec.STRING), (o, v) -> o.ArtsDesc = v, o -> o.ArtsDesc).add()

            .append(new KeyedCodec<>("Beast-Species", ArrayCodec.ofBuilderCodec(BeastSpecies.CODEC, BeastSpecies[]::new)),
                    (o, v) -> o.Species = v, o -> o.Species).add()
            .append(new KeyedCodec<>("Description-Beast-Species", Codec.STRING), (o, v) -> o.SpeciesDesc = v, o -> o.SpeciesDesc).add()
            .append(new KeyedCodec<>("Beast-Arts", ArrayCodec.ofBuilderCodec(BeastArtRule.CODEC, BeastArtRule[]::new)),
                    (o, v) -> o.Arts = v, o -> o.Arts).add()
            .append(new KeyedCodec<>("Description-Beast-Art-Rules", Codec.STRING), (o, v) -> o.ArtRulesDesc = v, o -> o.ArtRulesDesc).add()
            .build();

    /**
     * Default name compared and restored by ifConfigUpdate; the comparison ignores case.
     */
    private String ConfigNameDefault = "Beast Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // Master toggle of the spirit-beast feature.
    private boolean BeastsEnabled = true;
    // A beast cannot grow past the peak of its owner's realm.
    private boolean BeastRealmCappedByOwner = true;
    // A failed tame uses up the held talisman too (a successful one always does).
    private boolean TameConsumeTalismanOnFailure = true;
    // Growth XP per point of qi value of food fed with /cultivation beast feed.
    private float BeastXpPerQiItemPoint = 1.0F;
    // Percent of the owner's meditation qi that goes to the beast.
    private float MeditationQiSharePercent = 10.0F;
    // When true the share is taken out of the owner's gain instead of being extra.
    private boolean MeditationShareTakenFromOwner = false;
    // Multiplier on the meditation qi of an owner whose summoned beast is a Gatherer.
    private float GathererQiMultiplier = 1.2F;
    /**
     * Defaults to off, unlike the other feature toggles in this class.
     */
    private boolean BeastMountsEnabled = false;
    private String BeastsDescDefault =
            "Spirit beasts are partners a cultivator tames (a taming talisman used on a wild beast of a known species, "
                    + "succeeding with the species' TameChance once the owner has reached its MinRealm) or hatches from an egg "
                    + "(the species is rolled by EggWeight among those the owner may keep). A cultivator keeps one beast; it is "
                    + "summoned on taming or hatching, dismissed with /cultivation beast dismiss and called back with /cultivation beast. "
                    + "It grows on the cultivators' realm and stage ladder from food (/cultivation beast feed: qi value x stack x "
                    + "Beast-Xp-Per-Qi-Item-Point) and, with Beast-Realm-Capped-By-Owner, never past the peak of its owner's realm. "
                    + "Tame-Consume-Talisman-On-Failure uses up the talisman on a failed attempt too. Meditation-Qi-Share-Percent of "
                    + "the owner's meditation qi feeds the beast, taken from the owner's gain when Meditation-Share-Taken-From-Owner is true. "
                    + "While a Gatherer is summoned, its owner's meditation qi is multiplied by Gatherer-Qi-Multiplier.";
    private String BeastsDesc = BeastsDescDefault;

    /**
     * Evolution tuning. Per the description text, cost is Evolution-Qi-Cost plus
     * Evolution-Qi-Cost-Per-Evolution per earlier evolution, so a beast with two earlier
     * evolutions pays 100 + 2 x 100 = 300 with these defaults.
     */
    private boolean BeastEvolutionEnabled = true;
    private float EvolutionQiCost = 100.0F;
    private float EvolutionQiCostPerEvolution = 100.0F;
    private float EvolutionDurationSeconds = 30.0F;
    private float EvolutionMinChunkQi = 0.0F;
    /**
     * Per the description text, chance is base minus loss per earlier evolution, floored at the
     * minimum: 0.75, 0.60, 0.45, 0.30, then 0.75 - 4 x 0.15 = 0.15, which rises to the 0.25 floor.
     */
    private float EvolutionBaseSuccessChance = 0.75F;
    private float EvolutionSuccessChanceLossPerEvolution = 0.15F;
    private float EvolutionMinSuccessChance = 0.25F;
    /**
     * The description text says a failure with this on costs one stage, or one realm back to its
     * peak.
     */
    private boolean EvolutionDemoteOnFail = true;
    private String EvolutionDescDefault =
            "/cultivation beast evolve turns a beast whose realm has reached its species' EvolveRealm into the EvolvesTo form. "
                    + "It costs Evolution-Qi-Cost plus Evolution-Qi-Cost-Per-Evolution for every earlier evolution, then runs for "
                    + "Evolution-Duration-Seconds, advancing only while the spirit vein under the owner holds at least "
                    + "Evolution-Min-Chunk-Qi (0 turns that gate off). The chance of success (a fraction) is Evolution-Base-Success-Chance "
                    + "minus Evolution-Success-Chance-Loss-Per-Evolution per earlier evolution, never below Evolution-Min-Success-Chance. "
                    + "With Evolution-Demote-On-Fail a failure costs the beast one stage (or one realm, back to its peak).";
    private String EvolutionDesc = EvolutionDescDefault;

    /**
     * Beast art toggles. Owner commands and autonomous casting are separate flags, so either, both
     * or neither can be on.
     */
    private boolean BeastArtsEnabled = true;
    private boolean BeastArtsAutonomous = true;
    private boolean BeastArtsOwnerCommanded = true;
    /**
     * Distance in blocks, per the description, within which a non-player creature triggers
     * autonomous casting.
     */
    private float BeastArtsAutonomousRange = 8.0F;
    private String ArtsDescDefault =
            "Beast arts are the species' innate abilities, learned as the beast's realm reaches each art's UnlockRealm. "
                    + "With Beast-Arts-Owner-Commanded the owner calls them with /cultivation beast art --name <art>; with "
                    + "Beast-Arts-Autonomous a summoned beast casts a ready art on its own when a non-player creature is within "
                    + "Beast-Arts-Autonomous-Range blocks.";
    private String ArtsDesc = ArtsDescDefault;

    /**
     * Default species table. Both evolvesTo targets, Cultivation_Flame_Fox and
     * Cultivation_Moonfang_Wolf, are themselves entries here, so each chain stays inside this
     * table. The evolved forms and Bear_Grizzly have no evolvesTo. The withArts ids are lower-case
     * forms of the BeastArt constants used in Arts.
     */
    private BeastSpecies[] Species = {
            new BeastSpecies("Fox", "", BeastKind.GATHERER, DaoElement.FIRE, 0.4F, 0, 0.9F, 3.0F)
                    .withArts("ember_maw", "spirit_siphon").evolvesTo("Cultivation_Flame_Fox", 1),
            new BeastSpecies("Cultivation_Flame_Fox", "", BeastKind.GATHERER, DaoElement.FIRE, 0.0F, 1, 1.3F, 0.0F)
                    .withArts("ember_maw", "spirit_siphon", "beast_soul_howl"),
            new BeastSpecies("Wolf_Black", "", BeastKind.GUARDIAN, DaoElement.METAL, 0.3F, 0, 1.0F, 2.0F)
                    .withArts("rending_claw", "stone_hide").evolvesTo("Cultivation_Moonfang_Wolf", 2),
            new BeastSpecies("Cultivation_Moonfang_Wolf", "", BeastKind.GUARDIAN, DaoElement.METAL, 0.0F, 2, 1.5F, 0.0F)
                    .withArts("rending_claw", "stone_hide", "beast_soul_howl"),
            new BeastSpecies("Bear_Grizzly", "", BeastKind.GUARDIAN, DaoElement.EARTH, 0.2F, 1, 1.3F, 1.0F)
                    .withArts("rending_claw", "stone_hide", "beast_soul_howl")
    };
    /**
     * The description says species edits take effect only after a restart.
     */
    private String SpeciesDescDefault =
            "Each entry is one species, keyed by the NPC RoleId of its wild form. SummonRoleId is the role spawned when the beast "
                    + "is summoned (empty = RoleId). Kind is GUARDIAN or GATHERER (a Gatherer raises its owner's meditation qi draw), "
                    + "Element a Dao element name. TameChance is a fraction (0 = cannot be tamed), MinRealm the owner realm (ordinal, "
                    + "0 = Body Refinement) needed to tame or hatch it, Power the multiplier on the beast's damage, EggWeight its weight "
                    + "in an egg roll (0 = never hatches). Arts is a comma list of beast art ids. EvolvesTo names the RoleId of the next "
                    + "form, reached once the beast's realm is EvolveRealm. Species edits take effect after a restart.";
    private String SpeciesDesc = SpeciesDescDefault;

    /**
     * One default rule per BeastArt constant, taken from the enum, so these defaults follow any
     * change to those rules.
     */
    private BeastArtRule[] Arts = {
            BeastArt.EMBER_MAW.getDefaultRule(),
            BeastArt.RENDING_CLAW.getDefaultRule(),
            BeastArt.STONE_HIDE.getDefaultRule(),
            BeastArt.SPIRIT_SIPHON.getDefaultRule(),
            BeastArt.BEAST_SOUL_HOWL.getDefaultRule()
    };
    private String ArtRulesDescDefault =
            "Each entry is one beast art's rule. Id must match a beast art id. Enabled toggles just that art. UnlockRealm is the "
                    + "beast realm at which it is learned, CooldownSeconds its real-time cooldown, DamageType a DamageCause asset id "
                    + "for damaging arts (empty = physical). Params holds the art's numbers (radius, damage, duration, heal and so on).";
    private String ArtRulesDesc = ArtRulesDescDefault;

    /**
     * Backing field for the " " key; CODEC's getter writes a single space regardless of this
     * value.
     */
    private String Space = " ";

    public BeastConfig() {
    }

    // Resets name, version and descriptions to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        // Set by any of the seven checks below; each check runs, so all stale fields are reset in
        // one call.
        boolean hasUpdate = false;

        // Case-insensitive, so a name that differs only in letter case is kept and not counted as
        // a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }

        // The version is only raised, never lowered: a stored 3 against default 1 stays 3.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description is replaced whenever it differs from the default beyond letter case, so
        // user edits to these texts do not persist.
        if (!BeastsDesc.equalsIgnoreCase(BeastsDescDefault)) {
            hasUpdate = true;
            BeastsDesc = BeastsDescDefault;
        }

        if (!EvolutionDesc.equalsIgnoreCase(EvolutionDescDefault)) {
            hasUpdate = true;
            EvolutionDesc = EvolutionDescDefault;
        }

        if (!ArtsDesc.equalsIgnoreCase(ArtsDescDefault)) {
            hasUpdate = true;
            ArtsDesc = ArtsDescDefault;
        }

        if (!SpeciesDesc.equalsIgnoreCase(SpeciesDescDefault)) {
            hasUpdate = true;
            SpeciesDesc = SpeciesDescDefault;
        }

        if (!ArtRulesDesc.equalsIgnoreCase(ArtRulesDescDefault)) {
            hasUpdate = true;
            ArtRulesDesc = ArtRulesDescDefault;
        }

        return hasUpdate;
    }

    /**
     * Both getters return the field arrays themselves, so changes a caller makes to the elements
     * are seen by later readers of this config.
     */
    public BeastSpecies[] getBeastSpecies() { return Species; }
    public BeastArtRule[] getBeastArts() { return Arts; }

    public boolean isBeastsEnabled() { return BeastsEnabled; }
    public void setBeastsEnabled(boolean value) { BeastsEnabled = value; }
    public boolean isBeastRealmCappedByOwner() { return BeastRealmCappedByOwner; }
    public void setBeastRealmCappedByOwner(boolean value) { BeastRealmCappedByOwner = value; }
    public boolean isTameConsumeTalismanOnFailure() { return TameConsumeTalismanOnFailure; }
    public void setTameConsumeTalismanOnFailure(boolean value) { TameConsumeTalismanOnFailure = value; }
    public float getBeastXpPerQiItemPoint() { return BeastXpPerQiItemPoint; }
    public float getMeditationQiSharePercent() { return MeditationQiSharePercent; }
    /**
     * Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
     */
    public void setMeditationQiSharePercent(float value) { MeditationQiSharePercent = Math.max(0.0F, Math.min(100.0F, value)); }
    public boolean isMeditationShareTakenFromOwner() { return MeditationShareTakenFromOwner; }
    public void setMeditationShareTakenFromOwner(boolean value) { MeditationShareTakenFromOwner = value; }
    public float getGathererQiMultiplier() { return GathererQiMultiplier; }
    public boolean isBeastMountsEnabled() { return BeastMountsEnabled; }
    public void setBeastMountsEnabled(boolean value) { BeastMountsEnabled = value; }

    public boolean isBeastEvolutionEnabled() { return BeastEvolutionEnabled; }
    public void setBeastEvolutionEnabled(boolean value) { BeastEvolutionEnabled = value; }
    public float getEvolutionQiCost() { return EvolutionQiCost; }
    /**
     * The cost, duration and min-chunk setters below floor at 0 but set no upper bound.
     */
    public void setEvolutionQiCost(float value) { EvolutionQiCost = Math.max(0.0F, value); }
    public float getEvolutionQiCostPerEvolution() { return EvolutionQiCostPerEvolution; }
    public void setEvolutionQiCostPerEvolution(float value) { EvolutionQiCostPerEvolution = Math.max(0.0F, value); }
    public float getEvolutionDurationSeconds() { return EvolutionDurationSeconds; }
    public void setEvolutionDurationSeconds(float value) { EvolutionDurationSeconds = Math.max(0.0F, value); }
    public float getEvolutionMinChunkQi() { return EvolutionMinChunkQi; }
    public void setEvolutionMinChunkQi(float value) { EvolutionMinChunkQi = Math.max(0.0F, value); }
    public float getEvolutionBaseSuccessChance() { return EvolutionBaseSuccessChance; }
    /**
     * Clamped to the 0..1 fraction range used for chances: 1.2 becomes 1.0.
     */
    public void setEvolutionBaseSuccessChance(float value) { EvolutionBaseSuccessChance = Math.max(0.0F, Math.min(1.0F, value)); }
    public float getEvolutionSuccessChanceLossPerEvolution() { return EvolutionSuccessChanceLossPerEvolution; }
    public void setEvolutionSuccessChanceLossPerEvolution(float value) { EvolutionSuccessChanceLossPerEvolution = Math.max(0.0F, value); }
    public float getEvolutionMinSuccessChance() { return EvolutionMinSuccessChance; }
    /**
     * Same 0..1 clamp as the base chance. Nothing here keeps the minimum at or below the base.
     */
    public void setEvolutionMinSuccessChance(float value) { EvolutionMinSuccessChance = Math.max(0.0F, Math.min(1.0F, value)); }
    public boolean isEvolutionDemoteOnFail() { return EvolutionDemoteOnFail; }
    public void setEvolutionDemoteOnFail(boolean value) { EvolutionDemoteOnFail = value; }

    public boolean isBeastArtsEnabled() { return BeastArtsEnabled; }
    public void setBeastArtsEnabled(boolean value) { BeastArtsEnabled = value; }
    public boolean isBeastArtsAutonomous() { return BeastArtsAutonomous; }
    public void setBeastArtsAutonomous(boolean value) { BeastArtsAutonomous = value; }
    public boolean isBeastArtsOwnerCommanded() { return BeastArtsOwnerCommanded; }
    public void setBeastArtsOwnerCommanded(boolean value) { BeastArtsOwnerCommanded = value; }
    public float getBeastArtsAutonomousRange() { return BeastArtsAutonomousRange; }
    /**
     * A negative range is floored to 0.
     */
    public void setBeastArtsAutonomousRange(float value) { BeastArtsAutonomousRange = Math.max(0.0F, value); }
}
