/*
 * Toggles a player's meditation on or off and, when it turns off, cancels any ritual that was
 * running. The new state is the opposite of the current CultivationStateComponent flag. Listeners
 * get a pre-event first and can veto the change, in which case nothing changes. Starting records
 * the player's position as the anchor, turns on the animation, messages the player and fires the
 * start event. Stopping turns off the animation, demotes the stage if a breakthrough or
 * advancement was underway, clears the progress of all three rituals, refreshes the HUD and fires
 * the stop event with reason COMMAND.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public class MeditateCmd extends AbstractPlayerCommand {

    /**
     * Registers "meditate" with the aliases "med" and "cultivate", gated by the "cultivation"
     * permission.
     */
    public MeditateCmd() {
        super("meditate", "server.commands.cultivation.meditate.desc");
        addAliases("med");
        addAliases("cultivate");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Without the state component there is nothing to toggle, so the command stops here before
        // any event fires.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) {
            playerRef.sendMessage(Text.of( "server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }

        // Broadcast as a vetoable pre-event so addons can allow/block starting or stopping.
        boolean meditating = !state.isMeditating();
        // A vetoed pre-event returns silently: no message is sent and the flag keeps its old
        // value.
        if (meditating) {
            if (!CultivationEvents.firePreMeditationStart(
                    new CultivationEvents.PreMeditationStartEvent(ref, playerRef))) {
                return;
            }
        } else if (!CultivationEvents.firePreMeditationStop(
                new CultivationEvents.PreMeditationStopEvent(ref, playerRef,
                        CultivationEvents.MeditationStopReason.COMMAND))) {
            return;
        }

        // The flag is written only after the veto check passes, so a blocked toggle changes no
        // state.
        state.setMeditating(meditating);

        if (meditating) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // If the entity has no transform, the anchor keeps whatever value it held before.
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.started"));
            CultivationEvents.fireMeditationStart(new CultivationEvents.MeditationStartEvent(ref, playerRef));
        } else {
            CultivationManager.setMeditationAnimation(store, ref, false);

            // Cancel any in-progress ritual; an interrupted breakthrough or advancement demotes the stage.
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            // The else-if means at most one demotion per stop: an interrupted breakthrough passes
            // true to demoteStage and an abandoned advancement passes false. With no
            // CultivationComponent there is no demotion, but the resets below still run.
            if (state.isBreakthroughAttempting()) {
                if (cultivation != null) {
                    CultivationManager.demoteStage(store, ref, cultivation, playerRef, true);
                }
            } else if (state.isAdvancementAttempting() && cultivation != null) {
                // Automatic advancement abandoned.
                CultivationManager.demoteStage(store, ref, cultivation, playerRef, false);
            }
            // This is read before the resets below, which would otherwise clear the flag it
            // depends on.
            if (state.isRefinementAttempting()) {
                playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.abandoned"));
            }
            // All three progress values are reset whichever ritual was active, so a stop by
            // command leaves no ritual in progress.
            state.resetBreakthroughProgress();
            state.resetAdvancementProgress();
            state.resetRefinementProgress();
            if (cultivation != null) {
                CultivationManager.refreshHud(store, ref, cultivation);
            }

            playerRef.sendMessage(Text.of( "server.commands.cultivation.meditate.playerMsg.stopped"));
            // The stop event fires last, after the state, animation, HUD and message have been
            // updated.
            CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(ref, playerRef,
                    CultivationEvents.MeditationStopReason.COMMAND));
        }
    }
}
