package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.ProfileEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;

/**
 * The single entry point for profile operations. It creates, switches, deletes, and renames profiles,
 * snapshots the player's live cultivation data into the active profile before anything changes, and
 * then applies the target profile onto the player. The result enum reports success or the specific
 * reason for a failure.
 */
public final class ProfileManager {

    /** An outcome of a profile operation. */
    public enum Result {
        SUCCESS,             // The operation completed.
        FULL,                // The profile list is at its configured maximum size.
        NO_SUCH_PROFILE,     // No profile exists at the requested index.
        ALREADY_ACTIVE,      // The requested profile is already the active one.
        CANNOT_DELETE,       // The profile could not be removed.
        PROVIDER_ACTIVE,     // The active progression provider owns profile management.
        NOT_READY,
        NOT_TEST_PROFILE,    // An operation expected the Test profile to be active.
        DURATION_REQUIRED,   // Entering Test needs a positive duration and none was given.
        BLOCKED              // An event handler cancelled the operation.
    }

    /** Display name of the reserved Test profile. */
    public static final String TEST_PROFILE_NAME = "Test";

    private ProfileManager() {
    }

    // ------------------------------------------------------------------
    //  Lookup
    // ------------------------------------------------------------------

    /**
     * Return the player's profile set, creating the component if missing and seeding the first
     * profile from the player's live data when the set is empty.
     */
    @Nonnull
    public static CultivationProfilesComponent getOrCreate(@Nonnull Store<EntityStore> store,
                                                           @Nonnull Ref<EntityStore> ref) {
        // The component is created and attached on first access, so callers such as switchTo,
        // delete and rename may add it as a side effect.
        CultivationProfilesComponent profiles = store.getComponent(ref,
                CultivationProfilesComponent.getComponentType());
        if (profiles == null) {
            profiles = new CultivationProfilesComponent();
            store.putComponent(ref, CultivationProfilesComponent.getComponentType(), profiles);
        }

        // An empty set always ends up with one profile named "Profile 1" at active index 0.
        if (profiles.getProfileCount() == 0) {
            // Profile 0 is seeded from whatever the player already has.
            CultivationProfilesComponent.Profile first =
                    new CultivationProfilesComponent.Profile(defaultName(0));
            snapshotInto(store, ref, first);
            profiles.addProfile(first);
            profiles.setActiveIndex(0);
        }
        return profiles;
    }

    // ------------------------------------------------------------------
    //  Persistence
    // ------------------------------------------------------------------

    /** Copy the player's current live data into their active profile. */
    public static void save(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationProfilesComponent profiles = store.getComponent(ref,
                CultivationProfilesComponent.getComponentType());
        // Unlike getOrCreate, this never creates the component. With no profiles there is nothing
        // to save into.
        if (profiles == null || profiles.getProfileCount() == 0) {
            return;
        }
        CultivationProfilesComponent.Profile active = profiles.getActiveProfile();
        if (active != null) {
            snapshotInto(store, ref, active);
        }
    }

    // ------------------------------------------------------------------
    //  Switching and managing
    // ------------------------------------------------------------------

