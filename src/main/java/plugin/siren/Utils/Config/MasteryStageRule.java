/*
 * Describes one mastery stage. It holds a name, the requirements to reach the stage (a realm, an
 * experience amount and a manual count), and three multipliers for power, Qi cost and cooldown.
 * CODEC maps each key to a field and builds instances through the no-argument constructor. The
 * realm is stored as a plain name and resolved through CultivationRealm.fromName only when it is
 * read.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

public class MasteryStageRule {

    public static final BuilderCodec<MasteryStageRule> CODEC = BuilderCodec.builder(MasteryStageRule.class, MasteryStageRule::new)
            .append(new KeyedCodec<>("Name", Codec.STRING), (rule, value) -> rule.Name = value, rule -> rule.Name).add()
            .append(new KeyedCodec<>("RequiredRealm", Codec.STRING), (rule, value) -> rule.RequiredRealm = value, rule -> rule.RequiredRealm).add()
            .append(new KeyedCodec<>("RequiredXp", Codec.FLOAT), (rule, value) -> rule.RequiredXp = value, rule -> rule.RequiredXp).add()
            .append(new KeyedCodec<>("RequiredManuals", Codec.INTEGER), (rule, value) -> rule.RequiredManuals = value, rule -> rule.RequiredManuals).add()
            .append(new KeyedCodec<>("PowerMultiplier", Codec.FLOAT), (rule, value) -> rule.PowerMultiplier = value, rule -> rule.PowerMultiplier).add()
            .append(new KeyedCodec<>("QiCostMultiplier", Codec.FLOAT), (rule, value) -> rule.QiCostMultiplier = value, rule -> rule.QiCostMultiplier).add()
            .append(new KeyedCodec<>("CooldownMultiplier", Codec.FLOAT), (rule, value) -> rule.CooldownMultiplier = value, rule -> rule.CooldownMultiplier).add()
            .build();

    /**
     * Without configuration, a stage has an empty name, no realm requirement, zero experience and
     * zero manuals, and every multiplier is 1.0.
     */
    private String Name = "";
    private String RequiredRealm = "";
    private float RequiredXp = 0.0F;
    private int RequiredManuals = 0;
    private float PowerMultiplier = 1.0F;
    private float QiCostMultiplier = 1.0F;
    private float CooldownMultiplier = 1.0F;

    public MasteryStageRule() {}

    /**
     * Takes the realm as a name rather than a CultivationRealm, matching how it is stored and
     * serialized.
     */
    public MasteryStageRule(String name, String requiredRealm, float requiredXp, int requiredManuals, float powerMultiplier, float qiCostMultiplier, float cooldownMultiplier) {
        this.Name = name;
        this.RequiredRealm = requiredRealm;
        this.RequiredXp = requiredXp;
        this.RequiredManuals = requiredManuals;
        this.PowerMultiplier = powerMultiplier;
        this.QiCostMultiplier = qiCostMultiplier;
        this.CooldownMultiplier = cooldownMultiplier;
    }

    public String getName() {
        return Name;
    }

    /**
     * A null or blank name yields null, meaning there is no realm requirement. Any other string
     * goes to CultivationRealm.fromName, so what an unknown name produces depends on that method.
     */
    public @Nullable CultivationRealm getRequiredRealm() {
        return RequiredRealm != null && !RequiredRealm.isBlank() ? CultivationRealm.fromName(RequiredRealm) : null;
    }

    public float getRequiredXp() {
        return RequiredXp;
    }

    public int getRequiredManuals() {
        return RequiredManuals;
    }

    public float getPowerMultiplier() {
        return PowerMultiplier;
    }

    public float getQiCostMultiplier() {
        return QiCostMultiplier;
    }

    public float getCooldownMultiplier() {
        return CooldownMultiplier;
    }
}
