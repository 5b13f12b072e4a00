/*
 * Defines the set of castable techniques as a single ordered registry, where each entry pairs an
 * identity with a default tuning rule and an effect callback. The static constants below fill the
 * registry while the class initializes, so the order they are declared in becomes the iteration
 * order of all(). Lookup by player-typed text goes through fromId, which compares loosely
 * normalized forms of both the id and the display name. Because the map is keyed by exact id,
 * registering an id a second time returns the first instance unchanged.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Text;

/**
 * A registry-backed representation of a cultivator martial technique.
 *
 * <p>Each technique declares its player-facing identity, a default tuning
 * {@link TechniqueRule} and a {@link TechniqueEffect} that produces the actual
 * gameplay behaviour when cast. Techniques self-register through
 * {@link #register(String, String, String, String, TechniqueRule, TechniqueEffect)}
 * and are listed in registration order by {@link #all()}.
 */
public class Technique {

    /**
     * Must stay declared above every constant, because static initializers run in textual order
     * and each register call below writes into this map. LinkedHashMap keeps insertion order,
     * which is what all() and the first-match scan in fromId rely on.
     */
    private static final Map<String, Technique> REGISTRY = new LinkedHashMap<>();

    /**
     * Each constant holds whatever register returned, and the rule factory runs once here during
     * class initialization. If this id were already registered, the constant would alias the
     * earlier instance and the rule and effect given here would be ignored.
     */
    public static final Technique ONE_STEP_THOUSAND_LI = register(
            "one_step_thousand_li",
            "One Step, a Thousand Li",
            "server.cultivation.technique.one_step.name",
            "server.cultivation.technique.one_step.description",
            BuiltInTechniques.oneStepRule(),
            BuiltInTechniques::oneStepThousandLi);

    public static final Technique SWORD_FLYING = register(
            "sword_flying",
            "Sword Flying",
            "server.cultivation.technique.sword_flying.name",
            "server.cultivation.technique.sword_flying.description",
            BuiltInTechniques.swordFlyingRule(),
            BuiltInTechniques::swordFlying);

    public static final Technique SWORD_QI_SLASH = register(
            "sword_qi_slash",
            "Sword Qi Slash",
            "server.cultivation.technique.sword_qi_slash.name",
            "server.cultivation.technique.sword_qi_slash.description",
            BuiltInTechniques.swordQiSlashRule(),
            BuiltInTechniques::swordQiSlash);

    public static final Technique NINE_HEAVENS_THUNDER_PALM = register(
            "nine_heavens_thunder_palm",
            "Nine Heavens Thunder Palm",
            "server.cultivation.technique.thunder_palm.name",
            "server.cultivation.technique.thunder_palm.description",
            BuiltInTechniques.thunderPalmRule(),
            BuiltInTechniques::thunderPalm);

    public static final Technique IRON_BODY = register(
            "iron_body",
            "Iron Body",
            "server.cultivation.technique.iron_body.name",
            "server.cultivation.technique.iron_body.description",
            BuiltInTechniques.ironBodyRule(),
            BuiltInTechniques::ironBody);

    public static final Technique CLOUD_STEP = register(
            "cloud_step",
            "Cloud Step",
            "server.cultivation.technique.cloud_step.name",
            "server.cultivation.technique.cloud_step.description",
            BuiltInTechniques.cloudStepRule(),
            BuiltInTechniques::cloudStep);

    public static final Technique HEALING_PULSE = register(
            "healing_pulse",
            "Healing Pulse",
            "server.cultivation.technique.healing_pulse.name",
            "server.cultivation.technique.healing_pulse.description",
            BuiltInTechniques.healingPulseRule(),
            BuiltInTechniques::healingPulse);

    public static final Technique QI_BARRIER = register(
            "qi_barrier",
            "Qi Barrier",
            "server.cultivation.technique.qi_barrier.name",
            "server.cultivation.technique.qi_barrier.description",
            BuiltInTechniques.qiBarrierRule(),
            BuiltInTechniques::qiBarrier);

    public static final Technique QI_INFUSION = register(
            "qi_infusion",
            "Qi Infusion",
            "server.cultivation.technique.qi_infusion.name",
            "server.cultivation.technique.qi_infusion.description",
            BuiltInTechniques.qiInfusionRule(),
            BuiltInTechniques::qiInfusion);

