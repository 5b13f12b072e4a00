/*
 * Sends a player the status of their personal abode and, when their sect has a spring, that sect
 * spring's status as well. After checking that the feature is enabled, it sweeps dwellings with
 * one timestamp and reuses that time for both status blocks.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public final class AbodeStatus {

    private AbodeStatus() {
    }

    public static void send(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef) {
        if (!DwellingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.disabled"));
            return;
        }

        long now = System.currentTimeMillis();
        DwellingManager.sweep(now);

        Dwelling personal = DwellingManager.getPersonal(playerRef.getUuid());
        // Having no personal abode still lets the sect spring be shown below.
        if (personal == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.noAbode"));
        } else {
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            // The realm is recorded only when cultivation data is present; the status is sent
            // either way.
            if (cultivation != null) {
                DwellingManager.touchRealm(personal, cultivation.getRealm().ordinal());
            }
            AbodeMessages.sendStatus(playerRef, personal, now);
        }

        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player in no sect, or in a sect without a spring, gets no second block.
        Dwelling sectSpring = sect == null ? null : DwellingManager.getSectSpring(sect.getName());
        if (sectSpring != null) {
            AbodeMessages.sendStatus(playerRef, sectSpring, now);
        }
    }
}
