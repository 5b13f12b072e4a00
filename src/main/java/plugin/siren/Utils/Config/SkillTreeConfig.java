/*
 * Holds the skill-tree settings that a BuilderCodec reads from and writes back to a config file:
 * points per sub-stage advancement, points per realm breakthrough, a percent cap for Qi cost
 * reduction, and whether respec is allowed. Each setting sits next to a description string so the
 * file explains itself. After decoding, ifConfigUpdate restores the canonical name, raises an
 * older version and rewrites the four descriptions to the built-in text, reporting whether
 * anything changed. The tunable values themselves are read and written only through the getters
 * and setters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SkillTreeConfig
{

     /**
      * Each append pairs a file key with a setter used while decoding and a getter used while
      * encoding. The entry keyed by a single space always encodes the literal " " whatever was
      * read, so the written file carries a near-blank spacer entry between the header keys and the
      * settings.
      */
     public static final BuilderCodec<SkillTreeConfig> CODEC = BuilderCodec.builder(SkillTreeConfig.class, SkillTreeConfig::new)
               .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
               .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()

               .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Points-Per-Advancement", Codec.INTEGER), (config, value) -> config.PointsPerAdvancement = value, config -> config.PointsPerAdvancement).add()
               .append(new KeyedCodec<>("Description-Points-Per-Advancement", Codec.STRING), (config, value) -> config.PointsPerAdvancementDesc = value, config -> config.PointsPerAdvancementDesc).add()

               .append(new KeyedCodec<>("Points-Per-Breakthrough", Codec.INTEGER), (config, value) -> config.PointsPerBreakthrough = value, config -> config.PointsPerBreakthrough).add()
               .append(new KeyedCodec<>("Description-Points-Per-Breakthrough", Codec.STRING), (config, value) -> config.PointsPerBreakthroughDesc = value, config -> config.PointsPerBreakthroughDesc).add()

               .append(new KeyedCodec<>("Qi-Cost-Reduction-Cap-Percent", Codec.FLOAT), (config, value) -> config.QiCostReductionCapPercent = value, config -> config.QiCostReductionCapPercent).add()
               .append(new KeyedCodec<>("Description-Qi-Cost-Reduction-Cap", Codec.STRING), (config, value) -> config.QiCostReductionCapDesc = value, config -> config.QiCostReductionCapDesc).add()

               .append(new KeyedCodec<>("Respec-Enabled", Codec.BOOLEAN), (config, value) -> config.RespecEnabled = value, config -> config.RespecEnabled).add()
               .append(new KeyedCodec<>("Description-Respec-Enabled", Codec.STRING), (config, value) -> config.RespecEnabledDesc = value, config -> config.RespecEnabledDesc).add()
               .build();

     private String ConfigNameDefault = "Skill Tree Config";
     private String ConfigName = ConfigNameDefault;
     private final int ConfigVersionDefault = 2;
     private int ConfigVersion = ConfigVersionDefault;

     private int PointsPerAdvancement = 1;
     /**
      * Each description default is the canonical text; ifConfigUpdate replaces a stored
      * description with it whenever the two differ other than in letter case, so hand edits to a
      * description do not survive a check.
      */
     private String PointsPerAdvancementDescDefault = "Skill points granted every time a player completes a regular sub-stage "
               + "advancement (not a realm breakthrough - see Points-Per-Breakthrough for that).";
     private String PointsPerAdvancementDesc = PointsPerAdvancementDescDefault;

     private int PointsPerBreakthrough = 2;
     private String PointsPerBreakthroughDescDefault = "Extra skill points granted, on top of Points-Per-Advancement, when a player breaks "
               + "through into a new realm (Peak -> the next realm's Early-Stage).";
     private String PointsPerBreakthroughDesc = PointsPerBreakthroughDescDefault;

     private float QiCostReductionCapPercent = 40f;
     private String QiCostReductionCapDescDefault = "The tier-8 Qi Cost Reduction skill stat is clamped to this total percent, no "
               + "matter how many capstones grant it - keeps rank-up Qi requirements from collapsing.";
     private String QiCostReductionCapDesc = QiCostReductionCapDescDefault;

     private boolean RespecEnabled = true;
     private String RespecEnabledDescDefault = "If true, players can run /cultivation respec to clear their entire skill tree and get "
               + "every spent point refunded. Set false to make skill choices permanent (admins can still grant extra points).";
     private String RespecEnabledDesc = RespecEnabledDescDefault;

     /**
      * Receives whatever the spacer key decodes to; nothing in this class reads it.
      */
     private String Space = " ";

     /**
      * Refreshes only the self-describing parts of a loaded file and leaves the tunable values
      * untouched. Each check is independent, so one pass repairs every stale entry and the flag
      * ends true if any one was. Example: a file read with ConfigVersion 1 and an edited
      * Description-Respec-Enabled comes back with version 2 and the default text, returning true;
      * a file with version 5 and matching text returns false and keeps 5.
      */
     public boolean ifConfigUpdate()
     {
          boolean configUpdated = false;

          // The comparison ignores case, so a name that differs only in capitalisation stays as
          // stored and is not counted as a change.
          if (!ConfigName.equalsIgnoreCase(ConfigNameDefault))
          {
               configUpdated = true;
               ConfigName = ConfigNameDefault;
          }
          // The version only moves up; a stored value above the default is never lowered.
          if (ConfigVersionDefault > ConfigVersion)
          {
               configUpdated = true;
               ConfigVersion = ConfigVersionDefault;
          }

          if (!PointsPerAdvancementDesc.equalsIgnoreCase(PointsPerAdvancementDescDefault))
          {
               configUpdated = true;
               PointsPerAdvancementDesc = PointsPerAdvancementDescDefault;
          }

          if (!PointsPerBreakthroughDesc.equalsIgnoreCase(PointsPerBreakthroughDescDefault))
          {
               configUpdated = true;
               PointsPerBreakthroughDesc = PointsPerBreakthroughDescDefault;
          }

          if (!QiCostReductionCapDesc.equalsIgnoreCase(QiCostReductionCapDescDefault))
          {
               configUpdated = true;
               QiCostReductionCapDesc = QiCostReductionCapDescDefault;
          }

          if (!RespecEnabledDesc.equalsIgnoreCase(RespecEnabledDescDefault))
          {
               configUpdated = true;
               RespecEnabledDesc = RespecEnabledDescDefault;
          }

          return configUpdated;
     }

     /**
      * Only the four tunable values have accessors; the name, version and descriptions are changed
      * only by the codec and ifConfigUpdate.
      */
     public int getPointsPerAdvancement() { return PointsPerAdvancement; }
     public void setPointsPerAdvancement(int value) { PointsPerAdvancement = value; }
     public int getPointsPerBreakthrough() { return PointsPerBreakthrough; }
     public void setPointsPerBreakthrough(int value) { PointsPerBreakthrough = value; }
     public float getQiCostReductionCapPercent() { return QiCostReductionCapPercent; }
     public void setQiCostReductionCapPercent(float value) { QiCostReductionCapPercent = value; }
     public boolean isRespecEnabled() { return RespecEnabled; }
     public void setRespecEnabled(boolean value) { RespecEnabled = value; }
}
