package plugin.siren.Utils.War;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.WarEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * War state machine and persistence owner for sieges on sect halls.
 *
 * <p>Declaration, capture and failure happen under the manager monitor so siege
 * creation, cooldown start and hall transfer observe a single coherent state
 * transition. Affected sect members are messaged from those transitions.
 */
public final class WarManager {

    // Ceiling on the hold time credited by a single presence step (5 s), so one late
    // tick cannot credit the attacker a large gap as held ground.
    private static final long MAX_ACCRUAL_STEP_MILLIS = 5000L;

    // Minimum spacing of the hold-time re-save while a siege is being held (15 s),
    // bounding how much hold progress a restart can lose without saving every tick.
    private static final long HOLD_PERSIST_INTERVAL_MILLIS = 15000L;

    /**
     * Null until init(); persist() does nothing before then.
     */
    private static Config<WarsData> dataFile;

    public enum Result {
        SUCCESS,
        DISABLED,
        SELF,
        NO_HALL,
        ALREADY_BESIEGED,
        ALREADY_ATTACKING,
        ON_COOLDOWN,
        DEFENDER_OFFLINE
    }

    /** lowercase defender sect -> active siege. One contested hall per defender. */
    private static final Map<String, Siege> ACTIVE = new ConcurrentHashMap<>();

    /** lowercase defender sect -> cooldown expiry epoch millis. */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    /** When hold progress was last persisted from {@link #onAttackerPresent}. */
    private static volatile long lastHoldPersistMillis;

    private WarManager() {

    }

    /**
     * Restores active sieges and cooldowns from persistent storage at startup.
     *
     * <p>Sieges whose window lapsed while the server was down are dropped and start
     * the defender's cooldown instead. Expired cooldowns are skipped.
     *
     * @param file persistent war state file for this server session.
     */
    public static void init(@Nonnull Config<WarsData> file) {
        dataFile = file;

        // Cleared so a repeated init() keeps nothing from the previous load.
        ACTIVE.clear();
        COOLDOWNS.clear();

        long now = System.currentTimeMillis();
        List<String> lapsedDuringDowntime = new ArrayList<>();

        for (Siege siege : file.get().getSieges()) {
            siege.restoreAfterLoad();

            // Only sieges whose window is still open are restored.
            if (siege.getWindowRemainingMillis() > 0L) {
                // Every key in ACTIVE and COOLDOWNS is lowercased, and every lookup must lowercase
                // the same way.
                ACTIVE.put(siege.getDefenderSect().toLowerCase(Locale.ROOT), siege);
            } else {
                lapsedDuringDowntime.add(siege.getDefenderSect());
            }
        }

        for (WarCooldown cooldown : file.get().getCooldowns()) {
            if (cooldown.getExpiryMillis() > now) {
                COOLDOWNS.put(cooldown.getSectName().toLowerCase(Locale.ROOT), cooldown.getExpiryMillis());
            }
        }

        // A siege that lapsed during downtime starts its defender's cooldown now; merging
        // keeps whichever of that and an already stored cooldown runs longer.
        long lapsedExpiry = now + (long) (Cultivation.getWarConfig().get().getWarCooldownHours() * 3_600_000.0f);
        for (String defender : lapsedDuringDowntime) {
            COOLDOWNS.merge(defender.toLowerCase(Locale.ROOT), lapsedExpiry, Math::max);
        }

        Cultivation.LOGGER.atInfo().log("Loaded %d siege(s) and %d war cooldown(s).", ACTIVE.size(), COOLDOWNS.size());

        // The pruned state is written back, so lapsed sieges and expired cooldowns are not read
        // again on the next start.
        persist();
    }

    /**
     * Whether sect warfare is currently enabled.
     *
     * @return {@code true} if sieges are enabled.
     */
    public static boolean isEnabled() {
        return Cultivation.getWarConfig().get().isWarsEnabled();
    }

    // ---- Lifecycle failures -----------------------------------------------

    /**
     * Fails every siege whose window has run out.
     */
    public static synchronized void sweepLapsed() {
        // Copied because failSiege() removes entries from ACTIVE during the loop.
        for (Siege siege : List.copyOf(ACTIVE.values())) {
            if (siege.hasLapsed()) {
                failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
            }
        }
    }

