/*
 * Shared reply helpers for the abode commands. One maps failure results from DwellingManager to
 * player messages; the other prints a dwelling's status block. The status block has a header that
 * names the sect for sect dwellings, the location with its radius in chunks, and the spring qi
 * against its cap and hourly rate. It ends with an upkeep line that depends on the upkeep setting
 * and on whether the dwelling is sustained at the given time.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Text;

public final class AbodeMessages {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private AbodeMessages() {
    }

    /**
     * Results without a case, such as CLAIMED, MOVED or ABANDONED, fall to default and produce no
     * message, so callers filter out success results first.
     */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DwellingManager.Result result) {
        switch (result) {
            case DISABLED ->
                    playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.disabled"));
            case NOT_CLAIMED ->
                    playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.noAbode"));
            case ALREADY_HERE_OTHER ->
                    playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.groundTaken"));
            case WARDED ->
                    playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.warded"));
            default -> {
            }
        }
    }

    /**
     * The caller supplies nowMillis so the upkeep figures match the time used for its own sweep.
     */
    public static void sendStatus(@Nonnull PlayerRef playerRef, @Nonnull Dwelling dwelling, long nowMillis) {
        playerRef.sendMessage(dwelling.isSect()
                ? Text.of("server.cultivation.dwelling.playerMsg.headerSect").param("sect", dwelling.getSectName())
                : Text.of("server.cultivation.dwelling.playerMsg.header"));

        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.location")
                .param("world", dwelling.getWorld())
                .param("chunkX", String.valueOf(dwelling.getChunkX()))
                .param("chunkZ", String.valueOf(dwelling.getChunkZ()))
                .param("radius", String.valueOf(dwelling.getRadiusChunks())));

        // Qi, cap and rate are each rounded to whole numbers for display.
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.spring")
                .param("qi", String.valueOf(Math.round(dwelling.getSpringQi())))
                .param("cap", String.valueOf(Math.round(DwellingManager.getPoolCap(dwelling))))
                .param("rate", String.valueOf(Math.round(DwellingManager.getRatePerHour(dwelling)))));

        // With upkeep disabled, the upkeep-disabled message replaces the upkeep line, and the
        // method stops there.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepDisabled"));
            return;
        }

        // A sustained dwelling shows its remaining paid hours. Otherwise the lapsed message shows
        // the grace hours left.
        if (DwellingManager.isSustained(dwelling, nowMillis)) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeep")
                    .param("hours", String.valueOf(Math.round(
                            DwellingManager.getRemainingUpkeepHours(dwelling, nowMillis)))));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepLapsed")
                    .param("hours", String.valueOf(Math.round(
                            DwellingManager.getRemainingGraceHours(dwelling, nowMillis)))));
        }
    }
}
