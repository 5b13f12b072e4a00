package plugin.siren.Utils.Update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BuildCheck;
import plugin.siren.API.BuildStatus;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.UpdateConfig;

/**
 * Checks whether a loaded {@code .jar} matches a build published in a remote manifest.
 *
 * <p>Nothing is disabled and nothing is refused. A mismatch is only logged and exposed through
 * {@link BuildCheck}; the plugin continues.
 *
 * <h2>Digest derivation</h2>
 *
 * The digest is a SHA-256 over all {@code .class} entries in the jar, taken in path-sorted order.
 * Each entry contributes its path, a zero byte, its length and its bytes.
 *
 * <h2>Record format</h2>
 *
 * {@code "builds": {"<version>": "<hex>"}} or {@code "builds": {"<version>": ["<hex>", "<hex>"]}}.
 * A version with no entry leaves the check inconclusive.
 */
public final class BuildIntegrity {

    /** Delay before the first sweep. */
    private static final long FIRST_CHECK_DELAY_SECONDS = 25L;

    /** Hours between sweeps. */
    private static final long RETRY_INTERVAL_HOURS = 6L;

    /** Largest class entry folded in. */
    private static final long MAX_CLASS_BYTES = 8L * 1024L * 1024L;

    /** Registrations, in registration order. */
    private static final Map<String, Registration> CHECKS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Volatile so that register() on any thread sees that start() has run. Nothing shown here
     * clears it, so the sweeps are scheduled once per class load.
     */
    private static volatile boolean started;

    private BuildIntegrity() {}

    // ===========================================================================================
    // Registration
    // ===========================================================================================

    /**
     * Registers a running jar to be checked; it is checked right away when the sweeps are already
     * running.
     *
     * @param modId stable mod id
     * @param displayName name shown to the user
     * @param version version whose build list is consulted
     * @param jarPath path the mod was loaded from
     * @param manifestUrl URL of the manifest this build is checked against
     */
    @Nonnull
    public static BuildCheck register(
            @Nonnull String modId,
            @Nonnull String displayName,
            @Nonnull String version,
            @Nonnull Path jarPath,
            @Nonnull String manifestUrl) {
        // Registering the same modId again replaces the earlier entry. The new entry starts
        // UNKNOWN with no digest, and the map keeps the key's original position.
        Registration registration =
                new Registration(modId, displayName, version, jarPath, manifestUrl);
        CHECKS.put(modId, registration);
        // Before start(), a registration waits for the first sweep. After it, the registration is
        // checked at once on the background thread instead of waiting up to six hours.
        if (started && RemoteScheduler.isRunning() && isEnabled()) {
            RemoteScheduler.execute(() -> verify(registration));
        }
        return registration;
    }

    /** Removes the registration for {@code modId}. */
    public static void unregister(@Nonnull String modId) {
        CHECKS.remove(modId);
    }

    /** Snapshot of everything registered, in registration order. */
    @Nonnull
    public static List<BuildCheck> getChecks() {
        // Iterating a synchronizedMap's view requires holding its lock. The copy lets callers walk
        // the list while others register or unregister.
        synchronized (CHECKS) {
            return new ArrayList<>(CHECKS.values());
        }
    }

    /** The registration for {@code modId}, or {@code null} when no jar registered under that name. */
    @Nullable
    public static BuildCheck getCheck(@Nonnull String modId) {
        return CHECKS.get(modId);
    }

    // ===========================================================================================
    // Scheduling
    // ===========================================================================================

    /** Starts the recurring sweeps. Idempotent. */
    public static void start() {
        if (started) {
            return;
        }
        started = true;
        // A one-off sweep runs at 25 s, then a fixed-rate series starts one interval later.
        // Repeats fall at 6 h + 25 s = 21,625 s and then every 21,600 s.
        RemoteScheduler.schedule(BuildIntegrity::sweep, FIRST_CHECK_DELAY_SECONDS, TimeUnit.SECONDS);
        RemoteScheduler.scheduleAtFixedRate(
                BuildIntegrity::sweep,
                TimeUnit.HOURS.toSeconds(RETRY_INTERVAL_HOURS) + FIRST_CHECK_DELAY_SECONDS,
                TimeUnit.HOURS.toSeconds(RETRY_INTERVAL_HOURS),
                TimeUnit.SECONDS);
    }

