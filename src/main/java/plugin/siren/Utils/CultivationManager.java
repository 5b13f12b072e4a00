/*
 * Central static rules for a cultivator's progression, Qi, ritual timing and granted stats. Almost
 * every query first looks up CultivationAPI's ProgressionProvider and hands the whole question to
 * it when one is registered; otherwise it computes from the CultivationComponent's stored realm
 * and stage together with the cultivation, breakthrough, skill-tree and race configs. Changes to
 * the component (addQi, the complete methods, demoteStage) end either in applyRealmStats or
 * directly in refreshHud. applyRealmStats recomputes health and damage, writes or clears the
 * health modifier, publishes both values through EndlessLevelingBridge and ends in refreshHud.
 * refreshHud first syncs the component's provider view, then repaints the HUD and records the
 * leaderboard. The provider is looked up again on each call, so registering or removing one
 * changes behaviour from the next call onward.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * The cultivation rules every part of the mod goes through: realm, stage and level, the Qi needed
 * for the next step, ritual readiness and durations, completing and losing a step, the stats a
 * cultivator's progress grants, and the HUD.
 *
 * <p>When an add-on registered a {@link ProgressionProvider}, every progression query and change is
 * handed to it; otherwise the built-in realms and stages apply.
 */
public final class CultivationManager {

    /** Key of the max-health modifier Cultivation puts on the player's health stat. */
    private static final String HEALTH_MODIFIER_KEY = "cultivation_realm";

    /** The emote played while seated in meditation. */
    private static final String MEDITATION_ANIMATION_ID = "Sit";

    /**
     * STAGE_COUNT is the number of stages in each realm. levelOf, requirement and demoteStage use
     * it to step across realm boundaries and to spot the last stage index.
     */
    private static final int STAGE_COUNT = CultivationStage.values().length;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CultivationManager() {}

    // ---- Realm, rank and level ------------------------------------------------------------

    @Nonnull
    public static CultivationRealm getEffectiveRealm(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                     @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // With a provider, the realm returned is the provider's equivalent realm rather than
        // anything read from the component.
        return provider != null ? provider.getEquivalentRealm(accessor, ref) : cult.getRealm();
    }

    @Nonnull
    public static Message getRankLabel(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider != null ? provider.getRankLabel(accessor, ref) : Text.of(cult.getRealm().getTranslationKey());
    }

