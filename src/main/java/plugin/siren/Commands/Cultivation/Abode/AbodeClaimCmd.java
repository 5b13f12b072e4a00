/*
 * Claims, or moves, the caller's personal abode to the chunk they stand in. The player's position
 * is turned into chunk coordinates, and that chunk must be loaded. The chunk's spirit vein is
 * fetched or created to learn its tier. The tier and the player's realm ordinal are passed to
 * DwellingManager.claim. A CLAIMED or MOVED result is announced with the chunk coordinates and
 * followed by the full status block; other results go to AbodeMessages.sendError.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

public class AbodeClaimCmd extends AbstractPlayerCommand {

    public AbodeClaimCmd() {
        super("claim", "server.commands.cultivation.abode.claim.desc");
        this.requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!DwellingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.disabled"));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without position or cultivation data the command returns without sending any message.
        if (transform == null || cultivation == null) return;

        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions in the right block: -0.5 floors to
        // block -1, where a plain cast would give 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // The packed index is the key the chunk store uses to find the chunk reference.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);

        // A missing or invalidated reference means the chunk is not loaded, so no vein can be read
        // and the claim is refused.
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.vein.playerMsg.notLoaded"));
            return;
        }

        // The world seed is handed to getOrCreateVein along with the chunk; only the resulting
        // vein's tier feeds the claim.
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(
                world.getChunkStore().getStore(), chunkRef, chunkIndex, world.getWorldConfig().getSeed()
        );

        // The realm is passed as its enum ordinal, so reordering that enum changes the numbers the
        // dwelling logic receives.
        DwellingManager.Result result = DwellingManager.claim(
                playerRef.getUuid(), world.getName(), chunkX, chunkZ, vein.getTier(), cultivation.getRealm().ordinal()
        );

        if (result != DwellingManager.Result.CLAIMED && result != DwellingManager.Result.MOVED) {
            AbodeMessages.sendError(playerRef, result);
            return;
        }

        playerRef.sendMessage(Text.of(result == DwellingManager.Result.MOVED
                        ? "server.cultivation.dwelling.playerMsg.moved"
                        : "server.cultivation.dwelling.playerMsg.claimed")
                .param("chunkX", String.valueOf(chunkX))
                .param("chunkZ", String.valueOf(chunkZ)));

        // The dwelling is read again after the claim, so the status shown is the one now stored
        // for the player.
        Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
        if (abode != null) {
            AbodeMessages.sendStatus(playerRef, abode, System.currentTimeMillis());
        }
    }
}
