package plugin.siren.Utils.Sect;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.War.WarManager;

/**
 * The live sects: membership and invites, the hall and buildings, banner, Dao, inscription, and sect
 * experience from members' progress. The same {@link Sect} instances are handed out while the server
 * runs; every change is saved to the sects data file at once, and the hall snapshot read by the
 * beacons and map markers is kept current.
 */
public final class SectManager {

    /** Sect experience for a member's stage advancement, and for a realm breakthrough. */
    private static final float ADVANCEMENT_XP = 10.0F;
    private static final float BREAKTHROUGH_XP = 50.0F;

    /** Total experience for level {@code n} is {@code LEVEL_XP_STEP * n * n}. */
    private static final float LEVEL_XP_STEP = 50.0F;

    private static final int NAME_MIN_LENGTH = 3;
    private static final int NAME_MAX_LENGTH = 24;

    public enum Result {
        SUCCESS,
        DISABLED,
        ALREADY_IN_SECT,
        NOT_IN_SECT,
        NOT_LEADER,
        NAME_TAKEN,
        NAME_INVALID,
        NO_SUCH_SECT,
        NOT_INVITED,
        SECT_FULL,
        NOT_MANAGER,
        TARGET_NOT_IN_SECT,
        TARGET_IS_LEADER,
        TARGET_OUTRANKS_YOU,
        JOIN_CLOSED,
        ALREADY_REQUESTED,
        NO_SUCH_REQUEST,
        VEIN_TOO_WEAK,
        CHUNK_ALREADY_CLAIMED,
        LEADER_MUST_DISBAND,
        NO_HALL,
        UNKNOWN_BUILDING,
        SECT_LEVEL_TOO_LOW,
        BUILDING_LIMIT,
        NO_BUILDING_HERE,
        NOT_A_TECHNIQUE_MANUAL,
        INSCRIPTION_DISABLED,
        BLOCKED
    }

    /** lowercase sect name -> sect. */
    private static final Map<String, Sect> BY_NAME = new ConcurrentHashMap<>();

    /** member -> sect. */
    private static final Map<UUID, Sect> BY_MEMBER = new ConcurrentHashMap<>();

    /** invited player -> (lowercase sect name -> invite expiry epoch millis). Not saved. */
    private static final Map<UUID, Map<String, Long>> INVITES = new ConcurrentHashMap<>();

    private static Config<SectsData> dataFile;

    private SectManager() {
    }

    /** Loads the saved sects and publishes their halls. */
    public static synchronized void init(@Nonnull Config<SectsData> file) {
        dataFile = file;
        BY_NAME.clear();
        BY_MEMBER.clear();
        INVITES.clear();
        for (Sect sect : file.get().getSects()) {
            if (sect == null || sect.getName().isBlank()) continue;
            BY_NAME.put(key(sect.getName()), sect);
            for (String member : sect.getMemberUuids()) {
                UUID uuid = parse(member);
                if (uuid != null) BY_MEMBER.put(uuid, sect);
            }
            if (sect.hasHall()) publishHall(sect);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d sect(s).", BY_NAME.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getSectConfig().get().isSectsEnabled();
    }

    @Nullable
    public static Sect getSectOf(@Nonnull UUID player) {
        return BY_MEMBER.get(player);
    }

    /** The sect of that name, ignoring case and surrounding spaces. */
    @Nullable
    public static Sect getByName(@Nullable String name) {
        return name == null ? null : BY_NAME.get(key(name));
    }

    // ---- Membership -------------------------------------------------------

    public static synchronized Result create(@Nonnull UUID leader, @Nonnull String name) {
        if (!isEnabled()) return Result.DISABLED;
        if (getSectOf(leader) != null) return Result.ALREADY_IN_SECT;
        String trimmed = name.trim();
        if (!isValidName(trimmed)) return Result.NAME_INVALID;
        if (BY_NAME.containsKey(key(trimmed))) return Result.NAME_TAKEN;

        Sect sect = new Sect(trimmed, leader);
        BY_NAME.put(key(trimmed), sect);
        BY_MEMBER.put(leader, sect);
        INVITES.remove(leader);
        persist();
        SectEvents.fireSectCreate(new SectEvents.SectCreateEvent(leader, sect));
        return Result.SUCCESS;
    }

    /** Invites a player into the inviter's sect for {@code Sect-Invite-Expiry-Seconds}. */
    public static synchronized Result invite(@Nonnull UUID inviter, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(inviter);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(inviter)) return Result.NOT_MANAGER;
        if (getSectOf(target) != null) return Result.ALREADY_IN_SECT;
        if (isFull(sect)) return Result.SECT_FULL;
        long expiry = System.currentTimeMillis()
                + Cultivation.getSectConfig().get().getSectInviteExpirySeconds() * 1000L;
        INVITES.computeIfAbsent(target, k -> new ConcurrentHashMap<>()).put(key(sect.getName()), expiry);
        return Result.SUCCESS;
    }