    @Nonnull
    public static Message getSubRankLabel(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            Message sub = provider.getSubRankLabel(accessor, ref);
            // A provider may return no sub-rank. That case becomes Message.empty(), so callers
            // always receive a Message.
            return sub != null ? sub : Message.empty();
        }
        return Text.of(cult.getStage().getTranslationKey());
    }

    /** The continuous level across realms and stages: realm x 4 + stage. */
    public static int getGlobalLevel(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // Without a provider, the level comes from levelOf, which multiplies the realm ordinal by
        // STAGE_COUNT rather than a fixed number.
        return provider != null ? provider.getLevel(accessor, ref) : levelOf(cult);
    }

    /** Void Refinement, Peak-Stage is the capstone. */
    public static boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.isMaxLevel(accessor, ref);
        // The built-in check reads the stored realm and the stage straight from the component.
        return cult.getStoredRealm() == CultivationRealm.VOID_REFINEMENT && cult.getStage() == CultivationStage.PEAK;
    }

    /** The character's race; Human without a race component. */
    @Nonnull
    public static PlayerRace getRace(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        RaceComponent race = accessor.getComponent(ref, RaceComponent.getComponentType());
        // A ref with no race component is treated as Human, so race lookups such as raceConfig
        // always have a race to use.
        return race == null ? PlayerRace.HUMAN : race.getRace();
    }

    // ---- Qi -------------------------------------------------------------------------------

    public static float getQi(@Nonnull ComponentAccessor<EntityStore> accessor,
                              @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // With a provider, "Qi" is whatever progress value the provider keeps, and the component's
        // own Qi is not read.
        return provider != null ? provider.getProgress(accessor, ref) : cult.getQi();
    }

    /**
     * Qi needed for the next step: BaseQiRequirement x RealmBaseMultiplier^realm x
     * SubstageGrowthRate^stage, x RealmBreakthroughMultiplier at Peak, less the skill tree's Qi Cost
     * Reduction (capped by the Skill Tree config). 0 at the capstone.
     */
    public static float getQiRequiredForNext(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getProgressRequiredForNext(accessor, ref);
        // At the capstone the requirement is 0. isReadyForBreakthrough therefore also checks
        // isMaxLevel, or any Qi amount would qualify.
        if (isMaxLevel(accessor, ref, cult)) return 0.0F;
        // The stored realm and stage ordinals become the exponents in requirement.
        return requirement(accessor, ref, cult.getStoredRealm().ordinal(), cult.getStage().ordinal());
    }

    /**
     * Adds (or, when negative, removes) Qi and repaints the HUD. {@code notify}, when given, is told
     * once the Qi first suffices for the next step.
     */
    public static void addQi(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                             @Nonnull CultivationComponent cult, float amount, @Nullable PlayerRef notify) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            // The provider handles its own notification, but the HUD is still repainted here.
            provider.addProgress(accessor, ref, amount, notify);
            refreshHud(accessor, ref, cult);
            return;
        }
        // Readiness is captured before the Qi changes, so a message is sent only on the change
        // from not ready to ready. A player who is already ready and gains more Qi gets no repeat
        // message.
        boolean wasReady = isReadyForBreakthrough(accessor, ref, cult) || isReadyForAdvancement(accessor, ref, cult);
        // Qi never goes below zero: 30 Qi plus an amount of -50 leaves 0.
        cult.setQi(Math.max(0.0F, cult.getQi() + amount));
        refreshHud(accessor, ref, cult);
        // The HUD has already been repainted, so returning here skips only the notification: there
        // is no recipient, the recipient is invalid, or the player was already ready.
        if (notify == null || !notify.isValid() || wasReady) return;
        // At most one message is sent. Breakthrough readiness needs the Peak stage and advancement
        // readiness needs a stage other than Peak, so both cannot hold at once.
        if (isReadyForBreakthrough(accessor, ref, cult)) {
            notify.sendMessage(Text.of("server.cultivation.playerMsg.readyBreakthrough"));
        } else if (isReadyForAdvancement(accessor, ref, cult)) {
            notify.sendMessage(Text.of("server.cultivation.playerMsg.readyAdvancement"));
        }
    }

    // ---- Rituals --------------------------------------------------------------------------

    /** At Peak, below the capstone, with the Qi for the breakthrough. */
    public static boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.isReadyForBreakthrough(accessor, ref);
        return cult.getStage() == CultivationStage.PEAK && !isMaxLevel(accessor, ref, cult)
                && cult.getQi() >= getQiRequiredForNext(accessor, ref, cult);
    }

    /** Below Peak, with the Qi for the next stage. */
    public static boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.isReadyForAdvancement(accessor, ref);
        // No capstone check is needed here, because the built-in capstone is at the Peak stage,
        // which this condition already excludes.
        return cult.getStage() != CultivationStage.PEAK && cult.getQi() >= getQiRequiredForNext(accessor, ref, cult);
    }

    public static float getBreakthroughDurationSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                       @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getBreakthroughDurationSeconds(accessor, ref);
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // Both ritual durations share ritualSeconds and differ only in the base seconds and realm
        // multiplier read from the breakthrough config.
        return ritualSeconds(accessor, ref, cult, config.getBreakthroughBaseSeconds(),
                config.getBreakthroughDurationRealmMultiplier());
    }

    public static float getAdvancementDurationSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getAdvancementDurationSeconds(accessor, ref);
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        return ritualSeconds(accessor, ref, cult, config.getAdvancementBaseSeconds(),
                config.getAdvancementDurationRealmMultiplier());
    }

    /**
     * Completes a breakthrough: the step's Qi is spent, the cultivator enters the next realm's Early
     * stage, earns Points-Per-Advancement + Points-Per-Breakthrough skill points, and the
     * breakthrough event fires.
     */
    public static void completeBreakthrough(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent cult, @Nullable PlayerRef playerRef) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            provider.completeBreakthrough(accessor, ref, playerRef);
        } else {
            // The requirement is computed before the realm changes, so the current step's cost is
            // what gets spent and any surplus carries over. For example, 150 Qi against a cost of
            // 100 leaves 50.
            cult.setQi(Math.max(0.0F, cult.getQi() - getQiRequiredForNext(accessor, ref, cult)));
            // The next realm is found by ordinal plus one, and the stage restarts at EARLY.
            cult.setRealm(CultivationRealm.get(cult.getStoredRealm().ordinal() + 1));
            cult.setStage(CultivationStage.EARLY);
        }
        // Skill points, the stat re-apply and the event happen on both the provider path and the
        // built-in path.
        SkillTreeConfig skillTree = Cultivation.getSkillTreeConfig().get();
        grantSkillPoints(accessor, ref, playerRef, skillTree.getPointsPerAdvancement() + skillTree.getPointsPerBreakthrough());
        // Re-applying stats recomputes health for the new level and repaints the HUD, so the HUD
        // is not refreshed separately here.
        applyRealmStats(accessor, ref, cult);
        // The event carries the effective realm, which is the provider's equivalent when one is
        // registered.
        CultivationEvents.fireBreakthrough(new CultivationEvents.BreakthroughEvent(ref, playerRef,
                getEffectiveRealm(accessor, ref, cult)));
    }

    /**
     * Completes an advancement: the step's Qi is spent, the cultivator enters the next stage, earns
     * Points-Per-Advancement skill points, and the advancement event fires.
     */
    public static void completeAdvancement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationComponent cult, @Nullable PlayerRef playerRef) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            provider.completeAdvancement(accessor, ref, playerRef);
        } else {
            // As with a breakthrough, the cost is taken at the old stage before the stage index is
            // raised by one.
            cult.setQi(Math.max(0.0F, cult.getQi() - getQiRequiredForNext(accessor, ref, cult)));
            cult.setStage(CultivationStage.get(cult.getStage().ordinal() + 1));
        }
        grantSkillPoints(accessor, ref, playerRef, Cultivation.getSkillTreeConfig().get().getPointsPerAdvancement());
        applyRealmStats(accessor, ref, cult);
        // The event carries the component's stage, read after the change.
        CultivationEvents.fireAdvancement(new CultivationEvents.AdvancementEvent(ref, playerRef, cult.getStage()));
    }

    /**
     * Drops one stage (from Early, to the previous realm's Peak) and fires the demotion event. With
     * {@code reduceMax} (a failed breakthrough) the Qi gathered is lost; otherwise it is kept up to the
     * new stage's requirement. Body Refinement, Early-Stage cannot drop further.
     */
    public static void demoteStage(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationComponent cult, @Nullable PlayerRef playerRef, boolean reduceMax) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            provider.demote(accessor, ref, playerRef, reduceMax);
        } else {
            int realm = cult.getStoredRealm().ordinal();
            int stage = cult.getStage().ordinal();
            // At the very first step there is nowhere to drop. The rank stays as it is, Qi is
            // zeroed only when reduceMax is set, and the method returns before stats are
            // re-applied or the demotion event fires.
            if (stage == 0 && realm == 0) {
                cult.setQi(reduceMax ? 0.0F : cult.getQi());
                refreshHud(accessor, ref, cult);
                return;
            }
            // For example, realm 2 at stage 0 becomes realm 1 at stage STAGE_COUNT - 1, the
            // previous realm's last stage.
            if (stage > 0) {
                stage--;
            } else {
                realm--;
                stage = STAGE_COUNT - 1;
            }
            cult.setRealm(CultivationRealm.get(realm));
            cult.setStage(CultivationStage.get(stage));
            // Without reduceMax, Qi is capped at the new step's requirement, which is computed
            // after the rank has dropped. A player holding 500 Qi against a new requirement of 300
            // keeps 300, which is enough to be ready for that step again.
            cult.setQi(reduceMax ? 0.0F : Math.min(cult.getQi(), requirement(accessor, ref, realm, stage)));
        }
        applyRealmStats(accessor, ref, cult);
        CultivationEvents.fireDemotion(new CultivationEvents.DemotionEvent(ref, playerRef, cult.getStage()));
    }

    // ---- Stats ----------------------------------------------------------------------------

    /** Max health the level grants: level x {@code healthPerLevel}. */
    public static float getProgressionHealthBonus(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull CultivationComponent cult, float healthPerLevel) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // Built-in example: level 6 at 5 health per level gives 30 bonus health.
        return provider != null ? provider.getHealthBonus(accessor, ref, healthPerLevel) : levelOf(cult) * healthPerLevel;
    }

    /** Outgoing damage multiplier the level grants: 1 + level x {@code damagePercentPerLevel} / 100. */
    public static float getProgressionDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                       @Nonnull CultivationComponent cult, float damagePercentPerLevel) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // Built-in example: level 6 at 2 damage percent per level gives 1 + 6 × 0.02 = 1.12.
        return provider != null ? provider.getDamageMultiplier(accessor, ref, damagePercentPerLevel)
                : 1.0F + levelOf(cult) * (damagePercentPerLevel / 100.0F);
    }

    /** The whole outgoing damage multiplier: the level's, times the race's and the skill tree's damage percent. */
    public static float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        float progression = getProgressionDamageMultiplier(accessor, ref, cult,
                Cultivation.getCultivationConfig().get().getDamagePercentPerLevel());
        float race = raceConfig(accessor, ref).getDamageBonusPercent();
        float skill = skillStat(accessor, ref, SkillTreeStat.DAMAGE_PERCENT);
        // The three factors multiply rather than add. Level 1.12, race 10% and skill 5% give 1.12
        // × 1.10 × 1.05, about 1.29.
        return progression * (1.0F + race / 100.0F) * (1.0F + skill / 100.0F);
    }

    /**
     * Re-derives the max health Cultivation grants - the level's and the skill tree's flat health,
     * times the race's health percent, plus the flat health of the Life-Bound treasures held and worn - and
     * puts it on the player's health stat, or hands it (and the damage multiplier) to Endless Leveling when
     * it takes those stats over. Repaints the HUD.
     */
    public static void applyRealmStats(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        // The provider view is synced before anything reads the component on the HUD path.
        syncProviderView(accessor, ref, cult);
        float flat = getProgressionHealthBonus(accessor, ref, cult, Cultivation.getCultivationConfig().get().getHealthPerLevel())
                + skillStat(accessor, ref, SkillTreeStat.HEALTH);
        float lifeBound = LifeBoundManager.getTraitTotal(accessor, ref, "health");
        // The race percent scales only the level and skill-tree part; Life-Bound health is added
        // after. For example, a flat 40 with a race bonus of 25% gives 50, and 10 Life-Bound
        // health makes 60.
        float health = flat * (1.0F + raceConfig(accessor, ref).getHealthBonusPercent() / 100.0F) + lifeBound;
        CultivationStateComponent state = accessor.getComponent(ref, CultivationStateComponent.getComponentType());
        // The Life-Bound total is stored so that refreshLifeBoundHealth can later tell whether it
        // has changed.
        if (state != null) state.setLifeBoundHealth(lifeBound);

        EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (stats != null) {
            int healthIndex = DefaultEntityStatTypes.getHealth();
            // The modifier is cleared when Endless Leveling takes over health or the total is
            // zero. Otherwise it is written under the same HEALTH_MODIFIER_KEY that removeModifier
            // clears.
            if (EndlessLevelingBridge.handsOffHealth() || health == 0.0F) {
                stats.removeModifier(healthIndex, HEALTH_MODIFIER_KEY);
            } else {
                stats.putModifier(healthIndex, HEALTH_MODIFIER_KEY, health);
            }
        }
        // Both values are handed to the bridge even when the entity has no stat map.
        EndlessLevelingBridge.publishHealth(accessor, ref, health);
        EndlessLevelingBridge.publishDamage(accessor, ref, getDamageMultiplier(accessor, ref, cult));
        refreshHud(accessor, ref, cult);
    }

    /** Re-applies the realm stats when the health of the Life-Bound treasures held and worn changed since. */
    public static void refreshLifeBoundHealth(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cult = accessor.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = accessor.getComponent(ref, CultivationStateComponent.getComponentType());
        if (cult != null && state != null
                && LifeBoundManager.getTraitTotal(accessor, ref, "health") != state.getLifeBoundHealth()) {
            applyRealmStats(accessor, ref, cult);
        }
    }

    // ---- HUD and meditation ---------------------------------------------------------------

    /** Repaints the player's HUD, if shown, and records their leaderboard standing. */
    public static void refreshHud(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        syncProviderView(accessor, ref, cult);
        Player player = accessor.getComponent(ref, Player.getComponentType());
        if (player != null) {
            CustomUIHud hud = player.getHudManager().getCustomHud(CultivationHud.KEY);
            // Only a custom HUD registered under CultivationHud.KEY that is a CultivationHud gets
            // repainted. Having no HUD, or a different one, is skipped without error.
            if (hud instanceof CultivationHud cultivationHud) {
                cultivationHud.refresh(accessor, ref, cult,
                        accessor.getComponent(ref, CultivationStateComponent.getComponentType()));
            }
        }
        // The leaderboard entry is recorded whenever a PlayerRef component exists, even if there
        // is no Player component or HUD.
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            CultivationLeaderboard.record(accessor, ref, playerRef, cult);
        }
    }

    /** Seats the player in the meditation pose, or lets them up. */
    public static void setMeditationAnimation(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref, boolean sitting) {
        if (sitting) {
            AnimationUtils.playAnimation(ref, AnimationSlot.Emote, MEDITATION_ANIMATION_ID, true, accessor);
        } else {
            AnimationUtils.stopAnimation(ref, AnimationSlot.Emote, true, accessor);
        }
    }

    // ---- Internals ------------------------------------------------------------------------

    private static int levelOf(@Nonnull CultivationComponent cult) {
        // For example, with STAGE_COUNT 4, realm 2 at stage 1 is level 2 × 4 + 1 = 9.
        return cult.getStoredRealm().ordinal() * STAGE_COUNT + cult.getStage().ordinal();
    }

    private static float requirement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     int realm, int stage) {
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        // The formula is worked in double and cast to float at the end. For example, base 100,
        // realm multiplier 2 and growth rate 1.5 at realm 1, stage 2 give 100 × 2 × 2.25 = 450.
        double required = config.getBaseQiRequirement()
                * Math.pow(config.getRealmBaseMultiplier(), realm)
                * Math.pow(config.getSubstageGrowthRate(), stage);
        // Only the last stage of a realm, the step into the next realm, takes the extra
        // breakthrough multiplier.
        if (stage == STAGE_COUNT - 1) {
            required *= config.getRealmBreakthroughMultiplier();
        }
        float cap = Cultivation.getSkillTreeConfig().get().getQiCostReductionCapPercent();
        // The skill-tree reduction is clamped between 0 and the configured cap. With a cap of 50
        // and a skill value of 70, the cost is halved; a negative cap clamps to no reduction at
        // all.
        float reduction = Math.max(0.0F, Math.min(cap, skillStat(accessor, ref, SkillTreeStat.QI_COST_REDUCTION_PERCENT)));
        return (float) (required * (1.0 - reduction / 100.0));
    }

    /** Base x realmMultiplier^realm, less the race's breakthrough-speed percent, divided by a Clarity Pill's speed. */
    private static float ritualSeconds(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationComponent cult, float baseSeconds, float realmMultiplier) {
        // For example, 60 base seconds with a multiplier of 1.5 at realm 2 gives 60 × 2.25 = 135
        // seconds.
        double seconds = baseSeconds * Math.pow(realmMultiplier, cult.getStoredRealm().ordinal());
        // The race reduction is clamped to 0–100 percent, so 100 brings the duration to zero and
        // values over 100 cannot make it negative.
        float reduction = Math.max(0.0F, Math.min(100.0F, raceConfig(accessor, ref).getBreakthroughDurationPercentReduction()));
        seconds *= 1.0 - reduction / 100.0;
        PillEffectComponent pills = accessor.getComponent(ref, PillEffectComponent.getComponentType());
        // The pill's multiplier is read at the current wall-clock time. With no pill component,
        // speed is 1 and the duration is unchanged.
        float speed = pills == null ? 1.0F : pills.getRitualSpeedMultiplier(System.currentTimeMillis());
        // A speed of zero or less is ignored rather than divided by. A speed of 2 halves a
        // 135-second ritual to 67.5 seconds.
        if (speed > 0.0F) {
            seconds /= speed;
        }
        return (float) seconds;
    }

    private static void grantSkillPoints(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                         @Nullable PlayerRef playerRef, int points) {
        SkillTreeComponent tree = accessor.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without a skill tree, or with zero or negative points, nothing is added and no message
        // is sent.
        if (tree == null || points <= 0) return;
        tree.addPoints(points);
        // The message reports the points just added and the available total after adding them, and
        // goes only to a player reference that is still valid.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.skillPointsGained")
                    .param("points", points).param("total", tree.getAvailablePoints()));
        }
    }

    private static float skillStat(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull SkillTreeStat stat) {
        SkillTreeComponent tree = accessor.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree == null) return 0.0F;
        // All skill-tree stats are summed on each call. A stat with no entry counts as 0, and so
        // does a missing tree.
        Float sum = SkillTreeManager.sumAllStats(tree).get(stat);
        return sum == null ? 0.0F : sum;
    }

    @Nonnull
    private static RaceConfig raceConfig(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Each call looks up the race config for the ref's current race, falling back to Human as
        // getRace does.
        return Cultivation.getRaceConfig(getRace(accessor, ref));
    }

    /** Keeps the component's provider view (realm, level) in step with the registered provider. */
    private static void syncProviderView(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cult) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            // While a provider is registered, its equivalent realm and level are written into the
            // component each time. After the provider is removed, the view is cleared once and
            // later calls leave it alone.
            cult.setProviderView(true, provider.getEquivalentRealm(accessor, ref).ordinal(), provider.getLevel(accessor, ref));
        } else if (cult.hasProviderView()) {
            cult.setProviderView(false, 0, 0);
        }
    }
}
