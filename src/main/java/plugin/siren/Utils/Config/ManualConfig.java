/*
 * Holds the manual-item switches and the list of manual rules, all kept in one JSON config through
 * CODEC, whose Manuals key encodes the array with ManualRule.CODEC. The list starts as the output
 * of defaultManuals, one rule per Technique.all() entry, built each time an instance is
 * constructed. After a load, ifConfigUpdate restores the name, a too-low version and the
 * description, but leaves the switches and the rule list as they were read.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import plugin.siren.ECS.Technique.Technique;

public class ManualConfig {

    /**
     * The Manuals array is written whole, and each element goes through ManualRule.CODEC under the
     * keys ItemId, TechniqueId, SkillNodeId and DropWeight.
     */
    public static final BuilderCodec<ManualConfig> CODEC = BuilderCodec.builder(ManualConfig.class, ManualConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Manuals-Enabled", Codec.BOOLEAN), (o, v) -> o.ManualsEnabled = v, o -> o.ManualsEnabled).add()
            .append(new KeyedCodec<>("Manual-Consumed-On-Use", Codec.BOOLEAN), (o, v) -> o.ManualConsumedOnUse = v, o -> o.ManualConsumedOnUse).add()
            .append(new KeyedCodec<>("Description-Manuals", Codec.STRING), (o, v) -> o.ManualsDesc = v, o -> o.ManualsDesc).add()
            .append(new KeyedCodec<>("Manuals", ArrayCodec.ofBuilderCodec(ManualRule.CODEC, ManualRule[]::new)),
                    (o, v) -> o.Manuals = v, o -> o.Manuals).add()
            .build();

    private String ConfigNameDefault = "Manual Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean ManualsEnabled = true;
    private boolean ManualConsumedOnUse = true;
    private String ManualsDescDefault =
            "Manuals are items that teach a technique (TechniqueId, a technique id) or unlock a skill-tree node "
            + "(SkillNodeId) when read. Reading the manual of a technique already known studies it into that "
            + "technique's mastery instead. Manual-Consumed-On-Use uses up one copy per successful read. DropWeight is "
            + "the manual's share when a manual drop is rolled (0 keeps it out of drops). Set Manuals-Enabled false to "
            + "switch reading and drops off.";
    private String ManualsDesc = ManualsDescDefault;

    // One manual per built-in technique: Cultivation_Manual_ + the technique id in CamelCase.
    private ManualRule[] Manuals = defaultManuals();

    private String Space = " ";

    /**
     * Runs on every construction, including each decode through ManualConfig::new, so it reads
     * whatever Technique.all() holds at that moment.
     */
    private static ManualRule[] defaultManuals() {
        List<ManualRule> out = new ArrayList<>();
        for (Technique technique : Technique.all()) {
            StringBuilder itemId = new StringBuilder("Cultivation_Manual_");
            // Splits on underscores and upper-cases only the first letter of each part, leaving
            // the rest as is: "flame_palm" gives Cultivation_Manual_FlamePalm, while "FLAME_PALM"
            // gives Cultivation_Manual_FLAMEPALM.
            for (String part : technique.getId().split("_")) {
                // Empty parts from doubled, leading or trailing underscores are skipped, which
                // also keeps charAt(0) from failing on them.
                if (!part.isEmpty()) itemId.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            // Each default rule teaches its technique, unlocks no skill node (an empty id) and
            // carries the same drop weight of 1.
            out.add(new ManualRule(itemId.toString(), technique.getId(), "", 1.0F));
        }
        return out.toArray(new ManualRule[0]);
    }

    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!ManualsDesc.equalsIgnoreCase(ManualsDescDefault)) {
            configUpdated = true;
            ManualsDesc = ManualsDescDefault;
        }

        return configUpdated;
    }

    public boolean isManualsEnabled() { return ManualsEnabled; }
    public void setManualsEnabled(boolean value) { ManualsEnabled = value; }
    public boolean isManualConsumedOnUse() { return ManualConsumedOnUse; }
    public void setManualConsumedOnUse(boolean value) { ManualConsumedOnUse = value; }
    /**
     * Returns the stored array itself, not a copy, so writing into it changes this config; only a
     * null field is swapped for an empty array.
     */
    public ManualRule[] getManuals() { return Manuals == null ? new ManualRule[0] : Manuals; }
}