    private static boolean isEnabled() {
        return Cultivation.getUpdateConfig().get().isUpdateCheckEnabled();
    }

    private static void sweep() {
        // The config is read on every sweep, so turning checks off takes effect at the next sweep.
        // Registrations keep their last status.
        if (!isEnabled()) {
            return;
        }
        for (BuildCheck check : getChecks()) {
            Registration registration = (Registration) check;
            // Only retry the indeterminate ones; a definitive answer is not re-fetched.
            if (registration.status == BuildStatus.UNKNOWN) {
                verify(registration);
            }
        }
    }

    // ===========================================================================================
    // The check
    // ===========================================================================================

    private static void verify(@Nonnull Registration registration) {
        try {
            // The digest is computed once per registration and cached, and later sweeps only
            // re-fetch the manifest. A jar replaced on disk keeps its first digest.
            if (registration.localDigest == null) {
                registration.localDigest = computeDigest(registration.jarPath);
            }
            if (registration.localDigest == null) {
                // Cannot read the jar - the status stays unknown.
                Cultivation.LOGGER.atFine().log(
                        "Build check for %s skipped - could not read %s.",
                        registration.displayName, registration.jarPath);
                return;
            }

            // This blocks the single scheduler thread for as long as the connect and read timeouts
            // allow.
            JsonObject manifest = RemoteJson.getObject(registration.manifestUrl);
            if (manifest == null) {
                // Offline or bad payload. Not cached - the next sweep gets another go.
                return;
            }

            List<String> official = officialDigestsFor(manifest, registration.version);
            if (official == null || official.isEmpty()) {
                // No digest published for this version, so this is never flagged as unofficial,
                // only left unverified.
                Cultivation.LOGGER.atFine().log(
                        "Build check for %s %s inconclusive - no digest is published for that version.",
                        registration.displayName, registration.version);
                return;
            }

            // Published digests are trimmed and lowercased, and toHex emits lowercase, so letter
            // case in the manifest does not affect the match.
            boolean matches = official.contains(registration.localDigest);
            // Once OFFICIAL or UNOFFICIAL, sweep() never verifies this registration again, so the
            // result is announced once per registration.
            registration.status = matches ? BuildStatus.OFFICIAL : BuildStatus.UNOFFICIAL;
            announce(registration);
        } catch (Exception exception) {
            Cultivation.LOGGER.atFine().withCause(exception).log(
                    "Build check for %s failed.", registration.displayName);
        } finally {
            // Stamped on every attempt, including skips and failures, so it marks the last try
            // rather than the last success.
            registration.lastCheckedMillis = System.currentTimeMillis();
        }
    }

    private static void announce(@Nonnull Registration registration) {
        if (registration.status == BuildStatus.OFFICIAL) {
            Cultivation.LOGGER.atInfo().log(
                    "%s %s verified as an official build.",
                    registration.displayName, registration.version);
            return;
        }
        Cultivation.LOGGER.atWarning().log(
                "%s %s is NOT an official build - its compiled code does not match anything published for "
                        + "that version (this jar: %s). The mod runs normally and nothing is disabled. "
                        + "If you did not build this yourself, replace it with the release from "
                        + "https://modsite.example/ - a rebuilt jar has had its code changed by somebody, and "
                        + "what else changed with it is not knowable from here.",
                registration.displayName, registration.version, registration.localDigest);
    }

    /** Hex digests published for {@code version}, or {@code null} when none is published. */
    @Nullable
    private static List<String> officialDigestsFor(@Nonnull JsonObject manifest, @Nonnull String version) {
        // Anything other than an object under "builds" counts as unpublished, so the status stays
        // UNKNOWN rather than becoming UNOFFICIAL.
        JsonElement builds = manifest.get("builds");
        if (builds == null || !builds.isJsonObject()) {
            return null;
        }
        JsonElement forVersion = builds.getAsJsonObject().get(version);
        if (forVersion == null) {
            return null;
        }

        List<String> digests = new ArrayList<>();
        // A single string is taken as a one-element list.
        if (forVersion.isJsonPrimitive()) {
            digests.add(forVersion.getAsString().trim().toLowerCase(Locale.ROOT));
            return digests;
        }
        // A JSON null or an object for the version counts as unpublished.
        if (!forVersion.isJsonArray()) {
            return null;
        }
        JsonArray array = forVersion.getAsJsonArray();
        for (JsonElement element : array) {
            // Non-primitive elements are skipped. An array with none left yields an empty list,
            // which verify() also treats as unpublished.
            if (element != null && element.isJsonPrimitive()) {
                digests.add(element.getAsString().trim().toLowerCase(Locale.ROOT));
            }
        }
        return digests;
    }

