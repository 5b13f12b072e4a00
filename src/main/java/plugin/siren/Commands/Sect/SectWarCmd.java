/*
 * Handles the player "war" sect subcommand. With no argument, a blank one or "status", it reports
 * the caller's sect's current siege or remaining cooldown; any other argument is taken as a target
 * sect name that the caller's sect declares war on. Checks run in a fixed order: war system
 * enabled, caller in a sect, status branch, caller is leader, target exists, then
 * WarManager.declare. A failed declaration is turned into a message key by errorKey, while the
 * status report reads WarConfig for the required hold time and the defender grace period.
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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

public class SectWarCmd extends AbstractPlayerCommand {
    private static final String STATUS_ACTION = "status";

    private final OptionalArg<String> sectArg = this.withOptionalArg(
            "sect",
            "server.commands.sect.war.arg.sect.desc",
            ArgTypes.STRING
    );

    public SectWarCmd() {
        super("war", "server.commands.sect.war.desc");
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(
            @Nonnull CommandContext commandContext,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityStoreRef,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        if (!WarManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
            return;
        }
        Sect attacker = SectManager.getSectOf(playerRef.getUuid());
        if (attacker == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }

        // The argument is trimmed, so a whitespace-only value becomes empty and is treated the
        // same as a status request.
        String arg = this.sectArg.provided(commandContext)
                ? this.sectArg.get(commandContext).trim()
                : STATUS_ACTION;
        // The status branch comes before the leader check, so any sect member can view status. A
        // target name equal to "status", ignoring case, is read as the status request.
        if (arg.isEmpty() || arg.equalsIgnoreCase(STATUS_ACTION)) {
            sendStatus(playerRef, attacker);
            return;
        }

        if (!attacker.isLeader(playerRef.getUuid())) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
            return;
        }
        Sect defender = SectManager.getByName(arg);
        if (defender == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
            return;
        }

        WarManager.Result result = WarManager.declare(attacker, defender);
        // A successful declaration sends no message from this command.
        if (result != WarManager.Result.SUCCESS) {
            playerRef.sendMessage(Text.of(errorKey(result)));
        }
    }

    private static void sendStatus(PlayerRef playerRef, Sect sect) {
        WarConfig cfg = Cultivation.getWarConfig().get();
        Siege siege = WarManager.getSiegeInvolving(sect);
        if (siege == null) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusNone"));
            // The cooldown is looked up by sect name. Only a positive remainder produces the
            // cooldown line.
            long remaining = WarManager.getCooldownRemainingMillis(sect.getName());
            if (remaining > 0L) {
                // For example, 5,430,000 ms remaining gives 5,430,000 / 3,600,000 = 1 hour, and a
                // remainder of 1,830,000 / 60,000 = 30 minutes; leftover seconds are dropped.
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusCooldown")
                        .param("hours", String.valueOf(remaining / 3600000L))
                        .param("minutes", String.valueOf((remaining % 3600000L) / 60000L)));
            }
            return;
        }
        // The role comes from comparing the attacker name with this sect's name, ignoring case.
        // Any other sect in the siege is reported as defending, and the opposing sect's name fills
        // the message.
        boolean attacking = siege.getAttackerSect().equalsIgnoreCase(sect.getName());
        String key = attacking
                ? "server.cultivation.war.playerMsg.statusAttacking"
                : "server.cultivation.war.playerMsg.statusDefending";
        // The hold and required values are truncated to whole seconds by the int cast, and the
        // window is shown in whole seconds.
        playerRef.sendMessage(Text.of(key)
                .param("sect", attacking ? siege.getDefenderSect() : siege.getAttackerSect())
                .param("held", String.valueOf((int) siege.getHoldSeconds()))
                .param("required", String.valueOf((int) cfg.getWarRequiredHoldSeconds()))
                .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L)));
        // The grace period is a float in seconds converted to milliseconds, so 2.5 becomes 2500.
        if (siege.isContested((long) (cfg.getWarDefenderGraceSeconds() * 1000.0f))) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusContested"));
        }
    }

    /**
     * SUCCESS and any result not listed fall through to the disabled message key.
     */
    private static String errorKey(WarManager.Result result) {
        return switch (result) {
            case SELF -> "server.cultivation.war.playerMsg.self";
            case NO_HALL -> "server.cultivation.war.playerMsg.noHall";
            case ALREADY_BESIEGED -> "server.cultivation.war.playerMsg.alreadyBesieged";
            case ALREADY_ATTACKING -> "server.cultivation.war.playerMsg.alreadyAttacking";
            case ON_COOLDOWN -> "server.cultivation.war.playerMsg.onCooldown";
            case DEFENDER_OFFLINE -> "server.cultivation.war.playerMsg.defenderOffline";
            default -> "server.cultivation.war.playerMsg.disabled";
        };
    }
}
