/*
 * Holds the persisted leaderboard rows as one array, which the codec reads and writes under the
 * key "Entries"; a missing or null array loads as an empty one, so loading never leaves the rows
 * null.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/** The persisted leaderboard rows, one per recorded player ({@link CultivationLeaderboard}). */
public class LeaderboardData {

    public static final BuilderCodec<LeaderboardData> CODEC = BuilderCodec.builder(LeaderboardData.class, LeaderboardData::new)
            .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(LeaderboardEntry.CODEC, LeaderboardEntry[]::new), false),
                    (data, value) -> data.entries = value == null ? new LeaderboardEntry[0] : value,
                    data -> data.entries).add()
            .build();

    private LeaderboardEntry[] entries = new LeaderboardEntry[0];

    @Nonnull
    public LeaderboardEntry[] getEntries() {
        // Hands out the stored array itself, not a copy, so changes to its elements change what is
        // saved.
        return entries;
    }

    public void setEntries(@Nonnull LeaderboardEntry[] entries) {
        // Keeps the caller's array as is, without copying it.
        this.entries = entries;
    }
}
