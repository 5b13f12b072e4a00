/*
 * Runs every meditating cultivator once per interval. It locates the chunk underfoot, refills that
 * chunk's spirit vein to the current time, draws Qi from it through gatherQi (which uses
 * gainMultiplier and shareWithBeast) and records the Qi flow for the HUD. It then takes exactly
 * one ritual step: a refinement, a breakthrough, an advancement, or the start of one. Ritual
 * flags, progress seconds, vein notices and Heart-Devil composure are all kept on
 * CultivationStateComponent and carry over between ticks. Gathering runs before the ritual step,
 * so the ritual's vein check sees the Qi that is left after this tick's draw.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.QiAbsorptionItemRegistry;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * Drives a meditating cultivator, every interval:
 *
 * <ol>
 *   <li><b>Qi</b> — draws from the spirit vein under them (more when partnered) and absorbs it,
 *       multiplied by the vein tier, race, skill tree, sect hall and building, a Qi Gathering Pill and
 *       a held Qi-absorption item; sets the HUD's Qi flow.</li>
 *   <li><b>Rituals</b> — a refinement started by {@code /cultivation refine} runs to its roll; otherwise
 *       a cultivator ready for the next step starts its breakthrough or advancement, which progresses
 *       while the vein holds the ritual's minimum Qi, under tribulation strikes and the Heart-Devil
 *       Trial, and completes through {@link CultivationManager}.</li>
 * </ol>
 */
public class CultivationMeditationSystem extends DelayedEntitySystem<EntityStore> {

    // Yin-yang points the balance drifts per point of vein qi drawn (Dao drift): 100 qi move it one point.
    private static final float DAO_DRIFT_PER_QI = 0.01F;

    /**
     * The component types are supplied through the constructor and used both for the query and for
     * reading each entity's components.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public CultivationMeditationSystem(float intervalSec,
                                       ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                                       ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        // The dt that tick receives is used as the elapsed seconds for every per-second rate
        // below.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, cultivationStateComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A stale or missing reference is skipped before any component is read.
        if (ref == null || !ref.isValid()) return;
        CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
        CultivationComponent cult = archetypeChunk.getComponent(index, cultivationComponentType);
        if (state == null || cult == null) return;
        // a treasure taken in hand, put on or taken off changes max health without waiting for another event
        CultivationManager.refreshLifeBoundHealth(commandBuffer, ref);
        // This return comes after the Life-Bound health refresh, so cultivators who are not
        // meditating still get that refresh on every tick.
        if (!state.isMeditating()) return;
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position and so no chunk to draw from.
        if (transform == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        World world = store.getExternalData().getWorld();
        // Wall-clock milliseconds are used for vein regeneration and pill expiry. dt only drives
        // meditation time, ritual progress and draw rates.
        long now = System.currentTimeMillis();
        state.addMeditationSeconds(dt);

        Vector3d position = transform.getPosition();
        // Flooring before the int cast places negative coordinates correctly: x = -0.5 floors to
        // -1 and lands in the chunk of block -1, whereas a plain cast would give 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(position.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(position.z));
        // The vein is null when the chunk is not loaded. gatherQi then yields nothing, and a
        // ritual treats the vein as too shallow.
        SpiritVeinComponent vein = veinAt(world, chunkX, chunkZ, now);

        float gained = gatherQi(commandBuffer, ref, playerRef, cult, state, vein, world, chunkX, chunkZ, position, dt, now);
        // Flow is Qi per second for this tick, for example 3 Qi over dt 0.5 gives 6. A zero dt
        // gives 0 instead of dividing by zero.
        state.setQiFlowPerSecond(dt > 0.0F ? gained / dt : 0.0F);

        // Only one branch runs per tick. A cultivator who is ready only gets a ritual started
        // here; its progress begins on the next tick. Breakthrough readiness is tested before
        // advancement readiness.
        if (state.isRefinementAttempting()) {
            tickRefinement(commandBuffer, ref, playerRef, state, dt);
        } else if (state.isBreakthroughAttempting()) {
            tickRitual(commandBuffer, ref, playerRef, cult, state, vein, dt, true);
        } else if (state.isAdvancementAttempting()) {
            tickRitual(commandBuffer, ref, playerRef, cult, state, vein, dt, false);
        } else if (CultivationManager.isReadyForBreakthrough(commandBuffer, ref, cult)) {
            state.setBreakthroughAttempting(true);
            CultivationEvents.fireRitualStart(new CultivationEvents.RitualStartEvent(ref, playerRef,
                    CultivationEvents.RitualType.BREAKTHROUGH));
        } else if (CultivationManager.isReadyForAdvancement(commandBuffer, ref, cult)) {
            state.setAdvancementAttempting(true);
            CultivationEvents.fireRitualStart(new CultivationEvents.RitualStartEvent(ref, playerRef,
                    CultivationEvents.RitualType.ADVANCEMENT));
        }
        // The HUD is refreshed on every meditating tick, including ticks where a ritual completed
        // or failed.
        CultivationManager.refreshHud(commandBuffer, ref, cult);
    }

    /** The loaded chunk's vein, refilled to now; null when the chunk is not loaded. */
    @Nullable
    private static SpiritVeinComponent veinAt(@Nonnull World world, int chunkX, int chunkZ, long now) {
        // The chunk index is built from the chunk coordinates, and a missing or invalid chunk
        // reference means the chunk is not loaded.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) return null;
        // The world seed is passed to vein creation alongside the chunk index.
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(chunkStore.getStore(), chunkRef, chunkIndex,
                world.getWorldConfig().getSeed());
        // The vein is regenerated before anything draws from it, so its Qi reflects the time
        // elapsed up to now.
        SpiritVeinManager.regenerate(vein, now);
        return vein;
    }

