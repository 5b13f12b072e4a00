package plugin.siren.Events;

import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.TechniqueHotkeys;

/**
 * Drops a leaving player's transient state: hotkey latches, the spirit-sense snapshot, the Endless
 * Leveling contributions and any duel they were in (voided, no qi changes hands).
 */
public final class PlayerDisconnectEventM {

    private PlayerDisconnectEventM() {}

    public static void onPlayerDisconnectEvent(@Nonnull PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) return;
        UUID uuid = playerRef.getUuid();
        TechniqueHotkeys.forget(uuid);
        SpiritSenseSnapshot.forget(uuid);
        EndlessLevelingBridge.clear(uuid);
        DuelManager.voidDuel(uuid);
    }
}
