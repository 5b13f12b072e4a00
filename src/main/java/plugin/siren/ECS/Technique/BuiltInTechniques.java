/*
 * Defines the built-in techniques as pairs: a TechniqueRule factory that fixes the id, damage
 * type, unlock realm, qi cost, cooldown and tunable params, and a static body that runs against a
 * TechniqueContext. Bodies read each param with getParam, using a fallback equal to the rule's
 * value, add a per-realm amount times the realm index, and most pass the total through
 * context.scaled. They act through shared helpers: blink teleports along the flattened facing,
 * nearby queries the entity spatial resource, strike damages entities around a point, and heal
 * adds health. Buffs are handed to TechniqueBuffManager and flight to SwordFlightManager, and each
 * body ends by messaging the caster.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The general techniques every cultivator may learn: movement (One Step, Cloud Step, Sword Flying),
 * strikes (Sword Qi Slash, Thunder Palm), healing (Healing Pulse) and self-buffs (Iron Body,
 * Qi Barrier, Qi Infusion). Each is a {@code static TechniqueRule xxxRule()} paired with a static
 * body taking a {@link TechniqueContext}; damage, healing and buffs scale with the art's mastery.
 */
public final class BuiltInTechniques {

    /**
     * Particle asset ids given to context.spawnParticle; strike uses the first two at its centre,
     * and the qi particle marks casts at the caster.
     */
    private static final String STRIKE_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String LIGHTNING_PARTICLE_ID = "Lightning";
    private static final String QI_PARTICLE_ID = "Cultivation_QiGathering";

    private BuiltInTechniques() {
    }

    /**
     * Every built-in rule gets the same fixed flags and empty strings in the second to fifth
     * arguments; only id, damage type, unlock realm, qi cost, cooldown and params differ.
     */
    @Nonnull
    private static TechniqueRule rule(String id, String damageType, String unlockRealm, float qiCost, float cooldown,
                                      TechniqueParam... params) {
        return new TechniqueRule(id, true, false, "", "", damageType, unlockRealm, qiCost, cooldown, params);
    }

    // ---- One Step, a Thousand Li ---- blink forward along the facing.

    @Nonnull
    public static TechniqueRule oneStepRule() {
        // These param values are the same numbers the body uses as getParam fallbacks, so a change
        // here should be matched in oneStepThousandLi.
        return rule("one_step_thousand_li", "", "QI_CONDENSATION", 20.0F, 8.0F,
                new TechniqueParam("BaseDistance", 8.0F),
                new TechniqueParam("DistancePerRealm", 4.0F),
                new TechniqueParam("DistancePerStage", 1.0F),
                new TechniqueParam("MaxDistance", 40.0F));
    }

    /** BaseDistance blocks, plus DistancePerRealm and DistancePerStage per realm/stage, capped at MaxDistance. */
    public static void oneStepThousandLi(@Nonnull TechniqueContext context) {
        // Example: realm index 2 and stage index 3 give 8 + 4*2 + 1*3 = 19 blocks; realm index 9
        // and stage 0 give 44, which is capped at 40. No scaled call is made, so distance does not
        // depend on mastery.
        float distance = Math.min(context.getParam("MaxDistance", 40.0F),
                context.getParam("BaseDistance", 8.0F)
                        + context.getParam("DistancePerRealm", 4.0F) * context.getRealmIndex()
                        + context.getParam("DistancePerStage", 1.0F) * context.getStageIndex());
        // blink fails only when the position or the flattened facing is unknown, for example when
        // looking straight up; then the caster is not moved.
        if (!blink(context, distance, 0.0F)) {
            context.sendMessage(Text.of("server.cultivation.technique.one_step.playerMsg.failed"));
            return;
        }
        context.sendMessage(Text.of("server.cultivation.technique.one_step.playerMsg.activated")
                .param("distance", String.valueOf(Math.round(distance))));
    }

    // ---- Sword Flying ---- ride the sword; SwordFlightSystem drains qi each second.

    @Nonnull
    public static TechniqueRule swordFlyingRule() {
        return rule("sword_flying", "", "FOUNDATION_ESTABLISHMENT", 15.0F, 3.0F,
                new TechniqueParam("QiDrainPerSecond", 6.0F),
                new TechniqueParam("QiDrainReductionPercentPerRealm", 5.0F),
                new TechniqueParam("FlySpeedPerRealm", 1.5F),
                new TechniqueParam("HorizontalFlySpeed", 12.0F),
                new TechniqueParam("VerticalFlySpeed", 10.0F));
    }

