/*
 * Registers the abode command with four sub-commands and a permission requirement, and answers the
 * bare command by passing the store, entity ref and player to AbodeStatus.send.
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

import plugin.siren.Commands.Cultivation.Abode.AbodeAbandonCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeClaimCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeCollectCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeDepositCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeStatus;

/**
 * {@code /cultivation abode} shows the player's abode and their sect-hall spring. Sub-commands under the
 * {@code Abode} package claim, collect from, pay upkeep on and abandon the abode.
 */
public class AbodeCmd extends AbstractPlayerCommand {

    public AbodeCmd() {
        super("abode", "server.commands.cultivation.abode.desc");
        // The sub-commands are attached in the constructor, so they are part of the command from
        // the moment it is built.
        addSubCommand(new AbodeClaimCmd());
        addSubCommand(new AbodeCollectCmd());
        addSubCommand(new AbodeDepositCmd());
        addSubCommand(new AbodeAbandonCmd());
        // Requires the cultivation permission node, the same node BeastCmd requires, rather than
        // AdminCmd's cultivation.admin.
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // All status output is built by AbodeStatus, and this method adds no checks of its own.
        AbodeStatus.send(store, ref, playerRef);
    }
}
