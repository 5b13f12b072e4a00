/*
 * One sect building fixed to a chunk in a world, with a type id and a mutable dao-active flag.
 * encode and decode convert it to and from a colon-separated string, which Sect joins with
 * semicolons for saving.
 */
package plugin.siren.Utils.Sect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SectBuilding {

    private final String typeId;
    private final String world;
    private final int chunkX;
    private final int chunkZ;

    /**
     * The only mutable field; location and type are fixed at construction.
     */
    private boolean daoActive;

    public SectBuilding(@Nonnull String typeId, @Nonnull String world,
                        int chunkX, int chunkZ, boolean daoActive) {
        this.typeId = typeId;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.daoActive = daoActive;
    }

    public String getTypeId() { return typeId; }

    public String getWorld() { return world; }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }

    public boolean isDaoActive() { return daoActive; }

    public void setDaoActive(boolean daoActive) { this.daoActive = daoActive; }

    /**
     * A null world is treated as the empty string, and world names match regardless of case.
     */
    public boolean isAt(@Nullable String world, int chunkX, int chunkZ) {
        return this.chunkX == chunkX && this.chunkZ == chunkZ
                && this.world.equalsIgnoreCase(world == null ? "" : world);
    }

    @Nonnull
    public String encode() {
        // Type forge in world overworld at chunk 3,-2 with dao active encodes as
        // "forge:overworld:3:-2:1". typeId and world must not contain ':' for decode to split them
        // back correctly.
        return typeId + ':' + world + ':' + chunkX + ':' + chunkZ + ':' + (daoActive ? '1' : '0');
    }

    @Nullable
    public static SectBuilding decode(@Nullable String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        String[] parts = encoded.split(":");
        // At least five fields are needed and any extra ones are ignored. Any flag other than "0"
        // counts as active, and a non-numeric chunk value makes decode return null.
        if (parts.length < 5 || parts[0].isBlank()) return null;
        try {
            return new SectBuilding(parts[0].trim(), parts[1].trim(),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    !"0".equals(parts[4].trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
