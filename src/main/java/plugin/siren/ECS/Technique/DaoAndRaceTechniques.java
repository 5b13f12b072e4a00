/*
 * Builds the rules and bodies for elemental area bursts, race-locked actives, damage drains and
 * timed self-buffs. Each rule factory packs an id, element strings, a damage cause id, an unlock
 * realm, a qi cost, a cooldown and named params into a TechniqueRule. The matching body reads
 * those params back from the context by key, with defaults, and grows them with the realm index
 * before passing them through context.scaled. Burst bodies go through burst and then strike, which
 * damages every other entity with stats near the caster. Drains turn the returned total into
 * health through drainToCaster and healCaster.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Dao-burst, race-exclusive, Void-drain and self-buff actives. Each is a
 * {@code static TechniqueRule xxxRule()} paired with a static body taking a
 * {@link TechniqueContext}. Burst bodies deal indexed AOE damage to everything
 * within the rule's {@code Radius}.
 */
public final class DaoAndRaceTechniques {

    /**
     * Particle ids for context.spawnParticle. The burst id serves eight bursts and drains, the
     * lightning id serves thunderclap descent and divine descent, and the qi id marks heals and
     * self-buffs.
     */
    private static final String BURST_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String LIGHTNING_PARTICLE_ID = "Lightning";
    private static final String QI_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Holds only static factories and bodies, so it is never instantiated.
     */
    private DaoAndRaceTechniques() {
    }

    // region Dao-burst helpers

