package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Sub-command of {@code /sect} — the sect leader inscribes a technique for sect-mates. The leader
 * must be <b>standing on their sect hall's chunk</b> and hold the technique's manual; the held
 * item is found via {@link plugin.siren.Utils.LifeBound.LifeBoundManager#locateHeldItem}. An empty
 * hand clears the inscription instead.
 */
public class SectInscribeCmd extends AbstractPlayerCommand {

	public SectInscribeCmd() {
		super("inscribe", "server.commands.sect.inscribe.desc");
		requirePermission("cultivation.sect");
		setPermissionGroups("hytale:None");
	}

	@Override
	protected void execute(@Nonnull CommandContext commandContext,
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref,
			@Nonnull PlayerRef playerRef,
			@Nonnull World world) {
		// The feature switch is checked before membership, so when inscription is off every caller
		// gets INSCRIPTION_DISABLED, even one outside any sect.
		if (!Cultivation.getSectConfig().get().isSectInscriptionEnabled()) {
			SectMessages.sendError(playerRef, SectManager.Result.INSCRIPTION_DISABLED);
			return;
		}
		Sect sec = SectManager.getSectOf(playerRef.getUuid());
		if (sec == null) {
			SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
			return;
		}
		if (!sec.isLeader(playerRef.getUuid())) {
			SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
			return;
		}
		if (!sec.hasHall()) {
			SectMessages.sendError(playerRef, SectManager.Result.NO_HALL);
			return;
		}
		// The position check runs after the sect checks because it needs the hall's world and
		// chunk, which only exist once a hall is known.
		if (!isStandingInHall(store, ref, world, sec)) {
			playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.notAtHall"));
			return;
		}

		// A null location means the hand is empty, which clears the inscription instead of writing
		// one.
		LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
		if (held == null) {
			// Empty hand on the hall = clear the inscription, without consuming anything.
			clearInscription(playerRef, sec);
			return;
		}
		ManualRegistry.Manual manual = ManualRegistry.byItemId(held.stack().getItemId());
		if (manual == null || !manual.teachesTechnique()) {
			// Anything in hand other than a technique manual = the same mistake.
			SectMessages.sendError(playerRef, SectManager.Result.NOT_A_TECHNIQUE_MANUAL);
			return;
		}
		Technique technique = Technique.fromId(manual.techniqueId());
		if (technique == null) {
			// The manual names a technique that doesn't exist.
			SectMessages.sendError(playerRef, SectManager.Result.NOT_A_TECHNIQUE_MANUAL);
			return;
		}

		// Inscribe first, then consume the manual; roll back the inscription if the removal fails.
		String previous = sec.getInscribedTechnique();
		// If the inscription is refused here, nothing has been removed yet, so the manual stays in
		// hand.
		SectManager.Result result = SectManager.inscribe(playerRef.getUuid(), technique.getId());
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		// Takes exactly one item from the slot the manual was found in.
		ItemStackSlotTransaction removed =
				held.container().removeItemStackFromSlot(held.slot(), held.stack(), 1);
		// The rollback reuses inscribe, so no previous inscription is passed as an empty string;
		// the rollback's own result is not checked.
		if (!removed.succeeded()) {
			// Removal failed: restore the previous inscription.
			SectManager.inscribe(playerRef.getUuid(), previous == null ? "" : previous);
			playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.inscribeRolledBack"));
			return;
		}
		// Sect-mates hear of the inscription only after both the inscription and the removal
		// succeeded.
		SectManager.broadcast(sec, Text.of("server.commands.sect.playerMsg.inscribed")
				.param("technique", technique.toNameMessage()));
	}

	/** Empty hand on the hall chunk = clear the inscription. */
	private static void clearInscription(PlayerRef playerRef, Sect sec) {
		// Checked here so an empty inscription gets its own message and SectManager is never
		// called.
		if (!sec.hasInscription()) {
			playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.nothingInscribed"));
			return;
		}
		SectManager.Result result = SectManager.clearInscription(playerRef.getUuid());
		if (result != SectManager.Result.SUCCESS) {
			SectMessages.sendError(playerRef, result);
			return;
		}
		SectManager.broadcast(sec, Text.of("server.commands.sect.playerMsg.inscriptionCleared"));
	}

	/** Is the player's current chunk exactly the sect hall's chunk (in the hall's world)? */
	private static boolean isStandingInHall(Store<EntityStore> store,
			Ref<EntityStore> ref,
			World world,
			Sect sec) {
		TransformComponent transform =
				store.getComponent(ref, TransformComponent.getComponentType());
		// A player with no transform counts as not standing in the hall.
		if (transform == null) {
			return false;
		}
		Vector3d pos = transform.getPosition();
		// Math.floor before the cast keeps negative positions in the right block: -0.5 floors to
		// -1, but a plain cast gives 0. The name check comes first, so an equal chunk in another
		// world never matches.
		return world.getName().equals(sec.getHallWorld())
				&& ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)) == sec.getHallChunkX()
				&& ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)) == sec.getHallChunkZ();
	}
}
