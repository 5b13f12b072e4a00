package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * Lightweight records of every recorded player's cultivation state, persisted in a
 * {@link LeaderboardData} config so ranks can be shown for players who are offline.
 * Entries are served from memory; the file is read once in {@link #init} and rewritten on a
 * throttle to keep disk I/O off the hot path.
 */
public final class CultivationLeaderboard {

    /** Minimum interval between disk writes once the file is dirty (milliseconds). */
    private static final long PERSIST_INTERVAL_MILLIS = 60_000L;

    /** Immutable snapshot of one player's leaderboard-relevant cultivation state. */
    public record Entry(UUID uuid, String username, int realmOrdinal, int stageOrdinal,
                        float qi, int level, String titleId) {}

    /**
     * Concurrent because record() may put entries while persist() or top() iterates; those
     * iterations are weakly consistent and may or may not see a change that lands mid-loop.
     */
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static Config<LeaderboardData> dataFile;

    /** Wall-clock millis of the last disk write (0 when never written). */
    private static volatile long lastPersistMillis;

    /** True when an in-memory change has not yet been flushed to disk. */
    private static volatile boolean dirty;

    private CultivationLeaderboard() {}

    /**
     * Binds the backing leaderboard file and seeds the in-memory map from it.
     */
    public static void init(@Nonnull Config<LeaderboardData> file) {
        dataFile = file;
        // Cleared first so calling init again replaces the entries with the file's contents rather
        // than merging into them.
        ENTRIES.clear();
        for (LeaderboardEntry saved : file.get().getEntries()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(saved.getUuid());
            } catch (IllegalArgumentException malformed) {
                continue; // skip unparsable rows rather than abort the whole load
            }
            ENTRIES.put(uuid, new Entry(uuid, saved.getUsername(), saved.getRealmOrdinal(),
                    saved.getStageOrdinal(), saved.getQi(), saved.getLevel(), saved.getTitleId()));
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d leaderboard entr(ies).", ENTRIES.size());
    }

    /**
     * Snapshots the player's current cultivation level and stores it for offline ranking
     * lookups. Skipped while a test profile is active. The disk write is throttled — the
     * in-memory map serves reads immediately, and {@link #flush()} writes pending changes.
     */
    public static void record(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull CultivationComponent component) {
        if (!playerRef.isValid()) return;

        CultivationProfilesComponent profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        if (profiles != null && profiles.isTestActive()) return;

        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component or unset title is stored as "", so an entry's titleId is
        // never null from this path.
        String titleId = settings == null || settings.getTitleId() == null ? "" : settings.getTitleId();

        ENTRIES.put(playerRef.getUuid(), new Entry(playerRef.getUuid(), playerRef.getUsername(),
                CultivationManager.getEffectiveRealm(store, ref, component).ordinal(),
                component.getStage().ordinal(),
                CultivationManager.getQi(store, ref, component),
                CultivationManager.getGlobalLevel(store, ref, component),
                titleId));

        // Marked dirty before the throttle check, so a change that the throttle skips is still
        // written by the next flush().
        dirty = true;
        long now = System.currentTimeMillis();
        // lastPersistMillis starts at 0, so the first record after startup writes at once; after
        // that, at most one throttled write per 60 s, e.g. a write at t=10 000 blocks the next
        // until t=70 000.
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /** Writes the leaderboard to disk if it has changed since the last write. */
    public static synchronized void flush() {
        if (dirty) persist();
    }

    private static synchronized void persist() {
        if (dataFile == null) return;
        // Cleared before the copy, so a record() that lands during the copy sets it again and the
        // next flush writes that change.
        dirty = false;
        LeaderboardEntry[] out = new LeaderboardEntry[ENTRIES.size()];
        int i = 0;
        for (Entry entry : ENTRIES.values()) {
            // The map can grow while being iterated; rows beyond the array's size wait for a later
            // write, which their own record() call has already marked dirty.
            if (i >= out.length) break;
            out[i++] = new LeaderboardEntry(entry.uuid().toString(), entry.username(),
                    entry.realmOrdinal(), entry.stageOrdinal(), entry.qi(), entry.level(), entry.titleId());
        }
        // size() can shrink mid-iteration; trim so the config doesn't serialize null rows.
        dataFile.get().setEntries(i == out.length ? out : Arrays.copyOf(out, i));
        dataFile.save();
    }

    /** The recorded state for a player, or {@code null} if they were never recorded. */
    @Nullable
    public static Entry get(@Nonnull UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /** The top {@code limit} recorded players ranked by level (then qi), highest first. */
    public static List<Entry> top(int limit) {
        List<Entry> all = new ArrayList<>(ENTRIES.values());
        // reversed() flips the whole chain: higher level first, and within a level higher qi
        // first, e.g. (5, 10) before (5, 3) before (4, 99).
        all.sort(Comparator.comparingInt(Entry::level)
                .thenComparingDouble(Entry::qi)
                .reversed());
        // Works on a copy, so the returned list never aliases ENTRIES. limit must not be negative,
        // because subList(0, negative) throws; 0 gives an empty list.
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    /**
     * Nomenclature for an entry's rank: the registered {@link ProgressionProvider} may supply
     * the rank, with the vanilla realm as fallback.
     */
    @Nonnull
    public static Message rankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            Message rank = provider.getRankLabelForLevel(entry.level());
            if (rank != null) return rank;
        }
        CultivationRealm[] realms = CultivationRealm.values();
        // Stored ordinals are clamped into range, so a value outside the enum never indexes out of
        // bounds.
        return Text.of(realms[clamp(entry.realmOrdinal(), realms.length)].getTranslationKey());
    }

    /** Sub-rank label paired with {@link #rankLabelOf} (empty when the provider supplies none). */
    @Nonnull
    public static Message subRankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // The provider's sub-rank is used only when it also supplied the rank, so the rank and the
        // sub-rank always come from the same source.
        if (provider != null && provider.getRankLabelForLevel(entry.level()) != null) {
            Message sub = provider.getSubRankLabelForLevel(entry.level());
            return sub != null ? sub : Message.empty();
        }
        CultivationStage[] stages = CultivationStage.values();
        return Text.of(stages[clamp(entry.stageOrdinal(), stages.length)].getTranslationKey());
    }

    private static int clamp(int ordinal, int length) {
        // Bounds the ordinal to 0..length-1, e.g. 9 with 5 values gives 4, and -1 gives 0.
        return Math.min(Math.max(ordinal, 0), length - 1);
    }
}
