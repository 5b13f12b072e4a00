/*
 * Holds one leaderboard row: a player's id, name, realm and stage ordinals, qi, level and title
 * id. CODEC maps each of the seven fields to a keyed value, so entries can be encoded and decoded
 * through the Hytale codec system. Only the getters expose the values, so a built entry cannot be
 * changed from outside.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LeaderboardEntry {
    /**
     * Each key matches the field name it fills. Decoding creates an entry through the no-arg
     * constructor, then writes each field through its setter lambda.
     */
    public static final BuilderCodec<LeaderboardEntry> CODEC = BuilderCodec.<LeaderboardEntry>builder(LeaderboardEntry.class, LeaderboardEntry::new)
            .<String>append(new KeyedCodec<>("Uuid", Codec.STRING), (e, v) -> e.Uuid = v, e -> e.Uuid)
            .add()
            .<String>append(new KeyedCodec<>("Username", Codec.STRING), (e, v) -> e.Username = v, e -> e.Username)
            .add()
            .<Integer>append(new KeyedCodec<>("RealmOrdinal", Codec.INTEGER), (e, v) -> e.RealmOrdinal = v, e -> e.RealmOrdinal)
            .add()
            .<Integer>append(new KeyedCodec<>("StageOrdinal", Codec.INTEGER), (e, v) -> e.StageOrdinal = v, e -> e.StageOrdinal)
            .add()
            .<Float>append(new KeyedCodec<>("Qi", Codec.FLOAT), (e, v) -> e.Qi = v, e -> e.Qi)
            .add()
            .<Integer>append(new KeyedCodec<>("Level", Codec.INTEGER), (e, v) -> e.Level = v, e -> e.Level)
            .add()
            .<String>append(new KeyedCodec<>("TitleId", Codec.STRING), (e, v) -> e.TitleId = v, e -> e.TitleId)
            .add()
            .build();

    /**
     * The string fields start out empty, so an entry built by the no-arg constructor holds no null
     * strings.
     */
    private String Uuid = "";
    private String Username = "";
    private int RealmOrdinal;
    private int StageOrdinal;
    private float Qi;
    private int Level;
    private String TitleId = "";

    /**
     * CODEC needs this constructor to create instances.
     */
    public LeaderboardEntry() {
    }

    public LeaderboardEntry(String uuid, String username, int realmOrdinal, int stageOrdinal, float qi, int level, String titleId) {
        this.Uuid = uuid;
        this.Username = username;
        this.RealmOrdinal = realmOrdinal;
        this.StageOrdinal = stageOrdinal;
        this.Qi = qi;
        this.Level = level;
        // Only titleId is turned from null into an empty string; uuid and username are stored
        // exactly as passed in.
        this.TitleId = titleId == null ? "" : titleId;
    }

    public String getUuid() {
        return Uuid;
    }

    public String getUsername() {
        return Username;
    }

    public int getRealmOrdinal() {
        return RealmOrdinal;
    }

    public int getStageOrdinal() {
        return StageOrdinal;
    }

    public float getQi() {
        return Qi;
    }

    public int getLevel() {
        return Level;
    }

    public String getTitleId() {
        return TitleId;
    }
}
