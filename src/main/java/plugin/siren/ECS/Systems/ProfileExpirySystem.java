package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * Watches each player's test profile and, once its timer has run out, reverts the player via
 * {@link ProfileManager#expireTest} and tells them the test has ended.
 *
 * <p>Only online players (a valid {@link PlayerRef}) are handled; the revert and the message run
 * on the world thread.
 */
public class ProfileExpirySystem extends DelayedEntitySystem<EntityStore> {

    /** How often the expiry sweep runs. */
    public static final float CHECK_INTERVAL_SECONDS = 15f;

    private final ComponentType<EntityStore, CultivationProfilesComponent> profilesComponentType;

    /**
     * intervalSec is the number of seconds between sweeps; CHECK_INTERVAL_SECONDS is the value
     * provided for it.
     */
    public ProfileExpirySystem(float intervalSec, ComponentType<EntityStore, CultivationProfilesComponent> profilesComponentType) {
        super(intervalSec);
        this.profilesComponentType = profilesComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Every entity that has a profile component; the per-tick guard skips everyone not in a test.
        return Query.and(profilesComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        final CultivationProfilesComponent profiles = archetypeChunk.getComponent(index, profilesComponentType);
        if (profiles == null) return;

        final int testIndex = profiles.getTestProfileIndex();
        if (testIndex < 0) return; // not in a test

        final CultivationProfilesComponent.Profile test = profiles.getProfile(testIndex);
        // Wall-clock time, so expiry follows real time rather than ticks. The deferred task reads
        // the clock again when it runs.
        final long now = System.currentTimeMillis();
        if (test == null || !test.isExpired(now)) return; // test still running

        // Offline players are skipped for now and picked up by a later sweep once they are online,
        // because the expired profile is still in place.
        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return; // not online

        // Defer the revert and the message to the world thread.
        final World world = ((EntityStore) store.getExternalData()).getWorld();
        if (world == null) return;

        // Captured at detection, before the deferred revert runs, so the message reflects whether
        // the test profile was the active one when expiry was seen.
        final boolean wasOnIt = testIndex == profiles.getActiveIndex();
        world.execute(() -> {
            // The player may have left between scheduling and running, so both refs are checked
            // again on the world thread.
            if (!ref.isValid() || !playerRef.isValid()) return;
            // The player is messaged only when expireTest returns true.
            if (ProfileManager.expireTest(store, ref, playerRef, System.currentTimeMillis())) {
                playerRef.sendMessage(Text.of(wasOnIt
                        ? "server.commands.cultivation.profile.playerMsg.testExpiredActive"
                        : "server.commands.cultivation.profile.playerMsg.testExpired"));
            }
        });
    }
}
