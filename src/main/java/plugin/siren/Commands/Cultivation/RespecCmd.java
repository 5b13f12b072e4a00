/*
 * Refunds the skill points spent on purchased skill-tree nodes. It sums pointCost over every
 * registered node that the player has unlocked and that was not granted, and stops if the total is
 * zero or less. A pre-event may then veto the respec or change the refund, which is clamped at
 * zero. After that the purchased unlocks are cleared, the refund is added as points, modifiers are
 * reapplied, and the player is messaged before RespecEvent fires with the final amount.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

public class RespecCmd extends AbstractPlayerCommand {

    /**
     * Registered as "respec" with the aliases "resetskillpoints" and "resetskills".
     */
    public RespecCmd() {
        super("respec", "server.commands.cultivation.respec.desc");
        addAliases("resetskillpoints");
        addAliases("resetskills");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SkillTreeConfig config = Cultivation.getSkillTreeConfig().get();
        if (!config.isRespecEnabled()) {
            playerRef.sendMessage(Text.of( "server.commands.cultivation.respec.playerMsg.disabled"));
            return;
        }

        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skillTree == null) {
            // The message reuses the info command's noComponent key.
            playerRef.sendMessage(Text.of( "server.commands.cultivation.info.playerMsg.noComponent"));
            return;
        }

        // Refund only purchased node unlocks, not granted ones.
        int refund = 0;
        // For example, purchased nodes costing 2 and 3 plus a granted node costing 4 give a refund
        // of 5.
        for (SkillNode node : SkillTreeRegistry.all()) {
            if (!skillTree.isUnlocked(node.id())) continue;
            if (skillTree.isGranted(node.id())) continue;
            refund += node.pointCost();
        }

        // A total of zero also covers the case where every purchased node costs nothing, so
        // nothing is cleared then.
        if (refund <= 0) {
            playerRef.sendMessage(Text.of( "server.commands.cultivation.respec.playerMsg.nothingToRefund"));
            return;
        }

        // Broadcast as a pre-event so addons can allow, veto, or adjust the refunded points.
        CultivationEvents.PreRespecEvent preEvent = new CultivationEvents.PreRespecEvent(ref, playerRef, refund);
        if (!CultivationEvents.firePreRespec(preEvent)) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.actionBlocked"));
            return;
        }
        // A negative value from a listener becomes 0. With 0 the purchased unlocks are still
        // cleared, but no points are given back.
        refund = Math.max(0, preEvent.refundedPoints());

        // Unlocks are cleared and points added before applyModifiers runs, so it sees the updated
        // tree.
        skillTree.clearPurchasedUnlocks();
        skillTree.addPoints(refund);
        SkillTreeManager.applyModifiers(store, ref, skillTree);

        playerRef.sendMessage(Text.of( "server.commands.cultivation.respec.playerMsg.done")
                .param("points", String.valueOf(refund)));
        CultivationEvents.fireRespec(new CultivationEvents.RespecEvent(ref, playerRef, refund));
    }
}
