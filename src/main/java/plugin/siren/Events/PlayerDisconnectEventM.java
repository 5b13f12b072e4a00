/*
 * Clears every per-UUID cache and duel on disconnect, then may mark the start of a seclusion.
 * Seclusion is stamped only when the feature is enabled, the player has a personal abode, is
 * meditating and stands in a chunk whose own dwelling is that abode. PlayerReadyEventM later turns
 * the stamp into Qi.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.TechniqueHotkeys;

/**
 * Drops a leaving player's transient state: hotkey latches, the spirit-sense snapshot, the Endless
 * Leveling contributions and any duel they were in (voided, no qi changes hands). A player leaving while
 * meditating inside their own abode goes into seclusion until they return.
 */
public final class PlayerDisconnectEventM {

    private PlayerDisconnectEventM() {}

    public static void onPlayerDisconnectEvent(@Nonnull PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        // A missing PlayerRef leaves nothing to key the cleanup by.
        if (playerRef == null) return;
        UUID uuid = playerRef.getUuid();
        // Each of these cleanups is keyed only by UUID and needs no store access.
        TechniqueHotkeys.forget(uuid);
        SpiritSenseSnapshot.forget(uuid);
        EndlessLevelingBridge.clear(uuid);
        DuelManager.voidDuel(uuid);
        // Seclusion is checked last, after the duel has already been voided.
        startSeclusion(playerRef);
    }

    private static void startSeclusion(@Nonnull PlayerRef playerRef) {
        // The entity reference may be null or invalid by now, in which case no seclusion starts.
        Ref<EntityStore> ref = playerRef.getReference();
        Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
        // Every check here must pass before any component is read.
        if (ref == null || !ref.isValid() || abode == null || !DwellingManager.isEnabled()
                || !Cultivation.getDwellingConfig().get().isSeclusionEnabled()) return;
        Store<EntityStore> store = ref.getStore();
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Only a meditating player can enter seclusion; missing components also stop it.
        if (cultivation == null || state == null || transform == null || !state.isMeditating()) return;
        Vector3d pos = transform.getPosition();
        // The dwelling found at the player's chunk must be the very same object as the personal
        // abode (reference equality). Standing in another of their dwellings, or outside any, does
        // not count.
        if (DwellingManager.getOwnDwellingAt(store.getExternalData().getWorld().getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)),
                playerRef.getUuid()) == abode) {
            // PlayerReadyEventM.endSeclusion later measures the time away from this stamp and
            // resets it to 0.
            cultivation.setSeclusionStartMillis(System.currentTimeMillis());
        }
    }
}