    // --- Dao- and race-themed techniques ---

    public static final Technique BLAZING_LOTUS = register(
            "blazing_lotus",
            "Blazing Lotus",
            "server.cultivation.technique.blazing_lotus.name",
            "server.cultivation.technique.blazing_lotus.description",
            DaoAndRaceTechniques.blazingLotusRule(),
            DaoAndRaceTechniques::blazingLotus);

    /**
     * The name and description keys follow a pattern of their own rather than repeating the id
     * (thunder_palm for nine_heavens_thunder_palm, one_step for one_step_thousand_li), so a new
     * entry has to spell both keys out.
     */
    public static final Technique FROZEN_DOMAIN = register(
            "frozen_domain",
            "Frozen Domain",
            "server.cultivation.technique.frozen_domain.name",
            "server.cultivation.technique.frozen_domain.description",
            DaoAndRaceTechniques.frozenDomainRule(),
            DaoAndRaceTechniques::frozenDomain);

    public static final Technique GOLDEN_EDGE = register(
            "golden_edge",
            "Golden Edge",
            "server.cultivation.technique.golden_edge.name",
            "server.cultivation.technique.golden_edge.description",
            DaoAndRaceTechniques.goldenEdgeRule(),
            DaoAndRaceTechniques::goldenEdge);

    public static final Technique GALE_REND = register(
            "gale_rend",
            "Gale Rend",
            "server.cultivation.technique.gale_rend.name",
            "server.cultivation.technique.gale_rend.description",
            DaoAndRaceTechniques.galeRendRule(),
            DaoAndRaceTechniques::galeRend);

    public static final Technique VENOM_MIST = register(
            "venom_mist",
            "Venom Mist",
            "server.cultivation.technique.venom_mist.name",
            "server.cultivation.technique.venom_mist.description",
            DaoAndRaceTechniques.venomMistRule(),
            DaoAndRaceTechniques::venomMist);

    public static final Technique THUNDERCLAP_DESCENT = register(
            "thunderclap_descent",
            "Thunderclap Descent",
            "server.cultivation.technique.thunderclap_descent.name",
            "server.cultivation.technique.thunderclap_descent.description",
            DaoAndRaceTechniques.thunderclapDescentRule(),
            DaoAndRaceTechniques::thunderclapDescent);

    public static final Technique MOUNTAIN_PRESS = register(
            "mountain_press",
            "Mountain Press",
            "server.cultivation.technique.mountain_press.name",
            "server.cultivation.technique.mountain_press.description",
            DaoAndRaceTechniques.mountainPressRule(),
            DaoAndRaceTechniques::mountainPress);

    public static final Technique VOID_DEVOUR = register(
            "void_devour",
            "Void Devour",
            "server.cultivation.technique.void_devour.name",
            "server.cultivation.technique.void_devour.description",
            DaoAndRaceTechniques.voidDevourRule(),
            DaoAndRaceTechniques::voidDevour);

    public static final Technique VERDANT_RENEWAL = register(
            "verdant_renewal",
            "Verdant Renewal",
            "server.cultivation.technique.verdant_renewal.name",
            "server.cultivation.technique.verdant_renewal.description",
            DaoAndRaceTechniques.verdantRenewalRule(),
            DaoAndRaceTechniques::verdantRenewal);

    public static final Technique FLOWING_CURRENT = register(
            "flowing_current",
            "Flowing Current",
            "server.cultivation.technique.flowing_current.name",
            "server.cultivation.technique.flowing_current.description",
            DaoAndRaceTechniques.flowingCurrentRule(),
            DaoAndRaceTechniques::flowingCurrent);

    public static final Technique BLOOD_DEVOUR = register(
            "blood_devour",
            "Blood Devour",
            "server.cultivation.technique.blood_devour.name",
            "server.cultivation.technique.blood_devour.description",
            DaoAndRaceTechniques.bloodDevourRule(),
            DaoAndRaceTechniques::bloodDevour);

