/*
 * Dissolves the caller's sect. A leader must pass the word confirm, and without it they get a
 * prompt with the sect name and member count. Everyone else goes straight to SectManager.disband,
 * whose Result decides between the error and the success message.
 */
package plugin.siren.Commands.Sect;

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

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** {@code sect disband [confirm]} — dissolve the caller's sect. */
public class SectDisbandCmd extends AbstractPlayerCommand {

    /**
     * The confirmation word, read as free text and compared ignoring case after trimming.
     */
    private final OptionalArg<String> confirmArg = withOptionalArg(
            "confirm", "server.commands.sect.disband.arg.confirm.desc", ArgTypes.STRING
    );

    public SectDisbandCmd() {
        super("disband", "server.commands.sect.disband.desc");
        requirePermission("cultivation.sect");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(
            @Nonnull CommandContext commandContext,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // A leader must pass "confirm" explicitly before the sect is disbanded.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // The name is captured before disbanding so the success message can still name the sect.
        // It is ? when the caller has no sect, in which case disband's Result reports the error.
        String sectName = sect != null ? sect.getName() : "?";

        // Only a leader is asked to confirm. For example, confirm proceeds, while yes or no word
        // shows the prompt and stops. Non-leaders go straight to the manager, which decides what
        // they may do.
        if (sect != null && sect.isLeader(playerRef.getUuid())) {
            boolean confirmed =
                    confirmArg.provided(commandContext)
                            && "confirm".equalsIgnoreCase(confirmArg.get(commandContext).trim());
            if (!confirmed) {
                playerRef.sendMessage(
                        Text.of("server.commands.sect.playerMsg.disbandConfirm")
                                .param("sect", sectName)
                                .param("count", sect.getMemberUuids().size())
                );
                return;
            }
        }

        // The manager's Result alone decides success, including for callers who are not leaders or
        // not in a sect.
        SectManager.Result result = SectManager.disband(playerRef.getUuid());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disbanded").param("sect", sectName));
    }
}
