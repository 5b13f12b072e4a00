/*
 * Punishes players caught as trapped intruders in a formation's chunk. Each interval, for every
 * entity with a cultivation component that is a valid player in a world, it maps the position to
 * chunk coordinates and asks FormationManager whether that player is trapped there. It sets damage
 * as a percentage of max health, capped to leave the player alive unless trapping is lethal. A
 * pre-event may cancel the strike or change the amount. Then come a particle burst, an optional
 * debuff, environment damage, a message and a post-event carrying the final amount.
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
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.FormationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Text;

/**
 * Enforcement system for formation trap config.
 * when a player is a trapped intruder in a formation's chunk, damage + debuff applied
 */
public class FormationTrapSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle spawned at the player's position on every strike, including strikes that deal no
     * damage.
     */
    private static final String TRAP_PARTICLE_ID = "VoidImpact";
    private static final float TRAP_PARTICLE_SCALE = 2.0F;

    /**
     * Used only to build the query; player and transform checks happen inside tick.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public FormationTrapSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches any entity with a cultivation component; entities without Player or a valid
        // PlayerRef return early in tick.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Global switch checked before any component lookups, so disabled formations cost almost
        // nothing per entity.
        if (!FormationManager.isEnabled()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        // Flooring before the cast keeps negative positions in the right block: -0.5 floors to -1,
        // where a plain cast would give 0. chunkCoordinate then turns that block coordinate into a
        // chunk coordinate.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // Trapping is decided per world name, chunk and player UUID.
        if (!FormationManager.isTrappedIntruder(world.getName(), chunkX, chunkZ, playerRef.getUuid())) {
            return;
        }

        FormationConfig config = Cultivation.getFormationConfig().get();

        // how much damage to deal based on percentage of max HP
        float amount = 0.0F;
        // Without a stat map or health stat the amount stays 0, yet the strike still proceeds with
        // particle, debuff and message.
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health != null) {
            // Example: max health 200 with a 15 percent setting gives 30 damage.
            amount = health.getMax() * (config.getTrappingDamagePercentOfMaxHealth() / 100.0F);
            // cap this to avoid instakilling unless configured to do so
            if (!config.isTrappingLethal()) {
                // Headroom above the minimum minus one point. Example: health 20, min 0 gives 19,
                // so 30 is cut to 19 and the player keeps 1. At or below min + 1 the clamp yields
                // 0.
                float survivableMax = health.get() - health.getMin() - 1.0F;
                amount = Math.min(amount, Math.max(0.0F, survivableMax));
            }
        }

        // The computed amount travels in the pre-event, and returning false from the fire call
        // cancels the whole strike.
        FormationEvents.PreFormationTrapStrikeEvent preEvent = new FormationEvents.PreFormationTrapStrikeEvent(ref, playerRef, world.getName(), chunkX, chunkZ, amount);
        if (!FormationEvents.firePreFormationTrapStrike(preEvent)) {
            return;
        }

        // The amount is re-read from the event so listeners can change it; negative values become
        // 0. The non-lethal cap is not applied again to a listener's value.
        amount = Math.max(0.0F, preEvent.damage());

        // Visual and debuff apply whether or not damage follows.
        ParticleUtil.spawnParticleEffect(TRAP_PARTICLE_ID, pos, 0.0F, 0.0F, 0.0F, TRAP_PARTICLE_SCALE, 0.0F, commandBuffer);

        applyTrapDebuff(commandBuffer, ref, config);

        // A zero amount skips the damage call only; the message and post-event still happen.
        if (amount > 0.0F) {
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
        }

        playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.trapped"));

        // Post-event reports the amount actually used, after listener changes and clamping.
        FormationEvents.fireFormationTrapStrike(new FormationEvents.FormationTrapStrikeEvent(ref, playerRef, world.getName(), chunkX, chunkZ, amount));
    }

    /**
     * Looks up the configured effect in the EntityEffect asset map and applies it. A blank id, an
     * unknown id, a missing asset or an entity without an effect controller each end it quietly.
     */
    private static void applyTrapDebuff(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull FormationConfig config) {
        String effectId = config.getTrappingDebuffEffect();
        // if no effect is configured, we still deal damage but don't apply a debuff
        if (effectId == null || effectId.isBlank()) {
            return;
        }

        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        // The code treats Integer.MIN_VALUE from getIndex as "no such id" and stops there.
        if (effectIndex == Integer.MIN_VALUE) {
            return;
        }

        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) {
            return;
        }

        // Strikes repeat every interval while the player stays trapped, so each new application
        // meets the one still active; EXTEND is the overlap behavior passed for that case.
        controller.addEffect(ref, effect, config.getTrappingDebuffDurationSeconds(), OverlapBehavior.EXTEND, commandBuffer);
    }
}
