/*
 * Founds a new sect named by the one required argument. The name goes to SectManager.create with
 * the caller's UUID, and any non-success Result goes to SectMessages for reporting.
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

import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** {@code sect create <name>} — found a new sect. */
public class SectCreateCmd extends AbstractPlayerCommand {

    /**
     * A required argument, so the command never runs without a name.
     */
    private final RequiredArg<String> nameArg = withRequiredArg(
            "name", "server.commands.sect.create.arg.name.desc", ArgTypes.STRING
    );

    public SectCreateCmd() {
        super("create", "server.commands.sect.create.desc");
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
        String name = nameArg.get(commandContext);
        // The name is passed to the manager as typed, so any trimming or validation happens there.
        SectManager.Result result = SectManager.create(playerRef.getUuid(), name);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The success message shows the trimmed name, so surrounding spaces typed by the caller do
        // not appear.
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.created").param("sect", name.trim()));
    }
}
