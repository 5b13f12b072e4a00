package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * Shared plumbing for the {@code /cultivation profile} subcommand tree:
 * permission and test-profile gates, profile resolution, the list view,
 * and the one place that turns a {@link ProfileManager.Result} into a message.
 */
public final class ProfileMessages {

    /** Operator permission gating the {@code test} sub-tree. */
    public static final String TEST_PERMISSION = "cultivation.profile.test";

    /**
     * Static helpers only, so this class is never instantiated.
     */
    private ProfileMessages() {}

    // -------------------------------------------------------------------------
    // Gates
    // -------------------------------------------------------------------------

    /** Expire an elapsed test profile at the top of every command so a stale
     *  one self-clears before anything else reads state. */
    public static void expire(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef) {
        // Each command passes the current wall-clock time. Expiry is judged against the moment the
        // command runs.
        ProfileManager.expireTest(store, ref, playerRef, System.currentTimeMillis());
    }

    /** Whether the sender may manage their *test* profile. */
    public static boolean canTest(@Nonnull PlayerRef playerRef) {
        // Sends the denial message itself, so callers only need to return on false.
        if (playerRef.hasPermission(TEST_PERMISSION)) return true;
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testDenied"));
        return false;
    }

    /**
     * Gate for the test-mutating commands: requires operator permission and an
     * ACTIVE test profile. Returns the component to operate on, or null after
     * sending the matching message.
     */
    @Nullable
    public static CultivationProfilesComponent requireTestActive(@Nonnull Store<EntityStore> store,
                                                                 @Nonnull Ref<EntityStore> ref,
                                                                 @Nonnull PlayerRef playerRef) {
        // Permission is checked before the component is fetched, so a player without permission
        // only ever sees testDenied.
        if (!canTest(playerRef)) return null;
        CultivationProfilesComponent comp = ProfileManager.getOrCreate(store, ref);
        if (!comp.isTestActive()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.notTestProfile"));
            return null;
        }
        return comp;
    }

    // -------------------------------------------------------------------------
    // List view
    // -------------------------------------------------------------------------

    /**
     * Render the full bank: header, each profile numbered 1.., the active one
     * marked, its remaining test time and the summarised rank — then the hint
     * and usage lines.
     */
    public static void sendList(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef) {
        CultivationProfilesComponent comp = ProfileManager.getOrCreate(store, ref);
        List<CultivationProfilesComponent.Profile> profiles = comp.getProfiles();

        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.listHeader")
                .param("count", String.valueOf(profiles.size()))
                .param("max", String.valueOf(CultivationAPI.getMaxProfiles())));