    @Nonnull
    private static TechniqueRule burstRule(String id, DaoElement element, String unlockRealm, float qiCost,
                                           float cooldown, float radius, float baseDamage, float perRealm) {
        // The three param keys must match the keys burst looks up. A misspelt key makes burst fall
        // back to its defaults of radius 6, base damage 15 and 4 per realm. The element's name
        // fills both string slots, and its damage cause id takes the slot that the wood, water and
        // race rules leave empty.
        return new TechniqueRule(id,
                true, true,
                element.name(), element.name(),
                element.getDamageCauseId(),
                unlockRealm,
                qiCost, cooldown,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", radius),
                        new TechniqueParam("BaseDamage", baseDamage),
                        new TechniqueParam("DamagePerRealm", perRealm),
                });
    }

    // endregion

    // ---- Fire ----

    @Nonnull
    public static TechniqueRule blazingLotusRule() {
        // Arguments after the realm are qi cost 40, cooldown 12, radius 6, base damage 18 and 5
        // per realm. At realm index 2 the damage is scaled(18 + 5 * 2), which is scaled(28), per
        // target.
        return burstRule("blazing_lotus", DaoElement.FIRE, "FOUNDATION_ESTABLISHMENT",
                40.0F, 12.0F, 6.0F, 18.0F, 5.0F);
    }

    public static void blazingLotus(@Nonnull TechniqueContext context) {
        // The id passed here must equal the rule id, because burst builds the chat key from it,
        // for example server.cultivation.technique.blazing_lotus.playerMsg.hit.
        burst(context, "blazing_lotus", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Ice ----

    @Nonnull
    public static TechniqueRule frozenDomainRule() {
        // Ice trades damage for reach: radius 7 and base 14 with 4 per realm, against fire's
        // radius 6 and base 18.
        return burstRule("frozen_domain", DaoElement.ICE, "FOUNDATION_ESTABLISHMENT",
                40.0F, 14.0F, 7.0F, 14.0F, 4.0F);
    }

    public static void frozenDomain(@Nonnull TechniqueContext context) {
        burst(context, "frozen_domain", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Metal ----

    @Nonnull
    public static TechniqueRule goldenEdgeRule() {
        // Highest base damage among the foundation-realm bursts, 22 with 6 per realm, on the
        // shortest cooldown of them, 10.
        return burstRule("golden_edge", DaoElement.METAL, "FOUNDATION_ESTABLISHMENT",
                38.0F, 10.0F, 5.0F, 22.0F, 6.0F);
    }

    public static void goldenEdge(@Nonnull TechniqueContext context) {
        burst(context, "golden_edge", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Wind ----

    @Nonnull
    public static TechniqueRule galeRendRule() {
        // Cheapest burst, 28 qi and cooldown 8. It unlocks at QI_CONDENSATION, while most other
        // bursts need FOUNDATION_ESTABLISHMENT.
        return burstRule("gale_rend", DaoElement.WIND, "QI_CONDENSATION",
                28.0F, 8.0F, 6.0F, 12.0F, 3.5F);
    }

    public static void galeRend(@Nonnull TechniqueContext context) {
        burst(context, "gale_rend", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Poison ----

    @Nonnull
    public static TechniqueRule venomMistRule() {
        // Lowest base damage, 10, offset by the longest burst cooldown, 16, at radius 6.5.
        return burstRule("venom_mist", DaoElement.POISON, "QI_CONDENSATION",
                30.0F, 16.0F, 6.5F, 10.0F, 4.0F);
    }

    public static void venomMist(@Nonnull TechniqueContext context) {
        burst(context, "venom_mist", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Lightning ----

    @Nonnull
    public static TechniqueRule thunderclapDescentRule() {
        // Strongest elemental burst, base 28 with 7 per realm, gated at GOLDEN_CORE_FORMATION and
        // costing 55 qi.
        return burstRule("thunderclap_descent", DaoElement.LIGHTNING, "GOLDEN_CORE_FORMATION",
                55.0F, 15.0F, 5.5F, 28.0F, 7.0F);
    }

    public static void thunderclapDescent(@Nonnull TechniqueContext context) {
        // Same burst flow as the others, but it shows the lightning particle instead of the burst
        // particle.
        burst(context, "thunderclap_descent", DaoAndRaceTechniques.LIGHTNING_PARTICLE_ID);
    }

    // ---- Earth ----

    @Nonnull
    public static TechniqueRule mountainPressRule() {
        // Earth sits between fire and metal: base 20 with 5.5 per realm, at radius 5.
        return burstRule("mountain_press", DaoElement.EARTH, "FOUNDATION_ESTABLISHMENT",
                42.0F, 13.0F, 5.0F, 20.0F, 5.5F);
    }

    public static void mountainPress(@Nonnull TechniqueContext context) {
        burst(context, "mountain_press", DaoAndRaceTechniques.BURST_PARTICLE_ID);
    }

    // ---- Void ---- AOE burst whose dealt damage is partly drained back into
    // a heal for the caster.

    @Nonnull
    public static TechniqueRule voidDevourRule() {
        // Built directly rather than through burstRule so that a fourth param,
        // HealPercentOfDamage, can sit next to the three burst keys.
        return new TechniqueRule("void_devour", true, true,
                "VOID", "VOID", DaoElement.VOID.getDamageCauseId(),
                "NASCENT_SOUL", 65.0F, 20.0F,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 6.0F),
                        new TechniqueParam("BaseDamage", 24.0F),
                        new TechniqueParam("DamagePerRealm", 6.0F),
                        new TechniqueParam("HealPercentOfDamage", 25.0F),
                });
    }

    /** Strikes nearby foes, then heals the caster by a share of the damage dealt. */
    public static void voidDevour(@Nonnull TechniqueContext context) {
        // The returned total is per-target damage times targets hit. For example, 30 per target on
        // 3 targets gives 90.
        float dealt = burst(context, "void_devour", DaoAndRaceTechniques.BURST_PARTICLE_ID);
        // With 90 dealt and 25 percent, the caster regains 22.5 health and the message shows 23.
        // The default of 25 matches the rule's own value.
        drainToCaster(context, dealt, context.getParam("HealPercentOfDamage", 25.0F));
    }

    // ---- Wood ---- self-heal scaled by the caster's realm.

    @Nonnull
    public static TechniqueRule verdantRenewalRule() {
        // This rule has no Radius or damage params because the body never calls strike. Only the
        // two heal keys are read.
        return new TechniqueRule("verdant_renewal", true, true,
                "WOOD", "WOOD", "",
                "QI_CONDENSATION", 30.0F, 25.0F,
                new TechniqueParam[]{
                        new TechniqueParam("BaseHeal", 30.0F),
                        new TechniqueParam("HealPerRealm", 9.0F),
                });
    }

    /** Heals the caster by an amount that grows with the cultivator's realm. */
    public static void verdantRenewal(@Nonnull TechniqueContext context) {
        // At realm index 3 the heal is scaled(30 + 9 * 3), which is scaled(57).
        float heal = context.scaled(context.getParam("BaseHeal", 30.0F)
                + context.getParam("HealPerRealm", 9.0F) * context.getRealmIndex());
        // healCaster adds health only when the caster has a stat map and the amount is positive.
        // It spawns the qi particle either way.
        DaoAndRaceTechniques.healCaster(context, heal);
        // The message reports the rounded computed heal, whether or not healCaster could apply it.
        context.sendMessage(Text.of("server.cultivation.technique.verdant_renewal.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    // ---- Water ---- timed incoming-damage reduction on the caster.

    @Nonnull
    public static TechniqueRule flowingCurrentRule() {
        return new TechniqueRule("flowing_current", true, true,
                "WATER", "WATER", "",
                "QI_CONDENSATION", 26.0F, 20.0F,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 10.0F),
                        new TechniqueParam("BaseReductionPercent", 12.0F),
                        new TechniqueParam("ReductionPerRealm", 3.0F),
                });
    }

    /** Reduces damage taken by the cultivator for a few seconds. */
    public static void flowingCurrent(@Nonnull TechniqueContext context) {
        // Reduction is a percentage that grows with realm. At realm index 2 it is scaled(12 + 3 *
        // 2), which is scaled(18).
        float reduction = context.scaled(context.getParam("BaseReductionPercent", 12.0F)
                + context.getParam("ReductionPerRealm", 3.0F) * context.getRealmIndex());
        // Duration is read as is and, unlike the reduction, never passes through scaled or the
        // realm index.
        float duration = context.getParam("DurationSeconds", 10.0F);
        // Argument order is duration first, then reduction.
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getRef(), duration, reduction);
        DaoAndRaceTechniques.spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.flowing_current.playerMsg.activated")
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ---- Demon race exclusive ----

    @Nonnull
    public static TechniqueRule bloodDevourRule() {
        // Locked to the Demon race through forRace. The second flag is false and all three strings
        // are empty, unlike the elemental rules.
        return new TechniqueRule("blood_devour", true,
                false, "", "", "",
                "FOUNDATION_ESTABLISHMENT",
                45.0F, 18.0F,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 5.0F),
                        new TechniqueParam("BaseDamage", 20.0F),
                        new TechniqueParam("DamagePerRealm", 5.0F),
                        new TechniqueParam("HealPercentOfDamage", 40.0F),
                })
                .forRace("Demon");
    }

    public static void bloodDevour(@Nonnull TechniqueContext context) {
        // Drains a larger share than void devour. For example, 25 per target on 2 targets gives 50
        // dealt, so 20 is healed at 40 percent.
        float dealt = burst(context, "blood_devour", DaoAndRaceTechniques.BURST_PARTICLE_ID);
        drainToCaster(context, dealt, context.getParam("HealPercentOfDamage", 40.0F));
    }

    // ---- Deity race exclusive ---- strikes nearby foes, then heals the caster
    // by a flat amount.

    @Nonnull
    public static TechniqueRule divineDescentRule() {
        // Borrows the lightning element's damage cause id without an element name, and is locked
        // to the Deity race.
        return new TechniqueRule("divine_descent", true, false,
                "", "", DaoElement.LIGHTNING.getDamageCauseId(),
                "GOLDEN_CORE_FORMATION",
                60.0F, 22.0F,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 7.0F),
                        new TechniqueParam("BaseDamage", 26.0F),
                        new TechniqueParam("DamagePerRealm", 6.0F),
                        new TechniqueParam("SelfHeal", 25.0F),
                })
                .forRace("Deity");
    }

    /** Strikes nearby foes and heals the deity. */
    public static void divineDescent(@Nonnull TechniqueContext context) {
        // Calls strike directly instead of burst, so the hit/miss message is skipped and this body
        // sends its own message with the hit count.
        int hits = strike(context, context.getParam("Radius", 7.0F),
                context.scaled(context.getParam("BaseDamage", 26.0F)
                        + context.getParam("DamagePerRealm", 6.0F) * context.getRealmIndex()),
                LIGHTNING_PARTICLE_ID);
        // The heal is flat: it passes through scaled but ignores the realm index. It applies even
        // when no target was hit.
        float heal = context.scaled(context.getParam("SelfHeal", 25.0F));
        DaoAndRaceTechniques.healCaster(context, heal);
        context.sendMessage(Text.of("server.cultivation.technique.divine_descent.playerMsg.activated")
                .param("hits", String.valueOf(hits))
                .param("amount", String.valueOf(Math.round(heal))));
    }

    // ---- Human race exclusive ---- self-buff: timed bonus to outgoing damage.

    @Nonnull
    public static TechniqueRule boundlessPotentialRule() {
        // Locked to the Human race, with the longest cooldown in this file, 45.
        return new TechniqueRule("boundless_potential", true, false,
                "", "", "",
                "QI_CONDENSATION",
                35.0F, 45.0F,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 20.0F),
                        new TechniqueParam("BaseDamageBonusPercent", 15.0F),
                        new TechniqueParam("BonusPerRealm", 4.0F),
                })
                .forRace("Human");
    }

    /** Raises the cultivator's outgoing damage for a while. */
    public static void boundlessPotential(@Nonnull TechniqueContext context) {
        // The outgoing damage bonus percentage at realm index 1 is scaled(15 + 4 * 1), which is
        // scaled(19).
        float bonus = context.scaled(context.getParam("BaseDamageBonusPercent", 15.0F)
                + context.getParam("BonusPerRealm", 4.0F) * context.getRealmIndex());
        float duration = context.getParam("DurationSeconds", 20.0F);
        // Same argument order as activateIronBody: unscaled duration, then the scaled bonus.
        TechniqueBuffManager.activateQiInfusion(context.getAccessor(), context.getRef(), duration, bonus);
        DaoAndRaceTechniques.spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.boundless_potential.playerMsg.activated")
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // region shared body helpers

    /**
     * Shared AOE burst: strikes indexed damage to everything within {@code Radius}
     * and reports the hit count. Returns the per-target damage times the number of
     * targets hit so drain techniques can size their heal off it.
     */
    private static float burst(@Nonnull TechniqueContext context, @Nonnull String techniqueId,
                               @Nonnull String particleId) {
        // Per-target damage is the same for every target. The defaults here apply only when the
        // rule lacks the key, and they differ from every burst rule's own values.
        float damage = context.scaled(context.getParam("BaseDamage", 15.0F)
                + context.getParam("DamagePerRealm", 4.0F) * context.getRealmIndex());
        int hits = strike(context, context.getParam("Radius", 6.0F), damage, particleId);
        // The key suffix is hit when at least one target was struck, otherwise miss. For example,
        // gale_rend with 0 hits yields server.cultivation.technique.gale_rend.playerMsg.miss.
        context.sendMessage(Text.of("server.cultivation.technique." + techniqueId + ".playerMsg."
                + (hits > 0 ? "hit" : "miss")).param("hits", String.valueOf(hits)));
        // Returns 0 when nothing was hit, which makes drainToCaster return without healing.
        return damage * hits;
    }

    /**
     * Deals {@code damage} with the rule's damage cause to every other entity with
     * stats within {@code radius}, and spawns a particle at the origin; returns the
     * number of targets struck (0 if there was no resolvable position).
     */
    private static int strike(@Nonnull TechniqueContext context, float radius, float damage,
                              @Nonnull String particleId) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        // With no position there is no damage, no particle and a return of 0, so burst reports a
        // miss.
        if (origin == null) {
            return 0;
        }
        // Resolved once per cast, before the loop, so every target gets the same cause index.
        int causeIndex = DaoAndRaceTechniques.resolveDamageCauseIndex(context.getRule().getDamageType());

        // A thread-local list obtained from SpatialResource; collect fills it, and it is read only
        // by the loop below.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                accessor.getResource(EntityModule.get().getEntitySpatialResourceType());
        // Gathers every entity reference within radius of the caster's position, caster included.
        spatial.getSpatialStructure().collect(origin, radius, nearby);

        int hits = 0;
        for (Ref<EntityStore> targetRef : nearby) {
            // Skips invalid refs, the caster itself (matched by ref index) and any entity without
            // an EntityStatMap, so only entities with stats count as hits.
            if (targetRef.isValid() && targetRef.getIndex() != casterRef.getIndex()
                    && accessor.getComponent(targetRef, EntityStatMap.getComponentType()) != null) {
                // The damage is attributed to the caster as an entity source. There is no falloff
                // with distance inside the radius.
                DamageSystems.executeDamage(targetRef, accessor,
                        new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                hits++;
            }
        }
        // The particle spawns at a copy of the origin even when no target was hit.
        context.spawnParticle(particleId, new Vector3d(origin));
        return hits;
    }

    /** Restores {@code percent}% of {@code damageDealt} to the caster and reports it. */
    private static void drainToCaster(@Nonnull TechniqueContext context, float damageDealt, float percent) {
        // Zero damage or a non-positive percent ends the drain with no heal, no particle and no
        // message.
        if (damageDealt <= 0.0F || percent <= 0.0F) {
            return;
        }
        // The percent is on a 0 to 100 scale, so 25 means a quarter of the damage dealt.
        float healed = damageDealt * (percent / 100.0F);
        DaoAndRaceTechniques.healCaster(context, healed);
        context.sendMessage(Text.of("server.cultivation.technique.playerMsg.drained")
                .param("amount", String.valueOf(Math.round(healed))));
    }

    /**
     * Restores {@code amount} health to the caster and spawns the qi particle at the
     * caster. Shared by the drain / mend / descent flow.
     */
    private static void healCaster(@Nonnull TechniqueContext context, float amount) {
        // Reads the caster's own stat map. A caster without one gets no health, but still gets the
        // particle.
        EntityStatMap statMap = context.getAccessor()
                .getComponent(context.getRef(), EntityStatMap.getComponentType());
        if (statMap != null && amount > 0.0F) {
            statMap.addStatValue(DefaultEntityStatTypes.getHealth(), amount);
        }
        // Runs regardless of the branch above, so a skipped heal still shows the qi particle.
        DaoAndRaceTechniques.spawnAtCaster(context, QI_PARTICLE_ID);
    }

    /** Spawns a particle at the caster's current position, if known. */
    private static void spawnAtCaster(@Nonnull TechniqueContext context, @Nonnull String particleId) {
        Vector3d position = context.getPosition();
        if (position != null) {
            // Nothing spawns when the context has no position.
            context.spawnParticle(particleId, position);
        }
    }

    /**
     * A null or blank cause id falls back to the PHYSICAL damage cause's index.
     */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId == null || damageCauseId.isBlank()) {
            return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
        }
        int index = DamageCause.getAssetMap().getIndex(damageCauseId);
        // Integer.MIN_VALUE is the asset map's result for an id it does not know, and that case
        // also falls back to PHYSICAL.
        return index != Integer.MIN_VALUE ? index : DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }

    // endregion
}
