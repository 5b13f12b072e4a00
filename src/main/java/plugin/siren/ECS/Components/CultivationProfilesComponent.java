/*
 * Keeps an entity's saved cultivation profiles as an ordered list plus the index of the active
 * one. Each Profile holds its own cultivation, race, dao, skill tree, technique and pill-effect
 * component instances. New slots enter through addProfile and saved ones through setProfilesArray
 * during decoding. Both allow at most one test slot; real slots are capped by
 * CultivationAPI.getMaxProfiles() when added and by PROFILE_CEILING when loaded. The active index
 * is stored raw and clamped whenever it is read, and removeProfile shifts it so it keeps pointing
 * at the same profile. Callers only get the list as an unmodifiable view, so changes go through
 * these methods.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;

/**
 * A cultivator's stored profiles — slots of cultivation, race, dao, skill
 * tree, technique and pill effects.
 */
public class CultivationProfilesComponent implements Component<EntityStore> {
    /** Default max stored profiles. */
    public static final int DEFAULT_MAX_PROFILES = 3;

    /** Hard storage ceiling for real profiles regardless of the configured max. */
    public static final int PROFILE_CEILING = 6;

    /** At most one test slot may exist, outside the budget. */
    public static final int MAX_TEST_PROFILES = 1;

    /** One stored profile, fully self-contained. Fields serialize through the
     *  component CODECs themselves. */
    public static final class Profile {
        /**
         * Each component is encoded with its own CODEC, and the Test and ExpiresAtMillis setters
         * turn a null value into false or 0, so such profiles load as ordinary, non-expiring
         * slots.
         */
        public static final BuilderCodec<Profile> CODEC =
                BuilderCodec.builder(Profile.class, Profile::new)
                        .append(new KeyedCodec<>("Name", Codec.STRING),
                                (p, v) -> p.name = v,
                                p -> p.name).add()
                        .append(new KeyedCodec<>("Cultivation", CultivationComponent.CODEC, false),
                                (p, v) -> p.cultivation = v,
                                p -> p.cultivation).add()
                        .append(new KeyedCodec<>("Race", RaceComponent.CODEC, false),
                                (p, v) -> p.race = v,
                                p -> p.race).add()
                        .append(new KeyedCodec<>("Dao", DaoComponent.CODEC, false),
                                (p, v) -> p.dao = v,
                                p -> p.dao).add()
                        .append(new KeyedCodec<>("SkillTree", SkillTreeComponent.CODEC, false),
                                (p, v) -> p.skillTree = v,
                                p -> p.skillTree).add()
                        .append(new KeyedCodec<>("Technique", TechniqueComponent.CODEC, false),
                                (p, v) -> p.technique = v,
                                p -> p.technique).add()
                        .append(new KeyedCodec<>("PillEffects", PillEffectComponent.CODEC, false),
                                (p, v) -> p.pillEffects = v,
                                p -> p.pillEffects).add()
                        .append(new KeyedCodec<>("Test", Codec.BOOLEAN),
                                (p, v) -> p.test = v != null && v,
                                p -> p.test).add()
                        .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG),
                                (p, v) -> p.expiresAtMillis = v == null ? 0L : v,
                                p -> p.expiresAtMillis).add()
                        .build();

        private String name = "";

        /** A time-boxed test slot; exempt from the profile budget. */
        private boolean test;

        /** Epoch-millis expiry for test slots (0 = no expiry). */
        private long expiresAtMillis;

        /**
         * Unset until assigned through the setters, so each getter can return null, for example on
         * a profile built with only a name.
         */
        private CultivationComponent cultivation;
        private RaceComponent race;
        private DaoComponent dao;
        private SkillTreeComponent skillTree;
        private TechniqueComponent technique;
        private PillEffectComponent pillEffects;

        public Profile() {
        }

        public Profile(@Nonnull String name) {
            this.name = name;
        }

        public Profile(@Nonnull String name, boolean test, long expiresAtMillis) {
            this.name = name;
            this.test = test;
            this.expiresAtMillis = expiresAtMillis;
        }

        /** 0 = no expiry. */
        public long getExpiresAtMillis() {
            return this.expiresAtMillis;
        }

        public void setExpiresAtMillis(long expiresAtMillis) {
            this.expiresAtMillis = expiresAtMillis;
        }

        public boolean isExpired(long now) {
            // Expiry is inclusive: with expiresAtMillis 10000, now 9999 is not expired and now
            // 10000 is; a value of 0 never expires.
            return this.expiresAtMillis > 0L && now >= this.expiresAtMillis;
        }

        /** Remaining time until expiry in millis; -1 = no expiry. */
        public long remainingMillis(long now) {
            if (this.expiresAtMillis <= 0L) {
                return -1L;
            }
            // Clamped at zero once past expiry: expiring at 10000, now 7500 gives 2500 and now
            // 12000 gives 0.
            return Math.max(0L, this.expiresAtMillis - now);
        }

        public boolean isTest() {
            return this.test;
        }

        @Nonnull
        public String getName() {
            // The codec setter assigns name directly, so a decoded null is turned into an empty
            // string here.
            return this.name == null ? "" : this.name;
        }

        public void setName(@Nullable String name) {
            this.name = name == null ? "" : name;
        }

        @Nullable
        public CultivationComponent getCultivation() {
            return this.cultivation;
        }

        @Nullable
        public RaceComponent getRace() {
            return this.race;
        }

        @Nullable
        public DaoComponent getDao() {
            return this.dao;
        }

        @Nullable
        public SkillTreeComponent getSkillTree() {
            return this.skillTree;
        }

        @Nullable
        public TechniqueComponent getTechnique() {
            return this.technique;
        }

        /** The slot-scoped pill effects. */
        @Nullable
        public PillEffectComponent getPillEffects() {
            return this.pillEffects;
        }

        public void setCultivation(@Nullable CultivationComponent value) {
            this.cultivation = value;
        }

        public void setRace(@Nullable RaceComponent value) {
            this.race = value;
        }

        public void setDao(@Nullable DaoComponent value) {
            this.dao = value;
        }

        public void setSkillTree(@Nullable SkillTreeComponent value) {
            this.skillTree = value;
        }

        public void setTechnique(@Nullable TechniqueComponent value) {
            this.technique = value;
        }

        public void setPillEffects(@Nullable PillEffectComponent value) {
            this.pillEffects = value;
        }
    }

    /**
     * getProfilesArray yields null for an empty list and setProfilesArray treats null as no
     * profiles; a null Active value decodes to index 0.
     */
    public static final BuilderCodec<CultivationProfilesComponent> CODEC =
            BuilderCodec.builder(CultivationProfilesComponent.class, CultivationProfilesComponent::new)
                    .append(new KeyedCodec<>("Profiles", new ArrayCodec<>(Profile.CODEC, Profile[]::new), false),
                            (component, value) -> component.setProfilesArray(value),
                            component -> component.getProfilesArray()).add()
                    .append(new KeyedCodec<>("Active", Codec.INTEGER),
                            (component, value) -> component.active = value == null ? 0 : value,
                            component -> component.active).add()
                    .build();

    private final List<Profile> profiles = new ArrayList<>();
    /**
     * Raw index of the active profile; it may lie outside the list, for example after decoding,
     * and is only clamped by getActiveIndex.
     */
    private int active;

    public static ComponentType<EntityStore, CultivationProfilesComponent> getComponentType() {
        return Cultivation.get().getCultivationProfilesComponentType();
    }

    public CultivationProfilesComponent() {
    }

    public CultivationProfilesComponent(CultivationProfilesComponent other) {
        // Copies the list but not the Profile objects, so the clone and the source share the same
        // Profile instances and their components.
        this.profiles.addAll(other.profiles);
        this.active = other.active;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        return new CultivationProfilesComponent(this);
    }

    @Nonnull
    public List<Profile> getProfiles() {
        // A read-only view of the live list, so it reflects later adds and removes.
        return Collections.unmodifiableList(this.profiles);
    }

    public int getProfileCount() {
        return this.profiles.size();
    }

    /** Stored profiles excluding test slots — what the budget counts. */
    public int getRealProfileCount() {
        // Test slots are skipped so the single allowed test slot never uses up the budget.
        int count = 0;
        for (Profile profile : this.profiles) {
            if (!profile.isTest()) {
                count++;
            }
        }
        return count;
    }

    /** Index of the test slot, or -1 — at most one may exist. */
    public int getTestProfileIndex() {
        // Returns the first match; addProfile and setProfilesArray keep the number of test slots
        // to one.
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).isTest()) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first non-test slot, or -1. */
    public int getFirstRealProfileIndex() {
        for (int i = 0; i < this.profiles.size(); i++) {
            if (!this.profiles.get(i).isTest()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isTestActive() {
        Profile active = getActiveProfile();
        return active != null && active.isTest();
    }

    public int getActiveIndex() {
        if (this.profiles.isEmpty()) {
            return 0;
        }
        // Example: with three profiles, a stored 5 reads as 2 and -1 reads as 0; an empty list
        // gives 0, for which getProfile returns null.
        return Math.max(0, Math.min(this.profiles.size() - 1, this.active));
    }

    public void setActiveIndex(int index) {
        // Stored without range checks; getActiveIndex clamps on read.
        this.active = index;
    }

    @Nullable
    public Profile getProfile(int index) {
        return index >= 0 && index < this.profiles.size() ? this.profiles.get(index) : null;
    }

    @Nullable
    public Profile getActiveProfile() {
        return getProfile(getActiveIndex());
    }

    /** @return new profile index, or -1 when the budget is reached */
    public int addProfile(@Nonnull Profile profile) {
        // A test slot is refused only when one already exists; a real slot is refused once the
        // non-test count reaches CultivationAPI.getMaxProfiles(). Example: with a max of 3, two
        // real slots and one test slot, a third real slot is accepted at index 3.
        if (profile.isTest()) {
            if (getTestProfileIndex() >= 0) {
                return -1;
            }
        } else if (getRealProfileCount() >= CultivationAPI.getMaxProfiles()) {
            return -1;
        }
        // Appended at the end, so existing indexes, including the active one, are unchanged.
        this.profiles.add(profile);
        return this.profiles.size() - 1;
    }

    /** Refuses to delete the active slot, and refuses to delete the last real
     *  slot. */
    public boolean removeProfile(int index) {
        if (index < 0 || index >= this.profiles.size()) {
            return false;
        }
        // Compared with the clamped index, so the slot actually returned by getActiveProfile can't
        // be deleted.
        if (index == getActiveIndex()) {
            return false;
        }
        // A test slot that is not active can always be removed; a real slot is kept when it is the
        // only real one. Example: with one real slot and an active test slot, removing the real
        // slot is refused.
        if (!this.profiles.get(index).isTest() && getRealProfileCount() <= 1) {
            return false;
        }
        int activeBefore = getActiveIndex();
        this.profiles.remove(index);
        // Keeps the active index on the same profile: with profiles A, B, C and C active at 2,
        // removing A moves active to 1; removing a slot after the active one leaves it unchanged.
        this.active = index < activeBefore ? activeBefore - 1 : activeBefore;
        return true;
    }

    @Nullable
    private Profile[] getProfilesArray() {
        // Builds a new array on each call, so encoding never hands out the live list.
        return this.profiles.isEmpty() ? null : this.profiles.toArray(new Profile[0]);
    }

    private void setProfilesArray(@Nullable Profile[] value) {
        // Clearing first means decoding replaces any earlier contents rather than appending to
        // them.
        this.profiles.clear();
        if (value == null) {
            return;
        }
        for (Profile profile : value) {
            if (profile == null) {
                continue;
            }
            // Caps: real profiles by the hard storage ceiling, plus at most
            // one test slot.
            if (profile.isTest() ? getTestProfileIndex() < 0 : getRealProfileCount() < PROFILE_CEILING) {
                this.profiles.add(profile);
            }
        }
    }
}