        // Entries are numbered i + 1 so that the numbers shown are the same numbers resolve
        // accepts (number - 1).
        for (int i = 0; i < profiles.size(); i++) {
            CultivationProfilesComponent.Profile p = profiles.get(i);
            boolean active = i == comp.getActiveIndex();
            String key = active
                    ? "server.commands.cultivation.profile.playerMsg.listActive"
                    : "server.commands.cultivation.profile.playerMsg.listEntry";

            playerRef.sendMessage(Text.of(key)
                    .param("number", String.valueOf(i + 1))
                    .param("profile", Message.raw(p.getName()))
                    .param("rank", active ? rankOf(store, ref) : savedRankOf(p)));

            long remaining = p.remainingMillis(System.currentTimeMillis());
            // Only a non-negative remaining time produces an expiry line. A negative value prints
            // nothing extra.
            if (remaining >= 0) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.listExpiry")
                        .param("remaining", Message.raw(describeDuration(remaining))));
            }
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.listHint"));
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.usage"));
    }

    /** The player's live "Realm Stage" summary. */
    @Nonnull
    public static Message rankOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        // An entity without a cultivation component gets an empty rank, not null, so the message
        // param is always set.
        if (cult == null) return Message.raw("");
        return Text.of("server.commands.cultivation.profile.playerMsg.rank")
                .param("realm", CultivationManager.getRankLabel(store, ref, cult))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cult));
    }

    /** Summary for a SAVED (inactive) profile. An unstarted slot has no
     *  cultivation component, so it reads as "not yet cultivating". */
    @Nonnull
    public static Message savedRankOf(@Nonnull CultivationProfilesComponent.Profile profile) {
        CultivationComponent cult = profile.getCultivation();
        if (cult == null) {
            return Text.of("server.commands.cultivation.profile.playerMsg.rankUnstarted");
        }
        CultivationRealm realm = cult.getRealm();
        return Text.of("server.commands.cultivation.profile.playerMsg.rank")
                .param("realm", Text.of(realm.getTranslationKey()))
                .param("stage", Text.of(cult.getStage().getTranslationKey()));
    }

    // -------------------------------------------------------------------------
    // Result feedback
    // -------------------------------------------------------------------------

    /** Translate any non-SUCCESS {@link ProfileManager.Result} into player text. */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull ProfileManager.Result result) {
        // A switch expression on an enum without a default must cover every Result constant.
        // Adding a constant fails to compile until it is mapped here.
        String key = switch (result) {
            // SUCCESS maps to null, so calling this with SUCCESS sends nothing.
            case SUCCESS             -> null;
            case FULL                -> "server.commands.cultivation.profile.playerMsg.full";
            case NO_SUCH_PROFILE     -> "server.commands.cultivation.profile.playerMsg.noSuchProfile";
            case ALREADY_ACTIVE      -> "server.commands.cultivation.profile.playerMsg.alreadyActive";
            case CANNOT_DELETE       -> "server.commands.cultivation.profile.playerMsg.cannotDeleteActive";
            case PROVIDER_ACTIVE     -> "server.commands.cultivation.profile.playerMsg.providerActive";
            case NOT_READY           -> "server.commands.cultivation.profile.playerMsg.notReady";
            case NOT_TEST_PROFILE    -> "server.commands.cultivation.profile.playerMsg.notTestProfile";
            case DURATION_REQUIRED   -> "server.commands.cultivation.profile.playerMsg.durationRequired";
            case BLOCKED             -> "server.commands.cultivation.profile.playerMsg.blocked";
        };
        if (key != null) {
            // Every key gets the max param, so messages such as full can show the cap.
            playerRef.sendMessage(Text.of(key).param("max", String.valueOf(CultivationAPI.getMaxProfiles())));
        }
    }

    // -------------------------------------------------------------------------
    // Resolution + formatting helpers
    // -------------------------------------------------------------------------

    /**
     * Resolve a profile reference to an index. Accepts a 1-based slot number
     * ({@code "2"} → index 1) or a case-insensitive name ({@code "Alpha"}),
     * matching how the {@code list} view numbers profiles. Returns -1 when the
     * input is blank or matches nothing.
     */
    public static int resolve(@Nonnull CultivationProfilesComponent comp, String nameOrIndex) {
        if (nameOrIndex == null || nameOrIndex.isBlank()) return -1;
        String trimmed = nameOrIndex.trim();

        try {
            // A numeric parse wins outright, so a profile named "2" can only be reached by its
            // slot number. Digits beyond int range throw and fall through to the name search.
            int number = Integer.parseInt(trimmed);
            int index = number - 1;
            return comp.getProfile(index) != null ? index : -1;
        } catch (NumberFormatException ignored) { /* not a number — treat as a name */ }

        List<CultivationProfilesComponent.Profile> profiles = comp.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            // With duplicate names, the lowest slot wins.
            if (profiles.get(i).getName().equalsIgnoreCase(trimmed)) return i;
        }
        return -1;
    }

    /** Comma-separated names of the given enum constants. */
    @Nonnull
    public static String names(@Nonnull Enum<?>[] values) {
        StringBuilder sb = new StringBuilder();
        for (Enum<?> v : values) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(v.name());
        }
        return sb.toString();
    }

    /** Human duration for a millisecond span (e.g. "5d", "3h", "12m"). */
    @Nonnull
    public static String describeDuration(long millis) {
        // Larger units are used only when they divide exactly. 86,400,000 gives "1d", 90,000,000
        // gives "25h", and 5,400,000 gives "90m".
        long day = 24L * 60L * 60L * 1000L;
        long hour = 60L * 60L * 1000L;
        long minute = 60L * 1000L;
        if (millis >= day && millis % day == 0) return (millis / day) + "d";
        if (millis >= hour && millis % hour == 0) return (millis / hour) + "h";
        // Minutes truncate: 150,000 gives "2m".
        if (millis >= minute) return (millis / minute) + "m";
        // Anything under a minute shows at least "1s". For example, 500 gives "1s" and 59,999
        // gives "59s".
        return Math.max(1, millis / 1000) + "s";
    }
}