    /** Create a new, empty profile and switch to it. */
    @Nonnull
    public static Result createAndSwitch(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull PlayerRef playerRef,
                                         @Nullable String name) {
        // The provider and pre-create checks run before any component is created or saved, so a
        // refusal leaves the player untouched.
        if (!providerAllowsProfiles()) {
            return Result.PROVIDER_ACTIVE;
        }
        if (!ProfileEvents.firePreProfileCreate(
                new ProfileEvents.PreProfileCreateEvent(ref, playerRef))) {
            return Result.BLOCKED;
        }
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        // The cap is compared against getRealProfileCount, not getProfileCount.
        if (profiles.getRealProfileCount() >= CultivationAPI.getMaxProfiles()) {
            return Result.FULL;
        }

        // Bank current progress first, then create the new profile.
        save(store, ref);
        // A null or blank name falls back to a default numbered after the real profile count, so
        // with two real profiles it becomes "Profile 3".
        String cleaned = sanitise(name);
        CultivationProfilesComponent.Profile fresh = new CultivationProfilesComponent.Profile(
                cleaned.isEmpty() ? defaultName(profiles.getRealProfileCount()) : cleaned);
        // addProfile can still refuse with a negative index. By then save has already run, which
        // only refreshes the current profile's snapshot.
        int index = profiles.addProfile(fresh);
        if (index < 0) {
            return Result.FULL;
        }
        // Captured before setActiveIndex so the switch event reports the profile being left.
        CultivationProfilesComponent.Profile from = profiles.getProfile(profiles.getActiveIndex());
        profiles.setActiveIndex(index);
        applyProfile(store, ref, playerRef, fresh);
        // The create event always fires before the switch event.
        ProfileEvents.fireProfileCreate(
                new ProfileEvents.ProfileCreateEvent(ref, playerRef, fresh));
        ProfileEvents.fireProfileSwitch(
                new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, fresh));
        return Result.SUCCESS;
    }

    /**
     * Create (or reopen) the reserved Test profile and switch into it.
     *
     * <p>If a Test profile already exists, its expiry is pushed out to now plus the given duration and
     * it is switched to unless already active. Otherwise the current profile is saved and a new, empty
     * Test profile is created with that expiry.
     *
     * @param expiryDurationMillis how long from now the Test profile stays valid; must be positive
     */
    @Nonnull
    public static Result enterTest(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef,
                                   long expiryDurationMillis) {
        // Zero or negative durations are rejected before the profile set is touched.
        if (expiryDurationMillis <= 0L) {
            return Result.DURATION_REQUIRED;
        }
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        int index = profiles.getTestProfileIndex();
        if (index >= 0) {
            CultivationProfilesComponent.Profile existing = profiles.getProfile(index);
            if (existing != null) {
                // The expiry is pushed out even when Test is already active, so re-entering
                // extends it without a switch.
                existing.setExpiresAtMillis(System.currentTimeMillis() + expiryDurationMillis);
            }
            if (index == profiles.getActiveIndex()) {
                return Result.SUCCESS;
            }
            // Save must run before setActiveIndex. Otherwise the live data would be snapshotted
            // into the Test slot instead of the profile being left.
            save(store, ref);
            CultivationProfilesComponent.Profile from = profiles.getActiveProfile();
            profiles.setActiveIndex(index);
            applyProfile(store, ref, playerRef, existing);
            ProfileEvents.fireProfileSwitch(new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, existing));
            return Result.SUCCESS;
        }

        // First entry: bank the real profile, then create the Test profile.
        save(store, ref);
        // Expiry is stored as an absolute System.currentTimeMillis time, now plus the duration.
        CultivationProfilesComponent.Profile test = new CultivationProfilesComponent.Profile(
                TEST_PROFILE_NAME, true, System.currentTimeMillis() + expiryDurationMillis);
        int newIndex = profiles.addProfile(test);
        if (newIndex < 0) {
            return Result.FULL;
        }
        // This is still the profile being left, because setActiveIndex has not run yet.
        CultivationProfilesComponent.Profile from = profiles.getActiveProfile();
        profiles.setActiveIndex(newIndex);
        applyProfile(store, ref, playerRef, test);
        ProfileEvents.fireProfileSwitch(new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, test));
        return Result.SUCCESS;
    }

    /**
     * Reset the active Test profile so its cultivation restarts from zero.
     *
     * <p>Every cultivation-derived slot is nulled, which {@link #applyProfile} maps to fresh default
     * components, and the result is applied onto the player immediately.
     */
    @Nonnull
    public static Result resetTest(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        if (!profiles.isTestActive()) {
            return Result.NOT_TEST_PROFILE;
        }
        CultivationProfilesComponent.Profile test = profiles.getActiveProfile();
        if (test == null) {
            return Result.NOT_TEST_PROFILE;
        }
        // applyProfile turns these null slots into fresh default components. The profile keeps the
        // nulls until the next save snapshots the live data back, and its name and expiry are left
        // as they were.
        test.setCultivation(null);
        test.setRace(null);
        test.setDao(null);
        test.setSkillTree(null);
        test.setTechnique(null);
        test.setPillEffects(null);
        applyProfile(store, ref, playerRef, test);
        return Result.SUCCESS;
    }

    /**
     * Expire the Test profile if it is due, moving the player back to a real profile and deleting it.
     * If the player is in the Test profile and no real profile exists, nothing is removed.
     *
     * @return {@code true} if an expired Test profile was removed
     */
    public static boolean expireTest(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     long nowMillis) {
        CultivationProfilesComponent profiles = store.getComponent(ref,
                CultivationProfilesComponent.getComponentType());
        if (profiles == null) {
            return false;
        }
        int testIndex = profiles.getTestProfileIndex();
        if (testIndex < 0) {
            return false;
        }
        CultivationProfilesComponent.Profile test = profiles.getProfile(testIndex);
        // A missing or not-yet-expired Test profile leaves everything unchanged.
        if (test == null || !test.isExpired(nowMillis)) {
            return false;
        }

        boolean wasActive = testIndex == profiles.getActiveIndex();
        // Never delete the Test slot out from under a player still inhabiting it.
        if (wasActive) {
            // The Test data is not saved before leaving, since the slot is removed right after.
            int home = profiles.getFirstRealProfileIndex();
            if (home < 0) {
                return false; // no real profile to return to
            }
            CultivationProfilesComponent.Profile target = profiles.getProfile(home);
            profiles.setActiveIndex(home);
            applyProfile(store, ref, playerRef, target);
        }
        // Removal comes only after the active index has moved off the Test slot.
        profiles.removeProfile(profiles.getTestProfileIndex());
        // wasActive tells listeners whether the player was moved out of Test or Test expired in
        // the background.
        ProfileEvents.fireProfileExpire(
                new ProfileEvents.ProfileExpireEvent(ref, playerRef, test, wasActive));
        return true;
    }

    /** Whether the active progression provider permits built-in profile management. */
    private static boolean providerAllowsProfiles() {
        // With no provider registered, built-in profiles are always allowed.
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null || provider.supportsProfiles();
    }

    /** Snapshot the current profile, then make {@code index} the live one. */
    @Nonnull
    public static Result switchTo(@Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  int index) {
        if (!providerAllowsProfiles()) {
            return Result.PROVIDER_ACTIVE;
        }
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile target = profiles.getProfile(index);
        if (target == null) {
            return Result.NO_SUCH_PROFILE;
        }
        // NO_SUCH_PROFILE is checked before ALREADY_ACTIVE.
        if (index == profiles.getActiveIndex()) {
            return Result.ALREADY_ACTIVE;
        }
        CultivationProfilesComponent.Profile from = profiles.getActiveProfile();
        // The pre-switch event fires before save, so a cancelled switch leaves both the live data
        // and the stored profiles unchanged.
        if (!ProfileEvents.firePreProfileSwitch(
                new ProfileEvents.PreProfileSwitchEvent(ref, playerRef, from, target))) {
            return Result.BLOCKED;
        }
        save(store, ref);
        profiles.setActiveIndex(index);
        applyProfile(store, ref, playerRef, target);
        ProfileEvents.fireProfileSwitch(
                new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, target));
        return Result.SUCCESS;
    }

    /** Delete the profile at {@code index} if the profile set allows its removal. */
    @Nonnull
    public static Result delete(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                int index) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile target = profiles.getProfile(index);
        if (target == null) {
            return Result.NO_SUCH_PROFILE;
        }
        // Events need a valid PlayerRef. Without one the profile is still deleted, just with no
        // pre- or post-delete event.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()
                && !ProfileEvents.firePreProfileDelete(
                new ProfileEvents.PreProfileDeleteEvent(ref, playerRef, target))) {
            return Result.BLOCKED;
        }
        // CANNOT_DELETE means removeProfile refused, and the pre-delete event has already fired by
        // then.
        if (!profiles.removeProfile(index)) {
            return Result.CANNOT_DELETE;
        }
        if (playerRef != null && playerRef.isValid()) {
            ProfileEvents.fireProfileDelete(
                    new ProfileEvents.ProfileDeleteEvent(ref, playerRef, target));
        }
        return Result.SUCCESS;
    }

    /** Rename the profile at {@code index}. */
    @Nonnull
    public static Result rename(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                int index,
                                @Nullable String name) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile profile = profiles.getProfile(index);
        if (profile == null) {
            return Result.NO_SUCH_PROFILE;
        }
        String cleaned = sanitise(name);
        // A blank name resets to the default for this position, so index 2 becomes "Profile 3".
        profile.setName(cleaned.isEmpty() ? defaultName(index) : cleaned);
        return Result.SUCCESS;
    }

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    /** Deep-copy the player's live data components into {@code profile}'s slots. */
    private static void snapshotInto(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
        // Each present component is stored as a new object built from the live one, so the slot
        // and the live component are separate instances. An absent component stores null.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        profile.setCultivation(cultivation == null ? null : new CultivationComponent(cultivation));

        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        profile.setRace(race == null ? null : new RaceComponent(race));

        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        profile.setDao(dao == null ? null : new DaoComponent(dao));

        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        profile.setSkillTree(skillTree == null ? null : new SkillTreeComponent(skillTree));

        TechniqueComponent technique = store.getComponent(ref, TechniqueComponent.getComponentType());
        profile.setTechnique(technique == null ? null : new TechniqueComponent(technique));

        PillEffectComponent pills = store.getComponent(ref, PillEffectComponent.getComponentType());
        profile.setPillEffects(pills == null ? null : new PillEffectComponent(pills));
    }

    /**
     * Push {@code profile}'s data onto the player's live components, then reapply realm stats and
     * refresh the HUD. A null slot always maps to a fresh default component, so a switched-to profile
     * never inherits the previous profile's data.
     */
    private static void applyProfile(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
        // New components are built from the slots instead of storing the slot objects themselves,
        // so live play cannot alter the stored profile until the next save.
        CultivationComponent cultivation = profile.getCultivation() == null
                ? new CultivationComponent() : new CultivationComponent(profile.getCultivation());
        store.putComponent(ref, CultivationComponent.getComponentType(), cultivation);

        store.putComponent(ref, RaceComponent.getComponentType(),
                profile.getRace() == null ? new RaceComponent() : new RaceComponent(profile.getRace()));
        store.putComponent(ref, DaoComponent.getComponentType(),
                profile.getDao() == null ? new DaoComponent() : new DaoComponent(profile.getDao()));
        store.putComponent(ref, SkillTreeComponent.getComponentType(),
                profile.getSkillTree() == null ? new SkillTreeComponent() : new SkillTreeComponent(profile.getSkillTree()));
        store.putComponent(ref, TechniqueComponent.getComponentType(),
                profile.getTechnique() == null ? new TechniqueComponent() : new TechniqueComponent(profile.getTechnique()));
        store.putComponent(ref, PillEffectComponent.getComponentType(),
                profile.getPillEffects() == null ? new PillEffectComponent() : new PillEffectComponent(profile.getPillEffects()));

        // Reset any existing cultivation state to a fresh one.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Only a player who already has a cultivation state gets it reset, and none is added
        // otherwise.
        if (state != null) {
            store.putComponent(ref, CultivationStateComponent.getComponentType(),
                    new CultivationStateComponent());
        }

        // Reapply realm-derived stats and the HUD for this profile's numbers.
        CultivationManager.applyRealmStats(store, ref, cultivation);
        CultivationManager.refreshHud(store, ref, cultivation);
    }

    /**
     * Positions are shown 1-based, so index 0 gives "Profile 1".
     */
    @Nonnull
    private static String defaultName(int index) {
        return "Profile " + (index + 1);
    }

    @Nonnull
    private static String sanitise(@Nullable String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        // The name is trimmed, then cut to 24 chars, so "  My Great Cultivation Profile  " becomes
        // "My Great Cultivation Pro". Null or blank input gives "", which callers replace with a
        // default name.
        return trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
    }
}
