/*
 * Shows sect event titles to the affected online players and then refreshes their cultivation HUD.
 * register subscribes handlers for sect create, join, leave and disband. Each handler calls show,
 * which resolves the player, sends a title with the sect motto as subtitle, and queues the HUD
 * refresh on the player's world thread. Founding and joining use major titles; leaving and
 * disbanding use minor ones.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public final class SectTitles {

    /**
     * Seconds the title stays up; FADE_SECONDS is passed for both fade-in and fade-out.
     */
    private static final float DURATION_SECONDS = 5.5f;

    private static final float FADE_SECONDS = 1.0f;

    private SectTitles() {
    }

    public static void register() {
        SectEvents.onSectCreate(event -> show(event.leader(),
                Text.of("server.cultivation.sect.title.founded").param("sect", event.sect().getName()),
                event.sect(), true));
        SectEvents.onSectJoin(event -> show(event.player(),
                Text.of("server.cultivation.sect.title.joined").param("sect", event.sect().getName()),
                event.sect(), true));
        SectEvents.onSectLeave(event -> {
            // Kicked players get a null sect, so their title has an empty subtitle instead of the
            // motto.
            boolean kicked = event.reason() == SectEvents.LeaveReason.KICKED;
            show(event.player(),
                    Text.of(kicked ? "server.cultivation.sect.title.kicked" : "server.cultivation.sect.title.left")
                            .param("sect", event.sect().getName()),
                    kicked ? null : event.sect(), false);
        });
        SectEvents.onSectDisband(event -> {
            Message primary = Text.of("server.cultivation.sect.title.disbanded").param("sect", event.sect().getName());
            // Every member UUID string is tried in turn; one bad entry does not stop the titles
            // for the rest.
            for (String uuidString : event.sect().getMemberUuids()) {
                try {
                    show(UUID.fromString(uuidString), primary, event.sect(), false);
                } catch (IllegalArgumentException ignored) {
                    // skip member entries that are not valid UUIDs
                }
            }
        });
    }

    private static void show(@Nonnull UUID player, @Nonnull Message primary,
                             @Nullable Sect sect, boolean major) {
        PlayerRef playerRef = Universe.get().getPlayer(player);
        // Offline or invalid players get neither a title nor a HUD refresh.
        if (playerRef == null || !playerRef.isValid()) return;
        EventTitleUtil.showEventTitleToPlayer(playerRef, primary, secondary(sect), major, null,
                DURATION_SECONDS, FADE_SECONDS, FADE_SECONDS);
        refreshHud(playerRef);
    }

    private static void refreshHud(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        // Each lookup can fail for a player without a live entity, and any failure skips the
        // refresh quietly.
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        if (store == null) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        // The component read and HUD refresh run on the world's task queue. Validity is checked
        // again inside because the entity or player may be gone before the task runs.
        world.execute(() -> {
            if (!ref.isValid() || !playerRef.isValid()) return;
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation != null) CultivationManager.refreshHud(store, ref, cultivation);
        });
    }

    @Nonnull
    private static Message secondary(@Nullable Sect sect) {
        if (sect == null) return Message.empty();
        String motto = sect.getMotto();
        return motto != null && !motto.isBlank() ? Message.raw(motto) : Text.of("server.cultivation.sect.title.noMotto");
    }
}
