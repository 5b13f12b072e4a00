/*
 * Handles the kick sub-command by turning a typed username into a UUID and handing the removal to
 * SectManager.kick. An online player matched by exact name, ignoring case, is tried first.
 * Otherwise the name is matched against the leaderboard usernames of the caller's own sect
 * members. Only a target who is online when the kick succeeds is told about it.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** Sub-command of {@code /sect} — remove a member from the sect. */
public class SectKickCmd extends AbstractPlayerCommand {

	/**
	 * A plain string, not a player reference, so members who are offline can still be named.
	 */
	private final RequiredArg<String> playerArg = withRequiredArg(
			"player",
			"server.commands.sect.kick.arg.player.desc",
			ArgTypes.STRING);

	public SectKickCmd() {
		super("kick", "server.commands.sect.kick.desc");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		// Trimmed so that stray spaces around the name do not break the exact, case-ignoring
		// match.
		String targetName = playerArg.get(commandContext).trim();
		// Online → find target UUID; offline → resolve via the leaderboard entries.
		PlayerRef online = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
		// An online match is used even if that player is in another sect; SectManager.kick then
		// returns the rejection.
		UUID targetUuid = online != null && online.isValid() ? online.getUuid()
				: offlineMemberUuid(playerRef.getUuid(), targetName);
		// Null means no valid online player had that name and no member of the caller's sect had
		// it on the leaderboard, or the caller has no sect.
		if (targetUuid == null) {
			playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.targetNotInSect"));
			return;
		}
		SectManager.Result result = SectManager.kick(playerRef.getUuid(), targetUuid);
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.kicked")
				.param("player", targetName));
		// Offline targets get no notice.
		if (online != null && online.isValid()) {
			online.sendMessage(Text.of("server.commands.sect.playerMsg.kickedNotice"));
		}
	}

	/** Looks up a member of the actor's sect by username via the leaderboard entries. */
	@Nullable
	private static UUID offlineMemberUuid(@Nonnull UUID actor, @Nonnull String name) {
		// Only the actor's own sect is searched, so an offline player from another sect is never
		// resolved.
		Sect sec = SectManager.getSectOf(actor);
		if (sec == null) {
			return null;
		}
		// Members are stored as UUID strings and the first matching one wins. For example, if two
		// members' names differ only in letter case, the one that comes first in iteration order
		// is returned.
		for (String raw : sec.getMemberUuids()) {
			try {
				UUID uuid = UUID.fromString(raw);
				CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
				// Entries with no username are skipped, so a member with no leaderboard entry
				// cannot be kicked by name while offline.
				if (entry != null && entry.username() != null && entry.username().equalsIgnoreCase(name)) {
					return uuid;
				}
			} catch (IllegalArgumentException ignored) {
				// Malformed stored UUID — skip it.
			}
		}
		return null;
	}
}
