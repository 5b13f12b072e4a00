/*
 * Holds the configured technique rules in a static map keyed by lower-cased id and runs the gates
 * a cast must pass, returning the first one that fails as an ActivateResult. activate calls
 * canActivate and, on a refusal, has sendRefusal turn that result into a localized message for the
 * player. On success it lets a pre-event veto the cast or change its qi cost, spends the qi,
 * stamps the last-used time in the player's TechniqueComponent, runs the effect, grants mastery XP
 * and fires the post event. The stamped time is what the cooldown check measures from, and the
 * effective cost and cooldown come from TechniqueMasteryManager.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Resolves and casts techniques. Owns the technique <i>rules</i> loaded from the config (enable,
 * realm / Dao / race / manual gates, qi cost, cooldown); the gameplay of each technique lives in
 * its {@link plugin.siren.ECS.Technique.TechniqueEffect}.
 *
 * <p>A technique needs no manual when its rule says so, when the cultivator's sect has it inscribed,
 * or while a held Life-Bound treasure lends it; a lent art is also free of its race lock.
 */
public final class TechniqueManager {

    /** Outcome of a cast, or of the checks before it. */
    public enum ActivateResult {
        /**
         * canActivate returns the gate results in the order these constants are declared, from
         * DISABLED to NOT_ENOUGH_QI; BLOCKED comes only from activate's pre-event veto.
         */
        SUCCESS, DISABLED, NO_CULTIVATION, REALM_TOO_LOW, WRONG_DAO, WRONG_RACE, NOT_LEARNED, ON_COOLDOWN,
        NOT_ENOUGH_QI, BLOCKED
    }

    /** Configured rules by lower-cased technique id. */
    private static final Map<String, TechniqueRule> RULES = new ConcurrentHashMap<>();

    private TechniqueManager() {}

    /**
     * The config is fetched on each call, so the switches below follow a reload at once.
     */
    private static TechniqueConfig config() {
        return Cultivation.getTechniqueConfig().get();
    }

    /** Replaces the configured rules; entries without an id are skipped. */
    public static void loadFromConfig(@Nullable TechniqueRule[] rules) {
        // Clearing first drops rules removed from the config; a null array leaves the map empty,
        // so every technique falls back to its built-in default.
        RULES.clear();
        if (rules == null) return;
        for (TechniqueRule rule : rules) {
            // Null or blank ids are skipped; ids that differ only in case or surrounding spaces
            // share a key, and the later entry wins.
            if (rule != null && rule.getId() != null && !rule.getId().isBlank()) {
                RULES.put(rule.getId().trim().toLowerCase(Locale.ROOT), rule);
            }
        }
    }

    public static boolean isSystemEnabled() {
        return config().isTechniquesEnabled();
    }

    public static boolean isHotkeysEnabled() {
        return config().isTechniqueHotkeysEnabled();
    }

    public static boolean isSimpleKeyHotkeysEnabled() {
        return config().isTechniqueHotkeysQEREnabled();
    }

