/*
 * Builds and drives a dismissable page that shows a player's cultivation profiles as cards and
 * lets them switch, create, delete and, with a permission, grant or reset a timed test profile.
 * build appends the page document, the nav bar and the fixed button bindings, then calls refresh
 * to fill the card list and button states from the profiles component. Each action event changes
 * state through ProfileManager and then calls sendRefresh, which reruns refresh into new builders
 * and sends the result as an update. Create and delete need two clicks, with the armed state kept
 * in instance fields between events on this page.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

public class ProfilesUIPage extends InteractiveCustomUIPage<ProfilesUIPage.ProfileEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/ProfilesPage.ui";
    private static final String PROFILE_CARD_PATH = "Pages/Cultivation/ProfileCard.ui";

    private static final String TEST_PERMISSION = "cultivation.profile.test";

    /**
     * Indexed in parallel with TEST_DURATION_KEYS (15 minutes, 1 hour, 4 hours, 1 day, 7 days);
     * the dropdown value is the array index as a string, so both arrays must keep the same length
     * and order.
     */
    private static final long[] TEST_DURATION_MILLIS = {
            15 * 60_000L,
            60 * 60_000L,
            4 * 60 * 60_000L,
            24 * 60 * 60_000L,
            7 * 24 * 60 * 60_000L};
    private static final String[] TEST_DURATION_KEYS = {
            "server.customUI.cultivation.profiles.duration.15m",
            "server.customUI.cultivation.profiles.duration.1h",
            "server.customUI.cultivation.profiles.duration.4h",
            "server.customUI.cultivation.profiles.duration.1d",
            "server.customUI.cultivation.profiles.duration.7d"};

    /**
     * Selected dropdown index, defaulting to 1 (one hour); it is clamped both when stored and when
     * read in doTestGrant.
     */
    private int pendingDurationIndex = 1;
    /**
     * Index of the card whose delete button is armed, or -1 for none; a second delete click on
     * this same index performs the delete.
     */
    private int pendingDeleteIndex = -1;
    /**
     * Set by the first click on the new button; the next new click creates the profile, and most
     * other actions clear it.
     */
    private boolean pendingNewConfirm;

    public ProfilesUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, ProfileEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The document is appended before the player check, so the page shell is still built when
        // the player ref is missing or invalid.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        CultivationNav.build(commandBuilder, eventBuilder, playerRef, "profiles", palette);

        // The test-expiry check runs with the current time before refresh reads the profiles
        // component, so the list is rendered after any expiry has been applied.
        ProfileManager.expireTest(store, ref, playerRef, System.currentTimeMillis());

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NewButton",
                EventData.of(ProfileEventData.KEY_ACTION, ProfileEventData.ACTION_NEW));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TestGrantButton",
                EventData.of(ProfileEventData.KEY_ACTION, ProfileEventData.ACTION_TEST_GRANT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TestResetButton",
                EventData.of(ProfileEventData.KEY_ACTION, ProfileEventData.ACTION_TEST_RESET));
        // Dropdown changes send the current value under the duration key; handleDataEvent handles
        // such events before any action, only storing the index.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#TestDurationRow #Input",
                new EventData().append(ProfileEventData.KEY_DURATION, "#TestDurationRow #Input.Value"), false);

        refresh(commandBuilder, eventBuilder, store, ref, playerRef, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nonnull PlayerRef playerRef, @Nullable CultivationPalette palette) {
        // Clearing first lets refresh run again through sendRefresh without duplicating cards, and
        // makes card N land at position N for the selectors in buildCard.
        commandBuilder.clear("#ProfileList");

        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        List<CultivationProfilesComponent.Profile> all = profiles.getProfiles();
        int max = CultivationAPI.getMaxProfiles();
        // The cap is compared with getRealProfileCount rather than the list size; for example,
        // with max 3 and a real count of 3, full is true and the new button is disabled.
        int real = profiles.getRealProfileCount();

        commandBuilder.set("#CountLabel.TextSpans",
                Text.of("server.customUI.cultivation.profiles.count")
                        .param("count", String.valueOf(real)).param("max", String.valueOf(max)));

        String cardDocument = CultivationAPI.document(palette, PROFILE_CARD_PATH);
        long now = System.currentTimeMillis();
        for (int index = 0; index < all.size(); index++) {
            buildCard(commandBuilder, eventBuilder, index, all.get(index), profiles, store, ref, cardDocument, now);
        }

        boolean full = real >= max;
        commandBuilder.set("#NewButton.Disabled", full);
        commandBuilder.set("#NewButton.Text", Text.of(pendingNewConfirm
                ? "server.customUI.cultivation.profiles.newConfirm"
                : "server.customUI.cultivation.profiles.newButton"));
        // Full wins over the armed state: when armed and full, the hint shows the full message
        // while the button text still reads as confirm.
        commandBuilder.set("#NewHint.TextSpans", Text.of(full
                ? "server.customUI.cultivation.profiles.newFull"
                : pendingNewConfirm
                ? "server.customUI.cultivation.profiles.newArmed"
                : "server.customUI.cultivation.profiles.newHint"));

        buildTestSection(commandBuilder, profiles, playerRef);
    }

    private void buildCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                           int index, @Nonnull CultivationProfilesComponent.Profile profile,
                           @Nonnull CultivationProfilesComponent profiles, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull String cardDocument, long now) {
        commandBuilder.append("#ProfileList", cardDocument);
        // Valid only because the list was just cleared and cards are appended in list order, so
        // the child at this index is the card just appended.
        String selector = "#ProfileList[" + index + "]";

        boolean active = index == profiles.getActiveIndex();
        commandBuilder.set(selector + " #NameLabel.TextSpans", Text.of(active
                ? "server.customUI.cultivation.profiles.cardNameActive"
                : "server.customUI.cultivation.profiles.cardName")
                .param("profile", Message.raw(profile.getName())));

        // The active profile's rank is read from the live component on the entity; the other
        // profiles show the snapshot stored in each profile.
        commandBuilder.set(selector + " #RankLabel.TextSpans",
                active ? liveRank(store, ref) : savedRank(profile));

        long remaining = profile.remainingMillis(now);
        // A negative remaining time means the profile does not expire and hides the label; zero or
        // more counts as temporary.
        boolean temp = remaining >= 0L;
        commandBuilder.set(selector + " #ExpiryLabel.Visible", temp);
        if (temp) {
            commandBuilder.set(selector + " #ExpiryLabel.TextSpans",
                    Text.of("server.customUI.cultivation.profiles.cardExpiry")
                            .param("remaining", Message.raw(describeDuration(remaining))));
        }

        commandBuilder.set(selector + " #SwitchButton.Visible", !active);
        if (!active) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                    selector + " #SwitchButton",
                    new EventData().append(ProfileEventData.KEY_ACTION, ProfileEventData.ACTION_SWITCH)
                            .append(ProfileEventData.KEY_INDEX, String.valueOf(index)));
        }

        // The active card can never be deleted; a test profile otherwise always can, and a real
        // one only while more than one real profile exists, so with one real profile and an active
        // test profile the real card shows no delete button.
        boolean deletable = !active && (profile.isTest() || profiles.getRealProfileCount() > 1);
        commandBuilder.set(selector + " #DeleteButton.Visible", deletable);
        if (deletable) {
            // Both armed and unarmed states bind the same delete event; doDelete uses
            // pendingDeleteIndex to decide whether a click arms or confirms.
            boolean armed = index == pendingDeleteIndex;
            commandBuilder.set(selector + " #DeleteButton.Text", Text.of(armed
                    ? "server.customUI.cultivation.profiles.deleteConfirm"
                    : "server.customUI.cultivation.profiles.delete"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                    selector + " #DeleteButton",
                    new EventData().append(ProfileEventData.KEY_ACTION, ProfileEventData.ACTION_DELETE)
                            .append(ProfileEventData.KEY_INDEX, String.valueOf(index)));
        }
    }

    private void buildTestSection(@Nonnull UICommandBuilder commandBuilder,
                                  @Nonnull CultivationProfilesComponent profiles, @Nonnull PlayerRef playerRef) {
        // Hiding the section does not stop events, so doTestGrant and doTestReset check the
        // permission again.
        boolean allowed = playerRef.hasPermission(TEST_PERMISSION);
        commandBuilder.set("#TestSection.Visible", allowed);
        if (!allowed) {
            return;
        }

        List<DropdownEntryInfo> durations = new ArrayList<>();
        // Each entry's value is its array index as a string, which handleDataEvent parses and
        // clamps back into an index.
        for (int index = 0; index < TEST_DURATION_KEYS.length; index++) {
            durations.add(new DropdownEntryInfo(
                    LocalizableString.fromMessageId(TEST_DURATION_KEYS[index]), String.valueOf(index)));
        }
        commandBuilder.set("#TestDurationRow #Input.Entries", durations);
        // Restores the stored selection on every refresh so the dropdown does not jump back after
        // an action.
        commandBuilder.set("#TestDurationRow #Input.Value", String.valueOf(pendingDurationIndex));

        commandBuilder.set("#TestResetButton.Visible", profiles.isTestActive());
        // The grant button reads as extend whenever a test profile index exists (zero or more).
        commandBuilder.set("#TestGrantButton.Text", Text.of(profiles.getTestProfileIndex() >= 0
                ? "server.customUI.cultivation.profiles.testExtend"
                : "server.customUI.cultivation.profiles.testGrant"));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ProfileEventData data) {
        // Nav events are handled first and return without a refresh; only a null player ref is
        // checked here, not validity.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // A duration change only stores the index: no update is sent and armed confirmations stay
        // as they were.
        if (data.duration != null) {
            // For example "7" clamps to 4 (seven days), and text that does not parse becomes -1
            // and clamps to 0.
            pendingDurationIndex = clampDurationIndex(parseIndex(data.duration));
            return;
        }
        if (data.action == null) {
            return;
        }

        // Unknown actions fall to the empty default and do nothing; a missing or bad index reaches
        // ProfileManager as -1, and its result decides the error message.
        switch (data.action) {
            case ProfileEventData.ACTION_SWITCH -> doSwitch(store, ref, playerRef, parseIndex(data.index));
            case ProfileEventData.ACTION_NEW -> doNew(store, ref, playerRef);
            case ProfileEventData.ACTION_DELETE -> doDelete(store, ref, playerRef, parseIndex(data.index));
            case ProfileEventData.ACTION_TEST_GRANT -> doTestGrant(store, ref, playerRef);
            case ProfileEventData.ACTION_TEST_RESET -> doTestReset(store, ref, playerRef);
            default -> {
            }
        }
    }

    private void doSwitch(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef, int index) {
        // Any other action cancels a pending create or delete confirmation.
        disarm();
        ProfileManager.Result result = ProfileManager.switchTo(store, ref, playerRef, index);
        if (result != ProfileManager.Result.SUCCESS) {
            sendError(playerRef, result);
        }
        // The refresh is sent on failure too, so the page always shows the state after the
        // attempt.
        sendRefresh(store, ref);
    }

    private void doNew(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        // Clicking new cancels an armed delete, then either arms itself (first click) or creates
        // and switches (second click).
        pendingDeleteIndex = -1;
        if (!pendingNewConfirm) {
            pendingNewConfirm = true;
            sendRefresh(store, ref);
            return;
        }
        pendingNewConfirm = false;
        ProfileManager.Result result = ProfileManager.createAndSwitch(store, ref, playerRef, null);
        if (result != ProfileManager.Result.SUCCESS) {
            sendError(playerRef, result);
        }
        sendRefresh(store, ref);
    }

    private void doDelete(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef, int index) {
        pendingNewConfirm = false;
        // Clicking delete on a different card moves the arm there instead of deleting: with card 2
        // armed, clicking card 0 arms 0, and a second click on 0 deletes it.
        if (pendingDeleteIndex != index) {
            pendingDeleteIndex = index;
            sendRefresh(store, ref);
            return;
        }
        pendingDeleteIndex = -1;
        ProfileManager.Result result = ProfileManager.delete(store, ref, index);
        if (result != ProfileManager.Result.SUCCESS) {
            sendError(playerRef, result);
        }
        sendRefresh(store, ref);
    }

    private void doTestGrant(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull PlayerRef playerRef) {
        disarm();
        if (!playerRef.hasPermission(TEST_PERMISSION)) {
            return;
        }
        // With the default index 1 the duration is 60 * 60_000 = 3,600,000 ms.
        long duration = TEST_DURATION_MILLIS[clampDurationIndex(pendingDurationIndex)];
        ProfileManager.Result result = ProfileManager.enterTest(store, ref, playerRef, duration);
        if (result != ProfileManager.Result.SUCCESS) {
            sendError(playerRef, result);
        }
        sendRefresh(store, ref);
    }

    private void doTestReset(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull PlayerRef playerRef) {
        disarm();
        if (!playerRef.hasPermission(TEST_PERMISSION)) {
            return;
        }
        ProfileManager.Result result = ProfileManager.resetTest(store, ref, playerRef);
        if (result != ProfileManager.Result.SUCCESS) {
            sendError(playerRef, result);
        }
        sendRefresh(store, ref);
    }

    private void disarm() {
        pendingDeleteIndex = -1;
        pendingNewConfirm = false;
    }

    /**
     * Only the parts set in refresh are rebuilt; the page document, nav bar and fixed bindings
     * from build are not sent again.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, playerRef, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    @Nonnull
    private static Message liveRank(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A player with no cultivation component is shown as not started.
        if (cultivation == null) {
            return Text.of("server.customUI.cultivation.profiles.rankUnstarted");
        }
        return Text.of("server.customUI.cultivation.profiles.rank")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation));
    }

    @Nonnull
    private static Message savedRank(@Nonnull CultivationProfilesComponent.Profile profile) {
        CultivationComponent cultivation = profile.getCultivation();
        if (cultivation == null) {
            return Text.of("server.customUI.cultivation.profiles.rankUnstarted");
        }
        // The saved rank uses the realm and stage translation keys directly, whereas liveRank goes
        // through the CultivationManager label helpers.
        CultivationRealm realm = cultivation.getRealm();
        return Text.of("server.customUI.cultivation.profiles.rank")
                .param("realm", Text.of(realm.getTranslationKey()))
                .param("stage", Text.of(cultivation.getStage().getTranslationKey()));
    }

    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull ProfileManager.Result result) {
        // The switch expression covers every Result listed here; SUCCESS maps to null, so no
        // message is sent for it.
        String key = switch (result) {
            case FULL -> "server.commands.cultivation.profile.playerMsg.full";
            case NO_SUCH_PROFILE -> "server.commands.cultivation.profile.playerMsg.noSuchProfile";
            case ALREADY_ACTIVE -> "server.commands.cultivation.profile.playerMsg.alreadyActive";
            case CANNOT_DELETE -> "server.commands.cultivation.profile.playerMsg.cannotDeleteActive";
            case PROVIDER_ACTIVE -> "server.commands.cultivation.profile.playerMsg.providerActive";
            case NOT_READY -> "server.commands.cultivation.profile.playerMsg.notReady";
            case NOT_TEST_PROFILE -> "server.commands.cultivation.profile.playerMsg.notTestProfile";
            case DURATION_REQUIRED -> "server.commands.cultivation.profile.playerMsg.durationRequired";
            case BLOCKED -> "server.commands.cultivation.profile.playerMsg.blocked";
            case SUCCESS -> null;
        };
        if (key != null) {
            // The same max and empty value parameters are passed whatever the key, so one call
            // serves every error message.
            playerRef.sendMessage(Text.of(key)
                    .param("max", String.valueOf(CultivationAPI.getMaxProfiles()))
                    .param("value", Message.raw("")));
        }
    }

    /**
     * Trims whitespace, so " 3 " gives 3; null, blank or non-numeric input gives -1.
     */
    private static int parseIndex(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Keeps the index within 0 to 4, for example -1 gives 0 and 9 gives 4.
     */
    private static int clampDurationIndex(int index) {
        return Math.max(0, Math.min(TEST_DURATION_MILLIS.length - 1, index));
    }

    @Nonnull
    private static String describeDuration(long millis) {
        if (millis >= 24 * 60 * 60_000L) {
            return (millis / (24 * 60 * 60_000L)) + "d";
        }
        if (millis >= 60 * 60_000L) {
            return (millis / (60 * 60_000L)) + "h";
        }
        if (millis >= 60_000L) {
            return (millis / 60_000L) + "m";
        }
        return Math.max(1L, millis / 1000L) + "s";
    }

    /**
     * Decoded payload of one client event; all fields are optional strings, and handleDataEvent
     * checks nav first, then duration, then action.
     */
    public static class ProfileEventData {

        static final String KEY_ACTION = "Action";
        static final String KEY_INDEX = "Index";
        static final String KEY_DURATION = "@ProfileDuration";

        static final String ACTION_SWITCH = "switch";
        static final String ACTION_NEW = "new";
        static final String ACTION_DELETE = "delete";
        static final String ACTION_TEST_GRANT = "testGrant";
        static final String ACTION_TEST_RESET = "testReset";

        /**
         * Every field is decoded as a plain string, and index and duration are parsed into numbers
         * later by parseIndex.
         */
        public static final BuilderCodec<ProfileEventData> CODEC = BuilderCodec.builder(ProfileEventData.class,
                        ProfileEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (entry, value) -> entry.action = value, entry -> entry.action)
                .addField(new KeyedCodec<>(KEY_INDEX, Codec.STRING),
                        (entry, value) -> entry.index = value, entry -> entry.index)
                .addField(new KeyedCodec<>(KEY_DURATION, Codec.STRING),
                        (entry, value) -> entry.duration = value, entry -> entry.duration)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (entry, value) -> entry.nav = value, entry -> entry.nav)
                .build();

        private String action;
        private String index;
        private String duration;
        private String nav;
    }
}
