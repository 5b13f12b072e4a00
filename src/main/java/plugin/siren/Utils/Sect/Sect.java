/*
 * Holds one sect's saved state: roster, roles, hall location, join settings, motto, banner,
 * inscribed technique, dao, progression and buildings. CODEC persists it all as flat values. The
 * UUID sets are stored as comma-joined strings and buildings as semicolon-joined encoded entries.
 * Join policy and dao are kept as enum names and parsed back only when read. Players are held as
 * UUID strings, so every UUID-taking method compares against uuid.toString().
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

public class Sect {

    /**
     * Sentinel tier meaning no hall; a fresh Sect starts with it, and hasHall treats it as absent.
     */
    public static final int NO_HALL_TIER = -1;

    public static enum JoinPolicy {
        INVITE,
        REQUEST,
        OPEN;

        /**
         * Matching trims and ignores case, so " open " gives OPEN; null or unknown names fall back
         * to INVITE.
         */
        public static JoinPolicy fromName(@Nullable String name) {
            if (name != null) {
                for (JoinPolicy p : values()) {
                    if (p.name().equalsIgnoreCase(name.trim())) return p;
                }
            }
            return INVITE;
        }
    }

    /**
     * Decoding runs these setters on an instance from the no-arg constructor. The Members, Elders,
     * JoinRequests and Buildings setters clear their collection before refilling, so decoded data
     * replaces the defaults rather than merging with them.
     */
    public static final BuilderCodec<Sect> CODEC = BuilderCodec.builder(Sect.class, Sect::new)
            .append(new KeyedCodec<>("Name", Codec.STRING),
                    (sect, v) -> sect.name = v, sect -> sect.name).add()
            .append(new KeyedCodec<>("LeaderUuid", Codec.STRING),
                    (sect, v) -> sect.leaderUuid = v, sect -> sect.leaderUuid).add()
            .append(new KeyedCodec<>("Members", Codec.STRING),
                    (sect, v) -> sect.setMembersString(v), sect -> sect.getMembersString()).add()
            .append(new KeyedCodec<>("HallWorld", Codec.STRING),
                    (sect, v) -> sect.hallWorld = v, sect -> sect.hallWorld).add()
            .append(new KeyedCodec<>("HallChunkX", Codec.INTEGER),
                    (sect, v) -> sect.hallChunkX = v, sect -> sect.hallChunkX).add()
            .append(new KeyedCodec<>("HallChunkZ", Codec.INTEGER),
                    (sect, v) -> sect.hallChunkZ = v, sect -> sect.hallChunkZ).add()
            .append(new KeyedCodec<>("HallVeinTier", Codec.INTEGER),
                    (sect, v) -> sect.hallVeinTier = v, sect -> sect.hallVeinTier).add()
            .append(new KeyedCodec<>("Elders", Codec.STRING),
                    (sect, v) -> sect.setDelimited(sect.elderUuids, v), sect -> String.join(",", sect.elderUuids)).add()
            .append(new KeyedCodec<>("JoinPolicy", Codec.STRING),
                    (sect, v) -> sect.joinPolicy = v, sect -> sect.joinPolicy).add()
            .append(new KeyedCodec<>("Motto", Codec.STRING),
                    (sect, v) -> sect.motto = v, sect -> sect.motto).add()
            .append(new KeyedCodec<>("JoinRequests", Codec.STRING),
                    (sect, v) -> sect.setDelimited(sect.joinRequestUuids, v), sect -> String.join(",", sect.joinRequestUuids)).add()
            .append(new KeyedCodec<>("InscribedTechnique", Codec.STRING),
                    (sect, v) -> sect.inscribedTechnique = v, sect -> sect.inscribedTechnique).add()
            .append(new KeyedCodec<>("Banner", Codec.STRING),
                    (sect, v) -> sect.bannerId = v, sect -> sect.bannerId).add()
            .append(new KeyedCodec<>("Dao", Codec.STRING),
                    (sect, v) -> sect.dao = v, sect -> sect.dao).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (sect, v) -> sect.xp = v, sect -> sect.xp).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER),
                    (sect, v) -> sect.level = v, sect -> sect.level).add()
            .append(new KeyedCodec<>("Buildings", Codec.STRING),
                    (sect, v) -> sect.setBuildingsString(v), sect -> sect.getBuildingsString()).add()
            .build();

    private String name = "";

    private String leaderUuid = "";

    /**
     * LinkedHashSet keeps join order in the saved string and collapses repeated UUIDs.
     */
    private final Set<String> memberUuids = new LinkedHashSet<>();

    private String hallWorld = "";
    private int hallChunkX;
    private int hallChunkZ;
    /**
     * Stays NO_HALL_TIER until setHall runs, so a new sect has no hall.
     */
    private int hallVeinTier = NO_HALL_TIER;

    private final Set<String> elderUuids = new LinkedHashSet<>();

    /**
     * Stored as a name string so the codec writes plain text; getJoinPolicy turns unrecognised
     * saved values into INVITE.
     */
    private String joinPolicy = JoinPolicy.INVITE.name();

    private String motto = "";

    private final Set<String> joinRequestUuids = new LinkedHashSet<>();

    private String inscribedTechnique = "";

    private String bannerId = "";

    private String dao = "";

    private float xp;

    private int level;

    /**
     * Order is the insertion order, which getBuildingAt searches and the saved string keeps.
     */
    private final List<SectBuilding> buildings = new ArrayList<>();

    public Sect() {
    }

    /**
     * The leader is also added as the first member, so isMember is true for the founder.
     */
    public Sect(String name, UUID leader) {
        this.name = name;
        this.leaderUuid = leader.toString();
        this.memberUuids.add(leader.toString());
    }

    public String getName() {
        return name;
    }

    public String getLeaderUuid() {
        return leaderUuid;
    }

    public void setLeaderUuid(String leaderUuid) {
        this.leaderUuid = leaderUuid;
    }

    public boolean isLeader(UUID uuid) {
        return leaderUuid.equals(uuid.toString());
    }

    /**
     * Returns the live set, so changes by the caller change this sect and what gets saved; the
     * same holds for the elder and join-request getters.
     */
    public Set<String> getMemberUuids() {
        return memberUuids;
    }

    public boolean isMember(UUID uuid) {
        return memberUuids.contains(uuid.toString());
    }

    public void addMember(UUID uuid) {
        memberUuids.add(uuid.toString());
    }

    public void removeMember(UUID uuid) {
        memberUuids.remove(uuid.toString());
    }

    /**
     * Both checks must pass: a tier other than -1 and a non-empty world. setHall with tier -1 or
     * an empty world therefore reads as no hall.
     */
    public boolean hasHall() {
        return hallVeinTier != NO_HALL_TIER && !hallWorld.isEmpty();
    }

    public String getHallWorld() {
        return hallWorld;
    }

    public int getHallChunkX() {
        return hallChunkX;
    }

    public int getHallChunkZ() {
        return hallChunkZ;
    }

    public int getHallVeinTier() {
        return hallVeinTier;
    }

    public void setHall(String world, int chunkX, int chunkZ, int veinTier) {
        this.hallWorld = world;
        this.hallChunkX = chunkX;
        this.hallChunkZ = chunkZ;
        this.hallVeinTier = veinTier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isElder(UUID uuid) {
        return elderUuids.contains(uuid.toString());
    }

    /**
     * The leader can manage even without being listed as an elder.
     */
    public boolean canManage(UUID uuid) {
        return isLeader(uuid) || isElder(uuid);
    }

    public Set<String> getElderUuids() {
        return elderUuids;
    }

    public void addElder(UUID uuid) {
        elderUuids.add(uuid.toString());
    }

    public void removeElder(UUID uuid) {
        elderUuids.remove(uuid.toString());
    }

    public JoinPolicy getJoinPolicy() {
        return JoinPolicy.fromName(joinPolicy);
    }

    public void setJoinPolicy(JoinPolicy policy) {
        this.joinPolicy = policy.name();
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto == null ? "" : motto;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId == null ? "" : bannerId;
    }

    public String getInscribedTechnique() {
        return inscribedTechnique;
    }

    public void setInscribedTechnique(String techniqueId) {
        this.inscribedTechnique = techniqueId == null ? "" : techniqueId;
    }

    public boolean hasInscription() {
        return !inscribedTechnique.isEmpty();
    }

    public Set<String> getJoinRequestUuids() {
        return joinRequestUuids;
    }

    public boolean hasJoinRequest(UUID uuid) {
        return joinRequestUuids.contains(uuid.toString());
    }

    public void addJoinRequest(UUID uuid) {
        joinRequestUuids.add(uuid.toString());
    }

    public void removeJoinRequest(UUID uuid) {
        joinRequestUuids.remove(uuid.toString());
    }

    @Nullable
    public DaoElement getDao() {
        // A null or blank stored name yields null without calling DaoElement.fromName.
        return dao == null || dao.isBlank() ? null : DaoElement.fromName(dao);
    }

    public void setDao(@Nullable DaoElement element) {
        this.dao = element == null ? "" : element.name();
    }

    public boolean hasDao() {
        return getDao() != null;
    }

    public float getXp() {
        return xp;
    }

    public void addXp(float amount) {
        // Zero and negative amounts are ignored, so xp can only grow through this method;
        // addXp(-5) leaves it unchanged.
        if (amount > 0f) xp += amount;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Negative levels clamp to 0: setLevel(-3) stores 0.
        this.level = Math.max(0, level);
    }

    @Nonnull
    public List<SectBuilding> getBuildings() {
        return buildings;
    }

    @Nullable
    public SectBuilding getBuildingAt(@Nullable String world, int chunkX, int chunkZ) {
        // Returns the first match in list order; isAt compares the world ignoring case.
        for (SectBuilding b : buildings) if (b.isAt(world, chunkX, chunkZ)) return b;
        return null;
    }

    /**
     * Two buildings encode as "a;b", where each part is a colon-separated SectBuilding.encode
     * string.
     */
    private String getBuildingsString() {
        StringBuilder out = new StringBuilder();
        for (SectBuilding b : buildings) {
            if (out.length() > 0) out.append(';');
            out.append(b.encode());
        }
        return out.toString();
    }

    private void setBuildingsString(@Nullable String value) {
        buildings.clear();
        if (value == null || value.isBlank()) return;
        // Entries that SectBuilding.decode rejects are dropped silently rather than failing the
        // whole load.
        for (String s : value.split(";")) {
            SectBuilding b = SectBuilding.decode(s);
            if (b != null) buildings.add(b);
        }
    }

    private String getMembersString() {
        return String.join(",", memberUuids);
    }

    private void setMembersString(@Nullable String value) {
        setDelimited(memberUuids, value);
    }

    /**
     * Shared parser for the comma-joined sets: " a, ,b " fills the target with {a, b}, since
     * pieces are trimmed and blanks skipped; null or blank input leaves it empty.
     */
    private void setDelimited(Set<String> target, @Nullable String value) {
        target.clear();
        if (value == null || value.isBlank()) return;
        for (String s : value.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) target.add(trimmed);
        }
    }
}
