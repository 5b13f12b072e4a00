/*
 * Keeps the race-system settings that CODEC reads from and writes back to a config file, chiefly
 * whether an admin setting a player's race skips that race's realm requirement. CODEC assigns each
 * loaded value straight to its field. ifConfigUpdate then restores the fixed name and description
 * and raises the version if it is behind, but leaves the bypass flag as loaded.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RaceSystemConfig
{

     /**
      * Each append pairs a key with a setter used on decode and a getter used on encode. The blank
      * key gives the file a spacer entry: whatever it decodes is dropped into Space, and its
      * getter always writes a single space.
      */
     public static final BuilderCodec<RaceSystemConfig> CODEC = BuilderCodec.builder(RaceSystemConfig.class, RaceSystemConfig::new)
               .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
               .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()

               .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

               .append(new KeyedCodec<>("Race-Admin-Bypasses-Realm-Gate", Codec.BOOLEAN), (config, value) -> config.RaceAdminBypassesRealmGate = value, config -> config.RaceAdminBypassesRealmGate).add()
               .append(new KeyedCodec<>("Description-Race-Admin-Bypasses-Realm-Gate", Codec.STRING), (config, value) -> config.RaceAdminBypassesRealmGateDesc = value, config -> config.RaceAdminBypassesRealmGateDesc).add()
               .build();

     /**
      * This is not a CODEC key, so it always holds the built-in name that ifConfigUpdate compares
      * against.
      */
     private String ConfigNameDefault = "Race System Config";
     private String ConfigName = ConfigNameDefault;
     private final int ConfigVersionDefault = 1;
     private int ConfigVersion = ConfigVersionDefault;

     /**
      * This is the only setting here that ifConfigUpdate leaves alone, so a value loaded from the
      * file persists.
      */
     private boolean RaceAdminBypassesRealmGate = true;
     private String RaceAdminBypassesRealmGateDescDefault = "If true, an admin setting a player's race (/cultivation admin setrace or the "
               + "admin panel) ignores the race's Unlock-Realm. If false, the player must already have reached that realm, "
               + "exactly as when choosing a race on the race page. Each race's stats live in Race/<Name>.json.";
     private String RaceAdminBypassesRealmGateDesc = RaceAdminBypassesRealmGateDescDefault;

     private String Space = " ";

     /**
      * ConfigName and RaceAdminBypassesRealmGateDesc must be non-null here, because
      * equalsIgnoreCase is called on them.
      */
     public boolean ifConfigUpdate()
     {
          boolean configUpdated = false;

          // The check ignores case, so a name that differs only in letter case is kept and does
          // not count as an update.
          if (!ConfigName.equalsIgnoreCase(ConfigNameDefault))
          {
               configUpdated = true;
               ConfigName = ConfigNameDefault;
          }
          // The version only ever rises: a stored 0 becomes 1 and flags an update, while a stored
          // 3 stays 3 and flags nothing.
          if (ConfigVersionDefault > ConfigVersion)
          {
               configUpdated = true;
               ConfigVersion = ConfigVersionDefault;
          }

          // Any change to the description beyond letter case is overwritten, so edits to this text
          // never survive a sync.
          if (!RaceAdminBypassesRealmGateDesc.equalsIgnoreCase(RaceAdminBypassesRealmGateDescDefault))
          {
               configUpdated = true;
               RaceAdminBypassesRealmGateDesc = RaceAdminBypassesRealmGateDescDefault;
          }

          return configUpdated;
     }

     public boolean isRaceAdminBypassesRealmGate() { return RaceAdminBypassesRealmGate; }
     public void setRaceAdminBypassesRealmGate(boolean value) { RaceAdminBypassesRealmGate = value; }
}
