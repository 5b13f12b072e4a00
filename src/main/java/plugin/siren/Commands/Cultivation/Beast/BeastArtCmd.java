/*
 * Handles the beast art command through a chain of guard checks followed by a branch on the
 * optional name. Every call first requires the art feature to be enabled, a beast to be owned and
 * its species to still resolve. Without a name, control goes to listArts, so listing works even
 * when the beast is not summoned or commanding arts is turned off. With a name, the command
 * additionally requires that commanding arts be allowed, the beast be summoned, the query match an
 * art the beast knows and that art's cooldown be finished. Only then does it call
 * BeastArtManager.perform.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * /cul beast art [name] — without a name, lists the active beast's known arts (each with its
 * cooldown); with a name, performs that art if the beast is summoned and the art is off cooldown.
 */
public class BeastArtCmd extends AbstractPlayerCommand {

    /**
     * Whether this argument is present decides between listing and performing.
     */
    private final OptionalArg<String> nameArg =
            this.withOptionalArg("name", "server.commands.cultivation.beast.art.arg.name.desc", ArgTypes.STRING);

    public BeastArtCmd() {
        super("art", "server.commands.cultivation.beast.art.desc");
        this.addAliases("arts");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // This check comes before anything else, so a disabled feature also blocks listing.
        if (!BeastArtManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.disabled"));
            return;
        }
        // The result is not null-checked here; whether the player owns a beast is decided by
        // hasBeast.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        BeastSpecies species = BeastManager.getSpecies(beast);
        // A null species stops both branches, since resolving and listing arts both take the
        // species.
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }

        if (!nameArg.provided(commandContext)) {
            listArts(playerRef, beast, species);
            return;
        }

        String query = nameArg.get(commandContext);
        // This check sits only on the perform path, so listing still works when commanding arts is
        // disallowed.
        if (!BeastArtManager.isCommandAllowed()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.notCommandable"));
            return;
        }
        if (!beast.isSummoned()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notSummoned"));
            return;
        }
        // The raw query is resolved against the arts this beast knows for its species; null means
        // no known art matched.
        BeastArt art = BeastArtManager.resolveKnown(beast, species, query);
        if (art == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.unknown")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }
        float remaining = BeastArtManager.getCooldownRemaining(beast, art);
        if (remaining > 0f) {
            // Seconds are rounded and raised to at least 1, so 0.3 s left shows as 1 rather than
            // 0, and 2.6 s shows as 3.
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.onCooldown")
                    .param("art", art.toNameMessage())
                    .param("seconds", String.valueOf(Math.max(1, Math.round(remaining)))));
            return;
        }
        // A false return from perform means the art was refused after the checks above, and only
        // the generic blocked message is sent.
        if (!BeastArtManager.perform(store, ref, beast, art, playerRef, true)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
        }
    }

    /**
     * Sends a header followed by one line per known art with its id and status; an empty list gets
     * a single message instead of a bare header.
     */
    private static void listArts(@Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent beast,
                                 @Nonnull BeastSpecies species) {
        List<BeastArt> known = BeastArtManager.getKnownArts(beast, species);
        if (known.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listEmpty")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listHeader")
                .param("beast", BeastManager.nameOf(beast)));
        for (BeastArt art : known) {
            float remaining = BeastArtManager.getCooldownRemaining(beast, art);
            // Uses the same rounding as the perform path, so the listed seconds match the cooldown
            // message.
            Message status = remaining > 0f
                    ? Text.of("server.cultivation.beast.art.status.cooldown")
                    .param("seconds", String.valueOf(Math.max(1, Math.round(remaining))))
                    : Text.of("server.cultivation.beast.art.status.ready");
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listEntry")
                    .param("art", art.toNameMessage()).param("id", art.getId()).param("status", status));
        }
    }
}