    /**
     * Ends every siege a disbanding sect attacks or defends, as a failure for want of a defender.
     */
    public static synchronized void endSieges(@Nonnull Sect sect) {
        for (Siege siege : List.copyOf(ACTIVE.values())) {
            if (siege.getAttackerSect().equalsIgnoreCase(sect.getName())
                    || siege.getDefenderSect().equalsIgnoreCase(sect.getName())) {
                failSiege(siege, WarEvents.SiegeFailReason.DEFENDER_GONE);
            }
        }
    }

    /**
     * The defender moved its hall: its siege moves there too, and hold time counted on the old chunk is lost.
     */
    public static synchronized void onHallMoved(@Nonnull Sect defender) {
        Siege siege = ACTIVE.get(defender.getName().toLowerCase(Locale.ROOT));
        if (siege != null) {
            siege.moveTo(defender.getHallWorld(), defender.getHallChunkX(), defender.getHallChunkZ());
            persist();
        }
    }

    // ---- Declaration -----------------------------------------------------

    /**
     * Declares war on a sect's hall and starts a siege.
     *
     * <p>A {@code PreWarDeclareEvent} is fired inside the manager monitor and can
     * cancel the declaration; on success both sects are messaged and a
     * {@code WarDeclareEvent} is fired once the siege is active.
     *
     * @param attacker declaring sect.
     * @param defender owner of the targeted hall.
     * @return validation result; only {@link Result#SUCCESS} starts a siege.
     */
    public static synchronized Result declare(@Nonnull Sect attacker, @Nonnull Sect defender) {
        WarConfig config = Cultivation.getWarConfig().get();

        if (!config.isWarsEnabled()) {
            return Result.DISABLED;
        }

        // A reference comparison, so it assumes each sect has a single Sect instance.
        if (attacker == defender) {
            return Result.SELF;
        }

        if (!defender.hasHall()) {
            return Result.NO_HALL;
        }

        // Lapsed sieges are cleared first, so a dead siege yields ON_COOLDOWN from its new
        // cooldown instead of ALREADY_BESIEGED.
        sweepLapsed();

        if (ACTIVE.containsKey(defender.getName().toLowerCase(Locale.ROOT))) {
            return Result.ALREADY_BESIEGED;
        }

        // A sect may attack only one hall at a time.
        for (Siege siege : ACTIVE.values()) {
            if (siege.getAttackerSect().equalsIgnoreCase(attacker.getName())) {
                return Result.ALREADY_ATTACKING;
            }
        }

        if (getCooldownRemainingMillis(defender.getName()) > 0L) {
            return Result.ON_COOLDOWN;
        }

        if (config.isWarRequiresDefenderOnline() && !anyMemberOnline(defender)) {
            return Result.DEFENDER_OFFLINE;
        }

        // The window is converted from seconds, so 1800 s becomes 1,800,000 ms. The siege takes
        // its window from the event, not straight from the config.
        WarEvents.PreWarDeclareEvent preEvent = new WarEvents.PreWarDeclareEvent(attacker, defender,
                (long) (config.getWarWindowSeconds() * 1000.0f));

        if (!WarEvents.firePreWarDeclare(preEvent)) {
            // A cancelled declaration is reported as DISABLED; there is no separate result for it.
            return Result.DISABLED;
        }

        Siege siege = new Siege(attacker.getName(), defender.getName(), defender.getHallWorld(),
                defender.getHallChunkX(), defender.getHallChunkZ(), preEvent.windowMillis());

        // Stored and saved before any message or event, so listeners of WarDeclareEvent already
        // see the siege as active.
        ACTIVE.put(defender.getName().toLowerCase(Locale.ROOT), siege);
        persist();

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.declaredAttacker").param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.declaredDefender").param("sect", attacker.getName()));

        WarEvents.fireWarDeclare(new WarEvents.WarDeclareEvent(attacker, defender, siege));

        return Result.SUCCESS;
    }

    // ---- Lookups ---------------------------------------------------------

    /**
     * The live siege on a hall at the given chunk, or {@code null}.
     *
     * <p>A siege found there that has lapsed is failed on the spot and not returned.
     */
    @Nullable
    public static Siege getSiegeAtHall(@Nonnull String world, int chunkX, int chunkZ) {
        // This method is not synchronized itself; failSiege() takes the monitor. Removing entries
        // while iterating a ConcurrentHashMap does not throw.
        for (Siege siege : ACTIVE.values()) {
            if (siege.isAtChunk(world, chunkX, chunkZ)) {
                if (siege.hasLapsed()) {
                    failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
                    return null;
                }

                return siege;
            }
        }

        return null;
    }

    /**
     * The live siege a sect is involved in, whichever side it is on, or
     * {@code null}.
     *
     * <p>Lapse is checked on read, as in {@link #getSiegeAtHall}, so a lapsed siege
     * is failed rather than returned.
     */
    @Nullable
    public static Siege getSiegeInvolving(@Nonnull Sect sect) {
        for (Siege siege : ACTIVE.values()) {
            if (!siege.getAttackerSect().equalsIgnoreCase(sect.getName())
                    && !siege.getDefenderSect().equalsIgnoreCase(sect.getName())) {
                continue;
            }

            if (siege.hasLapsed()) {
                failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
                continue;
            }

            return siege;
        }

        return null;
    }

    /**
     * Milliseconds left on a defender's war cooldown, or {@code 0} if none.
     *
     * @param sectName sect to query.
     * @return remaining cooldown in milliseconds.
     */
    public static long getCooldownRemainingMillis(@Nonnull String sectName) {
        Long expiry = COOLDOWNS.get(sectName.toLowerCase(Locale.ROOT));
        // Clamped because expired entries stay in the map until persist() prunes them.
        return expiry == null ? 0L : Math.max(0L, expiry - System.currentTimeMillis());
    }

    // ---- Presence --------------------------------------------------------

    /**
     * One presence step of an attacker on the besieged hall: fails the siege on
     * lapse, otherwise accrues hold time and captures once enough is held.
     *
     * @param siege active siege being ticked.
     */
    public static synchronized void onAttackerPresent(@Nonnull Siege siege) {
        long now = System.currentTimeMillis();

        // Lapse is checked before accrual, so presence after the window closes can never lead to a
        // capture.
        if (siege.hasLapsed()) {
            failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
            return;
        }

        WarConfig config = Cultivation.getWarConfig().get();
        long grace = (long) (config.getWarDefenderGraceSeconds() * 1000.0f);

        // No hold accrues while the siege is contested; each step is capped.
        if (!siege.isContested(grace)) {
            // The step is capped: if 12 s passed since the last accrual, only 5000 ms is credited,
            // adding 5.0 hold seconds.
            long step = Math.min(now - siege.getLastAccrualMillis(), MAX_ACCRUAL_STEP_MILLIS);

            // A zero or negative gap, for example after the clock moves back, credits nothing.
            if (step > 0L) {
                siege.addHoldSeconds(step / 1000.0f);
            }
        }

        // Advanced even while contested, so contested time is never credited by a later step.
        siege.setLastAccrualMillis(now);

        if (siege.getHoldSeconds() >= config.getWarRequiredHoldSeconds()) {
            capture(siege);
            return;
        }

        // Periodically save hold progress so a restart mid-siege loses little of it.
        if (now - lastHoldPersistMillis >= HOLD_PERSIST_INTERVAL_MILLIS) {
            lastHoldPersistMillis = now;
            persist();
        }
    }

    /**
     * A defender on the besieged hall: records the time they were last seen.
     */
    public static synchronized void onDefenderPresent(@Nonnull Siege siege) {
        siege.setLastDefenderMillis(System.currentTimeMillis());
    }

    private static synchronized void capture(@Nonnull Siege siege) {
        Sect attacker = SectManager.getByName(siege.getAttackerSect());
        Sect defender = SectManager.getByName(siege.getDefenderSect());

        // A capture that can no longer happen, because a sect is gone or the defender has no hall,
        // ends as a failure instead.
        if (attacker == null || defender == null || !defender.hasHall()) {
            failSiege(siege, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }

        WarEvents.PreSiegeCaptureEvent preCapture = new WarEvents.PreSiegeCaptureEvent(attacker, defender, siege);

        if (!WarEvents.firePreSiegeCapture(preCapture)) {
            // A cancelled capture leaves the siege active. Since its hold is already over the
            // threshold, the next presence step tries again.
            return;
        }

        // Removed before the hall transfer, so the siege can no longer be ticked or failed while
        // the hall changes hands.
        ACTIVE.remove(siege.getDefenderSect().toLowerCase(Locale.ROOT));
        startCooldown(siege.getDefenderSect());
        SectManager.captureHall(attacker, defender);

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.wonAttacker").param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.lostDefender").param("sect", attacker.getName()));

        WarEvents.fireSiegeCapture(new WarEvents.SiegeCaptureEvent(attacker, defender, siege));
    }

    private static synchronized void failSiege(@Nonnull Siege siege, @Nonnull WarEvents.SiegeFailReason reason) {
        // Only the caller that actually removes the siege goes on, so one siege never starts two
        // cooldowns, sends two sets of messages or fires two events.
        if (ACTIVE.remove(siege.getDefenderSect().toLowerCase(Locale.ROOT)) == null) {
            return;
        }

        // The defender gets a cooldown whichever way the siege ends.
        startCooldown(siege.getDefenderSect());

        Sect attacker = SectManager.getByName(siege.getAttackerSect());
        Sect defender = SectManager.getByName(siege.getDefenderSect());

        if (attacker != null) {
            // The stored names are used because either sect may already be gone.
            broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.failedAttacker").param("sect", siege.getDefenderSect()));
        }

        if (defender != null) {
            broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.heldDefender").param("sect", siege.getAttackerSect()));
        }

        WarEvents.fireSiegeFail(new WarEvents.SiegeFailEvent(siege, reason));
    }

    private static void startCooldown(String defenderSect) {
        long expires = System.currentTimeMillis() + (long) (Cultivation.getWarConfig().get().getWarCooldownHours() * 3_600_000.0f);
        COOLDOWNS.put(defenderSect.toLowerCase(Locale.ROOT), expires);
        persist();
    }

    // ---- Helpers ---------------------------------------------------------

    private static boolean anyMemberOnline(Sect sect) {
        for (String uuidText : sect.getMemberUuids()) {
            try {
                // A player who is offline yields null and is skipped.
                PlayerRef ref = Universe.get().getPlayer(UUID.fromString(uuidText));
                if (ref != null && ref.isValid()) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // skip a malformed id
            }
        }

        return false;
    }

    private static void broadcastToSect(Sect sect, Message message) {
        for (String uuidText : sect.getMemberUuids()) {
            try {
                PlayerRef ref = Universe.get().getPlayer(UUID.fromString(uuidText));
                if (ref != null && ref.isValid()) {
                    ref.sendMessage(message);
                }
            } catch (IllegalArgumentException ignored) {
                // skip a malformed id
            }
        }
    }

    /**
     * Writes live sieges and unexpired cooldowns to the war data file.
     *
     * <p>Expired cooldowns are omitted and pruned from memory. Every active
     * {@link Siege} is snapshotted via {@link Siege#snapshotForSave()} before saving.
     */
    private static void persist() {
        if (dataFile == null) {
            return;
        }

        // The sieges are copied to an array first, so every saved siege was snapshotted in this
        // call.
        Siege[] sieges = ACTIVE.values().toArray(Siege[]::new);
        for (Siege siege : sieges) {
            siege.snapshotForSave();
        }

        long now = System.currentTimeMillis();
        List<WarCooldown> cooldowns = new ArrayList<>();

        for (Map.Entry<String, Long> entry : COOLDOWNS.entrySet()) {
            if (entry.getValue() > now) {
                cooldowns.add(new WarCooldown(entry.getKey(), entry.getValue()));
            } else {
                // Lazily prune expired cooldowns.
                COOLDOWNS.remove(entry.getKey());
            }
        }

        dataFile.get().setSieges(sieges);
        dataFile.get().setCooldowns(cooldowns.toArray(WarCooldown[]::new));
        dataFile.save();
    }
}