    /** Joins a sect the player holds a live invite from. */
    public static synchronized Result join(@Nonnull UUID player, @Nonnull String sectName) {
        if (!isEnabled()) return Result.DISABLED;
        if (getSectOf(player) != null) return Result.ALREADY_IN_SECT;
        Sect sect = getByName(sectName);
        if (sect == null) return Result.NO_SUCH_SECT;
        Map<String, Long> invites = INVITES.get(player);
        Long expiry = invites == null ? null : invites.get(key(sect.getName()));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            if (invites != null) invites.remove(key(sect.getName()));
            return Result.NOT_INVITED;
        }
        if (isFull(sect)) return Result.SECT_FULL;

        INVITES.remove(player);
        sect.addMember(player);
        BY_MEMBER.put(player, sect);
        persist();
        SectEvents.fireSectJoin(new SectEvents.SectJoinEvent(player, sect));
        return Result.SUCCESS;
    }

    /** Leaves the sect; a leader must disband instead. */
    public static synchronized Result leave(@Nonnull UUID player) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(player);
        if (sect == null) return Result.NOT_IN_SECT;
        if (sect.isLeader(player)) return Result.LEADER_MUST_DISBAND;
        removeMember(sect, player);
        SectEvents.fireSectLeave(new SectEvents.SectLeaveEvent(player, sect, SectEvents.LeaveReason.LEFT));
        return Result.SUCCESS;
    }

    /** A leader or elder removes a member; an elder cannot remove the leader or another elder. */
    public static synchronized Result kick(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (!sect.isMember(target)) return Result.TARGET_NOT_IN_SECT;
        if (sect.isLeader(target)) return Result.TARGET_IS_LEADER;
        if (!sect.isLeader(actor) && sect.isElder(target)) return Result.TARGET_OUTRANKS_YOU;
        removeMember(sect, target);
        SectEvents.fireSectLeave(new SectEvents.SectLeaveEvent(target, sect, SectEvents.LeaveReason.KICKED));
        return Result.SUCCESS;
    }

    /** The leader dissolves the sect; its hall, hall spring, pending invites and sieges go with it. */
    public static synchronized Result disband(@Nonnull UUID player) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(player);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(player)) return Result.NOT_LEADER;

        SectEvents.fireSectDisband(new SectEvents.SectDisbandEvent(sect));
        BY_NAME.remove(key(sect.getName()));
        BY_MEMBER.values().removeIf(s -> s == sect);
        for (Map<String, Long> invites : INVITES.values()) invites.remove(key(sect.getName()));
        SectHallSnapshot.forget(sect);
        DwellingManager.removeSectSpring(sect.getName());
        FormationManager.forgetSect(sect.getName());
        WarManager.endSieges(sect);
        persist();
        return Result.SUCCESS;
    }

    // ---- Experience ---------------------------------------------------------

    /** Adds sect experience for a member's advancement or breakthrough; returns the levels gained. */
    public static synchronized int addMemberProgressXp(@Nonnull UUID player, boolean breakthrough) {
        Sect sect = getSectOf(player);
        if (sect == null) return 0;
        int before = sect.getLevel();
        sect.addXp(breakthrough ? BREAKTHROUGH_XP : ADVANCEMENT_XP);
        int after = Math.max(before, (int) Math.floor(Math.sqrt(sect.getXp() / LEVEL_XP_STEP)));
        sect.setLevel(after);
        persist();
        return after - before;
    }

    // ---- Hall ---------------------------------------------------------------

    /**
     * The leader claims the chunk as the sect hall (moving it if the sect had one). The chunk's spirit vein
     * must reach {@code Sect-Hall-Min-Vein-Tier}; the chunk must not already be its hall, nor hold another sect's
     * hall or building.
     */
    public static synchronized Result claimHall(@Nonnull UUID player, @Nonnull World world, int chunkX, int chunkZ) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(player);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(player)) return Result.NOT_LEADER;

        long index = ChunkUtil.indexChunk(chunkX, chunkZ);
        int tier = SpiritVeinManager.read(world.getChunkStore().getStore(), world.getChunkStore().getChunkReference(index),
                index, world.getWorldConfig().getSeed(), System.currentTimeMillis()).tier();
        if (tier < Cultivation.getSectConfig().get().getSectHallMinVeinTier()) return Result.VEIN_TOO_WEAK;
        boolean sameHall = sect.hasHall() && sect.getHallWorld().equals(world.getName())
                && sect.getHallChunkX() == chunkX && sect.getHallChunkZ() == chunkZ;
        if (sameHall || isHeldByOther(sect, world.getName(), chunkX, chunkZ)) return Result.CHUNK_ALREADY_CLAIMED;

        sect.setHall(world.getName(), chunkX, chunkZ, tier);
        WarManager.onHallMoved(sect);
        publishHall(sect);
        DwellingManager.placeSectSpring(sect.getName(), world.getName(), chunkX, chunkZ, tier);
        persist();
        return Result.SUCCESS;
    }

    /** A won siege: the attacker takes the defender's hall, the defender is left without one. */
    public static synchronized void captureHall(@Nonnull Sect attacker, @Nonnull Sect defender) {
        if (!defender.hasHall()) return;
        attacker.setHall(defender.getHallWorld(), defender.getHallChunkX(), defender.getHallChunkZ(), defender.getHallVeinTier());
        defender.setHall("", 0, 0, Sect.NO_HALL_TIER);
        SectHallSnapshot.forget(defender);
        publishHall(attacker);
        DwellingManager.removeSectSpring(defender.getName());
        DwellingManager.placeSectSpring(attacker.getName(), attacker.getHallWorld(),
                attacker.getHallChunkX(), attacker.getHallChunkZ(), attacker.getHallVeinTier());
        persist();
    }

    /** Meditation qi bonus, in percent, of the player's sect hall: rich or dragon vein; 0 without one. */
    public static float getQiBonusPercent(@Nonnull UUID player) {
        Sect sect = getSectOf(player);
        if (sect == null || !sect.hasHall()) return 0.0F;
        SectConfig config = Cultivation.getSectConfig().get();
        int tier = sect.getHallVeinTier();
        return tier >= 2 ? config.getSectQiBonusPercentDragonHall()
                : tier == 1 ? config.getSectQiBonusPercentRichHall() : 0.0F;
    }

    // ---- Banner, Dao, inscription --------------------------------------------

    /** The leader sets the banner ({@code ""} clears it). */
    public static synchronized Result setBanner(@Nonnull UUID player, @Nonnull String bannerId) {
        Sect sect = getSectOf(player);
        Result refusal = refusal(player, sect);
        if (refusal != null) return refusal;
        sect.setBannerId(bannerId);
        SectHallSnapshot.republishBanner(sect);
        persist();
        return Result.SUCCESS;
    }

    /** The leader sets the sect's Dao element ({@code null} clears it). */
    public static synchronized Result setDao(@Nonnull UUID player, @Nullable DaoElement element) {
        Sect sect = getSectOf(player);
        Result refusal = refusal(player, sect);
        if (refusal != null) return refusal;
        sect.setDao(element);
        persist();
        return Result.SUCCESS;
    }

    /** The leader inscribes a technique at the hall for the members ({@code ""} = none). */
    public static synchronized Result inscribe(@Nonnull UUID player, @Nonnull String techniqueId) {
        if (!Cultivation.getSectConfig().get().isSectInscriptionEnabled()) return Result.INSCRIPTION_DISABLED;
        Sect sect = getSectOf(player);
        Result refusal = refusal(player, sect);
        if (refusal != null) return refusal;
        if (!sect.hasHall()) return Result.NO_HALL;
        sect.setInscribedTechnique(techniqueId);
        persist();
        return Result.SUCCESS;
    }

    public static Result clearInscription(@Nonnull UUID player) {
        return inscribe(player, "");
    }

    /** The technique id inscribed for the player's sect, or {@code null}. */
    @Nullable
    public static String getTaughtTechnique(@Nonnull UUID player) {
        Sect sect = getSectOf(player);
        return sect == null || !sect.hasInscription() ? null : sect.getInscribedTechnique();
    }

    /** Sends the message to every online member. */
    public static void broadcast(@Nonnull Sect sect, @Nonnull Message message) {
        for (String member : sect.getMemberUuids()) {
            UUID uuid = parse(member);
            PlayerRef ref = uuid == null ? null : Universe.get().getPlayer(uuid);
            if (ref != null && ref.isValid()) ref.sendMessage(message);
        }
    }

    // ---- Ranking --------------------------------------------------------------

    /** Ranking score: sect experience, plus 25 per member, plus 100 for a hall and 100 more per vein tier of it. */
    public static int score(@Nonnull Sect sect) {
        int hall = sect.hasHall() ? 100 * (sect.getHallVeinTier() + 1) : 0;
        return Math.round(sect.getXp()) + 25 * sect.getMemberUuids().size() + hall;
    }

    /** At most {@code limit} sects, best score first. */
    @Nonnull
    public static List<Sect> topSects(int limit) {
        List<Sect> sects = new ArrayList<>(BY_NAME.values());
        sects.sort(Comparator.comparingInt(SectManager::score).reversed().thenComparing(Sect::getName));
        return sects.size() > limit ? new ArrayList<>(sects.subList(0, Math.max(0, limit))) : sects;
    }

    // ---- Buildings --------------------------------------------------------------

    /** A leader or elder claims the chunk for a building of the type. */
    public static synchronized Result claimBuilding(@Nonnull UUID player, @Nonnull String typeId,
                                                    @Nonnull String world, int chunkX, int chunkZ) {
        Sect sect = getSectOf(player);
        Result refusal = managerRefusal(player, sect);
        if (refusal != null) return refusal;
        SectBuildingType type = getBuildingType(typeId);
        if (type == null) return Result.UNKNOWN_BUILDING;
        if (sect.getLevel() < type.getRequiredSectLevel()) return Result.SECT_LEVEL_TOO_LOW;
        if (sect.getBuildings().size() >= getBuildingAllowance(sect)) return Result.BUILDING_LIMIT;
        if (sect.getBuildingAt(world, chunkX, chunkZ) != null || isHeldByOther(sect, world, chunkX, chunkZ)) {
            return Result.CHUNK_ALREADY_CLAIMED;
        }
        sect.getBuildings().add(new SectBuilding(type.getId(), world, chunkX, chunkZ, type.isDaoActiveByDefault()));
        persist();
        return Result.SUCCESS;
    }

    public static synchronized Result removeBuilding(@Nonnull UUID player, @Nonnull String world, int chunkX, int chunkZ) {
        Sect sect = getSectOf(player);
        Result refusal = managerRefusal(player, sect);
        if (refusal != null) return refusal;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) return Result.NO_BUILDING_HERE;
        sect.getBuildings().remove(building);
        persist();
        return Result.SUCCESS;
    }

    /** Flips the Dao of the building on the chunk. */
    public static synchronized Result toggleBuildingDao(@Nonnull UUID player, @Nonnull String world, int chunkX, int chunkZ) {
        Sect sect = getSectOf(player);
        Result refusal = managerRefusal(player, sect);
        if (refusal != null) return refusal;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) return Result.NO_BUILDING_HERE;
        building.setDaoActive(!building.isDaoActive());
        persist();
        return Result.SUCCESS;
    }

    /** One building per sect level. */
    public static int getBuildingAllowance(@Nonnull Sect sect) {
        return sect.getLevel();
    }

    @Nullable
    public static SectBuildingType getBuildingType(@Nonnull String typeId) {
        for (SectBuildingType type : Cultivation.getSectConfig().get().getSectBuildingTypes()) {
            if (type != null && type.getId().equalsIgnoreCase(typeId.trim())) return type;
        }
        return null;
    }

    // ---- Helpers -------------------------------------------------------------------

    private static boolean isFull(Sect sect) {
        return sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers();
    }

    private static void removeMember(Sect sect, UUID player) {
        sect.removeMember(player);
        sect.removeElder(player);
        BY_MEMBER.remove(player);
        persist();
    }

    /** Whether another sect has its hall or a building on the chunk. */
    private static boolean isHeldByOther(Sect sect, String world, int chunkX, int chunkZ) {
        for (Sect other : BY_NAME.values()) {
            if (other == sect) continue;
            if (other.hasHall() && other.getHallWorld().equals(world)
                    && other.getHallChunkX() == chunkX && other.getHallChunkZ() == chunkZ) return true;
            if (other.getBuildingAt(world, chunkX, chunkZ) != null) return true;
        }
        return false;
    }

    /** DISABLED, NOT_IN_SECT or NOT_LEADER, or {@code null} when the player leads the sect. */
    @Nullable
    private static Result refusal(UUID player, @Nullable Sect sect) {
        if (!isEnabled()) return Result.DISABLED;
        if (sect == null) return Result.NOT_IN_SECT;
        return sect.isLeader(player) ? null : Result.NOT_LEADER;
    }

    /** DISABLED, NOT_IN_SECT or NOT_MANAGER, or {@code null} when the player is the leader or an elder. */
    @Nullable
    private static Result managerRefusal(UUID player, @Nullable Sect sect) {
        if (!isEnabled()) return Result.DISABLED;
        if (sect == null) return Result.NOT_IN_SECT;
        return sect.canManage(player) ? null : Result.NOT_MANAGER;
    }

    private static void publishHall(Sect sect) {
        SectHallSnapshot.publish(sect, sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ(), sect.getHallVeinTier());
    }

    private static boolean isValidName(String name) {
        if (name.length() < NAME_MIN_LENGTH || name.length() > NAME_MAX_LENGTH) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '-' && c != '_' && c != '\'') return false;
        }
        return true;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static UUID parse(String uuid) {
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setSects(BY_NAME.values().toArray(Sect[]::new));
        dataFile.save();
    }
}
