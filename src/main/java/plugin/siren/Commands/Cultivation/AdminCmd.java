/*
 * Collects eight admin sub-commands under one node. As an AbstractCommandCollection it defines no
 * execute of its own, so only its sub-commands act.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import plugin.siren.Commands.Cultivation.Admin.GrantRaceChoiceCmd;
import plugin.siren.Commands.Cultivation.Admin.GrantSkillPointsCmd;
import plugin.siren.Commands.Cultivation.Admin.ResetCmd;
import plugin.siren.Commands.Cultivation.Admin.SetLifeBoundCmd;
import plugin.siren.Commands.Cultivation.Admin.SetQiCmd;
import plugin.siren.Commands.Cultivation.Admin.SetRaceCmd;
import plugin.siren.Commands.Cultivation.Admin.SetRealmCmd;
import plugin.siren.Commands.Cultivation.Admin.SetStageCmd;

/**
 * Admin subcommands, restricted to the {@code cultivation.admin} permission. All actions live in
 * {@code /cultivation admin <action>}.
 */
public class AdminCmd extends AbstractCommandCollection {

    public AdminCmd() {
        super("admin", "server.commands.cultivation.admin.desc");
        addSubCommand(new SetRealmCmd());
        addSubCommand(new SetStageCmd());
        addSubCommand(new SetQiCmd());
        addSubCommand(new SetRaceCmd());
        addSubCommand(new GrantRaceChoiceCmd());
        addSubCommand(new GrantSkillPointsCmd());
        addSubCommand(new ResetCmd());
        addSubCommand(new SetLifeBoundCmd());
        // Uses the stricter cultivation.admin node instead of the cultivation node that the abode
        // and beast commands require.
        requirePermission("cultivation.admin");
        setPermissionGroups(); // No default groups.
    }
}
