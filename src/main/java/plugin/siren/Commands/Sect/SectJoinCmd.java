/*
 * Handles the join sub-command by passing the caller's UUID and the typed sect name to
 * SectManager.join, then reporting the result. All checks on membership, invitations and whether
 * the sect is open are left to that call.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** Sub-command of {@code /sect} — join a sect by name. */
public class SectJoinCmd extends AbstractPlayerCommand {

	private final RequiredArg<String> nameArg = withRequiredArg(
			"sect",
			"server.commands.sect.join.arg.sect.desc",
			ArgTypes.STRING);

	public SectJoinCmd() {
		super("join", "server.commands.sect.join.desc");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		// The raw argument is passed to join untrimmed.
		String name = nameArg.get(commandContext);
		SectManager.Result result = SectManager.join(playerRef.getUuid(), name);
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		// The confirmation echoes the player's own input, trimmed, instead of a name read back
		// from the sect, so letter case follows what was typed.
		playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.joined")
				.param("sect", name.trim()));
	}
}
