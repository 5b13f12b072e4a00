/*
 * Handles the abandon subcommand for a player's personal abode. When an abode exists, the word
 * confirm must be given as an argument before it is given up. The command sweeps dwellings, looks
 * up the caller's personal dwelling, and then either replies with a prompt showing the banked
 * spring qi or calls DwellingManager.abandon. Any result from abandon is reported through
 * AbodeMessages.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Text;

public class AbodeAbandonCmd extends AbstractPlayerCommand {

    private final OptionalArg<String> confirmArg = withOptionalArg("confirm",
            "server.commands.cultivation.abode.abandon.arg.confirm.desc", ArgTypes.STRING
    );

    public AbodeAbandonCmd() {
        super("abandon", "server.commands.cultivation.abode.abandon.desc");
        this.requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The sweep runs before the lookup, so the lookup sees whatever the sweep changed for the
        // current moment.
        DwellingManager.sweep(System.currentTimeMillis());
        Dwelling existing = DwellingManager.getPersonal(playerRef.getUuid());

        // The prompt appears only when an abode exists and the argument is missing or, once
        // trimmed, is not confirm in any letter case; for example, " Confirm " passes. With no
        // abode this check is skipped, and abandon's own result decides the reply.
        if (existing != null && (!confirmArg.provided(commandContext)
                || !"confirm".equalsIgnoreCase(confirmArg.get(commandContext).trim()))) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.abandonConfirm")
                    .param("banked", (int) existing.getSpringQi()));
            return;
        }

        DwellingManager.Result result = DwellingManager.abandon(playerRef.getUuid());
        // Any result other than ABANDONED goes to sendError, which stays silent for results it has
        // no case for.
        if (result != DwellingManager.Result.ABANDONED) {
            AbodeMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.abandoned"));
    }
}
