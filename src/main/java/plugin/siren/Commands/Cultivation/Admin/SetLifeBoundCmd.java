/*
 * Admin command that sets the level, and optionally the experience, of the life-bound item a
 * player is holding. It finds the held item with its container and slot, builds an updated stack
 * with LifeBoundManager using the current LifeBoundConfig, and writes that stack back into the
 * same slot. The level reported to both players is read back from the new stack's metadata. The
 * target is the named player or the sending player, and the item work runs on the target's world.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Text;

public class SetLifeBoundCmd extends AbstractCommand {

    private final OptionalArg<PlayerRef> playerArg = this.withOptionalArg(
            "player",
            "server.commands.cultivation.admin.setlifebound.arg.player.desc",
            ArgTypes.PLAYER_REF
    );
    /**
     * The level is required, so parsing fails unless it is given. Its range is not checked here,
     * and it is handed to adminSetLevel as typed.
     */
    private final RequiredArg<Integer> levelArg = this.withRequiredArg(
            "level",
            "server.commands.cultivation.admin.setlifebound.arg.level.desc",
            ArgTypes.INTEGER
    );
    /**
     * This is optional, and leaving it out is not the same as setting zero: the xp value stays
     * null and adminSetLevel receives it that way.
     */
    private final OptionalArg<Float> xpArg = this.withOptionalArg(
            "xp",
            "server.commands.cultivation.admin.setlifebound.arg.xp.desc",
            ArgTypes.FLOAT
    );

    public SetLifeBoundCmd() {
        super("setlifebound", "server.commands.cultivation.admin.setlifebound.desc");
        // This command requires the cultivation.admin permission.
        this.requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@SuppressWarnings("null") @Nonnull CommandContext context) {
        boolean targetingSelf = !playerArg.provided(context);
        PlayerRef targetPlayerRef;
        if (!targetingSelf) {
            targetPlayerRef = playerArg.get(context);
        } else {
            if (!context.isPlayer()) {
                context.sendMessage(Text.of("server.commands.errors.playerOrArg").param("option", "player"));
                return CompletableFuture.completedFuture(null);
            }
            targetPlayerRef = context.senderAs(PlayerRef.class);
        }
        int level = levelArg.get(context);
        // A Float object is used here rather than a float, so the "not provided" case can be
        // carried as null.
        Float xp = xpArg.provided(context) ? xpArg.get(context) : null;

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // The target must have a valid entity reference before the held item can be found, so
        // offline targets are turned away here.
        if (targetRef == null || !targetRef.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = targetRef.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            // The located item carries its stack, container and slot, so the item can later be
            // written back to the exact place it was found.
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, targetRef);
            if (held == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.lifeBoundNotFound"));
                return;
            }
            // The config is read inside the task, so the item is updated with the LifeBoundConfig
            // that is current when the task runs.
            LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();
            ItemStack updated = LifeBoundManager.adminSetLevel(held.stack(), level, xp, config);
            // A null result also gets the lifeBoundNotFound message, so the sender sees the same
            // reply whether nothing was held or the held stack could not be updated.
            if (updated == null) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.lifeBoundNotFound"));
                return;
            }
            // The old stack is passed along with the slot and the new stack, and only the returned
            // stack is written; the item found by locateHeldItem is not changed in place.
            held.container().replaceItemStackInSlot(held.slot(), held.stack(), updated);
            LifeBoundMetadata updatedMeta = LifeBoundManager.readMetadata(updated);
            // The level shown is read back from the stored stack, so it matches what adminSetLevel
            // actually wrote. If the metadata cannot be read, the requested level is shown
            // instead.
            int finalLevel = updatedMeta != null ? updatedMeta.getLevel() : level;
            targetPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.lifeBoundSetByAdmin")
                    .param("level", String.valueOf(finalLevel)));
            // The confirmation to the sender is skipped on a self-target, because the sender has
            // already had the target message.
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.lifeBoundSetConfirm")
                        .param("player", targetPlayerRef.getUsername()).param("level", String.valueOf(finalLevel)));
            }
        }, world);
    }
}
