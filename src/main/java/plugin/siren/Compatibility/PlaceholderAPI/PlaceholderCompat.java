/*
 * Exposes cultivation data to PlaceholderAPI through one expansion registered under the
 * cultivation identifier. register builds a CultivationExpansion and returns PlaceholderAPI's
 * answer. onPlaceholderRequest lowercases the key and answers version even without a player.
 * Otherwise it reads the player's leaderboard entry for realm, stage, level and qi, and calls
 * helpers for rank, sect, partner and duel data. Missing data gives an empty string, while an
 * unknown key gives null.
 */
package plugin.siren.Compatibility.PlaceholderAPI;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Bridge to PlaceholderAPI: registers the {@code cultivation} expansion. Every placeholder reads
 * in-memory state, so it also answers for offline players:
 * {@code %cultivation_realm%}, {@code _stage}, {@code _level}, {@code _qi}, {@code _rank} (leaderboard
 * position), {@code _sect}, {@code _sect_level}, {@code _partner}, {@code _duel_opponent},
 * {@code _duel_wager} and {@code _version}.
 */
public final class PlaceholderCompat {

    public static final String PLUGIN_ID = "HelpChat:PlaceholderAPI";
    private static final String IDENTIFIER = "cultivation";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PlaceholderCompat() {
    }

    /** Registers the expansion; false when PlaceholderAPI refused it. */
    public static boolean register() {
        return new CultivationExpansion().register();
    }

    private static final class CultivationExpansion extends PlaceholderExpansion {

        @Override
        public String getIdentifier() {
            return IDENTIFIER;
        }

        @Override
        public String getAuthor() {
            return "Siren";
        }

        @Override
        public String getVersion() {
            return Cultivation.getVersion();
        }

        @Override
        public boolean persist() {
            // Returning true from persist asks PlaceholderAPI to keep the expansion registered
            // across its reloads.
            return true;
        }

        @Nullable
        @Override
        public String onPlaceholderRequest(@Nullable PlayerRef player, @Nonnull String params) {
            // Keys are matched case-insensitively under Locale.ROOT, so SECT_LEVEL resolves like
            // sect_level whatever the server locale is.
            String key = params.toLowerCase(Locale.ROOT);
            if (key.equals("version")) return Cultivation.getVersion();
            // Every key except version needs a player; without one the result is null, the same
            // answer as an unknown key.
            if (player == null) return null;
            UUID uuid = player.getUuid();
            // The entry is looked up once per request, even for keys such as sect or partner that
            // never read it.
            CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
            return switch (key) {
                case "realm" -> entry == null ? "" : CultivationLeaderboard.rankLabelOf(entry).toPlainString();
                case "stage" -> entry == null ? "" : CultivationLeaderboard.subRankLabelOf(entry).toPlainString();
                case "level" -> entry == null ? "" : String.valueOf(entry.level());
                // Qi is rounded to the nearest whole number, e.g. 12.5 becomes 13.
                case "qi" -> entry == null ? "" : String.valueOf(Math.round(entry.qi()));
                case "rank" -> rankOf(uuid);
                // Two keys share one helper, and the boolean picks the level over the name.
                case "sect", "sect_level" -> sect(uuid, key.equals("sect_level"));
                case "partner" -> partnerOf(uuid);
                case "duel_opponent", "duel_wager" -> duel(uuid, key.equals("duel_wager"));
                default -> null;
            };
        }

        private static String rankOf(@Nonnull UUID uuid) {
            // Requests the whole ranked list, using Integer.MAX_VALUE as the limit, and scans it
            // for the player. The position is 1-based, so the first entry answers 1, and a player
            // absent from the list gets an empty string.
            List<CultivationLeaderboard.Entry> ranked = CultivationLeaderboard.top(Integer.MAX_VALUE);
            for (int i = 0; i < ranked.size(); i++) {
                if (ranked.get(i).uuid().equals(uuid)) return String.valueOf(i + 1);
            }
            return "";
        }

        private static String sect(@Nonnull UUID uuid, boolean level) {
            Sect sect = SectManager.getSectOf(uuid);
            if (sect == null) return "";
            return level ? String.valueOf(sect.getLevel()) : sect.getName();
        }

        private static String partnerOf(@Nonnull UUID uuid) {
            // The partner lookup runs only when Cultivation.ifMarriage() is true; otherwise, or
            // when no name comes back, the result is empty.
            String name = Cultivation.ifMarriage() ? MarriageCompat.getPartnerName(uuid) : null;
            return name == null ? "" : name;
        }

        private static String duel(@Nonnull UUID uuid, boolean wager) {
            DuelManager.Duel duel = DuelManager.getDuel(uuid);
            if (duel == null) return "";
            if (wager) return String.valueOf(duel.wager());
            // An online opponent is named from the live player in Universe. An offline one falls
            // back to the username in its leaderboard entry, or to an empty string when there is
            // no entry.
            PlayerRef opponent = Universe.get().getPlayer(duel.opponent());
            if (opponent != null) return opponent.getUsername();
            CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(duel.opponent());
            return entry == null ? "" : entry.username();
        }
    }
}
