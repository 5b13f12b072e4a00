/*
 * Maps each SectManager.Result to a localization key and sends it to one player through Text.of.
 * The sect commands route their failed results here. The switch expression has no default branch,
 * so the compiler rejects this code until every new Result constant gets a case.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Translates a {@link SectManager.Result} into an error message for the affected player.
 */
public final class SectMessages {

	/**
	 * Holds only static code and is never instantiated.
	 */
	private SectMessages() {
	}

	/** Error display according to the rejection reason. {@code Result.SUCCESS} is ignored. */
	public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull SectManager.Result result) {
		// Each constant maps to exactly one key, so this switch is the only place that decides the
		// wording for a rejection.
		String key = switch (result) {
			case DISABLED -> "server.commands.sect.playerMsg.disabled";
			case ALREADY_IN_SECT -> "server.commands.sect.playerMsg.alreadyInSect";
			case NOT_IN_SECT -> "server.commands.sect.playerMsg.notInSect";
			case NOT_LEADER -> "server.commands.sect.playerMsg.notLeader";
			case NAME_TAKEN -> "server.commands.sect.playerMsg.nameTaken";
			case NAME_INVALID -> "server.commands.sect.playerMsg.nameInvalid";
			case NO_SUCH_SECT -> "server.commands.sect.playerMsg.noSuchSect";
			case NOT_INVITED -> "server.commands.sect.playerMsg.notInvited";
			case SECT_FULL -> "server.commands.sect.playerMsg.sectFull";
			case NOT_MANAGER -> "server.commands.sect.playerMsg.notManager";
			case TARGET_NOT_IN_SECT -> "server.commands.sect.playerMsg.targetNotInSect";
			case TARGET_IS_LEADER -> "server.commands.sect.playerMsg.targetIsLeader";
			case TARGET_OUTRANKS_YOU -> "server.commands.sect.playerMsg.targetOutranksYou";
			case JOIN_CLOSED -> "server.commands.sect.playerMsg.joinClosed";
			case ALREADY_REQUESTED -> "server.commands.sect.playerMsg.alreadyRequested";
			case NO_SUCH_REQUEST -> "server.commands.sect.playerMsg.noSuchRequest";
			case VEIN_TOO_WEAK -> "server.commands.sect.playerMsg.veinTooWeak";
			case CHUNK_ALREADY_CLAIMED -> "server.commands.sect.playerMsg.chunkClaimed";
			case LEADER_MUST_DISBAND -> "server.commands.sect.playerMsg.leaderMustDisband";
			// This key comes from the war message namespace, unlike its neighbours, which use the
			// sect command namespace.
			case NO_HALL -> "server.cultivation.war.playerMsg.noHall";
			case UNKNOWN_BUILDING -> "server.commands.sect.playerMsg.unknownBuilding";
			case SECT_LEVEL_TOO_LOW -> "server.commands.sect.playerMsg.sectLevelTooLow";
			case BUILDING_LIMIT -> "server.commands.sect.playerMsg.buildingLimit";
			case NO_BUILDING_HERE -> "server.commands.sect.playerMsg.noBuildingHere";
			case NOT_A_TECHNIQUE_MANUAL -> "server.commands.sect.playerMsg.notTechniqueManual";
			case INSCRIPTION_DISABLED -> "server.commands.sect.playerMsg.inscriptionDisabled";
			case BLOCKED -> "server.commands.sect.playerMsg.blocked";
			// SUCCESS maps to null, so passing a successful result sends nothing instead of
			// failing.
			case SUCCESS -> null;
		};
		// Only the SUCCESS case reaches here with a null key.
		if (key != null) {
			playerRef.sendMessage(Text.of(key));
		}
	}
}
