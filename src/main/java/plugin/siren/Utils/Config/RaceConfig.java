/*
 * Holds one race's stats and maps them through a codec made per race by codec(defaults), so each
 * race file decodes on top of human(), demon() or deity() rather than on shared defaults. Those
 * factories supply the default numbers, since the fields have no initial values apart from Space
 * and there is no no-argument constructor. The stats description is fixed text that is written out
 * but never read back, while the race description and unlock realm stay editable.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.Supplier;

/**
 * One race's stats, from its own Race/&lt;Name&gt;.json. Each file is decoded over that race's own defaults
 * ({@link #human()}, {@link #demon()}, {@link #deity()}), so there is one codec per race: {@link #codec}.
 */
public class RaceConfig
{

     /**
      * Builds a new codec on every call, so a caller that decodes repeatedly should keep the
      * result; the supplier, such as RaceConfig::demon, gives the object each decode starts from.
      */
     public static BuilderCodec<RaceConfig> codec(Supplier<RaceConfig> defaults)
     {
          // Description-Race-Stats has a setter that discards the value and a getter that always
          // returns STATS_DESC, so the file always shows the current text and edits to it are lost
          // on load; the spacers work the same way through Space.
          return BuilderCodec.builder(RaceConfig.class, defaults)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

                    .append(new KeyedCodec<>("Race-Description", Codec.STRING), (config, value) -> config.Description = value, config -> config.Description).add()
                    .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (config, value) -> config.UnlockRealm = value, config -> config.UnlockRealm).add()

                    .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

                    .append(new KeyedCodec<>("Health-Bonus-Percent", Codec.FLOAT), (config, value) -> config.HealthBonusPercent = value, config -> config.HealthBonusPercent).add()
                    .append(new KeyedCodec<>("Damage-Bonus-Percent", Codec.FLOAT), (config, value) -> config.DamageBonusPercent = value, config -> config.DamageBonusPercent).add()
                    .append(new KeyedCodec<>("Qi-Gain-Rate-Percent-Bonus", Codec.FLOAT), (config, value) -> config.QiGainRatePercentBonus = value, config -> config.QiGainRatePercentBonus).add()
                    .append(new KeyedCodec<>("Breakthrough-Duration-Percent-Reduction", Codec.FLOAT), (config, value) -> config.BreakthroughDurationPercentReduction = value, config -> config.BreakthroughDurationPercentReduction).add()
                    .append(new KeyedCodec<>("Qi-Alignment-Yin-Bias-Percent", Codec.FLOAT), (config, value) -> config.QiAlignmentYinBiasPercent = value, config -> config.QiAlignmentYinBiasPercent).add()
                    .append(new KeyedCodec<>("Description-Race-Stats", Codec.STRING), (config, value) -> { }, config -> STATS_DESC).add()
                    .build();
     }

     /**
      * On this scale, Demon's health bonus of 15 means +15%, and Deity's yin bias of -10 leans the
      * shift 10% toward yang.
      */
     private static final String STATS_DESC = "Percents: 10 means +10%, negative values are penalties. Health and damage scale the "
               + "cultivator's own health and damage bonus; Qi-Gain-Rate-Percent-Bonus scales Qi gathered; "
               + "Breakthrough-Duration-Percent-Reduction shortens breakthrough and advancement rituals; "
               + "Qi-Alignment-Yin-Bias-Percent leans partnered cultivation's yin-yang shift toward yin (negative: yang). "
               + "Unlock-Realm is the realm (e.g. QI_CONDENSATION) a cultivator must reach before choosing this race.";

     /** Adaptable mortals: no combat edge, a steadier mind. */
     public static RaceConfig human()
     {
          // After the realm, the arguments are, in order, health, damage, qi gain, breakthrough
          // reduction and yin bias, so Human gets 10% faster qi gain and 10% shorter rituals with
          // no change to health or damage.
          return new RaceConfig("Human Race Config",
                    "Adaptable mortals. Their steady minds gather Qi a little faster and pass through rituals more swiftly.",
                    "BODY_REFINEMENT", 0f, 0f, 10f, 10f, 0f);
     }

     /** Fierce and hardy, slow to gather Qi, leaning yin. */
     public static RaceConfig demon()
     {
          // Demon gets +15% health and damage, -5% qi gain, no ritual speed-up and a 10% lean
          // toward yin, and is unlocked at QI_CONDENSATION.
          return new RaceConfig("Demon Race Config",
                    "Fierce and hardy. Demons strike harder and endure more, but their turbulent Qi gathers slowly.",
                    "QI_CONDENSATION", 15f, 15f, -5f, 0f, 10f);
     }

     /** Heaven-touched, quick to gather Qi, leaning yang. */
     public static RaceConfig deity()
     {
          // Deity gets +10% health, +5% damage, +20% qi gain, 15% shorter rituals and a 10% lean
          // toward yang, and is unlocked at FOUNDATION_ESTABLISHMENT.
          return new RaceConfig("Deity Race Config",
                    "Heaven-touched. Deities draw Qi freely and break through quickly, with a sturdier frame than mortals.",
                    "FOUNDATION_ESTABLISHMENT", 10f, 5f, 20f, 15f, -10f);
     }

     /**
      * Only Space has an initial value and the others come from the constructor; ConfigName exists
      * for the file only and has no getter.
      */
     private String ConfigName;
     private String Description;
     private String UnlockRealm;
     private float HealthBonusPercent;
     private float DamageBonusPercent;
     private float QiGainRatePercentBonus;
     private float BreakthroughDurationPercentReduction;
     private float QiAlignmentYinBiasPercent;
     private String Space = " ";

     /**
      * The parameter order matches the factories' positional floats, so swapping two parameters
      * would swap those stats in every default without any error.
      */
     public RaceConfig(String configName, String description, String unlockRealm, float healthBonusPercent,
                        float damageBonusPercent, float qiGainRatePercentBonus,
                        float breakthroughDurationPercentReduction, float qiAlignmentYinBiasPercent)
     {
          ConfigName = configName;
          Description = description;
          UnlockRealm = unlockRealm;
          HealthBonusPercent = healthBonusPercent;
          DamageBonusPercent = damageBonusPercent;
          QiGainRatePercentBonus = qiGainRatePercentBonus;
          BreakthroughDurationPercentReduction = breakthroughDurationPercentReduction;
          QiAlignmentYinBiasPercent = qiAlignmentYinBiasPercent;
     }

     /**
      * The race description is read back from the file, unlike the stats text, so an edited
      * description is kept.
      */
     public String getDescription() { return Description; }
     /** A {@code CultivationRealm} name, e.g. "QI_CONDENSATION". */
     public String getUnlockRealm() { return UnlockRealm; }
     /**
      * Returned as stored with no clamping, so a value such as -150 reaches callers unchanged.
      */
     public float getHealthBonusPercent() { return HealthBonusPercent; }
     public float getDamageBonusPercent() { return DamageBonusPercent; }
     public float getQiGainRatePercentBonus() { return QiGainRatePercentBonus; }
     public float getBreakthroughDurationPercentReduction() { return BreakthroughDurationPercentReduction; }
     public float getQiAlignmentYinBiasPercent() { return QiAlignmentYinBiasPercent; }
}