    public static void swordFlying(@Nonnull TechniqueContext context) {
        // The same realm bonus is added to both speeds: realm index 2 adds 3, giving 15 horizontal
        // and 13 vertical.
        float perRealm = context.getParam("FlySpeedPerRealm", 1.5F) * context.getRealmIndex();
        SwordFlightManager.startFlight(context.getAccessor(), context.getRef(), context.getPlayerRef(),
                context.getParam("HorizontalFlySpeed", 12.0F) + perRealm,
                context.getParam("VerticalFlySpeed", 10.0F) + perRealm);
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.takeoff"));
    }

    // ---- Sword Qi Slash ---- a blade of qi striking everything a few blocks ahead.

    @Nonnull
    public static TechniqueRule swordQiSlashRule() {
        return rule("sword_qi_slash", "", "QI_CONDENSATION", 18.0F, 6.0F,
                new TechniqueParam("Reach", 4.0F),
                new TechniqueParam("Radius", 3.0F),
                new TechniqueParam("BaseDamage", 14.0F),
                new TechniqueParam("DamagePerRealm", 4.0F));
    }

    public static void swordQiSlash(@Nonnull TechniqueContext context) {
        // JOML add and mul change vectors in place, so origin itself becomes the point Reach
        // blocks ahead. With no facing, the slash centres on the caster; with no position, strike
        // returns 0.
        Vector3d origin = context.getPosition();
        Vector3d facing = horizontalFacing(context);
        if (origin != null && facing != null) {
            origin.add(facing.mul(context.getParam("Reach", 4.0F)));
        }
        // Example damage: realm index 2 gives 14 + 4*2 = 22 before context.scaled.
        int hits = strike(context, origin, context.getParam("Radius", 3.0F), damage(context, 14.0F, 4.0F),
                STRIKE_PARTICLE_ID);
        announceHits(context, "sword_qi_slash", hits);
    }

    // ---- Nine Heavens Thunder Palm ---- lightning around the caster.

    @Nonnull
    public static TechniqueRule thunderPalmRule() {
        // The lightning element's damage cause id is later resolved by strike to a cause index;
        // rules given an empty damage type deal physical damage.
        return rule("nine_heavens_thunder_palm", DaoElement.LIGHTNING.getDamageCauseId(), "FOUNDATION_ESTABLISHMENT",
                35.0F, 12.0F,
                new TechniqueParam("Radius", 4.5F),
                new TechniqueParam("BaseDamage", 20.0F),
                new TechniqueParam("DamagePerRealm", 5.0F));
    }

    public static void thunderPalm(@Nonnull TechniqueContext context) {
        // Centred on the caster rather than ahead of them; realm index 2 gives 20 + 5*2 = 30
        // before scaling.
        int hits = strike(context, context.getPosition(), context.getParam("Radius", 4.5F), damage(context, 20.0F, 5.0F),
                LIGHTNING_PARTICLE_ID);
        announceHits(context, "thunder_palm", hits);
    }

    // ---- Iron Body ---- a timed cut to damage taken.

    @Nonnull
    public static TechniqueRule ironBodyRule() {
        return rule("iron_body", "", "QI_CONDENSATION", 25.0F, 25.0F,
                new TechniqueParam("DurationSeconds", 10.0F),
                new TechniqueParam("BaseReductionPercent", 15.0F),
                new TechniqueParam("ReductionPerRealm", 3.0F));
    }

    public static void ironBody(@Nonnull TechniqueContext context) {
        // These fallbacks match the rule's params and are used only when a param is absent from
        // the context.
        reduceDamageTaken(context, "iron_body", 15.0F, 3.0F, 10.0F);
    }

