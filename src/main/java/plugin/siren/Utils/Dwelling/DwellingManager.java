package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Personal abodes and sect-hall springs: claiming and moving, the spring that fills with qi, and upkeep paid
 * in tribute. A spring fills only while its upkeep is paid; a dwelling unpaid past the grace time is lost.
 * Saved after every change.
 */
public final class DwellingManager {

    private static final float MILLIS_PER_HOUR = 3_600_000.0f;

    public enum Result {
        CLAIMED,
        MOVED,
        ABANDONED,
        DISABLED,
        NOT_CLAIMED,
        ALREADY_HERE_OTHER,
        WARDED
    }

    /** owner uuid -> personal abode. */
    private static final Map<String, Dwelling> PERSONAL = new ConcurrentHashMap<>();

    /** lowercase sect name -> the spring of its hall. */
    private static final Map<String, Dwelling> SPRINGS = new ConcurrentHashMap<>();

    private static Config<DwellingsData> dataFile;

    private DwellingManager() {
    }

    public static synchronized void init(@Nonnull Config<DwellingsData> file) {
        dataFile = file;
        PERSONAL.clear();
        SPRINGS.clear();
        for (Dwelling dwelling : file.get().getDwellings()) {
            if (dwelling == null) continue;
            if (dwelling.isSect()) {
                SPRINGS.put(dwelling.sectName.toLowerCase(Locale.ROOT), dwelling);
            } else if (dwelling.ownerUuid != null && !dwelling.ownerUuid.isBlank()) {
                PERSONAL.put(dwelling.ownerUuid, dwelling);
            }
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d abode(s) and %d sect spring(s).", PERSONAL.size(), SPRINGS.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getDwellingConfig().get().isDwellingsEnabled();
    }

    /** Fills every spring up to now and drops the dwellings whose upkeep lapsed longer than the grace time ago. */
    public static synchronized void sweep(long nowMillis) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        long graceMillis = (long) (config.getUpkeepGraceHours() * MILLIS_PER_HOUR);
        for (Map<String, Dwelling> map : List.of(PERSONAL, SPRINGS)) {
            for (Map.Entry<String, Dwelling> entry : new ArrayList<>(map.entrySet())) {
                Dwelling dwelling = entry.getValue();
                accrue(dwelling, nowMillis);
                if (config.isUpkeepEnabled() && nowMillis > dwelling.upkeepPaidUntilMillis + graceMillis) {
                    map.remove(entry.getKey());
                }
            }
        }
        persist();
    }

    @Nullable
    public static Dwelling getPersonal(@Nonnull UUID owner) {
        return PERSONAL.get(owner.toString());
    }

    /** The spring of the sect's hall, or {@code null} (also while sect-hall springs are off). */
    @Nullable
    public static Dwelling getSectSpring(@Nonnull String sectName) {
        if (!Cultivation.getDwellingConfig().get().isSectHallSpringEnabled()) return null;
        return SPRINGS.get(sectName.toLowerCase(Locale.ROOT));
    }

    /** The player's abode, else their sect's spring, whose area holds the chunk; {@code null} if neither. */
    @Nullable
    public static Dwelling getOwnDwellingAt(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        Dwelling personal = getPersonal(player);
        if (personal != null && personal.covers(world, chunkX, chunkZ)) return personal;
        Sect sect = SectManager.getSectOf(player);
        Dwelling spring = sect == null ? null : getSectSpring(sect.getName());
        return spring != null && spring.covers(world, chunkX, chunkZ) ? spring : null;
    }

    /**
     * Multiplier on the qi the player absorbs in the chunk: {@code Dwelling-Owner-Regen-Multiplier} inside their own
     * abode or sect spring, {@code Dwelling-Outsider-Regen-Multiplier} inside anyone else's; 1 elsewhere.
     */
    public static float getQiMultiplier(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        if (!isEnabled()) return 1.0F;
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        if (getOwnDwellingAt(world, chunkX, chunkZ, player) != null) return config.getDwellingOwnerRegenMultiplier();
        for (Map<String, Dwelling> map : config.isSectHallSpringEnabled() ? List.of(PERSONAL, SPRINGS) : List.of(PERSONAL)) {
            for (Dwelling dwelling : map.values()) {
                if (dwelling.covers(world, chunkX, chunkZ)) return config.getDwellingOutsiderRegenMultiplier();
            }
        }
        return 1.0F;
    }