    public static final Technique DIVINE_DESCENT = register(
            "divine_descent",
            "Divine Descent",
            "server.cultivation.technique.divine_descent.name",
            "server.cultivation.technique.divine_descent.description",
            DaoAndRaceTechniques.divineDescentRule(),
            DaoAndRaceTechniques::divineDescent);

    public static final Technique BOUNDLESS_POTENTIAL = register(
            "boundless_potential",
            "Boundless Potential",
            "server.cultivation.technique.boundless_potential.name",
            "server.cultivation.technique.boundless_potential.description",
            DaoAndRaceTechniques.boundlessPotentialRule(),
            DaoAndRaceTechniques::boundlessPotential);

    /**
     * Exact registry key; fromId matches it only after normalization, so capitalization and
     * separators in the id do not matter to lookups.
     */
    private final String id;
    private final String displayName;
    /**
     * When null, toNameMessage falls back to the raw display name.
     */
    @Nullable
    private final String nameKey;
    /**
     * Nullable with no fallback in this class, so callers reading it must handle null themselves.
     */
    @Nullable
    private final String descriptionKey;
    /**
     * Tuning shipped with the technique; TechniqueContext receives its rule separately, so the
     * rule in effect for a cast need not be this one.
     */
    private final TechniqueRule defaultRule;
    private final TechniqueEffect effect;

    /**
     * Private, so register is the only way to create an instance and every instance ends up in the
     * registry.
     */
    private Technique(String id,
                      String displayName,
                      @Nullable String nameKey,
                      @Nullable String descriptionKey,
                      TechniqueRule defaultRule,
                      TechniqueEffect effect) {
        this.id = id;
        this.displayName = displayName;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.defaultRule = defaultRule;
        this.effect = effect;
    }

    @Nonnull
    public static Technique register(@Nonnull String id,
                                     @Nonnull String displayName,
                                     @Nullable String nameKey,
                                     @Nullable String descriptionKey,
                                     @Nonnull TechniqueRule defaultRule,
                                     @Nonnull TechniqueEffect effect) {
        // computeIfAbsent makes registration idempotent per id: the first call stores a new
        // instance, and later calls with the same id return that instance and discard all of their
        // other arguments without error.
        return REGISTRY.computeIfAbsent(id,
                key -> new Technique(id, displayName, nameKey, descriptionKey, defaultRule, effect));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    @Nonnull
    public TechniqueRule getDefaultRule() {
        return defaultRule;
    }

    @Nonnull
    public TechniqueEffect getEffect() {
        return effect;
    }

    /**
     * Localized name when a key is defined, otherwise the raw display name.
     */
    @Nonnull
    public Message toNameMessage() {
        // Text.of is only used when a key exists; otherwise the plain display name is sent as-is,
        // without localization.
        return nameKey != null ? Text.of(nameKey) : Message.raw(displayName);
    }

    @Nonnull
    public static Collection<Technique> all() {
        // Returns the map's value view, in registration order, so techniques registered later show
        // up in a view obtained earlier.
        return REGISTRY.values();
    }

    @Nullable
    public static Technique fromId(@Nullable String value) {
        // Null, empty or whitespace-only input is rejected before normalizing.
        if (value == null || value.isBlank()) {
            return null;
        }
        // Both sides are normalized, so "Sword Flying", "sword_flying" and "SWORD-FLYING" all
        // become SWORDFLYING and match the same technique.
        String normalized = normalize(value);
        // Linear scan in registration order that returns the first hit; if two techniques
        // normalize to the same text, the one registered earlier always wins.
        for (Technique technique : REGISTRY.values()) {
            // An id and a display name can normalize differently: "one_step_thousand_li" gives
            // ONESTEPTHOUSANDLI while "One Step, a Thousand Li" gives ONESTEPATHOUSANDLI, so each
            // form matches only through its own comparison.
            if (normalize(technique.id).equals(normalized)
                    || normalize(technique.displayName).equals(normalized)) {
                return technique;
            }
        }
        return null;
    }

    private static String normalize(String value) {
        // The order matters: uppercasing happens before the filter, so lowercase letters survive
        // as A–Z, and everything else (spaces, underscores, punctuation, non-ASCII) is removed.
        // Locale.ROOT keeps the result the same on every system locale.
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
