/*
 * Runs on a fixed interval over every entity with a cultivation component and turns a player's
 * presence on a besieged sect hall into siege updates. Each tick first has WarManager sweep lapsed
 * sieges. It then resolves the player's sect, world and position, maps the position to chunk
 * coordinates and asks WarManager for a siege whose hall is in that chunk. A member of the
 * attacking sect is reported through onAttackerPresent, a member of the defending sect through
 * onDefenderPresent, and anyone else is ignored; siege state itself is kept in WarManager.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Siege presence: fails sieges whose window ran out, and for each player standing on a besieged hall
 * steps the siege as an attacker (hold time, capture) or records them as a defender (contested).
 */
public class SiegeSystem extends DelayedEntitySystem<EntityStore> {

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * intervalSec is handed to DelayedEntitySystem and sets how often tick runs.
     */
    public SiegeSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Players are not selected by the query; non-player cultivators pass it and are filtered
        // out by the component checks in tick.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // With war disabled, nothing runs, not even the lapse sweep.
        if (!WarManager.isEnabled()) {
            return;
        }
        // The sweep runs once per matching entity, before any per-player check, so it still runs
        // when this entity is skipped below and is called several times per interval when several
        // entities match.
        WarManager.sweepLapsed();

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        // Components are read through the command buffer; a missing Player, PlayerRef or
        // transform, or an invalid PlayerRef, ends the tick for this entity.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid() || transform == null) {
            return;
        }

        // A player with no sect can neither attack nor defend, so the hall lookup is skipped.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        World world = player.getWorld();
        if (sect == null || world == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative coordinates on the right block: x = -0.5
        // floors to -1, while a plain cast would give 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Siege siege = WarManager.getSiegeAtHall(world.getName(), chunkX, chunkZ);
        if (siege == null) {
            return;
        }

        // Sect names are compared without regard to case; a sect that is neither attacker nor
        // defender leaves the siege untouched.
        if (sect.getName().equalsIgnoreCase(siege.getAttackerSect())) {
            WarManager.onAttackerPresent(siege);
        } else if (sect.getName().equalsIgnoreCase(siege.getDefenderSect())) {
            WarManager.onDefenderPresent(siege);
        }
    }
}