    /** Records the realm of the cultivator drawing on the dwelling, which sets its pool cap. */
    public static synchronized void touchRealm(@Nonnull Dwelling dwelling, int realmOrdinal) {
        if (dwelling.realmOrdinal == realmOrdinal) return;
        accrue(dwelling, System.currentTimeMillis());
        dwelling.realmOrdinal = realmOrdinal;
        persist();
    }

    /**
     * Claims the chunk as the owner's abode, or moves their abode there. Refused on ground inside another
     * dwelling (the owner's own sect spring excepted) or under an outsider's warding formation.
     */
    @Nonnull
    public static synchronized Result claim(@Nonnull UUID owner, @Nonnull String world, int chunkX, int chunkZ,
                                            int veinTier, int realmOrdinal) {
        if (!isEnabled()) return Result.DISABLED;
        if (FormationManager.isWardedAgainst(world, chunkX, chunkZ, owner)) return Result.WARDED;

        String ownerId = owner.toString();
        for (Dwelling other : PERSONAL.values()) {
            if (!other.ownerUuid.equals(ownerId) && other.covers(world, chunkX, chunkZ)) return Result.ALREADY_HERE_OTHER;
        }
        Sect sect = SectManager.getSectOf(owner);
        String ownSpring = sect == null ? "" : sect.getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Dwelling> spring : SPRINGS.entrySet()) {
            if (!spring.getKey().equals(ownSpring) && spring.getValue().covers(world, chunkX, chunkZ)) {
                return Result.ALREADY_HERE_OTHER;
            }
        }