    /** A timed cut to damage taken, scaled by realm; shared by Iron Body and Qi Barrier. */
    private static void reduceDamageTaken(@Nonnull TechniqueContext context, @Nonnull String id, float baseReduction,
                                          float reductionPerRealm, float durationSeconds) {
        // Example: realm index 2 gives 15 + 3*2 = 21 percent with the Iron Body values, or 30 +
        // 4*2 = 38 with the Qi Barrier values, before scaling.
        float reduction = context.scaled(context.getParam("BaseReductionPercent", baseReduction)
                + context.getParam("ReductionPerRealm", reductionPerRealm) * context.getRealmIndex());
        float duration = context.getParam("DurationSeconds", durationSeconds);
        // Both Iron Body and Qi Barrier go through activateIronBody; they differ only in their
        // numbers and message key.
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getRef(), duration, reduction);
        spawnAtCaster(context, QI_PARTICLE_ID);
        // The key is built from id, so each caller needs its own activated message that takes
        // reduction and duration, both rounded to whole numbers.
        context.sendMessage(Text.of("server.cultivation.technique." + id + ".playerMsg.activated")
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ---- Cloud Step ---- a short leap forward and up.

    @Nonnull
    public static TechniqueRule cloudStepRule() {
        return rule("cloud_step", "", "BODY_REFINEMENT", 8.0F, 4.0F,
                new TechniqueParam("Distance", 4.0F),
                new TechniqueParam("Height", 3.0F));
    }

    public static void cloudStep(@Nonnull TechniqueContext context) {
        // Distance and Height are fixed values, with no realm bonus or scaling.
        if (!blink(context, context.getParam("Distance", 4.0F), context.getParam("Height", 3.0F))) {
            context.sendMessage(Text.of("server.cultivation.technique.cloud_step.playerMsg.failed"));
            return;
        }
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.cloud_step.playerMsg.activated"));
    }

    // ---- Healing Pulse ---- heals the caster and every cultivator nearby.

    @Nonnull
    public static TechniqueRule healingPulseRule() {
        return rule("healing_pulse", "", "QI_CONDENSATION", 30.0F, 20.0F,
                new TechniqueParam("Radius", 6.0F),
                new TechniqueParam("BaseHeal", 20.0F),
                new TechniqueParam("HealPerRealm", 6.0F));
    }

    public static void healingPulse(@Nonnull TechniqueContext context) {
        // Example: realm index 2 gives 20 + 6*2 = 32 before scaling.
        float heal = context.scaled(context.getParam("BaseHeal", 20.0F)
                + context.getParam("HealPerRealm", 6.0F) * context.getRealmIndex());
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        int healed = 0;
        for (Ref<EntityStore> target : nearby(context, context.getPosition(), context.getParam("Radius", 6.0F))) {
            // Any other entity with a PlayerRef counts as an ally, whatever its sect. The caster
            // is skipped by index here and healed below, so the caster is neither healed twice nor
            // counted. heal returns false for targets without stats or for a non-positive amount,
            // so only real heals are counted.
            if (target.getIndex() != context.getRef().getIndex()
                    && accessor.getComponent(target, PlayerRef.getComponentType()) != null && heal(accessor, target, heal)) {
                healed++;
            }
        }
        // The caster's own heal result is ignored; the allies count covers other players only.
        heal(accessor, context.getRef(), heal);
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.healing_pulse.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal)))
                .param("allies", String.valueOf(healed)));
    }

    // ---- Qi Barrier ---- a short, strong cut to damage taken.

    @Nonnull
    public static TechniqueRule qiBarrierRule() {
        return rule("qi_barrier", "", "FOUNDATION_ESTABLISHMENT", 30.0F, 30.0F,
                new TechniqueParam("DurationSeconds", 5.0F),
                new TechniqueParam("BaseReductionPercent", 30.0F),
                new TechniqueParam("ReductionPerRealm", 4.0F));
    }

    public static void qiBarrier(@Nonnull TechniqueContext context) {
        reduceDamageTaken(context, "qi_barrier", 30.0F, 4.0F, 5.0F);
    }

    // ---- Qi Infusion ---- a timed boost to damage dealt.

    @Nonnull
    public static TechniqueRule qiInfusionRule() {
        return rule("qi_infusion", "", "QI_CONDENSATION", 25.0F, 30.0F,
                new TechniqueParam("DurationSeconds", 15.0F),
                new TechniqueParam("BaseDamageBonusPercent", 10.0F),
                new TechniqueParam("BonusPerRealm", 3.0F));
    }

    public static void qiInfusion(@Nonnull TechniqueContext context) {
        // Example: realm index 2 gives a 10 + 3*2 = 16 percent bonus before scaling.
        float bonus = context.scaled(context.getParam("BaseDamageBonusPercent", 10.0F)
                + context.getParam("BonusPerRealm", 3.0F) * context.getRealmIndex());
        float duration = context.getParam("DurationSeconds", 15.0F);
        TechniqueBuffManager.activateQiInfusion(context.getAccessor(), context.getRef(), duration, bonus);
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.qi_infusion.playerMsg.activated")
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // region shared body helpers

    /** BaseDamage + DamagePerRealm per realm, scaled by mastery. */
    private static float damage(@Nonnull TechniqueContext context, float base, float perRealm) {
        // The param names are fixed; base and perRealm only serve as fallbacks when the context
        // has no such param.
        return context.scaled(context.getParam("BaseDamage", base)
                + context.getParam("DamagePerRealm", perRealm) * context.getRealmIndex());
    }

    /** The caster's facing flattened onto the ground plane, unit length; null when unknown or straight up/down. */
    @Nullable
    private static Vector3d horizontalFacing(@Nonnull TechniqueContext context) {
        Vector3d look = context.getLookDirection();
        if (look == null) return null;
        // Dropping y stops pitch from tilting the move. The squared-length test catches
        // near-vertical looks: a look of (0, 1, 0) flattens to length 0 and returns null.
        Vector3d flat = new Vector3d(look.x, 0.0, look.z);
        return flat.lengthSquared() < 1.0E-6 ? null : flat.normalize();
    }

    /** Moves the caster {@code distance} blocks along their facing and {@code height} blocks up; false if it could not. */
    private static boolean blink(@Nonnull TechniqueContext context, float distance, float height) {
        Vector3d position = context.getPosition();
        Vector3d facing = horizontalFacing(context);
        if (position == null || facing == null) return false;
        spawnAtCaster(context, QI_PARTICLE_ID);
        // add and mul change position and facing in place, so the teleport target is the start
        // point plus the offset: from (0, 64, 0) facing (1, 0, 0) with distance 8 and height 3,
        // the caster goes to (8, 67, 0).
        context.teleport(position.add(facing.mul(distance)).add(0.0, height, 0.0));
        return true;
    }

    /** Every other indexed entity within {@code radius} of {@code origin}. */
    @Nonnull
    private static List<Ref<EntityStore>> nearby(@Nonnull TechniqueContext context, @Nullable Vector3d origin, float radius) {
        // A new list is returned because the spatial query fills a thread-local list shared by
        // callers; that list is cleared before return. The caster is not filtered out here, so
        // strike and healingPulse skip it by index.
        List<Ref<EntityStore>> out = new ArrayList<>();
        if (origin == null) return out;
        List<Ref<EntityStore>> found = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                context.getAccessor().getResource(EntityModule.get().getEntitySpatialResourceType());
        spatial.getSpatialStructure().collect(origin, radius, found);
        for (Ref<EntityStore> ref : found) {
            // Invalid references are dropped so callers can read components from every ref
            // returned.
            if (ref.isValid()) out.add(ref);
        }
        found.clear();
        return out;
    }

    /**
     * Deals {@code damage} with the rule's damage cause to every other entity with stats within
     * {@code radius} of {@code origin}, spawns a particle there and returns the number struck.
     */
    private static int strike(@Nonnull TechniqueContext context, @Nullable Vector3d origin, float radius, float damage,
                              @Nonnull String particleId) {
        if (origin == null) return 0;
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        // Resolved once per strike; a blank or unknown cause falls back to physical.
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        int hits = 0;
        for (Ref<EntityStore> target : nearby(context, origin, radius)) {
            // Only entities with an EntityStatMap are damaged and counted, and the caster is
            // skipped by index. Each Damage names the caster as its source.
            if (target.getIndex() != casterRef.getIndex()
                    && accessor.getComponent(target, EntityStatMap.getComponentType()) != null) {
                DamageSystems.executeDamage(target, accessor, new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                hits++;
            }
        }
        // The particle is spawned at a copy of origin, even when nothing was hit.
        context.spawnParticle(particleId, new Vector3d(origin));
        return hits;
    }

    private static void announceHits(@Nonnull TechniqueContext context, @Nonnull String key, int hits) {
        // The key ends in hit when at least one target was struck and in miss otherwise; the count
        // is passed either way.
        context.sendMessage(Text.of("server.cultivation.technique." + key + ".playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
    }

    /** Restores {@code amount} health to the entity; false when it has no stats. */
    private static boolean heal(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, float amount) {
        EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
        // A zero or negative amount is not applied and reports false.
        if (stats == null || amount <= 0.0F) return false;
        stats.addStatValue(DefaultEntityStatTypes.getHealth(), amount);
        return true;
    }

    private static void spawnAtCaster(@Nonnull TechniqueContext context, @Nonnull String particleId) {
        Vector3d position = context.getPosition();
        if (position != null) {
            context.spawnParticle(particleId, position);
        }
    }

    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        // The physical cause index is looked up on every call so it can serve as the fallback.
        int physical = DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
        if (damageCauseId == null || damageCauseId.isBlank()) return physical;
        int index = DamageCause.getAssetMap().getIndex(damageCauseId);
        // Integer.MIN_VALUE is taken as the asset map's not-found result, so an unknown id also
        // falls back to physical.
        return index != Integer.MIN_VALUE ? index : physical;
    }

    // endregion
}
