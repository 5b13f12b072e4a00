/*
 * Handles the invite sub-command. It reads a player argument and checks that the target is still
 * connected. It then asks SectManager.invite to record the invite from the caller, and on success
 * it messages both players. SectManager decides every rejection, and SectMessages turns each one
 * into the caller's error text.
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

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** Sub-command of {@code /sect} — invite an online player. */
public class SectInviteCmd extends AbstractPlayerCommand {

	/**
	 * Parsed as a PlayerRef, so the argument names a player the server knows; execute still checks
	 * isValid before using it.
	 */
	private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
			"player",
			"server.commands.sect.invite.arg.player.desc",
			ArgTypes.PLAYER_REF);

	public SectInviteCmd() {
		super("invite", "server.commands.sect.invite.desc");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		PlayerRef target = playerArg.get(commandContext);
		// A missing or no longer valid target counts as offline, and no invite is attempted.
		if (target == null || !target.isValid()) {
			playerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
			return;
		}
		// The invite is recorded before any message goes out, and a failed result stops here, so
		// neither player is told about an invite that was not made.
		SectManager.Result result = SectManager.invite(playerRef.getUuid(), target.getUuid());
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		// The sect is looked up again only to name it in the target's message, with "?" as the
		// fallback if the lookup returns null.
		Sect sec = SectManager.getSectOf(playerRef.getUuid());
		String sectName = sec != null ? sec.getName() : "?";
		playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.invited")
				.param("player", target.getUsername()));
		// The target gets the sect name and the inviter's username.
		target.sendMessage(Text.of("server.commands.sect.playerMsg.inviteReceived")
				.param("sect", sectName)
				.param("player", playerRef.getUsername()));
	}
}