    // ===========================================================================================
    // The digest
    // ===========================================================================================

    /**
     * SHA-256 over the class entries of {@code jarPath}, or {@code null} when the file cannot be
     * read, holds no class entries, or holds one larger than {@link #MAX_CLASS_BYTES}.
     *
     * <p>Digests the class entries in path-sorted order, folding in the path, the length, and the raw
     * bytes of each one. The length prefix and path are what stop two different inputs from collapsing
     * into the same digest by shifting a boundary, and the path is what makes renaming or moving a
     * class change the result.
     */
    @Nullable
    public static String computeDigest(@Nonnull Path jarPath) {
        // A missing path or a directory gives null, and the status stays UNKNOWN.
        if (!Files.isRegularFile(jarPath)) {
            return null;
        }
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // The TreeSet sorts names in String order, so the digest does not depend on the order
            // entries are stored in the archive.
            TreeSet<String> names = new TreeSet<>();
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Only class files count. Resources and META-INF files can change without changing
                // the digest.
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    names.add(entry.getName());
                }
            }
            if (names.isEmpty()) {
                return null;
            }

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String name : names) {
                JarEntry entry = jar.getJarEntry(name);
                // An oversized entry makes the whole digest null rather than being skipped, so a
                // result never covers only some of the classes.
                if (entry == null || entry.getSize() > MAX_CLASS_BYTES) {
                    return null;
                }
                byte[] data;
                try (InputStream in = jar.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                // Per entry the stream is the UTF-8 name, 0x00, a 4-byte big-endian length, then
                // the data. For example, a 300-byte class adds the length bytes 00 00 01 2C.
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                sha.update(nameBytes);
                // The zero byte ends the name, so a name cannot run on into the length or data
                // that follow it.
                sha.update((byte) 0);
                // Length before bytes, so differently partitioned streams cannot collide by accident.
                sha.update(new byte[]{
                    (byte) (data.length >>> 24), (byte) (data.length >>> 16),
                    (byte) (data.length >>> 8), (byte) data.length
                });
                sha.update(data);
            }
            // The 32-byte result becomes 64 lowercase hex characters, the same form the manifest
            // digests are normalised to.
            return toHex(sha.digest());
        } catch (Exception exception) {
            return null;
        }
    }

    @Nonnull
    private static String toHex(@Nonnull byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The high nibble is written first. The & 0xF drops sign extension, so byte -1 (0xFF)
            // becomes "ff".
            hex.append(Character.forDigit((value >> 4) & 0xF, 16));
            hex.append(Character.forDigit(value & 0xF, 16));
        }
        return hex.toString();
    }

    // ===========================================================================================
    // Produced by register()
    // ===========================================================================================

    private static final class Registration implements BuildCheck {

        private final String modId;
        private final String displayName;
        private final String version;
        private final Path jarPath;
        private final String manifestUrl;

        /**
         * Written on the scheduler thread and read through the BuildCheck getters on other
         * threads. Volatile makes each write visible without locking.
         */
        private volatile String localDigest;
        private volatile BuildStatus status = BuildStatus.UNKNOWN;
        /**
         * Zero until the first attempt finishes.
         */
        private volatile long lastCheckedMillis;

        private Registration(
                @Nonnull String modId,
                @Nonnull String displayName,
                @Nonnull String version,
                @Nonnull Path jarPath,
                @Nonnull String manifestUrl) {
            this.modId = modId;
            this.displayName = displayName;
            this.version = version;
            this.jarPath = jarPath;
            this.manifestUrl = manifestUrl;
        }

        @Nonnull
        @Override
        public String getModId() {
            return modId;
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Nonnull
        @Override
        public String getVersion() {
            return version;
        }

        @Nonnull
        @Override
        public String getManifestUrl() {
            return manifestUrl;
        }

        @Nullable
        @Override
        public String getLocalDigest() {
            return localDigest;
        }

        @Nonnull
        @Override
        public BuildStatus getStatus() {
            return status;
        }

        @Override
        public long getLastCheckedMillis() {
            return lastCheckedMillis;
        }
    }
}
