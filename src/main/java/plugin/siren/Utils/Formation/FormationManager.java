package plugin.siren.Utils.Formation;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * The placed formations. A formation is controlled by its owner and by the members of the sect the owner
 * belonged to when placing it; everyone else is an outsider to it. Saved after every change.
 */
public final class FormationManager {

    /** Outcome of placing a formation. */
    public enum PlaceResult {
        PLACED,
        DISABLED,
        LIMIT,
        OCCUPIED
    }

    private static final List<Formation> FORMATIONS = new CopyOnWriteArrayList<>();

    private static Config<FormationsData> dataFile;

    private FormationManager() {
    }

    /** Loads the saved formations; entries whose type is no longer known are dropped. */
    public static synchronized void init(@Nonnull Config<FormationsData> file) {
        dataFile = file;
        FORMATIONS.clear();
        for (Formation formation : file.get().getFormations()) {
            if (formation != null && formation.getType() != null) FORMATIONS.add(formation);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d formation(s).", FORMATIONS.size());
        persist();
    }

    public static boolean isEnabled() {
        return Cultivation.getFormationConfig().get().isFormationsEnabled();
    }

    /** The player's own formations plus those of the named sect ({@code ""} = no sect). */
    @Nonnull
    public static List<Formation> getFormationsControlledBy(@Nonnull UUID player, @Nonnull String sectName) {
        List<Formation> out = new ArrayList<>();
        for (Formation formation : FORMATIONS) {
            if (controls(formation, player.toString(), sectName)) out.add(formation);
        }
        return out;
    }

    /** Whether a trapping formation covers the chunk and the player is an outsider to it. */
    public static boolean isTrappedIntruder(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        return coveredAgainst(FormationType.TRAPPING, world, chunkX, chunkZ, player);
    }

    /** Whether a warding formation covers the chunk and the player is an outsider to it. */
    public static boolean isWardedAgainst(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        return coveredAgainst(FormationType.WARDING, world, chunkX, chunkZ, player);
    }

    /**
     * Multiplier on the qi the player absorbs in the chunk: Qi-Gathering for its controllers (for everyone with
     * {@code Qi-Gathering-Benefits-Everyone}), times Warding's outsider multiplier for outsiders; 1 elsewhere.
     */
    public static float getQiMultiplier(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        if (!isEnabled()) return 1.0F;
        FormationConfig config = Cultivation.getFormationConfig().get();
        boolean gathering = false;
        boolean warded = false;
        String sectName = sectNameOf(player);
        for (Formation formation : FORMATIONS) {
            if (!formation.covers(world, chunkX, chunkZ)) continue;
            boolean controller = controls(formation, player.toString(), sectName);
            if (formation.getType() == FormationType.QI_GATHERING) {
                gathering |= controller || config.isQiGatheringBenefitsEveryone();
            } else if (formation.getType() == FormationType.WARDING) {
                warded |= !controller;
            }
        }
        return (gathering ? config.getQiGatheringRegenMultiplier() : 1.0F)
                * (warded ? config.getWardingOutsiderRegenMultiplier() : 1.0F);
    }

    /** A disbanded sect gives up its formations: they stay with their owners alone. */
    public static synchronized void forgetSect(@Nonnull String sectName) {
        for (Formation formation : FORMATIONS) {
            if (formation.getSectName().equalsIgnoreCase(sectName)) formation.clearSect();
        }
        persist();
    }

    /**
     * Lays a formation of the type centred on the chunk, owned by the player (and their sect). Refused when
     * formations are off, when the player already controls {@code Max-Formations-Per-Controller} formations,
     * or when a formation is already centred on that chunk.
     */
    @Nonnull
    public static synchronized PlaceResult place(@Nonnull UUID owner, @Nonnull FormationType type,
                                                 @Nonnull String world, int chunkX, int chunkZ) {
        FormationConfig config = Cultivation.getFormationConfig().get();
        if (!config.isFormationsEnabled()) return PlaceResult.DISABLED;
        String sectName = sectNameOf(owner);
        if (getFormationsControlledBy(owner, sectName).size() >= config.getMaxFormationsPerController()) {
            return PlaceResult.LIMIT;
        }
        for (Formation formation : FORMATIONS) {
            if (formation.getWorld().equals(world) && formation.getChunkX() == chunkX && formation.getChunkZ() == chunkZ) {
                return PlaceResult.OCCUPIED;
            }
        }
        int radius = switch (type) {
            case QI_GATHERING -> config.getQiGatheringRadiusChunks();
            case WARDING -> config.getWardingRadiusChunks();
            case TRAPPING -> config.getTrappingRadiusChunks();
        };
        FORMATIONS.add(new Formation(type, owner.toString(), sectName, world, chunkX, chunkZ, radius));
        persist();
        return PlaceResult.PLACED;
    }

    private static boolean coveredAgainst(FormationType type, String world, int chunkX, int chunkZ, UUID player) {
        String uuid = player.toString();
        String sectName = null;
        for (Formation formation : FORMATIONS) {
            if (formation.getType() != type || !formation.covers(world, chunkX, chunkZ)) continue;
            if (sectName == null) sectName = sectNameOf(player);
            if (!controls(formation, uuid, sectName)) return true;
        }
        return false;
    }

    private static boolean controls(Formation formation, String uuid, String sectName) {
        return uuid.equals(formation.getOwnerUuid())
                || (!sectName.isEmpty() && sectName.equalsIgnoreCase(formation.getSectName()));
    }

    private static String sectNameOf(UUID player) {
        Sect sect = SectManager.getSectOf(player);
        return sect == null ? "" : sect.getName();
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setFormations(FORMATIONS.toArray(Formation[]::new));
        dataFile.save();
    }
}
