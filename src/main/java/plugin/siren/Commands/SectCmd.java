/*
 * Groups the sect subcommands under one command collection named sect. The constructor builds one
 * instance of each of the thirteen subcommand classes and attaches it. It then sets the
 * cultivation.sect permission on the collection itself, and choosing which action runs is left to
 * AbstractCommandCollection.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import plugin.siren.Commands.Sect.SectBannerCmd;
import plugin.siren.Commands.Sect.SectBuildingCmd;
import plugin.siren.Commands.Sect.SectCreateCmd;
import plugin.siren.Commands.Sect.SectDaoCmd;
import plugin.siren.Commands.Sect.SectDisbandCmd;
import plugin.siren.Commands.Sect.SectInfoCmd;
import plugin.siren.Commands.Sect.SectInscribeCmd;
import plugin.siren.Commands.Sect.SectInviteCmd;
import plugin.siren.Commands.Sect.SectJoinCmd;
import plugin.siren.Commands.Sect.SectKickCmd;
import plugin.siren.Commands.Sect.SectLeaveCmd;
import plugin.siren.Commands.Sect.SectTopCmd;
import plugin.siren.Commands.Sect.SectWarCmd;

/**
 * {@code /sect <action>} — sect commands, registered both top-level and as {@code /cultivation sect}.
 */
public class SectCmd extends AbstractCommandCollection {

    public SectCmd() {
        super("sect", "server.commands.sect.desc");
        // Each addSubCommand call attaches a newly built subcommand instance, so this collection
        // owns its own set of children.
        addSubCommand(new SectCreateCmd());
        addSubCommand(new SectJoinCmd());
        addSubCommand(new SectLeaveCmd());
        addSubCommand(new SectInviteCmd());
        addSubCommand(new SectKickCmd());
        addSubCommand(new SectDisbandCmd());
        addSubCommand(new SectInfoCmd());
        addSubCommand(new SectTopCmd());
        addSubCommand(new SectDaoCmd());
        addSubCommand(new SectBannerCmd());
        addSubCommand(new SectBuildingCmd());
        addSubCommand(new SectInscribeCmd());
        addSubCommand(new SectWarCmd());
        // The collection is guarded by cultivation.sect, a different node from the plain
        // cultivation node the cultivation subcommands require.
        requirePermission("cultivation.sect");
        setPermissionGroups("hytale:None");
    }
}
