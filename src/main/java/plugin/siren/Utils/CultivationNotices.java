/*
 * Turns cultivation events into on-screen feedback. The register method subscribes one listener
 * per event, and each listener builds translated messages and routes them through title or notify,
 * both of which check the config before sending. Realm breakthroughs and demotions get a major
 * title and stage advancement a minor one. A breakthrough also sends a minor title to other
 * players within a configured chunk radius. Skill unlocks, life-bound level-ups, race changes,
 * respecs and ritual starts become styled notifications.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.CultivationConfig;

/**
 * Player feedback for the {@link CultivationEvents} bus: turns the built-in events into titles
 * and notifications. Titles are gated by {@link CultivationConfig#isNoticeTitlesEnabled()} and
 * notifications by {@link CultivationConfig#isNoticeNotificationsEnabled()}.
 */
public final class CultivationNotices {

    /** A realm breakthrough holds the screen; routine stage progress only flashes briefly. */
    private static final float MAJOR_DURATION_SECONDS = 6.0f;
    private static final float MINOR_DURATION_SECONDS = 4.0f;
    private static final float FADE_SECONDS = 1.0f;

    /**
     * Converts the configured chunk radius into a block distance for the spatial query.
     */
    private static final int BLOCKS_PER_CHUNK = 16;

    private CultivationNotices() {}

    /** Subscribe every notice listener. */
    public static void register() {
        // The title-based listeners check the player themselves because title does not, whereas
        // the notify-based listeners below rely on notify's own null and validity check.
        CultivationEvents.onBreakthrough(event -> {
            PlayerRef player = event.player();
            if (player == null || !player.isValid()) return;
            title(player, Text.of("server.cultivation.notice.title.breakthrough"),
                    Text.of(event.newRealm().getTranslationKey()), true, MAJOR_DURATION_SECONDS);
            announceBreakthroughNearby(event.ref(), player, event.newRealm().getTranslationKey());
        });

        CultivationEvents.onAdvancement(event -> {
            PlayerRef player = event.player();
            if (player == null || !player.isValid()) return;
            title(player, Text.of("server.cultivation.notice.title.advancement"),
                    Text.of(event.newStage().getTranslationKey()), false, MINOR_DURATION_SECONDS);
        });

        // A demotion takes the major, longer title even though it reports a stage, and the new
        // stage goes into the subtitle's stage parameter.
        CultivationEvents.onDemotion(event -> {
            PlayerRef player = event.player();
            if (player == null || !player.isValid()) return;
            title(player, Text.of("server.cultivation.notice.title.demotion"),
                    Text.of("server.cultivation.notice.title.demotionSub")
                            .param("stage", Text.of(event.newStage().getTranslationKey())),
                    true, MAJOR_DURATION_SECONDS);
        });

        // The notice names the stat of the unlocked node's branch and passes the node's tier as a
        // parameter.
        CultivationEvents.onSkillUnlock(event -> notify(event.player(),
                Text.of("server.cultivation.notice.skillUnlocked")
                        .param("stat", Text.of(event.node().branch().getStat().getTranslationKey()))
                        .param("tier", event.node().tier()),
                null, NotificationStyle.Success));

        CultivationEvents.onLifeBoundLevelUp(event -> notify(event.owner(),
                Text.of("server.cultivation.notice.lifeBoundLevelUp").param("level", event.newLevel()),
                null, NotificationStyle.Success));

        CultivationEvents.onRaceChange(event -> notify(event.player(),
                Text.of("server.cultivation.notice.raceChanged")
                        .param("race", event.newRace().toMessage()),
                null, NotificationStyle.Default));

        CultivationEvents.onRespec(event -> notify(event.player(),
                Text.of("server.cultivation.notice.respec").param("points", event.refundedPoints()),
                null, NotificationStyle.Default));

        CultivationEvents.onRitualStart(event -> {
            PlayerRef player = event.player();
            // Picks one notice key per ritual type, and every ritual start uses the Warning style.
            String key = switch (event.type()) {
                case BREAKTHROUGH -> "server.cultivation.notice.ritualBreakthrough";
                case ADVANCEMENT -> "server.cultivation.notice.ritualAdvancement";
                case REFINEMENT -> "server.cultivation.notice.ritualRefinement";
            };
            notify(player, Text.of(key), null, NotificationStyle.Warning);
        });
    }

