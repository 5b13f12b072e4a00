/*
 * Resets the player's Test Mode state through ProfileManager.resetTest, but only while Test Mode
 * is active. The steps run in a fixed order: expire, the active-test check, then the reset. A
 * success message follows only when resetTest returns SUCCESS.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/** /cultivation profile reset - Test Mode only reset. */
public class ProfileResetCmd extends AbstractPlayerCommand {

    public ProfileResetCmd() {
        super("reset", "server.commands.cultivation.profile.reset.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);
        // A null from requireTestActive ends the command before resetTest is called, and no
        // message is sent from here.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        ProfileManager.Result result = ProfileManager.resetTest(store, ref, playerRef);
        // Failure results go to the shared error sender, and the success message is skipped.
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testReset"));
    }
}