    /** Draws from the vein and absorbs it; returns the Qi gained. */
    private static float gatherQi(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                  @Nullable PlayerRef playerRef, @Nonnull CultivationComponent cult,
                                  @Nonnull CultivationStateComponent state, @Nullable SpiritVeinComponent vein,
                                  @Nonnull World world, int chunkX, int chunkZ, @Nonnull Vector3d position,
                                  float dt, long now) {
        // With no vein, nothing is drawn and no notices are sent, so the flow reads 0.
        if (vein == null) return 0.0F;
        // The tier notice comes before the draw, so the player learns the tier even when the vein
        // is empty.
        notifyVeinTier(state, playerRef, vein.getTier());

        // A partner is only resolved for a valid player, and the partnered flag then scales the
        // draw.
        Ref<EntityStore> partnerRef = playerRef == null || !playerRef.isValid() ? null
                : PartnerManager.resolvePartner(commandBuffer, ref, playerRef, cult, state, position);
        if (partnerRef != null) {
            // Convergence with the partner only happens when the cultivator has a DaoComponent.
            DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
            if (dao != null) {
                PartnerManager.converge(commandBuffer, ref, dao, cult, partnerRef);
            }
        }

        // The draw is min(vein Qi, drain per second × dt × partner multiplier). With a drain of
        // 10, dt 0.5 and a multiplier of 1.5 that gives 7.5, but a vein holding 4 gives only 4.
        float draw = Math.min(vein.getQi(), Cultivation.getSpiritVeinConfig().get().getSpiritVeinDrainPerSecond() * dt
                * PartnerManager.getQiMultiplier(partnerRef != null));
        // A draw of zero or less means an empty vein or a zero drain rate. The depleted notice is
        // sent once and nothing is absorbed.
        if (draw <= 0.0F) {
            notifyVeinBlock(state, playerRef, CultivationStateComponent.VEIN_BLOCK_DEPLETED);
            return 0.0F;
        }
        // The vein loses only the raw draw, so the personal multipliers below never empty it
        // faster.
        vein.setQi(vein.getQi() - draw);
        // Dao drift is also scaled by the raw draw, not by the multiplied gain.
        driftWithVein(commandBuffer, ref, cult, vein, draw);
        // Gain is draw × tier multiplier × personal multiplier. For example, a draw of 4 with a
        // tier multiplier of 2 and a personal multiplier of 1.5 gives 12.
        float gain = draw * SpiritVeinManager.getTierMultiplier(vein.getTier())
                * gainMultiplier(commandBuffer, ref, playerRef, world.getName(), chunkX, chunkZ, now);
        // A personal multiplier of zero absorbs nothing and leaves any depleted notice in place.
        if (gain <= 0.0F) return 0.0F;
        // The depleted notice is cleared only after a real gain, so a later depletion notifies the
        // player again.
        if (state.getVeinBlockNotice() == CultivationStateComponent.VEIN_BLOCK_DEPLETED) {
            state.setVeinBlockNotice(CultivationStateComponent.VEIN_BLOCK_NONE);
        }
        // The beast's share is taken out before the owner's Qi is added. With a gain of 12 and a
        // 25% share, the beast gets growth from 3 and the owner keeps 9, or keeps all 12 when the
        // share is not taken from the owner.
        gain -= shareWithBeast(commandBuffer, ref, playerRef, gain);
        CultivationManager.addQi(commandBuffer, ref, cult, gain, playerRef);
        // The owner's net gain is returned, and that is what the HUD flow shows.
        return gain;
    }

