/*
 * Implements the five built-in beast arts, each as a rule factory that supplies default parameters
 * plus an effect method matching BeastArtEffect. Ember maw and rending claw are area strikes: they
 * scale damage by beast level, hit entities near the beast through strikeAround and report the hit
 * count through announce. The other three act on the owner instead, granting a damage-reduction
 * buff, qi or health, then spawning a particle at the owner and messaging the player. Each effect
 * reads its numbers from the context's rule, and its fallbacks equal the defaults in its own
 * factory.
 */
package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

public final class BuiltInBeastArts {
    /**
     * Particle asset ids passed to ParticleUtil; several arts share the same id.
     */
    private static final String EMBER_MAW_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String RENDING_CLAW_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String STONE_HIDE_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String SPIRIT_SIPHON_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String BEAST_SOUL_HOWL_PARTICLE_ID = "Cultivation_QiGathering";

    private BuiltInBeastArts() {
    }

    @Nonnull
    public static BeastArtRule emberMawRule() {
        return new BeastArtRule(
                "ember_maw",
                true,
                "QI_CONDENSATION",
                14f,
                "Fire",
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 5f),
                        new TechniqueParam("BaseDamage", 6f),
                        new TechniqueParam("DamagePerLevel", 0.8f)});
    }

    public static void emberMaw(@Nonnull BeastArtContext context) {
        float radius = context.getParam("Radius", 5f);
        // Damage grows linearly with beast level. With the defaults, a level 10 beast deals 6 +
        // 0.8 × 10 = 14 to each target within radius 5.
        float damage = context.getParam("BaseDamage", 6f) + context.getParam("DamagePerLevel", 0.8f) * context.getBeastLevel();
        int hits = strikeAround(context, radius, damage, EMBER_MAW_PARTICLE_ID);
        // announce runs after strikeAround so its message can carry the number of targets whose
        // damage was not cancelled.
        announce(context, "ember_maw", hits);
    }

    @Nonnull
    public static BeastArtRule rendingClawRule() {
        return new BeastArtRule(
                "rending_claw",
                true,
                "BODY_REFINEMENT",
                9f,
                "",
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 3.5f),
                        new TechniqueParam("BaseDamage", 4f),
                        new TechniqueParam("DamagePerLevel", 0.6f)});
    }

    public static void rendingClaw(@Nonnull BeastArtContext context) {
        float radius = context.getParam("Radius", 3.5f);
        // With the defaults, a level 5 beast deals 4 + 0.6 × 5 = 7 within radius 3.5.
        float damage = context.getParam("BaseDamage", 4f) + context.getParam("DamagePerLevel", 0.6f) * context.getBeastLevel();
        int hits = strikeAround(context, radius, damage, RENDING_CLAW_PARTICLE_ID);
        announce(context, "rending_claw", hits);
    }

    @Nonnull
    public static BeastArtRule stoneHideRule() {
        return new BeastArtRule(
                "stone_hide",
                true,
                "FOUNDATION_ESTABLISHMENT",
                30f,
                "",
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 8f),
                        new TechniqueParam("BaseReductionPercent", 10f),
                        new TechniqueParam("ReductionPerLevel", 0.5f),
                        new TechniqueParam("MaxReductionPercent", 35f)});
    }

    public static void stoneHide(@Nonnull BeastArtContext context) {
        float reduction = context.getParam("BaseReductionPercent", 10f)
                + context.getParam("ReductionPerLevel", 0.5f) * context.getBeastLevel();
        // The cap is applied after scaling. With the defaults, level 30 gives 10 + 0.5 × 30 = 25,
        // while level 60 would give 40 and is clamped to 35.
        reduction = Math.min(context.getParam("MaxReductionPercent", 35f), reduction);
        float durationSeconds = context.getParam("DurationSeconds", 8f);
        // The buff is applied to the owner's ref, not the beast's.
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getOwnerRef(), durationSeconds, reduction);

        Vector3d ownerPos = context.getOwnerPosition();
        if (ownerPos != null) {
            context.spawnParticle(STONE_HIDE_PARTICLE_ID, ownerPos);
        }
        context.sendMessage(Text.of("server.cultivation.beast.art.stone_hide.playerMsg.activated")
                                .param("beast", BeastManager.nameOf(context.getBeast()))
                                .param("reduction", String.valueOf(Math.round(reduction)))
                                .param("duration", String.valueOf(Math.round(durationSeconds))));
    }

    @Nonnull
    public static BeastArtRule spiritSiphonRule() {
        return new BeastArtRule(
                "spirit_siphon",
                true,
                "QI_CONDENSATION",
                45f,
                "",
                new TechniqueParam[]{
                        new TechniqueParam("BaseQi", 8f),
                        new TechniqueParam("QiPerLevel", 1.5f)});
    }

    public static void spiritSiphon(@Nonnull BeastArtContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        CultivationComponent cultivation = accessor.getComponent(context.getOwnerRef(), CultivationComponent.getComponentType());
        // Without a cultivation component the art does nothing at all, not even a particle or a
        // message.
        if (cultivation == null) {
            return;
        }

        // With the defaults, a level 4 beast yields 8 + 1.5 × 4 = 14 qi.
        float qiGain = context.getParam("BaseQi", 8f) + context.getParam("QiPerLevel", 1.5f) * context.getBeastLevel();
        // The player handle is passed on as is and may be null.
        CultivationManager.addQi(accessor, context.getOwnerRef(), cultivation, qiGain, context.getPlayerRef());

        Vector3d ownerPos = context.getOwnerPosition();
        if (ownerPos != null) {
            context.spawnParticle(SPIRIT_SIPHON_PARTICLE_ID, ownerPos);
        }
        context.sendMessage(Text.of("server.cultivation.beast.art.spirit_siphon.playerMsg.activated")
                                .param("beast", BeastManager.nameOf(context.getBeast()))
                                .param("qi", String.valueOf(Math.round(qiGain))));
    }

    @Nonnull
    public static BeastArtRule beastSoulHowlRule() {
        return new BeastArtRule(
                "beast_soul_howl",
                true,
                "GOLDEN_CORE_FORMATION",
                60f,
                "",
                new TechniqueParam[]{
                        new TechniqueParam("BaseHeal", 12f),
                        new TechniqueParam("HealPerLevel", 1.2f)});
    }

    public static void beastSoulHowl(@Nonnull BeastArtContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        EntityStatMap statMap = accessor.getComponent(context.getOwnerRef(), EntityStatMap.getComponentType());
        // An owner without a stat map gets no heal, no particle and no message.
        if (statMap == null) {
            return;
        }

        // With the defaults, a level 10 beast restores 12 + 1.2 × 10 = 24, added straight to the
        // owner's health stat.
        float heal = context.getParam("BaseHeal", 12f) + context.getParam("HealPerLevel", 1.2f) * context.getBeastLevel();
        statMap.addStatValue(DefaultEntityStatTypes.getHealth(), heal);

        Vector3d ownerPos = context.getOwnerPosition();
        if (ownerPos != null) {
            context.spawnParticle(BEAST_SOUL_HOWL_PARTICLE_ID, ownerPos);
        }
        context.sendMessage(Text.of("server.cultivation.beast.art.beast_soul_howl.playerMsg.activated")
                                .param("beast", BeastManager.nameOf(context.getBeast()))
                                .param("amount", String.valueOf(Math.round(heal))));
    }

    /**
     * Damages each entity in range of the beast except the beast and its owner, and returns how
     * many of those hits were not cancelled. A missing beast position returns 0 early without a
     * particle. Otherwise the particle spawns at the beast even when nothing was hit.
     */
    private static int strikeAround(
            @Nonnull BeastArtContext context,
            float radius,
            float damage,
            @Nonnull String particleId) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> beastRef = context.getBeastRef();
        Ref<EntityStore> ownerRef = context.getOwnerRef();
        Vector3d beastPos = context.getBeastPosition();
        if (beastPos == null) {
            return 0;
        }
        // Resolved once per strike: the rule's damage type picks the damage cause, and physical is
        // the fallback.
        int damageIndex = resolveDamageCauseIndex(context.getRule().getDamageType());

        // A thread-local list from SpatialResource, which collect fills with refs within the
        // radius of the beast's position.
        List<Ref<EntityStore>> nearbyEntities = SpatialResource.getThreadLocalReferenceList();
        @SuppressWarnings("unchecked")
        SpatialResource<Ref<EntityStore>, EntityStore> spatialResource =
                (SpatialResource<Ref<EntityStore>, EntityStore>) accessor.getResource(
                        EntityModule.get().getEntitySpatialResourceType());
        spatialResource.getSpatialStructure().collect(beastPos, radius, nearbyEntities);

        int hitCount = 0;
        for (Ref<EntityStore> targetRef : nearbyEntities) {
            // Refs gathered by the spatial query may no longer be valid, so they are skipped
            // before any component lookup.
            if (!targetRef.isValid()) {
                continue;
            }
            // Never hit the beast itself or its owner.
            if (targetRef.getIndex() == beastRef.getIndex() || targetRef.getIndex() == ownerRef.getIndex()) {
                continue;
            }
            EntityStatMap targetStats = accessor.getComponent(targetRef, EntityStatMap.getComponentType());
            // Entities without a stat map are neither damaged nor counted.
            if (targetStats == null) {
                continue;
            }

            // The damage is attributed to the beast, not the owner.
            Damage damageEvent = new Damage(new Damage.EntitySource(beastRef), damageIndex, damage);
            DamageSystems.executeDamage(targetRef, accessor, damageEvent);
            // Cancellation is read after executeDamage has run, so a target whose damage was
            // cancelled is not counted as a hit.
            if (!damageEvent.isCancelled()) {
                hitCount++;
            }
        }

        context.spawnParticle(particleId, new Vector3d(beastPos));
        return hitCount;
    }

    private static void announce(@Nonnull BeastArtContext context, @Nonnull String artId, int hitCount) {
        // Misses stay silent unless the art was commanded; a commanded art that hits nothing sends
        // the miss message.
        if (hitCount <= 0 && !context.isCommanded()) {
            return;
        }
        // The key is built from the art id; for example, ember_maw with 3 hits gives
        // server.cultivation.beast.art.ember_maw.playerMsg.hit.
        context.sendMessage(Text.of("server.cultivation.beast.art." + artId + ".playerMsg." + (hitCount > 0 ? "hit" : "miss"))
                                .param("beast", BeastManager.nameOf(context.getBeast()))
                                .param("hits", String.valueOf(hitCount)));
    }

    /**
     * Maps a damage cause id to its asset index. It uses the physical cause when the id is null or
     * blank, or when the lookup returns Integer.MIN_VALUE, which this code treats as not found.
     */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId == null || damageCauseId.isBlank()) {
            return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
        }
        int index = DamageCause.getAssetMap().getIndex(damageCauseId);
        return index != Integer.MIN_VALUE ? index : DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
