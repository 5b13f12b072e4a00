/*
 * Summons the player's partner beast after a chain of guard checks, each of which sends its own
 * message and returns: the feature is disabled, there is no beast, the beast is already out, or
 * the summon fails. Only when every check passes does it report success with the beast's name. The
 * constructor wires in four sub-commands and the cultivation permission.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Beast.BeastArtCmd;
import plugin.siren.Commands.Cultivation.Beast.BeastDismissCmd;
import plugin.siren.Commands.Cultivation.Beast.BeastEvolveCmd;
import plugin.siren.Commands.Cultivation.Beast.BeastFeedCmd;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation beast} calls the partner beast to its owner's side when it is not out.
 * Sub-commands under the {@code Beast} package feed, dismiss, evolve it and command its arts.
 */
public class BeastCmd extends AbstractPlayerCommand {

    public BeastCmd() {
        super("beast", "server.commands.cultivation.beast.desc");
        addSubCommand(new BeastArtCmd());
        addSubCommand(new BeastDismissCmd());
        addSubCommand(new BeastEvolveCmd());
        addSubCommand(new BeastFeedCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Checked first, so a disabled feature returns before getOrCreate runs.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        // The component returned here is the same object later passed to summon and nameOf.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        // Stops a second summon, and the message names the beast that is already out.
        if (beast.isSummoned()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadySummoned")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }
        // A false return is reported with the speciesGone message and nothing further happens. The
        // name lookup for the success message runs only after summon has returned true.
        if (!BeastManager.summon(store, ref, beast)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summoned")
                .param("beast", BeastManager.nameOf(beast)));
    }
}
