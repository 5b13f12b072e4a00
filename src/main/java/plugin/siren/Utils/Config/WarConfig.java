/*
 * Holds the tunable settings for sect sieges: whether wars are on, whether the defender must be
 * online, and the siege window, hold time, defender grace and cooldown. CODEC maps each field to a
 * hyphenated key for storage. ifConfigUpdate puts the name, version and description text back to
 * this code's defaults and reports whether it changed any of them. The four duration getters clamp
 * negative stored values to zero, so readers never see a negative time.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class WarConfig {

    /**
     * Besides the settings, the codec stores ConfigName, ConfigVersion and a key made of a single
     * space. For that key the encoder always writes " ", whatever was decoded into Space. The
     * description text is also written out, so the stored file carries an explanation of each key.
     */
    public static final BuilderCodec<WarConfig> CODEC = BuilderCodec.builder(WarConfig.class, WarConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, v -> v.ConfigName).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, v -> v.ConfigVersion).add()

            .append(new KeyedCodec<String>(" ", Codec.STRING), (o, v) -> o.Space = v, v -> " ").add()
            .append(new KeyedCodec<Boolean>("Wars-Enabled", Codec.BOOLEAN), (o, v) -> o.WarsEnabled = v, v -> v.WarsEnabled).add()
            .append(new KeyedCodec<Boolean>("War-Requires-Defender-Online", Codec.BOOLEAN), (o, v) -> o.WarRequiresDefenderOnline = v, v -> v.WarRequiresDefenderOnline).add()
            .append(new KeyedCodec<Float>("War-Window-Seconds", Codec.FLOAT), (o, v) -> o.WarWindowSeconds = v, v -> v.WarWindowSeconds).add()
            .append(new KeyedCodec<Float>("War-Required-Hold-Seconds", Codec.FLOAT), (o, v) -> o.WarRequiredHoldSeconds = v, v -> v.WarRequiredHoldSeconds).add()
            .append(new KeyedCodec<Float>("War-Defender-Grace-Seconds", Codec.FLOAT), (o, v) -> o.WarDefenderGraceSeconds = v, v -> v.WarDefenderGraceSeconds).add()
            .append(new KeyedCodec<Float>("War-Cooldown-Hours", Codec.FLOAT), (o, v) -> o.WarCooldownHours = v, v -> v.WarCooldownHours).add()

            .append(new KeyedCodec<String>("Description-Wars", Codec.STRING), (o, v) -> o.WarsDesc = v, v -> v.WarsDesc).add()
            .build();

    /**
     * ConfigName, ConfigVersion and WarsDesc each start from a matching default field, which
     * ifConfigUpdate compares against and restores.
     */
    private String ConfigNameDefault = "War Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean WarsEnabled = true;
    private boolean WarRequiresDefenderOnline = true;
    /**
     * The defaults give a 1800-second (30-minute) window in which attackers must gather 300
     * seconds of hold time, a 10-second defender grace period and a 24-hour cooldown.
     */
    private float WarWindowSeconds = 1800.0F;
    private float WarRequiredHoldSeconds = 300.0F;
    private float WarDefenderGraceSeconds = 10.0F;
    private float WarCooldownHours = 24.0F;

    /**
     * ifConfigUpdate rewrites this text over any edited copy, so changes made to it in the stored
     * file do not last past the next update check.
     */
    private String WarsDescDefault = "Sect wars: a sect leader declares a siege on another sect's hall with /sect war --sect <name> "
            + "(only when the defender has a hall and, with War-Requires-Defender-Online, a member online). The attackers must stand on the "
            + "hall chunk for War-Required-Hold-Seconds in total within War-Window-Seconds to capture the hall. While a defender has stood "
            + "on the hall within the last War-Defender-Grace-Seconds the hall is contested and no hold time accrues. When the siege ends, "
            + "won or lapsed, the defender cannot be besieged again for War-Cooldown-Hours.";
    private String WarsDesc = WarsDescDefault;

    private String Space = " ";

    public WarConfig() {
    }

    // Resets name, version and description to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        boolean hasUpdate = false;
        // The comparison ignores case, so a stored name such as "war config" counts as unchanged
        // and is kept as written.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised. A stored version of 0 becomes 1, while a stored version
        // of 3 stays 3 and does not count as an update.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The description is also compared without case, so a copy that differs only in
        // capitalisation is left alone.
        if (!WarsDesc.equalsIgnoreCase(WarsDescDefault)) {
            hasUpdate = true;
            WarsDesc = WarsDescDefault;
        }
        // True when at least one of the three checks reset its field, false when all three already
        // matched.
        return hasUpdate;
    }

    public boolean isWarsEnabled() {
        return WarsEnabled;
    }

    public void setWarsEnabled(boolean warsEnabled) {
        WarsEnabled = warsEnabled;
    }

    public boolean isWarRequiresDefenderOnline() {
        return WarRequiresDefenderOnline;
    }

    public void setWarRequiresDefenderOnline(boolean warRequiresDefenderOnline) {
        WarRequiresDefenderOnline = warRequiresDefenderOnline;
    }

    public float getWarWindowSeconds() {
        // Clamped at zero: a stored -60 reads as 0, and any positive value passes through
        // unchanged. The other three duration getters below work the same way.
        return Math.max(0.0F, WarWindowSeconds);
    }

    public float getWarRequiredHoldSeconds() {
        return Math.max(0.0F, WarRequiredHoldSeconds);
    }

    public float getWarDefenderGraceSeconds() {
        return Math.max(0.0F, WarDefenderGraceSeconds);
    }

    public float getWarCooldownHours() {
        return Math.max(0.0F, WarCooldownHours);
    }
}
