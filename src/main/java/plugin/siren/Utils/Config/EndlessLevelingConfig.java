/*
 * Maps a configuration file for handing Cultivation's health, damage and protection bonuses over
 * to Endless Leveling onto one mutable object. CODEC builds the object through the no-arg
 * constructor, so the field initializers are its starting values, and it reads or writes each key
 * through the setter and getter lambdas bound to that key. After loading, ifConfigUpdate restores
 * the name, version and description to their defaults and reports whether any of them changed. The
 * accessors expose the handoff switches and scales.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class EndlessLevelingConfig {

    /**
     * The blank key's getter ignores the stored Space and always returns a single space, so that
     * entry is written with the same value whatever was read into it.
     */
    public static final BuilderCodec<EndlessLevelingConfig> CODEC = BuilderCodec.builder(EndlessLevelingConfig.class, EndlessLevelingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (i, value) -> i.ConfigName = value, (i) -> i.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (i, value) -> i.ConfigVersion = value, (i) -> i.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (i, value) -> i.Space = value, (i) -> " ").add()
            .append(new KeyedCodec<>("Handoff-Health", Codec.BOOLEAN), (i, value) -> i.HandoffHealth = value, (i) -> i.HandoffHealth).add()
            .append(new KeyedCodec<>("Handoff-Damage", Codec.BOOLEAN), (i, value) -> i.HandoffDamage = value, (i) -> i.HandoffDamage).add()
            .append(new KeyedCodec<>("Handoff-Protection", Codec.BOOLEAN), (i, value) -> i.HandoffProtection = value, (i) -> i.HandoffProtection).add()
            .append(new KeyedCodec<>("Handoff-Health-Scale", Codec.FLOAT), (i, value) -> i.HandoffHealthScale = value, (i) -> i.HandoffHealthScale).add()
            .append(new KeyedCodec<>("Handoff-Damage-Scale", Codec.FLOAT), (i, value) -> i.HandoffDamageScale = value, (i) -> i.HandoffDamageScale).add()
            .append(new KeyedCodec<>("Description-EndlessLeveling", Codec.STRING), (i, s) -> i.EndlessLevelingDesc = s, (i) -> i.EndlessLevelingDesc).add()
            .build();

    /**
     * Reference value for ifConfigUpdate, which rewrites a stored name back to this string unless
     * the two match apart from letter case.
     */
    private String ConfigNameDefault = "Endless Leveling Compatibility";
    private String ConfigName = ConfigNameDefault;
    /**
     * Current schema version; ifConfigUpdate only raises a lower stored version to it, so a file
     * at version 2 keeps 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // `Handoff-Health`: hand Cultivation's max health bonus over to Endless
    // Leveling instead of applying it directly.
    private boolean HandoffHealth = true;
    // `Handoff-Damage`: hand Cultivation's outgoing damage bonus over to
    // Endless Leveling instead of applying it directly.
    private boolean HandoffDamage = true;
    /**
     * Switch for handing the protection bonus over, read and written under Handoff-Protection;
     * unlike health and damage it has no matching scale field.
     */
    private boolean HandoffProtection = true;

    // Per-side scales applied to the handed-over value. `1.0` hands over all
    // of it; `0.5` hands over half.
    private float HandoffHealthScale = 1.0f;
    private float HandoffDamageScale = 1.0f;

    /**
     * Written into the file under Description-EndlessLeveling as readable help text, and put back
     * by ifConfigUpdate whenever the stored text differs from it.
     */
    private String EndlessLevelingDescDefault = "Only read when Endless Leveling (ModAuthor:EndlessLevelingCore) "
            + "is installed; without it this whole file is inert. Both mods raise max health and outgoing damage, "
            + "and left alone they MULTIPLY: a cultivator's realm bonus lands on top of an EL character's level "
            + "bonus, so a player deep into both carries the product of two full progressions. With Handoff-Health "
            + "/ Handoff-Damage true, Cultivation stops applying that stat itself and publishes it into Endless "
            + "Leveling's own external-bonus channel instead (LIFE_FORCE for health, the external damage bonus for "
            + "damage), so Endless Leveling performs one calculation that already includes Cultivation's share. The "
            + "cultivator's own numbers are unchanged; they are now summed with Endless Leveling's rather than "
            + "multiplied over them. Handoff-Health-Scale and Handoff-Damage-Scale trim what is handed over "
            + "(1 = all of it, 0.5 = half), which is how to rebalance for a server running both without having to "
            + "retune the Cultivation config a server running only Cultivation also reads. Set a Handoff false to "
            + "go back to Cultivation applying that stat on its own - correct in isolation, and stacked on top of "
            + "Endless Leveling when both are installed. Cultivation's race, skill tree and technique multipliers "
            + "are NOT handed over; they multiply Cultivation's own contribution before it is published, exactly as "
            + "they always have.";
    private String EndlessLevelingDesc = EndlessLevelingDescDefault;

    private String Space = " ";

    /**
     * Runs three independent checks and returns true if any of them replaced a value. Name and
     * description are compared case-insensitively, so a stored description that differs only in
     * letter case is kept as written, while any other edit is overwritten. Handoff flags and
     * scales are never touched here. Example: a file with ConfigVersion 0 and the default name
     * returns true, with the version set to 1.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        if (!this.EndlessLevelingDesc.equalsIgnoreCase(this.EndlessLevelingDescDefault)) {
            configUpdated = true;
            this.EndlessLevelingDesc = this.EndlessLevelingDescDefault;
        }

        return configUpdated;
    }

    public boolean isHandoffHealth() {
        return this.HandoffHealth;
    }

    public void setHandoffHealth(boolean value) {
        this.HandoffHealth = value;
    }

    public boolean isHandoffDamage() {
        return this.HandoffDamage;
    }

    public void setHandoffDamage(boolean value) {
        this.HandoffDamage = value;
    }

    public boolean isHandoffProtection() {
        return this.HandoffProtection;
    }

    public void setHandoffProtection(boolean value) {
        this.HandoffProtection = value;
    }

    public float getHandoffHealthScale() {
        return this.HandoffHealthScale;
    }

    /**
     * Negative scales are clamped to 0, which hands nothing over; values above 1 pass through
     * unchanged. The codec assigns the field directly rather than through this setter, so a value
     * loaded from the file is not clamped.
     */
    public void setHandoffHealthScale(float value) {
        this.HandoffHealthScale = Math.max(0.0f, value);
    }

    public float getHandoffDamageScale() {
        return this.HandoffDamageScale;
    }

    /**
     * Same clamp as the health scale: -0.5 becomes 0 and 1.5 stays 1.5.
     */
    public void setHandoffDamageScale(float value) {
        this.HandoffDamageScale = Math.max(0.0f, value);
    }
}
