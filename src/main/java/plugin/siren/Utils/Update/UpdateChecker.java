package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.UpdateCheck;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Text;

/**
 * Checks registered mods against a remote manifest to see whether a newer release is out.
 *
 * <h2>Registering a mod</h2>
 *
 * <pre>{@code
 * UpdateCheck check = UpdateChecker.register(modId, displayName, currentVersion, manifestUrl, downloadUrl);
 * }</pre>
 *
 * <h2>Manifest format</h2>
 * <p>The manifest URL must return one JSON object:
 *
 * <pre>{@code
 * { "release": "2.0.3", "ignore": ["2.0.2", "2.0.1-pre"] }
 * }</pre>
 *
 * {@code release} is the newest version of the mod. {@code ignore} lists installed
 * versions that should not be reminded about an update.
 */
public final class UpdateChecker {

    /** How long startup waits before the first sweep. */
    private static final long FIRST_CHECK_DELAY_SECONDS = 20L;

    /** Every mod on the schedule, keyed by mod id and in registration order. */
    private static final Map<String, Registration> CHECKS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Completes once the first sweep has finished (whether or not it succeeded), so
     * {@link #announceTo} can wait for its results instead of announcing nothing.
     */
    private static final CompletableFuture<Void> FIRST_CHECK = new CompletableFuture<>();

    /**
     * Set once by start(); register() reads it to decide whether a new mod needs its own immediate
     * probe.
     */
    private static volatile boolean started;

    private UpdateChecker() {
    }

    /**
     * Adds a mod to the update schedule, or replaces an existing registration for
     * the same id.
     *
     * <p>Registering before the first sweep joins that sweep. Registering after it
     * probes the new source immediately and joins the recurring schedule from there.
     *
     * @param modId identifier for unregister calls.
     * @param displayName name used in log output and player notices.
     * @param currentVersion build actually running.
     * @param manifestUrl URL returning the release manifest.
     * @param downloadUrl release page shown when this registration is out of date.
     * @return handle exposing the latest result once at least one probe has completed.
     */
    @Nonnull
    public static UpdateCheck register(@Nonnull String modId,
                                       @Nonnull String displayName,
                                       @Nonnull String currentVersion,
                                       @Nonnull String manifestUrl,
                                       @Nullable String downloadUrl) {
        Registration registration = new Registration(modId, displayName, currentVersion, manifestUrl, downloadUrl);

        // Re-registering an id replaces its entry but keeps its original position in the order.
        // The new entry starts with no result, so earlier probe results for that id are dropped.
        CHECKS.put(modId, registration);

        /*
         * The first sweep already ran, so a mod registered now would otherwise wait for
         * the next recurring sweep.
         */
        if (started && FIRST_CHECK.isDone() && RemoteScheduler.isRunning() && Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()) {
            // The probe runs on the scheduler thread, not the caller's. Before the first sweep has
            // finished, the mod is probed only if that sweep has not yet taken its snapshot.
            RemoteScheduler.execute(() -> fetch(registration));
        }

        return registration;
    }

    /**
     * Removes one mod from future sweeps without touching the remaining entries.
     *
     * @param modId registration to remove; missing ids are ignored.
     */
    public static void unregister(@Nonnull String modId) {
        CHECKS.remove(modId);
    }

    /**
     * Returns a snapshot of every registered mod in registration order.
     *
     * @return detached list of registrations.
     */
    @Nonnull
    public static List<UpdateCheck> getChecks() {
        List<UpdateCheck> snapshot;

        // A synchronized map must be locked by hand while it is iterated, and copying the values
        // iterates it. Outside the lock, concurrent register or unregister calls could break the
        // copy.
        synchronized (CHECKS) {
            snapshot = new ArrayList<>(CHECKS.values());
        }

        return snapshot;
    }

    /**
     * Filters the current snapshot to mods which are both behind and not suppressed.
     *
     * @return updates that should be surfaced to players or admins.
     */
    @Nonnull
    public static List<UpdateCheck> getAvailableUpdates() {
        List<UpdateCheck> available = new ArrayList<>();

        // This works on a snapshot, so registrations added or removed meanwhile do not disturb the
        // loop. Each check's flags reflect its most recent probe.
        for (UpdateCheck check : getChecks()) {
            if (check.isUpdateAvailable()) {
                available.add(check);
            }
        }

        return available;
    }

    /**
     * Starts the recurring schedule whether or not checking is currently enabled.
     *
     * <p>Each sweep checks the config toggle before contacting any origin.
     */
    public static void start() {
        if (started) {
            return;
        }

        started = true;

        if (!Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()) {
            Cultivation.LOGGER.atInfo().log("Update checking is disabled in UpdateConfig - no version or build request will be made until it is switched back on.");
        }

        // For example, an interval of 6 hours gives 21600 seconds.
        long intervalSeconds = TimeUnit.HOURS.toSeconds(Cultivation.getUpdateConfig().get().getUpdateCheckIntervalHours());

        // The first sweep is a separate one-shot, so it can log its outcome and release waiting announcements.
        RemoteScheduler.schedule(UpdateChecker::sweepFirst, FIRST_CHECK_DELAY_SECONDS, TimeUnit.SECONDS);

        // The recurring sweep starts one interval after the one-shot. With a 6 hour interval its
        // first run comes at 20 + 21600 = 21620 seconds.
        RemoteScheduler.scheduleAtFixedRate(UpdateChecker::sweep, FIRST_CHECK_DELAY_SECONDS + intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Shuts down the scheduler, stopping further probes.
     */
    public static void stop() {
        RemoteScheduler.shutdown();
    }

    /**
     * Runs the startup sweep and logs its outcome.
     */
    private static void sweepFirst() {
        try {
            // sweep() returns at once when checking is disabled. The finally block below still
            // completes FIRST_CHECK, so deferred reminders are released and then find nothing to
            // announce.
            sweep();

            //If check is enabled, we can send out an update message
            if(Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()) {
                logOutcome();
            }
        } finally {
            // Completed even if the sweep threw, so waiting announcements still run.
            FIRST_CHECK.complete(null);
        }
    }

    /**
     * Probes every mod currently present in the registry, one after another.
     */
    private static void sweep() {
        // The toggle is read on every sweep, so switching it in the config takes effect without
        // restarting the schedule.
        if (!Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()) {
            return;
        }

        for (UpdateCheck snapshot : getChecks()) {
            // CHECKS only ever receives Registration instances, so the cast holds. Manifests are
            // fetched one after another, so a slow source delays every mod after it.
            fetch((Registration) snapshot);
        }
    }

    /**
     * Logs the aggregate outcome of the most recent completed sweep.
     */
    private static void logOutcome() {
        List<UpdateCheck> behind = getAvailableUpdates();

        if (behind.isEmpty()) {
            Cultivation.LOGGER.atInfo().log("Update check complete - everything installed is up to date.");
            return;
        }

        StringBuilder line = new StringBuilder("Update check complete - ");
        line.append(behind.size() == 1 ? "1 mod is" : behind.size() + " mods are").append(" behind:");

        //One line per mod.
        for (UpdateCheck check : behind) {
            line.append("\n  ").append(check.getDisplayName())
                    .append(' ').append(check.getCurrentVersion())
                    .append(" -> ").append(check.getLatestVersion());
        }

        Cultivation.LOGGER.atInfo().log(line.toString());
    }

    /**
     * Sends an update reminder to a joining admin, when config allows it. If the
     * first sweep has not finished yet, the reminder is sent once it has.
     *
     * @param playerRef recipient of the consolidated reminder if one is available.
     */
    public static void announceTo(@Nonnull PlayerRef playerRef) {
        // Both toggles are read when the player joins. A reminder deferred below is not re-checked
        // against them when it finally runs.
        if (!Cultivation.getUpdateConfig().get().isUpdateCheckEnabled() || !Cultivation.getUpdateConfig().get().isAnnounceUpdatesToAdmins()) {
            return;
        }

        if (!playerRef.isValid() || !playerRef.hasPermission("cultivation.admin")) {
            return;
        }

        if (!FIRST_CHECK.isDone()) {
            // While FIRST_CHECK is pending, the reminder runs on the thread that completes it. If
            // it completes between the isDone check and this call, the reminder runs here
            // immediately.
            FIRST_CHECK.thenRun(() -> send(playerRef));
            return;
        }

        send(playerRef);
    }

    /**
     * Formats and sends the chat notification to one already-authorised player.
     *
     * <p>The optional inline link is appended only when the registration has a
     * download URL.
     *
     * @param playerRef player who passed permission checks.
     */
    private static void send(@Nonnull PlayerRef playerRef) {
        // Checked again because a deferred reminder can run long after the join, when the player
        // may have left.
        if (!playerRef.isValid()) {
            return;
        }

        List<UpdateCheck> available = getAvailableUpdates();

        // When nothing is behind, the player gets no message at all, not even the header.
        if (available.isEmpty()) {
            return;
        }

        //Separate singular and plural headers.
        playerRef.sendMessage(
                Text.of(available.size() == 1
                        ? "server.cultivation.update.playerMsg.header"
                        : "server.cultivation.update.playerMsg.headerPlural")
                        .param("count", available.size())
                        .color("#F6D77B"));

        for (UpdateCheck behind : available) {
            Message line = Text.of("server.cultivation.update.playerMsg.line")
                    .param("mod", behind.getDisplayName())
                    .param("current", behind.getCurrentVersion())
                    .param("latest", String.valueOf(behind.getLatestVersion()))
                    .color("#E4D6B0");

            String url = behind.getDownloadUrl();

            if (url != null) {
                line = Message.join(line, Message.raw(" "),
                        Text.of("server.cultivation.update.playerMsg.downloadSuffix").color("#F6D77B").link(url));
            }

            playerRef.sendMessage(line);
        }
    }

    /**
     * Updates one registration from its manifest.
     *
     * <p>A missing or malformed manifest keeps the previous state and produces a fine
     * diagnostic log.
     *
     * @param registration source and mutable result fields to update.
     */
    private static void fetch(@Nonnull Registration registration) {
        JsonObject json = RemoteJson.getObject(registration.manifestUrl);

        // This is stamped before the result is examined, so it records the last attempt, including
        // failed ones, not the last success.
        registration.lastCheckedMillis = System.currentTimeMillis();

        // An unreachable source leaves the previous latest version and flags in place and logs
        // nothing here.
        if (json == null) {
            return;
        }

        try {
            JsonElement releaseField = json.get("release");

            // A JSON null or an array is rejected here. A bare number such as 2 passes and is read
            // as the string "2".
            if (releaseField == null || !releaseField.isJsonPrimitive()) {
                logQuietly(registration, "the manifest has no \"release\" field");
                return;
            }

            String release = releaseField.getAsString().trim();

            if (release.isEmpty()) {
                logQuietly(registration, "the manifest's \"release\" field is empty");
                return;
            }

            // For example, current "2.0.2" against release "2.0.3" is behind. A current build
            // newer than the release counts as up to date.
            boolean behind = Versions.compare(registration.currentVersion, release) < 0;
            // The ignore list is only consulted when behind, so suppressed is never true for an
            // up-to-date build.
            boolean ignored = behind && isIgnored(json, registration.currentVersion);

            // Written before the flags, so a reader that sees updateAvailable as true also sees
            // this release.
            registration.latestVersion = release;

            //Reported separately from updateAvailable so callers can tell a suppressed update from none.
            registration.suppressed = ignored;
            registration.updateAvailable = behind && !ignored;

        } catch (Exception exception) {
            logQuietly(registration, "the manifest could not be read: " + exception);
        }
    }

    /**
     * Checks whether the current version is present in the manifest's ignore list.
     *
     * <p>Matching is trimmed and case-insensitive. A missing array means nothing is
     * suppressed.
     *
     * @param json manifest JSON object.
     * @param currentVersion version currently running.
     * @return {@code true} when the manifest ignores that version.
     */
    private static boolean isIgnored(@Nonnull JsonObject json, @Nonnull String currentVersion) {
        JsonElement list = json.get("ignore");

        if (list == null || !list.isJsonArray()) {
            return false;
        }

        for (JsonElement entry : list.getAsJsonArray()) {
            // This is a text match, not a version comparison. "v2.0.2" does not match an entry of
            // "2.0.2".
            if (entry != null && entry.isJsonPrimitive() && entry.getAsString().trim().equalsIgnoreCase(currentVersion.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Logs a per-mod manifest problem at fine level.
     *
     * @param registration mod whose manifest could not be read.
     * @param reason concise reason text included in the diagnostic message.
     */
    private static void logQuietly(@Nonnull Registration registration, @Nonnull String reason) {
        Cultivation.LOGGER.atFine()
                .log("Update check for %s skipped - %s (%s).", registration.displayName, reason, registration.manifestUrl);
    }

    /**
     * Private mutable registry entry backing the public {@link UpdateCheck} interface.
     */
    private static final class Registration implements UpdateCheck {

        private final String modId;
        private final String displayName;
        private final String currentVersion;
        private final String manifestUrl;
        private final String downloadUrl;

        //Mutable, because a check lands long after the entry was created.
        private volatile String latestVersion;
        private volatile boolean updateAvailable;
        private volatile boolean suppressed;
        private volatile long lastCheckedMillis;

        private Registration(@Nonnull String modId,
                             @Nonnull String displayName,
                             @Nonnull String currentVersion,
                             @Nonnull String manifestUrl,
                             @Nullable String downloadUrl) {
            this.modId = modId;
            this.displayName = displayName;
            this.currentVersion = currentVersion;
            this.manifestUrl = manifestUrl;
            this.downloadUrl = downloadUrl;
        }

        @Override
        @Nonnull
        public String getModId() {
            return modId;
        }

        @Override
        @Nonnull
        public String getDisplayName() {
            return displayName;
        }

        @Override
        @Nonnull
        public String getCurrentVersion() {
            return currentVersion;
        }

        @Override
        @Nonnull
        public String getManifestUrl() {
            return manifestUrl;
        }

        @Nullable
        @Override
        public String getDownloadUrl() {
            return downloadUrl;
        }

        @Nullable
        @Override
        public String getLatestVersion() {
            return latestVersion;
        }

        @Override
        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        @Override
        public boolean isSuppressed() {
            return suppressed;
        }

        @Override
        public long getLastCheckedMillis() {
            return lastCheckedMillis;
        }
    }

    /**
     * Numeric comparison of dotted version strings.
     *
     * <p>Two dotted version strings are not comparable as strings: {@code "1.10.0"}
     * sorts before {@code "1.9.0"} because {@code '1' < '9'}.
     */
    static final class Versions {

        private Versions() {
        }

        /**
         * Orders two versions. Negative when {@code left} is older than {@code right},
         * zero when they are the same version, positive when {@code left} is newer.
         *
         * <p>When the numeric cores are equal, a prerelease ({@code "2.0.3-pre1"}) is
         * older than the release ({@code "2.0.3"}).
         *
         * @param left first version string.
         * @param right second version string.
         * @return negative, zero, or positive per the relation above.
         */
        static int compare(@Nonnull String left, @Nonnull String right) {
            // For example, "1.10.0" splits into 1, 10, 0, so it compares above "1.9.0".
            String[] leftParts = core(left).split("\\.");
            String[] rightParts = core(right).split("\\.");

            // Missing components count as 0, so "2.0" equals "2.0.0".
            int width = Math.max(leftParts.length, rightParts.length);

            for (int index = 0; index < width; index++) {
                int leftNumber = numberAt(leftParts, index);
                int rightNumber = numberAt(rightParts, index);

                if (leftNumber != rightNumber) {
                    return leftNumber < rightNumber ? -1 : 1;
                }
            }

            // The original strings are checked because core() has already dropped the suffix.
            // "2.0.3-pre1" compares below "2.0.3". Two prereleases with the same core compare
            // equal: "2.0.3-pre1" equals "2.0.3-pre2".
            boolean leftPre = hasPreRelease(left);
            boolean rightPre = hasPreRelease(right);

            if (leftPre == rightPre) {
                return 0;
            }

            return leftPre ? -1 : 1;
        }

        /**
         * Strips a leading {@code v} and anything from the first {@code -} or {@code +}
         * onward, leaving only the dotted numeric core.
         */
        @Nonnull
        private static String core(@Nonnull String version) {
            String normalized = version.trim().toLowerCase(Locale.ROOT);

            // Only one leading v is removed. Lowercasing first makes "V2.0" behave like "v2.0".
            if (normalized.startsWith("v")) {
                normalized = normalized.substring(1);
            }

            int cut = normalized.length();

            for (int index = 0; index < normalized.length(); index++) {
                char character = normalized.charAt(index);

                // The first marker wins: "2.0.3+build-5" is cut at the '+', leaving "2.0.3".
                if (character == '-' || character == '+') {
                    cut = index;
                    break;
                }
            }

            return normalized.substring(0, cut);
        }

        /**
         * Whether the version, after an optional leading {@code v}, carries a
         * hyphenated prerelease suffix before any {@code +} build metadata.
         */
        private static boolean hasPreRelease(@Nonnull String version) {
            String normalized = version.trim();

            // Case-insensitive, matching the lowercasing in core().
            if (normalized.regionMatches(true, 0, "v", 0, 1)) {
                normalized = normalized.substring(1);
            }

            int build = normalized.indexOf('+');
            // A hyphen after '+' belongs to build metadata, so "2.0.3+build-5" is not a
            // prerelease.
            return (build < 0 ? normalized : normalized.substring(0, build)).indexOf('-') >= 0;
        }

        /**
         * Parses the leading digits of one dotted component; a component without
         * leading digits, or a missing one, counts as 0.
         */
        private static int numberAt(@Nonnull String[] parts, int index) {
            if (index >= parts.length) {
                return 0;
            }

            String component = parts[index];
            int end = 0;

            // Only leading digits count: "3rc" reads as 3.
            while (end < component.length() && Character.isDigit(component.charAt(end))) {
                end++;
            }

            if (end == 0) {
                return 0;
            }

            try {
                // A digit run too large for an int, such as "99999999999", counts as 0.
                return Integer.parseInt(component.substring(0, end));
            } catch (NumberFormatException exception) {
                return 0;
            }
        }
    }
}
