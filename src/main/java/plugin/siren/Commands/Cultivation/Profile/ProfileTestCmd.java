/*
 * Puts the player into a temporary Test Mode for a duration parsed from text. After expire and the
 * canTest gate, parseDuration turns the argument into milliseconds, with zero meaning invalid, so
 * ProfileManager.enterTest is only ever called with a positive value. On success the player gets
 * the entered message with a readable duration and a second notice. A third notice follows only
 * when CultivationAPI has a progression provider set.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/** /cultivation profile test &lt;duration&gt; - enter temporary Test Mode. */
public class ProfileTestCmd extends AbstractPlayerCommand {

    /**
     * These bounds are in milliseconds: one minute and thirty days (2,592,000,000 ms).
     * parseDuration returns 0 for values outside them.
     */
    private static final long MIN_TEST_DURATION_MILLIS = 60L * 1000L;
    private static final long MAX_TEST_DURATION_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    private final RequiredArg<String> durationArg =
            withRequiredArg("duration", "server.commands.cultivation.profile.arg.duration.desc", ArgTypes.STRING);

    public ProfileTestCmd() {
        super("test", "server.commands.cultivation.profile.test.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);
        // canTest receives only playerRef, and a false result ends the command with no message
        // sent from here.
        if (!ProfileMessages.canTest(playerRef)) return;

        String value = durationArg.get(commandContext);
        long durationMillis = parseDuration(value);
        if (durationMillis <= 0L) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.durationRequired")
                    .param("value", Message.raw(value == null ? "" : value)));
            return;
        }
        ProfileManager.Result result = ProfileManager.enterTest(store, ref, playerRef, durationMillis);
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testEntered")
                .param("duration", Message.raw(ProfileMessages.describeDuration(durationMillis))));
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testExcluded"));
        if (CultivationAPI.getProgressionProvider() != null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testProviderNote"));
        }
    }

    /** Parses "30m", "2h", "3d", "90s", or a bare minute count. 0 = invalid. */
    private static long parseDuration(String input) {
        if (input == null || input.isBlank()) return 0L;
        String value = input.trim().toLowerCase(Locale.ROOT);
        // With no letter suffix the number counts as minutes, so "5" gives 300,000 ms.
        long multiplierMillis = 60L * 1000L;
        char suffix = value.charAt(value.length() - 1);
        // Only a trailing letter is treated as a unit. Any letter other than s, m, h or d, such as
        // the one in "2w", makes the whole input invalid.
        if (Character.isLetter(suffix)) {
            switch (suffix) {
                case 's' -> multiplierMillis = 1000L;
                case 'm' -> multiplierMillis = 60L * 1000L;
                case 'h' -> multiplierMillis = 60L * 60L * 1000L;
                case 'd' -> multiplierMillis = 24L * 60L * 60L * 1000L;
                default -> { return 0L; }
            }
            // Whitespace left before the unit is trimmed, so "5 m" parses like "5m". A lone "m"
            // leaves an empty string that parseLong rejects.
            value = value.substring(0, value.length() - 1).trim();
        }
        long amount;
        try {
            // Decimals such as "1.5h" throw NumberFormatException here and yield 0.
            amount = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
        // The upper check divides instead of multiplying, so the product on the next line cannot
        // overflow. For days the limit is 2,592,000,000 / 86,400,000 = 30, so "31d" returns 0.
        if (amount <= 0L || amount > MAX_TEST_DURATION_MILLIS / multiplierMillis) return 0L;
        long millis = amount * multiplierMillis;
        // Short values fall below the one-minute floor: "30s" is 30,000 ms and returns 0, while
        // "90s" returns 90,000.
        return millis < MIN_TEST_DURATION_MILLIS ? 0L : millis;
    }
}
