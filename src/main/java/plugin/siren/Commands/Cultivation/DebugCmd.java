package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import plugin.siren.Commands.Cultivation.Debug.HotkeysCmd;
import plugin.siren.Commands.Cultivation.Debug.VeinCmd;

/**
 * Debug subcommands, restricted to the {@code cultivation.debug} permission. All actions
 * live in {@code /cultivation debug <action>}.
 */
public class DebugCmd extends AbstractCommandCollection {

    public DebugCmd() {
        super("debug", "server.commands.cultivation.debug.desc");
        addAliases("d");
        addSubCommand(new VeinCmd());
        addSubCommand(new HotkeysCmd());
        // A permission separate from the parent's cultivation node, so debug access can be granted
        // on its own.
        requirePermission("cultivation.debug");
        setPermissionGroups(); // No default groups.
    }
}
