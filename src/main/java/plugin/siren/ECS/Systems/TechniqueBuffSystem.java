/*
 * Every half second, counts down the Iron Body and Qi Infusion timers in each entity's technique
 * buff component and tells the player when either one runs out. The component's tick methods
 * consume dt and report whether the buff faded on that call. A message is sent only then, and only
 * to an entity with a valid PlayerRef.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.Utils.Text;

/** Counts the technique buff timers down and tells a player when one fades. */
public class TechniqueBuffSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Interval handed to DelayedEntitySystem; the dt that tick receives is what the buff timers
     * are counted down by.
     */
    private static final float TICK_INTERVAL_SECONDS = 0.5f;

    private final ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType;

    public TechniqueBuffSystem(ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.techniqueBuffComponentType = techniqueBuffComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(techniqueBuffComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TechniqueBuffComponent buffs = archetypeChunk.getComponent(index, techniqueBuffComponentType);
        if (buffs == null) return;
        // Both timers are ticked as separate statements before either result is tested, so both
        // count down every interval and both can fade in the same tick.
        boolean ironBodyFaded = buffs.tickIronBody(dt);
        boolean qiInfusionFaded = buffs.tickQiInfusion(dt);
        if (!ironBodyFaded && !qiInfusionFaded) return;

        // The PlayerRef is looked up only once something has faded; entities without one still
        // have their timers run down but get no message.
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        if (ironBodyFaded) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.buff.ironBody.expired"));
        }
        // Not an else: when both buffs fade together, the player gets two messages.
        if (qiInfusionFaded) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.buff.qiInfusion.expired"));
        }
    }
}
