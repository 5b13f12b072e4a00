package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * One siege on a sect hall: who attacks whom, where, until when, and how long the attackers have held
 * the hall. The window ends at an absolute time, so downtime counts against it.
 */
public final class Siege {

    public static final BuilderCodec<Siege> CODEC = BuilderCodec.builder(Siege.class, Siege::new)
            .append(new KeyedCodec<>("AttackerSect", Codec.STRING), (s, v) -> s.attackerSect = v, s -> s.attackerSect).add()
            .append(new KeyedCodec<>("DefenderSect", Codec.STRING), (s, v) -> s.defenderSect = v, s -> s.defenderSect).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (s, v) -> s.world = v, s -> s.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER), (s, v) -> s.chunkX = v, s -> s.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER), (s, v) -> s.chunkZ = v, s -> s.chunkZ).add()
            .append(new KeyedCodec<>("WindowEndMillis", Codec.LONG), (s, v) -> s.windowEndMillis = v, s -> s.windowEndMillis).add()
            .append(new KeyedCodec<>("HoldSeconds", Codec.FLOAT), (s, v) -> s.savedHoldSeconds = v, s -> s.savedHoldSeconds).add()
            .build();

    private String attackerSect = "";
    private String defenderSect = "";
    private String world = "";
    private int chunkX;
    private int chunkZ;
    private long windowEndMillis;
    /** Hold time as last snapshotted for saving. */
    private float savedHoldSeconds;

    // Live state.
    private float holdSeconds;
    private long lastAccrualMillis;
    private long lastDefenderMillis;

    public Siege() {
    }

    public Siege(@Nonnull String attackerSect, @Nonnull String defenderSect, @Nonnull String world,
                 int chunkX, int chunkZ, long windowMillis) {
        long now = System.currentTimeMillis();
        this.attackerSect = attackerSect;
        this.defenderSect = defenderSect;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.windowEndMillis = now + Math.max(0L, windowMillis);
        this.lastAccrualMillis = now;
    }

    public String getAttackerSect() {
        return attackerSect;
    }

    public String getDefenderSect() {
        return defenderSect;
    }

    /** Brings the saved hold time back and restarts the clocks, so downtime is neither held nor contested. */
    public void restoreAfterLoad() {
        holdSeconds = savedHoldSeconds;
        lastAccrualMillis = System.currentTimeMillis();
        lastDefenderMillis = 0L;
    }

    /** Copies the live hold time into the saved field. */
    public void snapshotForSave() {
        savedHoldSeconds = holdSeconds;
    }

    public long getWindowRemainingMillis() {
        return Math.max(0L, windowEndMillis - System.currentTimeMillis());
    }

    public boolean hasLapsed() {
        return getWindowRemainingMillis() <= 0L;
    }

    public boolean isAtChunk(@Nonnull String world, int chunkX, int chunkZ) {
        return this.chunkX == chunkX && this.chunkZ == chunkZ && this.world.equals(world);
    }

    /** Follows the defender's hall to another chunk; the hold starts again there. */
    public void moveTo(@Nonnull String world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.holdSeconds = 0.0F;
    }

    /** True while a defender was seen on the hall within the last {@code graceMillis}. */
    public boolean isContested(long graceMillis) {
        return lastDefenderMillis > 0L && System.currentTimeMillis() - lastDefenderMillis <= graceMillis;
    }

    public long getLastAccrualMillis() {
        return lastAccrualMillis;
    }

    public void setLastAccrualMillis(long lastAccrualMillis) {
        this.lastAccrualMillis = lastAccrualMillis;
    }

    public void addHoldSeconds(float seconds) {
        holdSeconds += Math.max(0.0F, seconds);
    }

    public float getHoldSeconds() {
        return holdSeconds;
    }

    public void setLastDefenderMillis(long lastDefenderMillis) {
        this.lastDefenderMillis = lastDefenderMillis;
    }
}
