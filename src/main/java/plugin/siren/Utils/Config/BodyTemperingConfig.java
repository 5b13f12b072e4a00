/*
 * Holds the body-tempering settings and maps each one to a key in a config document through one
 * codec. Every field starts at its declared default, the codec's setters replace the values it
 * reads, and its getters write the current values back under the same keys. After loading,
 * ifConfigUpdate restores the fixed name, raises an older version number and resets the four
 * description texts, returning whether it changed anything. The getters expose only the tunable
 * values, and nothing in this class bounds them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BodyTemperingConfig
{

     /**
      * Each append pairs a key with a setter used on decode and a getter used on encode. The
      * all-space keys are spacers: each has one more space than the last so the keys stay
      * distinct, all decode into Space, and all encode a literal single space.
      */
     public static final BuilderCodec<BodyTemperingConfig> CODEC = BuilderCodec.builder(BodyTemperingConfig.class, BodyTemperingConfig::new)
               .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
               .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()

               .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Body-Tempering-Enabled", Codec.BOOLEAN), (config, value) -> config.BodyTemperingEnabled = value, config -> config.BodyTemperingEnabled).add()
               .append(new KeyedCodec<>("Description-Body-Tempering-Enabled", Codec.STRING), (config, value) -> config.EnabledDesc = value, config -> config.EnabledDesc).add()

               .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Body-Tempering-Max-Level", Codec.INTEGER), (config, value) -> config.MaxLevel = value, config -> config.MaxLevel).add()
               .append(new KeyedCodec<>("Body-Tempering-Base-Xp-Requirement", Codec.FLOAT), (config, value) -> config.BaseXpRequirement = value, config -> config.BaseXpRequirement).add()
               .append(new KeyedCodec<>("Body-Tempering-Xp-Growth-Rate", Codec.FLOAT), (config, value) -> config.XpGrowthRate = value, config -> config.XpGrowthRate).add()
               .append(new KeyedCodec<>("Description-Body-Tempering-Xp-Curve", Codec.STRING), (config, value) -> config.XpCurveDesc = value, config -> config.XpCurveDesc).add()

               .append(new KeyedCodec<>("   ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Body-Tempering-Xp-Per-Damage-Taken", Codec.FLOAT), (config, value) -> config.XpPerDamageTaken = value, config -> config.XpPerDamageTaken).add()
               .append(new KeyedCodec<>("Body-Tempering-Armored-Xp-Multiplier", Codec.FLOAT), (config, value) -> config.ArmoredXpMultiplier = value, config -> config.ArmoredXpMultiplier).add()
               .append(new KeyedCodec<>("Description-Body-Tempering-Xp", Codec.STRING), (config, value) -> config.XpDesc = value, config -> config.XpDesc).add()

               .append(new KeyedCodec<>("    ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Body-Tempering-Reduction-Percent-At-Max-Level", Codec.FLOAT), (config, value) -> config.ReductionPercentAtMaxLevel = value, config -> config.ReductionPercentAtMaxLevel).add()
               .append(new KeyedCodec<>("Body-Tempering-Armored-Reduction-Multiplier", Codec.FLOAT), (config, value) -> config.ArmoredReductionMultiplier = value, config -> config.ArmoredReductionMultiplier).add()
               .append(new KeyedCodec<>("Description-Body-Tempering-Reduction", Codec.STRING), (config, value) -> config.ReductionDesc = value, config -> config.ReductionDesc).add()
               .build();

     /**
      * ifConfigUpdate compares ConfigName with this value ignoring letter case, so any other name
      * read from the file is put back to this one.
      */
     private String ConfigNameDefault = "Body Tempering Config";
     private String ConfigName = ConfigNameDefault;
     /**
      * Raising this makes every stored file with a lower ConfigVersion report an update; a file
      * with a higher number keeps it.
      */
     private final int ConfigVersionDefault = 1;
     private int ConfigVersion = ConfigVersionDefault;

     private boolean BodyTemperingEnabled = true;
     /**
      * ifConfigUpdate writes the description defaults back over the loaded text. Editing a Default
      * string here is how existing files get new wording, and hand edits to a description key do
      * not last.
      */
     private String EnabledDescDefault = "If false, body tempering is off entirely: no XP from damage taken, no damage reduction, "
               + "and the tempering section of the overview page is hidden. Levels already earned are kept.";
     private String EnabledDesc = EnabledDescDefault;

     private int MaxLevel = 30;
     private float BaseXpRequirement = 40f;
     private float XpGrowthRate = 1.12f;
     /**
      * By this formula with the defaults, level 1 to 2 takes 40 XP, level 2 to 3 takes 40 × 1.12 =
      * 44.8, and level 29 to 30 takes 40 × 1.12^28, about 955.
      */
     private String XpCurveDescDefault = "Tempering levels run from 1 to Body-Tempering-Max-Level. Reaching the next level from "
               + "level L takes Body-Tempering-Base-Xp-Requirement x Body-Tempering-Xp-Growth-Rate^(L-1) XP. At max level XP stops accumulating.";
     private String XpCurveDesc = XpCurveDescDefault;

     private float XpPerDamageTaken = 1.0f;
     private float ArmoredXpMultiplier = 0.25f;
     /**
      * By this text with the defaults, a 20-damage hit gives 20 XP bare and 20 × 0.25 = 5 XP with
      * every slot filled; half the slots filled gives a rate of 0.625, so 12.5 XP.
      */
     private String XpDescDefault = "Each hit taken grants damage x Body-Tempering-Xp-Per-Damage-Taken XP (after every reduction). "
               + "Armour shields the body from the blows that temper it: the XP rate falls linearly from 1 when bare to "
               + "Body-Tempering-Armored-Xp-Multiplier when every armour slot is filled.";
     private String XpDesc = XpDescDefault;

     private float ReductionPercentAtMaxLevel = 25f;
     private float ArmoredReductionMultiplier = 0.5f;
     /**
      * By this text with the defaults, level 30 gives 25% and level 16 gives 25 × 15/29, about
      * 12.9%; with every armour slot filled those drop to 12.5% and about 6.5%.
      */
     private String ReductionDescDefault = "The tempered body reduces incoming damage by a percent that grows linearly from 0% at "
               + "level 1 to Body-Tempering-Reduction-Percent-At-Max-Level at max level. It guards what armour does not cover: "
               + "the reduction is scaled down linearly to Body-Tempering-Armored-Reduction-Multiplier of itself when every "
               + "armour slot is filled. With Endless Leveling installed and its protection handoff on, the reduction is published "
               + "to Endless Leveling as defense instead of being applied here.";
     private String ReductionDesc = ReductionDescDefault;

     /**
      * Takes the decoded value of every spacer key; encoding never reads it, because each spacer
      * getter returns a literal space.
      */
     private String Space = " ";

     /**
      * Returns true if at least one field was overwritten. Tunable values and the enabled flag are
      * never touched, so values set in the file survive the update.
      */
     public boolean ifConfigUpdate()
     {
          boolean configUpdated = false;

          // The comparison ignores letter case, so a name that differs only in case stays as read
          // and does not count as a change.
          if (!ConfigName.equalsIgnoreCase(ConfigNameDefault))
          {
               configUpdated = true;
               ConfigName = ConfigNameDefault;
          }
          // Only raises the version: a stored 0 becomes 1 and reports an update, while a stored 2
          // stays 2.
          if (ConfigVersionDefault > ConfigVersion)
          {
               configUpdated = true;
               ConfigVersion = ConfigVersionDefault;
          }

          // Each description check works the same way. Any difference beyond letter case replaces
          // the stored text with the default and marks the config as updated.
          if (!EnabledDesc.equalsIgnoreCase(EnabledDescDefault))
          {
               configUpdated = true;
               EnabledDesc = EnabledDescDefault;
          }

          if (!XpCurveDesc.equalsIgnoreCase(XpCurveDescDefault))
          {
               configUpdated = true;
               XpCurveDesc = XpCurveDescDefault;
          }

          if (!XpDesc.equalsIgnoreCase(XpDescDefault))
          {
               configUpdated = true;
               XpDesc = XpDescDefault;
          }

          if (!ReductionDesc.equalsIgnoreCase(ReductionDescDefault))
          {
               configUpdated = true;
               ReductionDesc = ReductionDescDefault;
          }

          return configUpdated;
     }

     public boolean isBodyTemperingEnabled() { return BodyTemperingEnabled; }
     public int getMaxLevel() { return MaxLevel; }
     public float getBaseXpRequirement() { return BaseXpRequirement; }
     public float getXpGrowthRate() { return XpGrowthRate; }
     public float getXpPerDamageTaken() { return XpPerDamageTaken; }
     public float getArmoredXpMultiplier() { return ArmoredXpMultiplier; }
     public float getReductionPercentAtMaxLevel() { return ReductionPercentAtMaxLevel; }
     public float getArmoredReductionMultiplier() { return ArmoredReductionMultiplier; }
}
