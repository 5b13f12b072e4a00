/*
 * Lets an operator with an active test profile set the skill-point pool to an exact value. After
 * expiring a stale test profile, it passes the ProfileMessages.requireTestActive gate and rejects
 * negative numbers. It then adjusts the SkillTreeComponent by the difference between the target
 * and the current points, and refreshes the HUD. The confirmation reports the pool as read back
 * from the tree.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation profile points <n>} — test profiles only. Sets the
 * available skill points to exactly {@code n}; {@code 0} clears the pool.
 */
public class ProfilePointsCmd extends AbstractPlayerCommand {

    private final RequiredArg<Integer> pointsArg;

    public ProfilePointsCmd() {
        super("points", "server.commands.cultivation.profile.points.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");

        this.pointsArg = this.withRequiredArg("points",
                "server.commands.cultivation.profile.arg.points.desc",
                ArgTypes.INTEGER);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);

        // The gate sends the denied or not-a-test-profile message itself before returning null, so
        // returning here needs no further message.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        int target = this.pointsArg.get(context);
        // Zero is allowed and empties the pool; only negatives are rejected.
        if (target < 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badNumber")
                    .param("value", Message.raw(String.valueOf(target))));
            return;
        }

        // The pool is moved by a delta: with 7 points available and a target of 3 the call below
        // adds -4, and with 2 available and a target of 5 it adds 3.
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without a skill tree there are no points to set, so the player gets the not-ready
        // message.
        if (tree == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }

        // Add the difference so the pool ends at exactly `target`.
        tree.addPoints(target - tree.getAvailablePoints());

        // The HUD refresh needs the cultivation component; when that is absent the points still
        // change but no refresh happens.
        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cult != null) CultivationManager.refreshHud(store, ref, cult);

        // Reads the pool back from the tree rather than echoing the argument.
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testPointsSet")
                .param("points", String.valueOf(tree.getAvailablePoints())));
    }
}
