/*
 * Turns the item stack in the player's hand into upkeep time for the abode they stand in; the
 * command is also registered as offer. It requires both the dwelling feature and upkeep to be
 * enabled. It then sweeps dwellings, checks that the current chunk holds the player's own
 * dwelling, and finds the held stack through LifeBoundManager. DwellingManager.deposit values the
 * whole stack in hours. Only a positive value empties the slot, after which the player is told the
 * hours added and the upkeep remaining.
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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;

public class AbodeDepositCmd extends AbstractPlayerCommand {

    public AbodeDepositCmd() {
        super("deposit", "server.commands.cultivation.abode.deposit.desc");
        addAliases("offer");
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

        // With upkeep off a deposit has no effect, so it is refused before any lookup.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepDisabled"));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // If there is no position, the command returns without any message.
        if (transform == null) return;

        long now = System.currentTimeMillis();
        DwellingManager.sweep(now);

        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        Dwelling dwelling = DwellingManager.getOwnDwellingAt(world.getName(), chunkX, chunkZ, playerRef.getUuid());
        if (dwelling == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.notInside"));
            return;
        }

        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // With nothing in hand there is nothing to offer.
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.nothingHeld"));
            return;
        }

        // The full quantity of the stack is offered, and the item id decides what it is worth.
        float hours = DwellingManager.deposit(dwelling, held.stack().getItemId(), held.stack().getQuantity());
        // A negative return marks an item not accepted as tribute; it is tested first, so the next
        // check only ever sees zero.
        if (hours < 0) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.notTribute"));
            return;
        }
        // Zero hours gets the upkeep-full reply, and nothing is taken from the slot.
        if (hours <= 0) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepFull"));
            return;
        }

        // The slot is cleared only after deposit returned positive hours, so a refused offer never
        // costs the item; the whole stack goes, matching the quantity passed to deposit.
        held.container().removeItemStackFromSlot(held.slot());
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.deposited")
                .param("item", held.stack().getDisplayName())
                .param("count", String.valueOf(held.stack().getQuantity()))
                .param("hours", String.valueOf(Math.round(hours))));
        // Remaining upkeep is computed with the timestamp taken before the deposit and then
        // rounded for display.
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeep")
                .param("hours", String.valueOf(Math.round(DwellingManager.getRemainingUpkeepHours(dwelling, now)))));
    }
}
