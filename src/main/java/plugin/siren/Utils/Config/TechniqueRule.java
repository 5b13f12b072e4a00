package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * One technique rule from the config: the conditions under which a technique may be
 * unlocked, and its balance values.
 *
 * <ul>
 *   <li>{@code RequiredElement} - the {@link DaoElement} a DAO-specific technique needs.</li>
 *   <li>{@code RequiredRace} - the race a race-specific technique needs; empty means any race.</li>
 *   <li>{@code Elements} - comma-separated elements a conjoined technique needs.</li>
 *   <li>{@code UnlockRealm} - the realm at which the technique unlocks.</li>
 *   <li>{@code QiCost}, {@code CooldownSeconds} and {@code Params} - balance values.</li>
 * </ul>
 */
public class TechniqueRule {
    /**
     * Key names must match the config file exactly as spelled here, including "RequiredRace",
     * which has no hyphens unlike its neighbours.
     */
    public static final BuilderCodec<TechniqueRule> CODEC = BuilderCodec.builder(TechniqueRule.class, TechniqueRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING),
                    (rule, v) -> rule.Id = v, rule -> rule.Id)
            .add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                    (rule, v) -> rule.Enabled = v, rule -> rule.Enabled)
            .add()
            .append(new KeyedCodec<>("Dao-Specific", Codec.BOOLEAN),
                    (rule, v) -> rule.DaoSpecific = v, rule -> rule.DaoSpecific)
            .add()
            .append(new KeyedCodec<>("Required-Element", Codec.STRING),
                    (rule, v) -> rule.RequiredElement = v, rule -> rule.RequiredElement)
            .add()
            .append(new KeyedCodec<>("RequiredRace", Codec.STRING),
                    (rule, v) -> rule.RequiredRace = v, rule -> rule.RequiredRace)
            .add()
            // Comma-separated elements a conjoined technique needs. Empty = not a conjoined technique.
            .append(new KeyedCodec<>("Elements", Codec.STRING),
                    (rule, v) -> rule.Elements = v, rule -> rule.Elements)
            .add()
            .append(new KeyedCodec<>("Damage-Type", Codec.STRING),
                    (rule, v) -> rule.DamageType = v, rule -> rule.DamageType)
            .add()
            .append(new KeyedCodec<>("Requires-Manual", Codec.BOOLEAN),
                    (rule, v) -> rule.RequiresManual = v, rule -> rule.RequiresManual)
            .add()
            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING),
                    (rule, v) -> rule.UnlockRealm = v, rule -> rule.UnlockRealm)
            .add()
            .append(new KeyedCodec<>("Qi-Cost", Codec.FLOAT),
                    (rule, v) -> rule.QiCost = v, rule -> rule.QiCost)
            .add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT),
                    (rule, v) -> rule.CooldownSeconds = v, rule -> rule.CooldownSeconds)
            .add()
            .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)),
                    (rule, v) -> rule.Params = v, rule -> rule.Params)
            .add()
            .build();

    private String Id = "";
    private boolean Enabled = true;
    private boolean DaoSpecific = false;
    private String RequiredElement = "";
    /// The race that may hold the technique; empty means any race.
    private String RequiredRace = "";
    /// The elements a conjoined technique needs, as a comma-separated set.
    /// Empty means it is not a conjoined technique.
    private String Elements = "";
    private String DamageType = "";
    private boolean RequiresManual = false;
    /**
     * This is the default realm when none is given.
     */
    private String UnlockRealm = "QI_CONDENSATION";
    /// Per-rule balance values, {@code 0} unless set in the config.
    private float QiCost = 0f;
    private float CooldownSeconds = 0f;
    private TechniqueParam[] Params = new TechniqueParam[0];

    public TechniqueRule() {
    }

    /**
     * This constructor leaves RequiredRace empty and RequiresManual false. Chain forRace to set a
     * race.
     */
    public TechniqueRule(String id, boolean enabled, boolean daoSpecific, String requiredElement,
                         String elements, String damageType, String unlockRealm,
                         float qiCost, float cooldownSeconds, TechniqueParam[] params) {
        this.Id = id;
        this.Enabled = enabled;
        this.DaoSpecific = daoSpecific;
        this.RequiredElement = requiredElement;
        this.Elements = elements;
        this.DamageType = damageType;
        this.UnlockRealm = unlockRealm;
        this.QiCost = qiCost;
        this.CooldownSeconds = cooldownSeconds;
        this.Params = params;
    }

    public String getId() {
        return Id;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public boolean isDaoSpecific() {
        return DaoSpecific;
    }

    /**
     * @return the element a DAO-specific technique requires, or {@code null} when the rule
     *         names none or an unknown one
     */
    @Nullable
    public DaoElement getRequiredElement() {
        return DaoElement.fromName(RequiredElement);
    }

    /**
     * @return the race a race-specific technique requires, or {@code null} when the rule
     *         names none
     */
    @Nullable
    public String getRequiredRace() {
        // Null and whitespace-only values both count as no race, so " " means any race.
        return (RequiredRace == null || RequiredRace.isBlank()) ? null : RequiredRace;
    }

    /**
     * Sets the race this rule requires and returns this same rule.
     */
    public TechniqueRule forRace(String race) {
        // This changes this instance in place rather than returning a copy, so every holder of the
        // rule sees the new race.
        this.RequiredRace = race;
        return this;
    }

    /**
     * @return the distinct known elements a conjoined technique needs, empty when it is not
     *         conjoined
     */
    public java.util.List<DaoElement> getElements() {
        java.util.List<DaoElement> out = new java.util.ArrayList<>();
        // Null or blank gives a new empty list, which callers may modify.
        if (Elements == null || Elements.isBlank()) return out;
        // Parts go to fromName untrimmed. An unknown name is skipped and a repeat is kept once, so
        // "A,B,A" with both names known yields two elements in first-seen order.
        for (String part : Elements.split(",")) {
            DaoElement el = DaoElement.fromName(part);
            if (el != null && !out.contains(el)) out.add(el);
        }
        return out;
    }

    public String getDamageType() {
        // Null from the config reads as "", so this never returns null.
        return DamageType == null ? "" : DamageType;
    }

    public boolean isRequiresManual() {
        return RequiresManual;
    }

    public String getUnlockRealm() {
        return UnlockRealm;
    }

    /**
     * @return the configured qi cost, {@code 0} when not set
     */
    public float getQiCost() {
        return QiCost;
    }

    /**
     * @return the configured cooldown in seconds, {@code 0} when not set
     */
    public float getCooldownSeconds() {
        return CooldownSeconds;
    }

    /**
     * @return the value of the named parameter (key compared ignoring case), or
     *         {@code fallback} when the rule has none
     */
    public float getParam(String key, float fallback) {
        // The key must be non-null, since it is the receiver of equalsIgnoreCase. Null entries are
        // skipped, and with duplicate keys the first match wins.
        if (Params == null) return fallback;
        for (TechniqueParam param : Params) {
            if (param != null && key.equalsIgnoreCase(param.getKey())) return param.getValue();
        }
        return fallback;
    }
}
