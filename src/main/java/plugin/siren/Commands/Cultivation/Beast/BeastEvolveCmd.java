/*
 * Runs the checks for starting a beast evolution and then commits its cost. In order, it checks
 * the manager's block reason, that a next form exists, that both cultivation components are
 * present, that no other ritual is running, that the player has enough qi, and the pre-evolve
 * event. Nothing changes until all of these pass. It then deducts the qi and records the target
 * role and chance on CultivationStateComponent; the species itself is not changed here.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * /cul beast evolve — begin evolving the partner beast into its next species form. Costs qi and
 * starts a timed evolution attempt (see {@link BeastEvolutionManager}); refused while another
 * ritual is in progress.
 */
public class BeastEvolveCmd extends AbstractPlayerCommand {

    public BeastEvolveCmd() {
        super("evolve", "server.commands.cultivation.beast.evolve.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        // The species may be null here, and it is passed on to getBlockReason.
        BeastSpecies species = BeastManager.getSpecies(beast);

        // A non-null result is a translation key explaining why evolution is refused.
        String blocked = BeastEvolutionManager.getBlockReason(beast, species);
        if (blocked != null) {
            // Without a species only the bare key is sent, because the realm parameter needs
            // species.getEvolveRealm().
            playerRef.sendMessage(species == null
                    ? Text.of(blocked)
                    : Text.of(blocked).param("beast", BeastManager.nameOf(beast))
                            .param("realm", Text.of(CultivationRealm.get(species.getEvolveRealm()).getTranslationKey())));
            return;
        }

        BeastSpecies next = BeastEvolutionManager.getNextForm(species);
        if (next == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.finalForm")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Missing components are reported with the generic no-beast message.
        if (cultivation == null || state == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        // All four attempt flags are checked, so a beast evolution cannot start while any other
        // ritual is underway.
        if (state.isBreakthroughAttempting() || state.isAdvancementAttempting()
                || state.isRefinementAttempting() || state.isBeastEvolutionAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.alreadyRitualing"));
            return;
        }

        float cost = BeastEvolutionManager.getQiCost(beast);
        // Only a strictly smaller qi fails: with cost 100 and qi 100 the command proceeds and qi
        // drops to 0.
        if (cultivation.getQi() < cost) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf(Math.round(cost))));
            return;
        }

        float chance = BeastEvolutionManager.getSuccessChance(beast);
        // The computed chance goes into the event, and from here on the code reads
        // preEvent.successChance() instead of the local value.
        BeastEvents.PreBeastEvolveEvent preEvent =
                new BeastEvents.PreBeastEvolveEvent(ref, playerRef, beast, species, next, chance);
        if (!BeastEvents.firePreBeastEvolve(preEvent)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            return;
        }

        // Qi is deducted only after every check and the event have passed, so a refusal costs
        // nothing.
        cultivation.setQi(cultivation.getQi() - cost);                       // commit
        state.startBeastEvolution(next.getRoleId(), preEvent.successChance()); // begin

        // The chance is shown as a whole percentage, for example 0.35 becomes 35.
        playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.begins")
                .param("beast", BeastManager.nameOf(beast))
                .param("target", Text.of(next.getTranslationKey()))
                .param("seconds", String.valueOf(Math.round(BeastEvolutionManager.getDurationSeconds())))
                .param("chance", String.valueOf(Math.round(preEvent.successChance() * 100f))));
    }
}
