/*
 * Maps one entry of the Manuals array through CODEC, with ManualRule::new giving the starting
 * values, and hands its three ids out through getters that turn null into an empty string.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** One manual item from the config: what reading it teaches, and its weight in manual drops. */
public class ManualRule {

    public static final BuilderCodec<ManualRule> CODEC = BuilderCodec.builder(ManualRule.class, ManualRule::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (rule, v) -> rule.ItemId = v, rule -> rule.ItemId).add()
            .append(new KeyedCodec<>("TechniqueId", Codec.STRING), (rule, v) -> rule.TechniqueId = v, rule -> rule.TechniqueId).add()
            .append(new KeyedCodec<>("SkillNodeId", Codec.STRING), (rule, v) -> rule.SkillNodeId = v, rule -> rule.SkillNodeId).add()
            .append(new KeyedCodec<>("DropWeight", Codec.FLOAT), (rule, v) -> rule.DropWeight = v, rule -> rule.DropWeight).add()
            .build();

    /**
     * Each field starts filled, so a new rule never begins with a null id, and DropWeight starts
     * at 1.
     */
    private String ItemId = "";
    private String TechniqueId = "";
    private String SkillNodeId = "";
    private float DropWeight = 1.0F;

    public ManualRule() {
    }

    /**
     * Used for the built-in list; arguments are stored as given, nulls included, since only the
     * getters fold null into an empty string.
     */
    public ManualRule(String itemId, String techniqueId, String skillNodeId, float dropWeight) {
        this.ItemId = itemId;
        this.TechniqueId = techniqueId;
        this.SkillNodeId = skillNodeId;
        this.DropWeight = dropWeight;
    }

    public String getItemId() {
        return ItemId == null ? "" : ItemId;
    }

    public String getTechniqueId() {
        return TechniqueId == null ? "" : TechniqueId;
    }

    public String getSkillNodeId() {
        return SkillNodeId == null ? "" : SkillNodeId;
    }

    /**
     * Returned raw with no floor at 0, so a negative weight in the file reaches callers as
     * written.
     */
    public float getDropWeight() {
        return DropWeight;
    }
}