    /** With Dao drift on, the vein qi drawn leans the balance with the vein: turbid toward yin, clear toward yang. */
    private static void driftWithVein(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull CultivationComponent cult, @Nonnull SpiritVeinComponent vein, float draw) {
        // Drift needs both the config switch and an active Yin-Yang balance on the cultivator.
        if (!Cultivation.getDaoConfig().get().isDaoDriftEnabled() || !DaoManager.isYinYangActive(cult)) return;
        // The shift is draw × 0.01, so a draw of 4 moves the balance 0.04 points. The direction is
        // whether the vein's alignment equals 1, and the race's yin-bias percent is passed along
        // with it.
        DaoManager.shiftAlignment(DaoManager.getOrCreate(commandBuffer, ref), draw * DAO_DRIFT_PER_QI,
                vein.getAlignment() == 1,
                Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref)).getQiAlignmentYinBiasPercent());
    }

    /**
     * Gives the bonded beast Meditation-Qi-Share-Percent of the gain as growth, the way feeding turns qi into
     * XP; returns the part taken out of the owner's gain (none unless Meditation-Share-Taken-From-Owner).
     */
    private static float shareWithBeast(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef, float gain) {
        SpiritBeastComponent beast = commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
        // Without beasts enabled or a bonded beast, the owner keeps the whole gain.
        if (!BeastManager.isEnabled() || beast == null || !beast.hasBeast()) return 0.0F;
        BeastConfig config = Cultivation.getBeastConfig().get();
        // The share is a percent of the gain; a gain of 12 at 25% gives 3.
        float share = gain * config.getMeditationQiSharePercent() / 100.0F;
        // The beast's growth is share × XP per Qi item point, the same rate that feeding uses.
        BeastManager.addXp(commandBuffer, ref, beast, share * config.getBeastXpPerQiItemPoint(), playerRef);
        return config.isMeditationShareTakenFromOwner() ? share : 0.0F;
    }

    /**
     * The cultivator's own multiplier on absorbed Qi: race, skill tree and sect hall percents added
     * together, times a Qi Gathering Pill, a held Qi-absorption item, the qiGain percent of the Life-Bound
     * treasures held and worn, the sect building (while its Dao is active), formations and dwelling underfoot,
     * and a summoned Gatherer beast.
     */
    private static float gainMultiplier(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef, @Nonnull String worldName, int chunkX, int chunkZ,
                                        long now) {
        // Race, skill-tree and sect-hall percents are summed into one additive percent. For
        // example, 10 + 6 + 4 gives 20%, which is a factor of 1.2.
        float percent = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref)).getQiGainRatePercentBonus();
        SkillTreeComponent tree = commandBuffer.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree != null) {
            Map<SkillTreeStat, Float> stats = SkillTreeManager.sumAllStats(tree);
            percent += stats.getOrDefault(SkillTreeStat.QI_GAIN_PERCENT, 0.0F);
        }
        // Every other source multiplies into this factor, which starts at 1.
        float multiplier = 1.0F;
        // Sect, formation and dwelling bonuses are keyed by the player's UUID, so a missing or
        // invalid player gets none of them.
        if (playerRef != null && playerRef.isValid()) {
            percent += SectManager.getQiBonusPercent(playerRef.getUuid());
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            SectBuilding building = sect == null ? null : sect.getBuildingAt(worldName, chunkX, chunkZ);
            SectBuildingType type = building == null ? null : SectManager.getBuildingType(building.getTypeId());
            // The building's multiplier applies only when the building at this chunk has a known
            // type and its Dao is active.
            if (type != null && building.isDaoActive()) {
                multiplier *= type.getMeditationMultiplier();
            }
            multiplier *= FormationManager.getQiMultiplier(worldName, chunkX, chunkZ, playerRef.getUuid())
                    * DwellingManager.getQiMultiplier(worldName, chunkX, chunkZ, playerRef.getUuid());
        }
        SpiritBeastComponent beast = commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
        // The Gatherer bonus counts only while the beast is summoned and beasts are enabled.
        BeastSpecies species = beast == null || !beast.isSummoned() || !BeastManager.isEnabled() ? null
                : BeastManager.getSpecies(beast);
        if (species != null && species.getKind() == BeastKind.GATHERER) {
            multiplier *= Cultivation.getBeastConfig().get().getGathererQiMultiplier();
        }
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills != null) {
            // The pill multiplier is evaluated at the current wall-clock time.
            multiplier *= pills.getQiGainMultiplier(now);
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        if (held != null) {
            // The held item's multiplier is looked up by its item id.
            multiplier *= QiAbsorptionItemRegistry.getMultiplier(held.stack().getItemId());
        }
        // The Life-Bound qiGain total is a percent, so a total of 20 multiplies by 1.2.
        multiplier *= 1.0F + LifeBoundManager.getTraitTotal(commandBuffer, ref, "qiGain") / 100.0F;
        // The result is (1 + percent / 100) × multiplier, floored at 0. Percent 20 with a
        // multiplier of 1.5 gives 1.8. A percent of -150 would give a negative value and so
        // returns 0.
        return Math.max(0.0F, (1.0F + percent / 100.0F) * multiplier);
    }

    /** Progresses a breakthrough ({@code breakthrough}) or advancement ritual by {@code dt}. */
    private static void tickRitual(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                   @Nullable PlayerRef playerRef, @Nonnull CultivationComponent cult,
                                   @Nonnull CultivationStateComponent state, @Nullable SpiritVeinComponent vein,
                                   float dt, boolean breakthrough) {
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        float minChunkQi = breakthrough ? config.getBreakthroughMinChunkQi() : config.getAdvancementMinChunkQi();
        // The minimum is checked against the Qi left after this tick's draw. A shallow vein pauses
        // the ritual without resetting its progress.
        if (vein == null || vein.getQi() < minChunkQi) {
            notifyVeinBlock(state, playerRef, CultivationStateComponent.VEIN_BLOCK_SHALLOW);
            return;
        }
        // Only a shallow notice is cleared here; a depleted notice is left for gatherQi to clear.
        if (state.getVeinBlockNotice() == CultivationStateComponent.VEIN_BLOCK_SHALLOW) {
            state.setVeinBlockNotice(CultivationStateComponent.VEIN_BLOCK_NONE);
        }

        // The duration is recomputed on every tick, so changes during the ritual take effect at
        // once.
        float duration = breakthrough ? CultivationManager.getBreakthroughDurationSeconds(commandBuffer, ref, cult)
                : CultivationManager.getAdvancementDurationSeconds(commandBuffer, ref, cult);
        // before is read before progress is added. after is then derived locally so the strike
        // count below can compare the two.
        float before = breakthrough ? state.getBreakthroughProgressSeconds() : state.getAdvancementProgressSeconds();
        if (breakthrough) {
            state.addBreakthroughProgress(dt);
        } else {
            state.addAdvancementProgress(dt);
        }
        float after = before + dt;

        if (breakthrough ? config.isTribulationEnabled() : config.isAdvancementTribulationEnabled()) {
            float interval = config.getTribulationStrikeIntervalSeconds();
            // Strikes equal the number of interval boundaries crossed this tick. With an interval
            // of 10, going from 9.5 to 10.5 gives 1 - 0 = 1 strike, and going from 3 to 3.5 gives
            // none. An interval of zero or less means no strikes.
            int strikes = interval <= 0.0F ? 0 : (int) (after / interval) - (int) (before / interval);
            for (int i = 0; i < strikes; i++) {
                strike(commandBuffer, ref, playerRef, cult, config, breakthrough);
                if (!isAttempting(state, breakthrough)) return; // the strike ended the ritual (death)
            }
        }

        // When the trial is enabled, a breakthrough always faces it, while an advancement faces it
        // only if configured. A failure ends this tick's step.
        if (config.isHeartDevilEnabled() && (breakthrough || config.isHeartDevilOnAdvancement())
                && heartDevilDeviates(commandBuffer, ref, playerRef, cult, state, config, duration, dt, breakthrough)) {
            return;
        }

        // Until progress reaches the duration, the ritual just keeps accumulating.
        if (after < duration) return;
        if (breakthrough) {
            // Only the progress is cleared here, not the attempting flag, so a ritual that falls
            // short on Qi starts counting again from zero.
            state.resetBreakthroughProgress();
        } else {
            state.resetAdvancementProgress();
        }
        // Readiness is checked again because the cultivator's Qi or stage may have changed while
        // the ritual ran.
        boolean ready = breakthrough ? CultivationManager.isReadyForBreakthrough(commandBuffer, ref, cult)
                : CultivationManager.isReadyForAdvancement(commandBuffer, ref, cult);
        if (!ready) {
            send(playerRef, Text.of("server.cultivation.ritual.playerMsg.qiLacking"));
            return;
        }
        if (breakthrough) {
            CultivationManager.completeBreakthrough(commandBuffer, ref, cult, playerRef);
        } else {
            CultivationManager.completeAdvancement(commandBuffer, ref, cult, playerRef);
        }
    }

    private static boolean isAttempting(@Nonnull CultivationStateComponent state, boolean breakthrough) {
        // A strike that stops meditation or clears the ritual flag makes this false, which stops
        // the remaining strikes.
        return state.isMeditating() && (breakthrough ? state.isBreakthroughAttempting() : state.isAdvancementAttempting());
    }

    /** One tribulation strike: absorbed by a ward charge, else a share of max health (never the last point unless lethal). */
    private static void strike(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                               @Nullable PlayerRef playerRef, @Nonnull CultivationComponent cult,
                               @Nonnull BreakthroughConfig config, boolean breakthrough) {
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // A ward charge absorbs the whole strike, one charge per strike.
        if (pills != null && pills.getWardCharges() > 0) {
            pills.setWardCharges(pills.getWardCharges() - 1);
            send(playerRef, Text.of("server.cultivation.tribulation.playerMsg.warded")
                    .param("charges", pills.getWardCharges()));
            return;
        }
        EntityStatMap stats = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        // Without a health stat the strike does nothing and sends no message.
        if (health == null) return;
        float percent = breakthrough ? config.getTribulationDamagePercentOfMaxHealth()
                : config.getAdvancementTribulationDamagePercentOfMaxHealth();
        // Damage is max health × percent / 100 × realm multiplier raised to the stored realm's
        // ordinal. With 200 max health, 10%, a multiplier of 1.5 and ordinal 2, that is 200 × 0.1
        // × 2.25 = 45.
        float amount = (float) (health.getMax() * (percent / 100.0F)
                * Math.pow(config.getTribulationDamageRealmMultiplier(), cult.getStoredRealm().ordinal()));
        if (!config.isTribulationLethal()) {
            // When strikes are not lethal, damage is capped at current health minus minimum minus
            // 1, floored at 0. At 30 health with a minimum of 0 the cap is 29.
            amount = Math.min(amount, Math.max(0.0F, health.get() - health.getMin() - 1.0F));
        }
        // The strike message is sent even when the amount rounds to 0.
        send(playerRef, Text.of("server.cultivation.tribulation.playerMsg.strike").param("damage", Math.round(amount)));
        if (amount > 0.0F) {
            // The damage goes through the damage systems as environment damage with no source.
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
        }
    }

    /**
     * The Heart-Devil Trial: composure (armed at the configured maximum) drains in proportion to the
     * cultivator's Yin-Yang imbalance, so a fully one-sided cultivator is empty by the ritual's midpoint.
     * At zero a Clear Mind charge restores it; otherwise the ritual fails (qi deviation), demoting when
     * configured. Returns whether the ritual failed.
     */
    private static boolean heartDevilDeviates(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                              @Nullable PlayerRef playerRef, @Nonnull CultivationComponent cult,
                                              @Nonnull CultivationStateComponent state, @Nonnull BreakthroughConfig config,
                                              float duration, float dt, boolean breakthrough) {
        float max = config.getHeartDevilMaxComposure();
        // A maximum or duration of zero or less turns the trial off.
        if (max <= 0.0F || duration <= 0.0F) return false;
        state.armHeartDevilComposure(max);
        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        // Imbalance is |yin - 50| / 50, capped at 1, so a yin of 80 gives 0.6. Without a
        // DaoComponent or an active Yin-Yang balance it is 0.
        float imbalance = dao == null || !DaoManager.isYinYangActive(cult) ? 0.0F
                : Math.min(1.0F, Math.abs(dao.getYinPercent() - 50.0F) / 50.0F);
        if (imbalance <= 0.0F) return false;
        // The drain is max × imbalance × dt / (duration / 2). With max 100, imbalance 1, duration
        // 60 and dt 1, that is about 3.33 per second, which empties composure at 30 s. The trial
        // is passed while the returned composure stays above zero.
        if (state.drainHeartDevilComposure(max * imbalance * dt / (duration / 2.0F)) > 0.0F) return false;

        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills != null && pills.hasClearMind()) {
            pills.setClearMind(false);
            // A negative drain refills composure by the full maximum.
            state.drainHeartDevilComposure(-max);
            send(playerRef, Text.of("server.cultivation.heartDevil.playerMsg.clearMind"));
            return false;
        }
        // Progress is cleared but the attempting flag is kept. Demotion happens only when
        // configured, and breakthrough is passed as its flag.
        if (breakthrough) {
            state.resetBreakthroughProgress();
        } else {
            state.resetAdvancementProgress();
        }
        send(playerRef, Text.of("server.cultivation.heartDevil.playerMsg.deviation"));
        if (config.isHeartDevilDeviationDemotes()) {
            CultivationManager.demoteStage(commandBuffer, ref, cult, playerRef, breakthrough);
        }
        return true;
    }

    /** Progresses a weapon refinement and, at its end, rolls it onto the held weapon if the refinement still applies to it. */
    private static void tickRefinement(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef, @Nonnull CultivationStateComponent state, float dt) {
        // The target tier is read before progress is added and decides both the duration and the
        // later checks.
        int tier = state.getRefinementTargetTier();
        state.addRefinementProgress(dt);
        if (state.getRefinementProgressSeconds() < RefinementManager.getDurationSeconds(tier)) return;

        // An unknown or blank stored element name yields null, which is treated the same as having
        // no weapon.
        DaoElement element = DaoElement.fromName(state.getRefinementElement());
        // Progress is reset before the outcome checks, so every path from here on ends the timer.
        state.resetRefinementProgress();
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        if (held == null || element == null) {
            send(playerRef, Text.of("server.cultivation.refinement.playerMsg.noWeapon"));
            return;
        }
        ItemStack stack = held.stack();
        // Armour, or an item whose next refinement tier for this element differs from the ritual's
        // tier, abandons the ritual.
        if (LifeBoundTraits.isArmor(stack) || RefinementManager.getTargetTier(stack, element) != tier) {
            // another item than the one the ritual began on
            send(playerRef, Text.of("server.cultivation.refinement.playerMsg.abandoned"));
            return;
        }
        // Success happens when a uniform float in [0, 1) falls below the chance, so a chance of
        // 0.3 succeeds 30% of the time.
        if (ThreadLocalRandom.current().nextFloat() < RefinementManager.getSuccessChance(tier)) {
            // The slot is replaced with the original stack passed in as well.
            held.container().replaceItemStackInSlot(held.slot(), stack, RefinementManager.applySuccess(stack, element, tier));
            send(playerRef, Text.of("server.cultivation.refinement.playerMsg.success")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(tier)));
        } else {
            ItemStack failed = RefinementManager.applyFailure(stack, tier);
            // A failure that returns the same instance means nothing was demoted. This is a
            // reference comparison, and it also selects which message is sent.
            if (failed != stack) {
                held.container().replaceItemStackInSlot(held.slot(), stack, failed);
            }
            send(playerRef, Text.of(failed != stack ? "server.cultivation.refinement.playerMsg.failedDemoted"
                    : "server.cultivation.refinement.playerMsg.failed"));
        }
    }

    /** Tells the cultivator the tier of the vein they sit on, once per change. */
    private static void notifyVeinTier(@Nonnull CultivationStateComponent state, @Nullable PlayerRef playerRef, int tier) {
        // The last notified tier is cached, so repeated ticks on the same tier stay silent.
        if (state.getLastNotifiedVeinTier() == tier) return;
        state.setLastNotifiedVeinTier(tier);
        // Tiers 1 and 2 have their own names, and any other value is reported as normal.
        send(playerRef, Text.of("server.cultivation.meditate.playerMsg.veinTier").param("tier", Text.of(switch (tier) {
            case 1 -> "server.customUI.cultivation.sense.tier.rich";
            case 2 -> "server.customUI.cultivation.sense.tier.dragon";
            default -> "server.customUI.cultivation.sense.tier.normal";
        })));
    }

    /** Tells the cultivator why the vein holds them back, once until the block clears. */
    private static void notifyVeinBlock(@Nonnull CultivationStateComponent state, @Nullable PlayerRef playerRef, int reason) {
        // Only one block notice is held at a time, so a shallow notice suppresses a depleted one
        // until gatherQi or tickRitual clears it.
        if (state.getVeinBlockNotice() != CultivationStateComponent.VEIN_BLOCK_NONE) return;
        state.setVeinBlockNotice(reason);
        send(playerRef, Text.of(reason == CultivationStateComponent.VEIN_BLOCK_DEPLETED
                ? "server.cultivation.meditate.playerMsg.veinDepleted"
                : "server.cultivation.meditate.playerMsg.veinShallow"));
    }

    private static void send(@Nullable PlayerRef playerRef, @Nonnull Message message) {
        // Messages to a missing or invalid player are dropped.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
