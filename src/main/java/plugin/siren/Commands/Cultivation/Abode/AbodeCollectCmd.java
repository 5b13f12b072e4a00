/*
 * Lets a player draw the qi banked in their own abode's spring while standing inside it; the
 * command is also registered under the alias drink. It sweeps dwellings, maps the player's
 * position to a chunk, and asks DwellingManager for a dwelling at that chunk owned by the player.
 * The player's current realm is recorded on the dwelling before collect takes the qi. Any positive
 * amount is then added to the player's cultivation through CultivationManager.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Text;

public class AbodeCollectCmd extends AbstractPlayerCommand {

    public AbodeCollectCmd() {
        super("collect", "server.commands.cultivation.abode.collect.desc");
        addAliases("drink");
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
        // If either component is missing, the command returns without any message.
        if (transform == null || cultivation == null) return;

        long now = System.currentTimeMillis();
        // The timestamp is taken once, and the sweep runs before the ownership lookup.
        DwellingManager.sweep(now);

        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // The lookup checks owner as well as world and chunk, so standing in someone else's abode
        // counts as not inside.
        Dwelling dwelling = DwellingManager.getOwnDwellingAt(world.getName(), chunkX, chunkZ, playerRef.getUuid());
        if (dwelling == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.notInside"));
            return;
        }

        // touchRealm is called ahead of collect, so the dwelling holds the player's present realm
        // by the time the spring is drawn.
        DwellingManager.touchRealm(dwelling, cultivation.getRealm().ordinal());
        float qi = DwellingManager.collect(dwelling);
        // Zero or less means there is nothing to hand out, and the player's qi is left unchanged.
        if (qi <= 0) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.springEmpty"));
            return;
        }

        CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
        // The exact float is added, but the reported figure is rounded; for example, 41.6 shows as
        // 42.
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.collected")
                .param("qi", String.valueOf(Math.round(qi))));
    }
}
