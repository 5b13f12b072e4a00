/*
 * Binds whatever item the caller is holding to them and writes the bound stack back into the slot
 * it came from. locateHeldItem supplies the stack together with its container and slot.
 * readMetadata looks at any existing binding to decide whether confirmation is needed. bind
 * produces the stack that goes into the slot, and the life-bound health refresh runs last, after
 * the slot write.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Text;

/**
 * Binds the held item to the caller and writes the bound stack back into its slot.
 *
 * <p>Re-binding a relic the caller already owns above level 1 requires passing
 * {@code confirm}.
 *
 * <p>Usage: {@code /cultivation bind [confirm]}
 */
public class BindCmd extends AbstractPlayerCommand {

    /**
     * Free-text optional argument: only the word "confirm" counts as confirmation, in any letter
     * case and with surrounding spaces trimmed. Any other text behaves as if the argument were
     * absent.
     */
    private final OptionalArg<String> confirmArg = withOptionalArg("confirm",
            "server.commands.cultivation.bind.arg.confirm.desc", ArgTypes.STRING);

    public BindCmd() {
        super("bind", "server.commands.cultivation.bind.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // A null location means no held item was found, and the command ends without touching any
        // inventory.
        if (held == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.bind.playerMsg.emptyHand"));
            return;
        }

        LifeBoundMetadata existing = LifeBoundManager.readMetadata(held.stack());
        // Confirmation is demanded only when all three hold: the item already has metadata, its
        // owner equals the caller's UUID, and its level is above 1. Example: a level-3 relic owned
        // by the caller, with no confirm argument, gets the rebindConfirm message with level 3 and
        // stops. A level-1 relic, or one owned by someone else, is bound without asking.
        if (existing != null && playerRef.getUuid().equals(existing.getOwner()) && existing.getLevel() > 1) {
            boolean confirmed = confirmArg.provided(commandContext)
                    && "confirm".equalsIgnoreCase(confirmArg.get(commandContext).trim());
            if (!confirmed) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.bind.playerMsg.rebindConfirm")
                        .param("level", existing.getLevel()));
                return;
            }
        }

        ItemStack bound = LifeBoundManager.bind(held.stack(), playerRef);
        // The stack read at lookup time is passed next to the bound stack for the same slot, so
        // the write targets exactly the slot where the held item was found.
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), bound);
        // Runs only after the slot write, so whatever this refresh reads from the player's items
        // already includes the newly bound stack.
        CultivationManager.refreshLifeBoundHealth(store, ref);
        playerRef.sendMessage(Text.of("server.commands.cultivation.bind.playerMsg.bound"));
    }
}
