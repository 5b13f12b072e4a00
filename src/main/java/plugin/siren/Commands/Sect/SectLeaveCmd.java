/*
 * Handles the leave sub-command. It makes a single call to SectManager.leave with the caller's
 * UUID, then sends either the mapped error or a confirmation. That call decides who may leave, and
 * SectMessages has a LEADER_MUST_DISBAND text for such a refusal.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** Sub-command of {@code /sect} — leave the sect. */
public class SectLeaveCmd extends AbstractPlayerCommand {

	public SectLeaveCmd() {
		super("leave", "server.commands.sect.leave.desc");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		// Nothing is checked here before the call; leave returns every rejection.
		SectManager.Result result = SectManager.leave(playerRef.getUuid());
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.left"));
	}
}