    /** The player's technique component, created (and attached) when missing. */
    @Nonnull
    public static TechniqueComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Called from canActivate as well, so a mere check can attach an empty component to the
        // entity.
        TechniqueComponent component = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        if (component == null) {
            component = new TechniqueComponent();
            accessor.putComponent(ref, TechniqueComponent.getComponentType(), component);
        }
        return component;
    }

    /** The effective rule of a technique: the configured one, else the technique's built-in default. */
    @Nonnull
    public static TechniqueRule getRule(@Nonnull Technique technique) {
        // The technique id is lower-cased but not trimmed to match the stored keys.
        TechniqueRule rule = RULES.get(technique.getId().toLowerCase(Locale.ROOT));
        return rule != null ? rule : technique.getDefaultRule();
    }

    /** Runs every check a cast makes, without casting. */
    @Nonnull
    public static ActivateResult canActivate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                             @Nonnull Technique technique) {
        TechniqueRule rule = getRule(technique);
        // The global switch is tested before the per-rule flag, and both before any player state
        // is read.
        if (!isSystemEnabled() || !rule.isEnabled()) return ActivateResult.DISABLED;
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) return ActivateResult.NO_CULTIVATION;

        // A realm name that fromName cannot resolve gives null and no realm gate. Otherwise realms
        // compare by ordinal: unlock at ordinal 3 and the cultivator at 2 is REALM_TOO_LOW.
        CultivationRealm unlock = CultivationRealm.fromName(rule.getUnlockRealm());
        if (unlock != null && cultivation.getRealm().ordinal() < unlock.ordinal()) return ActivateResult.REALM_TOO_LOW;
        if (rule.isDaoSpecific() && !hasDao(accessor, ref, rule)) return ActivateResult.WRONG_DAO;

        // equalsIgnoreCase on a null id is false, so with nothing lent this is false. A lent art
        // skips only the race and manual gates; realm, Dao, cooldown and qi still apply.
        boolean lent = technique.getId().equalsIgnoreCase(heldGrantedTechnique(accessor, ref));
        String race = rule.getRequiredRace();
        // The race is compared case-insensitively with the id of the entity's current race.
        if (race != null && !lent && !race.equalsIgnoreCase(CultivationManager.getRace(accessor, ref).getId())) {
            return ActivateResult.WRONG_RACE;
        }
        TechniqueComponent component = getOrCreate(accessor, ref);
        // The manual gate passes if the art is lent, learned or inscribed by the sect; the sect
        // lookup runs only when the earlier tests fail.
        if (rule.isRequiresManual() && !lent && !component.hasLearned(technique.getId())
                && !technique.getId().equalsIgnoreCase(sectTechnique(accessor, ref))) {
            return ActivateResult.NOT_LEARNED;
        }
        // Cooldown is tested before qi, so a player short on both is told about the cooldown.
        if (getCooldownRemainingSeconds(accessor, ref, component, technique, rule) > 0f) return ActivateResult.ON_COOLDOWN;
        if (cultivation.getQi() < TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule)) {
            return ActivateResult.NOT_ENOUGH_QI;
        }
        return ActivateResult.SUCCESS;
    }

    /**
     * Casts a technique: checks it, lets listeners veto or adjust the qi cost, spends the qi, starts
     * the cooldown, runs the effect and trains its mastery. A refusal is told to the player.
     * Casting Sword Flying while already on the sword lands it, free of cost and cooldown.
     */
    @Nonnull
    public static ActivateResult activate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef, @Nonnull Technique technique) {
        // This runs before any gate, so landing works even with the technique disabled or no qi;
        // it stamps no cooldown and fires no technique event.
        if (technique == Technique.SWORD_FLYING && SwordFlightManager.isFlying(accessor, ref)) {
            SwordFlightManager.stopFlight(accessor, ref, playerRef, TechniqueEvents.FlightStopReason.LANDED);
            playerRef.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.landed"));
            return ActivateResult.SUCCESS;
        }
        TechniqueRule rule = getRule(technique);
        // The checks are repeated by canActivate; rule is kept here for the refusal message and
        // the effect context.
        ActivateResult result = canActivate(accessor, ref, technique);
        if (result != ActivateResult.SUCCESS) {
            sendRefusal(accessor, ref, playerRef, technique, rule, result);
            return result;
        }
        // Non-null here, since canActivate returned NO_CULTIVATION otherwise.
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        float cost = TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule);
        TechniqueEvents.PreTechniqueActivateEvent pre =
                new TechniqueEvents.PreTechniqueActivateEvent(ref, playerRef, technique.getId(), cost);
        // A false return means a listener vetoed the cast; nothing is spent.
        if (!TechniqueEvents.firePreTechniqueActivate(pre)) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.actionBlocked"));
            return ActivateResult.BLOCKED;
        }
        // Listeners may change the cost, so it is clamped at zero and checked again: cost 20
        // raised to 50 with 30 qi gives NOT_ENOUGH_QI even though canActivate passed.
        cost = Math.max(0f, pre.qiCost());
        if (cultivation.getQi() < cost) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.notEnoughQi").param("technique", technique.toNameMessage())
                    .param("cost", String.valueOf(Math.round(cost))));
            return ActivateResult.NOT_ENOUGH_QI;
        }
        // A zero cost leaves qi untouched and skips the HUD refresh.
        if (cost > 0f) {
            cultivation.setQi(cultivation.getQi() - cost);
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        // The cooldown counts from this stamp, taken before the effect runs.
        getOrCreate(accessor, ref).setLastUsedMillis(technique.getId(), System.currentTimeMillis());
        technique.getEffect().perform(new TechniqueContext(accessor, ref, playerRef, technique, rule));
        TechniqueMasteryManager.grantUseXp(accessor, ref, playerRef, technique, rule);
        // The post event carries the final cost after listener changes.
        TechniqueEvents.fireTechniqueActivate(new TechniqueEvents.TechniqueActivateEvent(ref, playerRef, technique.getId(), cost));
        return ActivateResult.SUCCESS;
    }

    /** Seconds until the technique is ready again, 0 when it is. */
    private static float getCooldownRemainingSeconds(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull TechniqueComponent component, @Nonnull Technique technique,
                                                     @Nonnull TechniqueRule rule) {
        // A value of zero or less means never used, so the technique is ready.
        long last = component.getLastUsedMillis(technique.getId());
        if (last <= 0L) return 0f;
        // The effective cooldown is read fresh each call, so a change from mastery also shortens
        // or lengthens a running cooldown. Example: last use at 10000 ms with 5 s gives readyAt
        // 15000; at 12500 ms this returns 2.5.
        float cooldown = TechniqueMasteryManager.getEffectiveCooldownSeconds(accessor, ref, technique, rule);
        long readyAt = last + (long) (cooldown * 1000f);
        long now = System.currentTimeMillis();
        return readyAt <= now ? 0f : (readyAt - now) / 1000f;
    }

    /**
     * A Dao-specific rule needs the chosen element to be its required element; a conjoined rule (two
     * or more elements) needs the chosen element among them and some affinity for each of the others.
     */
    private static boolean hasDao(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull TechniqueRule rule) {
        // Without a Dao component or a chosen element, every Dao-specific rule fails.
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        DaoElement chosen = dao == null ? null : dao.getChosenElement();
        if (chosen == null) return false;
        List<DaoElement> elements = rule.getElements();
        // Conjoined case: with elements A and B and A chosen, B needs an affinity above zero; an
        // affinity of zero fails.
        if (elements.size() > 1) {
            if (!elements.contains(chosen)) return false;
            for (DaoElement element : elements) {
                if (element != chosen && dao.getAffinity(element) <= 0f) return false;
            }
            return true;
        }
        // The explicit required element wins over a single listed one; with neither, any chosen
        // element passes.
        DaoElement required = rule.getRequiredElement();
        if (required == null && elements.size() == 1) required = elements.get(0);
        return required == null || required == chosen;
    }

    /** The art a held Life-Bound treasure lends right now, or null. */
    @Nullable
    private static String heldGrantedTechnique(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Null when no Life-Bound treasure is held; otherwise the art its stack grants, which may
        // itself be null.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(accessor, ref);
        return held == null ? null : LifeBoundTraits.getGrantedTechnique(held.stack());
    }

    /** The technique the player's sect has inscribed at its hall, or null. */
    @Nullable
    private static String sectTechnique(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Entities without a PlayerRef have no sect and so no inscribed art.
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : SectManager.getTaughtTechnique(playerRef.getUuid());
    }

    private static void sendRefusal(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef, @Nonnull Technique technique, @Nonnull TechniqueRule rule,
                                    @Nonnull ActivateResult result) {
        Message name = technique.toNameMessage();
        Message message = switch (result) {
            case DISABLED -> Text.of("server.cultivation.technique.playerMsg.unavailable").param("technique", name);
            case NO_CULTIVATION -> Text.of("server.cultivation.technique.playerMsg.noCultivation");
            // An unresolvable realm name is shown as the raw configured string.
            case REALM_TOO_LOW -> {
                CultivationRealm realm = CultivationRealm.fromName(rule.getUnlockRealm());
                yield Text.of("server.cultivation.technique.playerMsg.realmTooLow").param("technique", name)
                        .param("realm", realm == null ? Message.raw(rule.getUnlockRealm()) : Text.of(realm.getTranslationKey()));
            }
            case WRONG_DAO -> {
                DaoElement required = rule.getRequiredElement();
                List<DaoElement> elements = rule.getElements();
                // The message names the required element or the first listed one, so a conjoined
                // rule shows only its first element; "-" when none is set.
                if (required == null && !elements.isEmpty()) required = elements.get(0);
                yield Text.of("server.cultivation.technique.playerMsg.wrongDao").param("technique", name)
                        .param("element", required == null ? Message.raw("-") : Text.of(required.getTranslationKey()));
            }
            case WRONG_RACE -> Text.of("server.cultivation.technique.playerMsg.wrongRace").param("technique", name)
                    .param("race", PlayerRace.get(rule.getRequiredRace()).toMessage());
            case NOT_LEARNED -> Text.of("server.cultivation.technique.playerMsg.notLearned").param("technique", name);
            // Remaining time is recomputed and rounded up, so 0.2 s left shows as 1.
            case ON_COOLDOWN -> Text.of("server.cultivation.technique.playerMsg.onCooldown").param("technique", name)
                    .param("seconds", String.valueOf((int) Math.ceil(getCooldownRemainingSeconds(accessor, ref,
                            getOrCreate(accessor, ref), technique, rule))));
            case NOT_ENOUGH_QI -> Text.of("server.cultivation.technique.playerMsg.notEnoughQi").param("technique", name)
                    .param("cost", String.valueOf(Math.round(TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule))));
            // SUCCESS and BLOCKED map to null, and no message is sent for them.
            default -> null;
        };
        // The message is dropped if the player is no longer valid.
        if (message != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