    /**
     * On a realm breakthrough, flash a minor title on every player near the breaker. Uses the
     * {@code breakthroughTitleRadiusChunks} config (0 or less disables it entirely). The breaker
     * already gets the major {@code breakthrough} title, so they're excluded here.
     */
    private static void announceBreakthroughNearby(@Nonnull Ref<EntityStore> breakerRef,
                                                   @Nonnull PlayerRef breaker,
                                                   @Nonnull String realmKey) {
        // Read on every breakthrough, so a config change applies to the next one; a value of 0 or
        // below returns before any entity lookup.
        int radiusChunks = Cultivation.getCultivationConfig().get().getBreakthroughTitleRadiusChunks();
        if (radiusChunks <= 0) return;

        Store<EntityStore> entityStore = breakerRef.getStore();
        if (entityStore == null) return;
        TransformComponent transform = entityStore.getComponent(breakerRef, TransformComponent.getComponentType());
        if (transform == null) return;

        // JOML's copy constructor gives the query its own origin vector, separate from the
        // component's position object.
        Vector3d origin = new Vector3d(transform.getPosition());
        @SuppressWarnings("unchecked")
        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial =
                (SpatialResource<Ref<EntityStore>, EntityStore>) entityStore.getResource(
                        EntityModule.get().getPlayerSpatialResourceType());
        // This thread-local list is reused across queries, and collect fills it with the player
        // refs in range.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        // The product is computed in double: a radius of 3 chunks gives 3 × 16.0 = 48.0 blocks
        // around the breaker.
        playerSpatial.getSpatialStructure().collect(origin, radiusChunks * (double) BLOCKS_PER_CHUNK, nearby);

        // Both messages are built once and the same instances are shared by every nearby target.
        Message primary = Text.of("server.cultivation.notice.title.breakthroughNearby")
                .param("player", breaker.getUsername());
        Message secondary = Text.of(realmKey);

        for (Ref<EntityStore> ref : nearby) {
            if (ref == null || !ref.isValid()) continue;
            if (ref.getIndex() == breakerRef.getIndex()) continue; // the breaker saw the major title
            // Refs in range are used only if they carry a valid PlayerRef component; null or stale
            // refs are skipped above.
            PlayerRef target = entityStore.getComponent(ref, PlayerRef.getComponentType());
            if (target == null || !target.isValid()) continue;
            title(target, primary, secondary, false, MINOR_DURATION_SECONDS);
        }
    }

    /**
     * Titles are dropped while notice titles are disabled in config. The major flag and duration
     * are passed through unchanged, and FADE_SECONDS fills both trailing timing arguments.
     */
    private static void title(@Nonnull PlayerRef player, @Nonnull Message primary,
                              @Nonnull Message secondary, boolean major, float durationSeconds) {
        if (!Cultivation.getCultivationConfig().get().isNoticeTitlesEnabled()) return;
        EventTitleUtil.showEventTitleToPlayer(player, primary, secondary, major, null,
                durationSeconds, FADE_SECONDS, FADE_SECONDS);
    }

    /**
     * The secondary line is nullable, and every caller here passes null. Player validity is
     * checked before the config is read.
     */
    private static void notify(@Nullable PlayerRef player, @Nonnull Message primary,
                               @Nullable Message secondary, @Nonnull NotificationStyle style) {
        if (player == null || !player.isValid()) return;
        if (!Cultivation.getCultivationConfig().get().isNoticeNotificationsEnabled()) return;
        NotificationUtil.sendNotification(player.getPacketHandler(), primary, secondary, null, null, style);
    }
}
