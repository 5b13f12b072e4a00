/*
 * Holds the duel settings kept in a JSON config and maps them through CODEC. Each append ties one
 * key to a setter used when decoding and a getter used when encoding, and DuelConfig::new supplies
 * the starting object. After a load, ifConfigUpdate puts the name, a too-low version and the
 * description back to their built-in values, so only the switch and number entries stay as the
 * user wrote them. The getters hand the stored numbers out unchanged.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DuelConfig {

    /**
     * The key made of one space is a spacer: its getter always writes a single space, and whatever
     * is read for it goes into Space, which no getter returns.
     */
    public static final BuilderCodec<DuelConfig> CODEC = BuilderCodec.builder(DuelConfig.class, DuelConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Duels-Enabled", Codec.BOOLEAN), (o, v) -> o.DuelsEnabled = v, o -> o.DuelsEnabled).add()
            .append(new KeyedCodec<>("Duel-Overrides-World-Pvp", Codec.BOOLEAN), (o, v) -> o.DuelOverridesWorldPvp = v, o -> o.DuelOverridesWorldPvp).add()
            .append(new KeyedCodec<>("Duel-Max-Wager", Codec.INTEGER), (o, v) -> o.DuelMaxWager = v, o -> o.DuelMaxWager).add()
            .append(new KeyedCodec<>("Duel-Challenge-Expiry-Seconds", Codec.INTEGER), (o, v) -> o.DuelChallengeExpirySeconds = v, o -> o.DuelChallengeExpirySeconds).add()
            .append(new KeyedCodec<>("Duel-Max-Duration-Seconds", Codec.INTEGER), (o, v) -> o.DuelMaxDurationSeconds = v, o -> o.DuelMaxDurationSeconds).add()
            .append(new KeyedCodec<>("Description-Duels", Codec.STRING), (o, v) -> o.DuelsDesc = v, o -> o.DuelsDesc).add()
            .build();

    private String ConfigNameDefault = "Duel Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this makes ifConfigUpdate lift every older file to it on the next load; a file that
     * already carries a larger number keeps it.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DuelsEnabled = true;
    // Duellists may hurt each other even where the world's PvP is off.
    private boolean DuelOverridesWorldPvp = true;
    // Highest qi wager; 0 or less means no cap.
    private int DuelMaxWager = 1000;
    private int DuelChallengeExpirySeconds = 60;
    // A duel running longer than this is voided; 0 or less means no limit.
    private int DuelMaxDurationSeconds = 300;

    /**
     * The text names JSON keys such as Duel-Max-Wager rather than fields, so change it together
     * with CODEC; any edit made to it in the file is replaced by this default in ifConfigUpdate.
     */
    private String DuelsDescDefault =
            "Duels are consensual fights between two players: /cultivation duel challenge <player> [wager] sends a challenge that "
                    + "expires after Duel-Challenge-Expiry-Seconds, /cultivation duel accept <player> starts the fight and decline "
                    + "refuses it. A duel ends when one side is beaten (the blow that would bring them down leaves them standing) or "
                    + "yields with /cultivation duel yield; the loser then pays the qi wager, up to the qi they hold, to the winner. "
                    + "Duel-Max-Wager caps the wager (0 = no cap). A duel running past Duel-Max-Duration-Seconds, or one whose side goes "
                    + "offline, is voided with no payout (0 = no time limit). With Duel-Overrides-World-Pvp the two duellists can hurt "
                    + "each other even where the world's PvP is off.";
    private String DuelsDesc = DuelsDescDefault;

    private String Space = " ";

    public DuelConfig() {
    }

    // Resets name, version and description to their defaults; returns true if anything changed.
    public boolean ifConfigUpdate() {
        boolean hasUpdate = false;

        // Compared ignoring case, so a stored "duel config" counts as current and keeps its own
        // casing.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            hasUpdate = true;
            ConfigName = ConfigNameDefault;
        }

        // Only raises the version: a stored 0 becomes 1 and reports an update, while a stored 3 is
        // left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            hasUpdate = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!DuelsDesc.equalsIgnoreCase(DuelsDescDefault)) {
            hasUpdate = true;
            DuelsDesc = DuelsDescDefault;
        }

        return hasUpdate;
    }

    public boolean isDuelsEnabled() { return DuelsEnabled; }
    public void setDuelsEnabled(boolean value) { DuelsEnabled = value; }
    public boolean isDuelOverridesWorldPvp() { return DuelOverridesWorldPvp; }
    public void setDuelOverridesWorldPvp(boolean value) { DuelOverridesWorldPvp = value; }
    /**
     * These three come back raw with no clamping, so a negative number in the file reaches callers
     * as written.
     */
    public int getDuelMaxWager() { return DuelMaxWager; }
    public int getDuelChallengeExpirySeconds() { return DuelChallengeExpirySeconds; }
    public int getDuelMaxDurationSeconds() { return DuelMaxDurationSeconds; }
}
