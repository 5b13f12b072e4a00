/*
 * Each second, for every entity carrying both the sword-flight and cultivation components, the
 * tick checks the flying flag and that the player is online, then prices the drain from the
 * sword-flying technique rule and the realm ordinal. If qi covers it, the qi is deducted, the HUD
 * refreshed, and flight reasserted with realm-scaled speeds. Otherwise SwordFlightManager stops
 * the flight with the qi-exhausted reason and no speeds are sent. The component's flying flag
 * gates all of this work.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Drains qi from every sword-flying player once per second and reasserts flight. The drain shrinks
 * with realm (down to 20% of the base), and the flight speeds grow with realm.
 *
 * <p>When the player's qi can't cover the drain, the flight is stopped and the player is told so.
 */
public class SwordFlightSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Handed to the base delay; the drain is also multiplied by dt, so its configured value stays
     * a per-second rate.
     */
    private static final float TICK_INTERVAL_SECONDS = 1f;

    private final ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType;
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public SwordFlightSystem(ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType,
                             ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.swordFlightComponentType = swordFlightComponentType;
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Both components are required, but holding the flight component alone does not mean
        // flying; the tick still checks the flag.
        return Query.and(swordFlightComponentType, cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        final SwordFlightComponent flight = archetypeChunk.getComponent(index, swordFlightComponentType);
        // Checked first so grounded entities exit before any ref or player lookup.
        if (flight == null || !flight.isFlying()) return;

        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Only online players pay the drain or get flight updates.
        if (playerRef == null || !playerRef.isValid()) return;

        final CultivationComponent cult = archetypeChunk.getComponent(index, cultivationComponentType);
        if (cult == null) return;

        final TechniqueRule rule = TechniqueManager.getRule(Technique.SWORD_FLYING);
        final float base = rule.getParam("QiDrainPerSecond", 6.0f);
        final float reduction = rule.getParam("QiDrainReductionPercentPerRealm", 5.0f)
                * cult.getRealm().ordinal();
        // The reduction is percent per realm times the realm ordinal, floored at a 0.2 multiplier.
        // With the defaults at ordinal 3 it is 15%, giving 0.85 and a drain of 6 × 0.85 = 5.1 per
        // second. From ordinal 16 (80%) upward the floor holds and the drain stays 1.2.
        final float multiplier = Math.max(0.2f, 1.0f - (reduction / 100.0f));
        final float drain = base * multiplier * dt;

        // The test is strict, so qi exactly equal to the drain still pays and keeps flying,
        // leaving zero.
        if (cult.getQi() < drain) {
            SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.QI_EXHAUSTED);
            playerRef.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.outOfQi"));
            return;
        }
        // The HUD refresh follows the deduction so the bar shows the reduced qi.
        cult.setQi(cult.getQi() - drain);
        CultivationManager.refreshHud(commandBuffer, ref, cult);

        final float perRealm = rule.getParam("FlySpeedPerRealm", 1.5f)
                * cult.getRealm().ordinal();
        // Both speeds get the same flat per-realm bonus: the defaults at ordinal 3 add 4.5, giving
        // 16.5 horizontal and 14.5 vertical.
        final float hSpeed = rule.getParam("HorizontalFlySpeed", 12.0f) + perRealm;
        final float vSpeed = rule.getParam("VerticalFlySpeed", 10.0f) + perRealm;
        SwordFlightManager.reassertFlight(commandBuffer, ref, playerRef, hSpeed, vSpeed);
    }
}
