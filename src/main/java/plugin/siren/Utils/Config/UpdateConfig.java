/*
 * Holds the update-check settings, which CODEC reads from and writes to their own config file.
 * Every field starts at its default, and CODEC's setters replace those values with whatever the
 * file holds. ifConfigUpdate puts the name, the version and the description text back to their
 * defaults, and its boolean result tells the caller whether anything changed. Values a player can
 * edit go through plain getters and setters, and the interval is clamped when it is read rather
 * than when it is stored.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for the update check, kept in their own config file.
 */
public class UpdateConfig {
    /**
     * Each key maps to one field, except the key " ", which always encodes as a single space no
     * matter what was decoded into Space.
     */
    public static final BuilderCodec<UpdateConfig> CODEC = BuilderCodec.builder(UpdateConfig.class,
                    UpdateConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (u, s) -> u.ConfigName = s, u -> u.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (u, i) -> u.ConfigVersion = i, u -> u.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (u, s) -> u.Space = s, u -> " ")
            .add()
            .append(new KeyedCodec<>("Update-Check-Enabled", Codec.BOOLEAN),
                    (u, b) -> u.UpdateCheckEnabled = b, u -> u.UpdateCheckEnabled)
            .add()
            .append(new KeyedCodec<>("Announce-Updates-To-Admins", Codec.BOOLEAN),
                    (u, b) -> u.AnnounceUpdatesToAdmins = b, u -> u.AnnounceUpdatesToAdmins)
            .add()
            .append(new KeyedCodec<>("Update-Check-Interval-Hours", Codec.INTEGER),
                    (u, i) -> u.UpdateCheckIntervalHours = i, u -> u.UpdateCheckIntervalHours)
            .add()
            .append(new KeyedCodec<>("Update-Check-Desc", Codec.STRING),
                    (u, s) -> u.UpdateCheckDesc = s, u -> u.UpdateCheckDesc)
            .add()
            .build();

    /**
     * The defaults are kept in their own fields so ifConfigUpdate can compare the loaded values
     * against them.
     */
    private String ConfigNameDefault = "Update Config";
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;

    private boolean UpdateCheckEnabled = true;
    private boolean AnnounceUpdatesToAdmins = true;
    /**
     * Raw value as loaded or set; getUpdateCheckIntervalHours clamps it on every read.
     */
    private int UpdateCheckIntervalHours = 6;

    /**
     * Description text written into the file. ifConfigUpdate restores it whenever the stored text
     * differs from it, ignoring case.
     */
    private String UpdateCheckDescDefault =
            "Update-Check-Enabled lets Cultivation - and any installed addon that registered "
                    + "with it, such as Jade Slip or Soul Rings - fetch a small JSON file from "
                    + "updates.example naming the current version of each. Nothing about your "
                    + "server is sent: it is a plain GET of a static file, made on a "
                    + "background thread, and a failure of any kind is treated as 'no update' "
                    + "rather than reported. Switch it off and no request is ever made. "
                    + "Announce-Updates-To-Admins controls only whether the result reaches "
                    + "anyone in game - with it off the check still runs and still writes a "
                    + "line to the console at startup, but nobody is messaged on join. The "
                    + "message goes to players holding cultivation.admin, once each per "
                    + "session, and names every mod that is behind at once rather than "
                    + "sending one message per mod. A mod whose installed version is listed "
                    + "in its own manifest's 'ignore' array is never announced, which is how "
                    + "a version that should stay where it is gets spared. Both switches "
                    + "take effect as soon as they are saved, including from the in-game "
                    + "admin menu. Update-Check-Interval-Hours is how long between re-checks; "
                    + "it is clamped to between 1 and 168 hours (a week), the first check "
                    + "runs shortly after startup regardless, and unlike the two switches a "
                    + "change to it applies from the next restart.";
    private String UpdateCheckDesc = this.UpdateCheckDescDefault;
    private String Space = " ";

    /**
     * Returns true when at least one of the three checks below reset a field. For example, a file
     * holding ConfigVersion 0 is raised to 1 and the call returns true, while a name of "update
     * config" passes unchanged because the comparison ignores case.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            updated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // The version is only ever raised, so a file whose version is above the default keeps its
        // own number.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            updated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.UpdateCheckDesc.equalsIgnoreCase(this.UpdateCheckDescDefault)) {
            updated = true;
            this.UpdateCheckDesc = this.UpdateCheckDescDefault;
        }

        return updated;
    }

    public boolean isUpdateCheckEnabled() { return UpdateCheckEnabled; }
    public void setUpdateCheckEnabled(boolean value) { this.UpdateCheckEnabled = value; }

    public boolean isAnnounceUpdatesToAdmins() { return AnnounceUpdatesToAdmins; }
    public void setAnnounceUpdatesToAdmins(boolean value) { this.AnnounceUpdatesToAdmins = value; }

    /**
     * Keeps the result between 1 and 168 hours: 0 reads as 1, 500 reads as 168, and 6 reads as 6.
     */
    public int getUpdateCheckIntervalHours() { return Math.max(1, Math.min(168, UpdateCheckIntervalHours)); }
    /**
     * Stores the value without clamping; the clamp is applied only by the getter.
     */
    public void setUpdateCheckIntervalHours(int value) { this.UpdateCheckIntervalHours = value; }
}