        DwellingConfig config = Cultivation.getDwellingConfig().get();
        long now = System.currentTimeMillis();
        Dwelling abode = PERSONAL.get(ownerId);
        boolean moved = abode != null;
        if (moved) {
            accrue(abode, now);
        } else {
            abode = new Dwelling(ownerId, "", now, config.getUpkeepInitialFreeHours());
            PERSONAL.put(ownerId, abode);
        }
        abode.moveTo(world, chunkX, chunkZ, config.getDwellingRadiusChunks(), veinTier);
        abode.realmOrdinal = realmOrdinal;
        persist();
        return moved ? Result.MOVED : Result.CLAIMED;
    }

    @Nonnull
    public static synchronized Result abandon(@Nonnull UUID owner) {
        if (!isEnabled()) return Result.DISABLED;
        if (PERSONAL.remove(owner.toString()) == null) return Result.NOT_CLAIMED;
        persist();
        return Result.ABANDONED;
    }

    /** Drains the whole qi of the spring (a fraction stays); returns it, 0 when there is none. */
    public static synchronized float collect(@Nonnull Dwelling dwelling) {
        accrue(dwelling, System.currentTimeMillis());
        float qi = (float) Math.floor(dwelling.springQi);
        dwelling.springQi -= qi;
        persist();
        return qi;
    }

    /** Takes up to {@code qi} from the spring in whole qi, never more than it holds; returns what was taken. */
    public static synchronized float draw(@Nonnull Dwelling dwelling, float qi) {
        accrue(dwelling, System.currentTimeMillis());
        float taken = (float) Math.floor(Math.max(0.0F, Math.min(qi, dwelling.springQi)));
        dwelling.springQi -= taken;
        persist();
        return taken;
    }

    /**
     * Offers a stack as upkeep tribute. Returns the hours credited, 0 when the bank is already full
     * ({@code Upkeep-Max-Banked-Hours}), or a negative number when the item is not a tribute.
     */
    public static synchronized float deposit(@Nonnull Dwelling dwelling, @Nullable String itemId, int quantity) {
        float perItem = tributeHours(itemId);
        if (perItem <= 0.0F) return -1.0F;
        long now = System.currentTimeMillis();
        accrue(dwelling, now);
        float room = Cultivation.getDwellingConfig().get().getUpkeepMaxBankedHours() - getRemainingUpkeepHours(dwelling, now);
        if (room <= 0.0F) return 0.0F;
        float hours = Math.min(room, perItem * Math.max(0, quantity));
        if (dwelling.upkeepPaidUntilMillis < now) {
            // Unpaid time filled nothing; the spring resumes from now.
            dwelling.upkeepPaidUntilMillis = now;
            dwelling.lastAccrualMillis = now;
        }
        dwelling.upkeepPaidUntilMillis += (long) (hours * MILLIS_PER_HOUR);
        persist();
        return hours;
    }

    /** {@code Spring-Pool-Base-Cap} plus {@code Spring-Pool-Cap-Per-Realm} per realm of its cultivator. */
    public static float getPoolCap(@Nonnull Dwelling dwelling) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        return config.getSpringPoolBaseCap() + config.getSpringPoolCapPerRealm() * Math.max(0, dwelling.realmOrdinal);
    }

    /** {@code Spring-Qi-Per-Hour}, times the rich or dragon vein multiplier of its vein tier. */
    public static float getRatePerHour(@Nonnull Dwelling dwelling) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        float multiplier = dwelling.veinTier >= 2 ? config.getSpringDragonVeinMultiplier()
                : dwelling.veinTier == 1 ? config.getSpringRichVeinMultiplier() : 1.0F;
        return config.getSpringQiPerHour() * multiplier;
    }

    /** Whether the upkeep is paid beyond {@code now} (always, with upkeep off). */
    public static boolean isSustained(@Nonnull Dwelling dwelling, long now) {
        return !Cultivation.getDwellingConfig().get().isUpkeepEnabled() || dwelling.upkeepPaidUntilMillis > now;
    }

    public static float getRemainingUpkeepHours(@Nonnull Dwelling dwelling, long now) {
        return Math.max(0L, dwelling.upkeepPaidUntilMillis - now) / MILLIS_PER_HOUR;
    }

    /** Hours left before an unpaid dwelling is lost. */
    public static float getRemainingGraceHours(@Nonnull Dwelling dwelling, long now) {
        long graceMillis = (long) (Cultivation.getDwellingConfig().get().getUpkeepGraceHours() * MILLIS_PER_HOUR);
        return Math.max(0L, dwelling.upkeepPaidUntilMillis + graceMillis - now) / MILLIS_PER_HOUR;
    }

    /** Lays a fresh spring for the sect's hall, replacing any it had. */
    public static synchronized void placeSectSpring(@Nonnull String sectName, @Nonnull String world,
                                                    int chunkX, int chunkZ, int veinTier) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        Dwelling spring = new Dwelling("", sectName, System.currentTimeMillis(), config.getUpkeepInitialFreeHours());
        spring.moveTo(world, chunkX, chunkZ, config.getDwellingRadiusChunks(), veinTier);
        SPRINGS.put(sectName.toLowerCase(Locale.ROOT), spring);
        persist();
    }

    /** Removes the spring of a sect that lost its hall or was disbanded. */
    public static synchronized void removeSectSpring(@Nonnull String sectName) {
        if (SPRINGS.remove(sectName.toLowerCase(Locale.ROOT)) != null) persist();
    }

    /** Fills the spring for the time since it last filled; only paid-up time counts while upkeep is on. */
    private static void accrue(Dwelling dwelling, long now) {
        long end = Cultivation.getDwellingConfig().get().isUpkeepEnabled()
                ? Math.min(now, dwelling.upkeepPaidUntilMillis) : now;
        if (end > dwelling.lastAccrualMillis) {
            float cap = getPoolCap(dwelling);
            if (dwelling.springQi < cap) {
                float gained = getRatePerHour(dwelling) * (end - dwelling.lastAccrualMillis) / MILLIS_PER_HOUR;
                dwelling.springQi = Math.min(cap, dwelling.springQi + gained);
            }
            dwelling.lastAccrualMillis = end;
        }
    }

    /** Upkeep hours one item of the tribute buys; 0 for anything else. */
    private static float tributeHours(@Nullable String itemId) {
        if (itemId == null) return 0.0F;
        return switch (itemId) {
            case "Cultivation_SpiritStone" -> 1.0F;
            case "Cultivation_SpiritCore" -> 2.0F;
            case "Cultivation_ProfoundCore" -> 6.0F;
            case "Cultivation_DivineCore" -> 24.0F;
            default -> 0.0F;
        };
    }

    private static void persist() {
        if (dataFile == null) return;
        List<Dwelling> all = new ArrayList<>(PERSONAL.values());
        all.addAll(SPRINGS.values());
        dataFile.get().setDwellings(all.toArray(Dwelling[]::new));
        dataFile.save();
    }
}
