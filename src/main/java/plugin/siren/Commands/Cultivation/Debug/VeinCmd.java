package plugin.siren.Commands.Cultivation.Debug;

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
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/** Debug — force the current chunk's spirit vein to regenerate and report its qi/tier. */
public class VeinCmd extends AbstractPlayerCommand {

    public VeinCmd() {
        super("vein", "server.commands.cultivation.debug.vein.desc");
        this.requirePermission("cultivation.debug.vein");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return;

        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);

        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.vein.playerMsg.notLoaded"));
            return;
        }

        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(
            chunkStore.getStore(), chunkRef, chunkIndex, world.getWorldConfig().getSeed()
        );
        SpiritVeinManager.regenerate(vein, System.currentTimeMillis());

        int qi = (int) vein.getQi();
        int maxQi = (int) vein.getMaxQi();
        int percent = maxQi <= 0 ? 0 : Math.round(vein.getQi() / vein.getMaxQi() * 100f);

        String tierKey;
        switch (vein.getTier()) {
            case 1 -> tierKey = "server.customUI.cultivation.sense.tier.rich";
            case 2 -> tierKey = "server.customUI.cultivation.sense.tier.dragon";
            default -> tierKey = "server.customUI.cultivation.sense.tier.normal";
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.debug.vein.playerMsg.result")
            .param("chunkX", String.valueOf(chunkX))
            .param("chunkZ", String.valueOf(chunkZ))
            .param("qi", String.valueOf(qi))
            .param("maxQi", String.valueOf(maxQi))
            .param("percent", String.valueOf(percent))
            .param("tier", Text.of(tierKey)));
    }
}
