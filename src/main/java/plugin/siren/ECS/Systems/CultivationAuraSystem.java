/*
 * Each pulse, every entity with a cultivation component emits a particle aura at its position for
 * nearby players who allow it. tick checks the global and per-entity aura toggles and requires a
 * valid PlayerRef and transform. It picks the particle from the effective realm, optionally
 * remapped through a palette, and the scale from the stage. audienceFor then builds the viewer
 * list. The spawn is addressed to that list, so a pulse with no eligible viewers sends nothing.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.CultivationManager;

/**
 * Realm-aware cultivation aura renderer.
 *  - Particle ID varies with the player's current realm, optionally resolved through a palette.
 *  - Particle scale varies with the player's cultivation stage.
 *  - Audience filtered by each observer's <code>CultivationSettingsComponent</code> toggles
 *    (auraSelf / auraOthers). Observers without settings see the aura.
 */
public class CultivationAuraSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * The constructor takes its interval as a parameter; this public constant is a value callers
     * can supply for it.
     */
    public static final float AURA_PULSE_INTERVAL_SECONDS = 4.0f;

    /** Per-realm particle id. Indexed by {@link CultivationRealm#ordinal()}. */
    private static final String[] REALM_PARTICLE_IDS = new String[] {
        "Cultivation_RealmAura_BodyRefinement",
        "Cultivation_RealmAura_QiCondensation",
        "Cultivation_RealmAura_FoundationEstablishment",
        "Cultivation_RealmAura_GoldenCoreFormation",
        "Cultivation_RealmAura_NascentSoul",
        "Cultivation_RealmAura_SoulFormation",
        "Cultivation_RealmAura_VoidRefinement"
    };

    /** Per-stage spawn scale. Indexed by {@link CultivationStage#ordinal()}. */
    private static final float[] STAGE_SCALES = new float[] { 0.85f, 1.0f, 1.2f, 1.45f };

    /**
     * Lifts the spawn point 0.6 units above the entity's position.
     */
    private static final double AURA_Y_OFFSET = 0.6;
    /**
     * Radius around the emitter within which players are gathered as viewers.
     */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public CultivationAuraSystem(float intervalSec,
                                 ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        // intervalSec becomes the delayed-system delay, which sets the pulse cadence for each
        // entity.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        if (cultivation == null) return;

        // Global aura toggle from the cultivation config
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) return;

        CultivationSettingsComponent settings =
                commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as enabled; only an explicit off switch silences
        // this entity's aura.
        if (settings != null && !settings.isAuraEnabled()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // Only entities with a valid PlayerRef and a transform emit, so having the queried
        // cultivation component is not enough.
        if (playerRef == null || !playerRef.isValid() || transform == null) return;

        CultivationRealm realm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation);
        // A null realm means no aura this pulse.
        if (realm == null) return;
        // The ordinal is clamped to the last entry, so any realm past the seventh reuses the
        // VoidRefinement particle; for example, ordinal 9 maps to index 6.
        String particleId = REALM_PARTICLE_IDS[Math.min(realm.ordinal(), REALM_PARTICLE_IDS.length - 1)];
        // A palette, if any, resolves the aura particle id.
        CultivationPalette palette = CultivationAPI.getPalette(commandBuffer, ref);
        // The palette receives the realm's default id and returns the id to spawn.
        if (palette != null) particleId = palette.resolveAura(particleId);

        CultivationStage stage = cultivation.getStage();
        // A null stage uses 0.85; ordinals past 3 are clamped to 1.45, so ordinal 5 maps to index
        // 3.
        float scale = STAGE_SCALES[stage == null ? 0 : Math.min(stage.ordinal(), STAGE_SCALES.length - 1)];

        // Viewers are gathered around the unlifted position; the Y offset only moves the spawn
        // point.
        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transform.getPosition());
        if (audience.isEmpty()) return;

        // The position is copied so that adding the Y offset does not alter the transform's own
        // vector.
        Vector3d origin = new Vector3d(transform.getPosition());
        origin.y += AURA_Y_OFFSET;

        // Angles are zero, the scale comes from the stage, and the filtered audience is passed as
        // the receiver list.
        ParticleUtil.spawnParticleEffect(
            particleId, origin.x(), origin.y(), origin.z(),
            0f, 0f, 0f, scale, null, null,
            audience, commandBuffer, 0.0f
        );
    }

    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                       @Nonnull Ref<EntityStore> source,
                                                       @Nonnull Vector3d position) {
        // Reads the player spatial resource rather than the entity-wide one used for beast
        // targeting, so the candidates are players.
        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatialResource =
                commandBuffer.getResource(EntityModule.get().getPlayerSpatialResourceType());
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        playerSpatialResource.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        ComponentType<EntityStore, CultivationSettingsComponent> settingsType =
                CultivationSettingsComponent.getComponentType();

        // Results go into a new list rather than returning the thread-local list that collect
        // filled.
        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());
        for (Ref<EntityStore> viewer : nearby) {
            if (viewer == null || !viewer.isValid()) continue;

            CultivationSettingsComponent viewerSettings =
                    commandBuffer.getComponent(viewer, settingsType);
            // Viewers with no settings component always see the aura.
            if (viewerSettings == null) {
                audience.add(viewer); // no settings yet — default-show
                continue;
            }
            // The emitter is recognised by entity index and governed by auraSelf; every other
            // viewer is governed by auraOthers. For example, a player who turned auraOthers off
            // still sees their own aura while auraSelf is on.
            boolean isSelf = (viewer.getIndex() == source.getIndex());
            boolean passes = isSelf
                    ? viewerSettings.isAuraSelfEnabled()
                    : viewerSettings.isAuraOthersEnabled();
            if (passes) audience.add(viewer);
        }
        return audience;
    }
}
