package plugin.siren.Compatibility.EndlessLeveling;

import com.airijko.endlessleveling.api.EndlessLevelingAPI;
import com.airijko.endlessleveling.enums.SkillAttributeType;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Bridge to EndlessLeveling's external-bonus API. All bonuses are reported under a fixed source id.
 *
 * Cultivation values are translated to EndlessLeveling's units:
 *
 * - damage is a percent, divided by 100 into a fraction;
 * - health is a raw HP value, converted to LIFE_FORCE points through {@link #healthToLifeForce};
 * - protection is a percent reduction, converted to DEFENSE points through
 *   {@link #reductionToDefense}.
 */
public final class EndlessLevelingCompat {

    /**
     * Identifier of the EndlessLeveling plugin this bridge targets.
     */
    public static final String PLUGIN_ID = "Airijko:EndlessLevelingCore";

    /** Source id under which all bonuses are reported. */
    public static final String SOURCE = "Cultivation";

    private EndlessLevelingCompat() {
    }

    /** Touches the EndlessLeveling API; fails if EndlessLeveling is absent. */
    public static void probe() {
        // The value is discarded. The call exists only to fail when the API cannot be reached.
        EndlessLevelingAPI.get().getSkillAttributeConfigValue(SkillAttributeType.LIFE_FORCE);
    }

    /** {@code percent} is a whole-number percentage; negative values are clamped to 0. */
    public static void setDamageBonusPercent(@Nonnull UUID player, double percent) {
        // Percent becomes a fraction, so 25 becomes 0.25.
        EndlessLevelingAPI.get().setExternalDamageBonus(player, SOURCE, Math.max(0.0, percent) / 100.0, -1L);
    }

    /** Reports cultivation HP as EL life-force points, using EL's configured HP-per-point scale. */
    public static void setHealthBonus(@Nonnull UUID player, float healthBonus) {
        double points = healthToLifeForce(healthBonus);
        EndlessLevelingAPI.get().setExternalAttributeBonus(player, SkillAttributeType.LIFE_FORCE.getConfigKey(), SOURCE, points, -1L);
    }

    /** Cultivation HP to EL life-force points: HP / HP-per-life-force. 0 for non-positive HP. */
    public static double healthToLifeForce(float healthBonus) {
        if (healthBonus <= 0.0f) {
            return 0.0;
        }
        double healthPerPoint = EndlessLevelingAPI.get()
                .getSkillAttributeConfigValue(SkillAttributeType.LIFE_FORCE);
        // A non-positive configured scale passes HP through unchanged as points, which also avoids
        // dividing by zero. Otherwise 50 HP at 10 HP per point gives 5 points.
        if (healthPerPoint <= 0.0) {
            return healthBonus;
        }
        return healthBonus / healthPerPoint;
    }

    /** Reports cultivation reduction as an EL DEFENSE input through EL's configured reduction-per-point. */
    public static void setProtectionBonus(@Nonnull UUID player, float reductionPercent) {
        double points = reductionToDefense(reductionPercent);
        EndlessLevelingAPI.get().setExternalAttributeBonus(player, SkillAttributeType.DEFENSE.getConfigKey(), SOURCE, points, -1L);
    }

    /** Cultivation reduction percentage to EL DEFENSE points using the configured reduction-per-point. */
    public static double reductionToDefense(float reductionPercent) {
        if (reductionPercent <= 0.0f) {
            return 0.0;
        }
        double perPoint = EndlessLevelingAPI.get()
                .getSkillAttributeConfigValue(SkillAttributeType.DEFENSE);
        // Same fallback as health. Otherwise 30% at 1.5% per point gives 20 points.
        if (perPoint <= 0.0) {
            return reductionPercent;
        }
        return reductionPercent / perPoint;
    }

    /** Resets all external bonuses this plugin reported for the player to zero. */
    public static void clear(@Nonnull UUID player) {
        EndlessLevelingAPI api = EndlessLevelingAPI.get();
        // Clearing writes zero for each bonus under SOURCE, covering the same three bonuses the
        // setters report.
        api.setExternalDamageBonus(player, SOURCE, 0.0, -1L);
        api.setExternalAttributeBonus(player, SkillAttributeType.LIFE_FORCE.getConfigKey(), SOURCE, 0.0, -1L);
        api.setExternalAttributeBonus(player, SkillAttributeType.DEFENSE.getConfigKey(), SOURCE, 0.0, -1L);
    }
}
