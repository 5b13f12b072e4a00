/*
 * Every half second, for each owner that has both a SpiritBeastComponent and a
 * CultivationStateComponent, this keeps the partner beast in order. If the beast ref no longer
 * carries this owner's tag, it is dropped and the owner is told the beast fell. Otherwise the
 * beast is pulled toward the owner. An evolution ritual in progress gains time only while the
 * spirit vein in the owner's chunk holds enough Qi. When the ritual's time is up, one roll decides
 * success, demotion or plain failure, and the owner is messaged.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * Keeps each owner's partner beast: the summoned beast follows its owner (and is let go when it
 * fell or no longer answers to them), and a running evolution ritual advances to its outcome.
 */
public class SpiritBeastSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * The interval handed to DelayedEntitySystem; tick receives it as dt, which scales follow
     * speed and ritual progress.
     */
    private static final float TICK_INTERVAL_SECONDS = 0.5f;
    /** The beast stays within this many blocks of its owner. */
    private static final double FOLLOW_DISTANCE = 3.0;
    /** Farther than this (a teleport, a flight) it reappears beside its owner at once. */
    private static final double LEASH_DISTANCE = 24.0;
    /**
     * Blocks per second a following beast moves, so one half-second tick moves it at most 4
     * blocks.
     */
    private static final double FOLLOW_SPEED = 8.0;

    /**
     * The tag type is passed in through the constructor and used to read the owner tag from the
     * beast entity.
     */
    private final ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;

    public SpiritBeastSystem(ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.beastOwnerComponentType = beastOwnerComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // The system iterates over owners, not beasts; a beast is reached through the ref stored
        // in its owner's component.
        return Query.and(SpiritBeastComponent.getComponentType(), CultivationStateComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ownerRef = archetypeChunk.getReferenceTo(index);
        SpiritBeastComponent beast = archetypeChunk.getComponent(index, SpiritBeastComponent.getComponentType());
        CultivationStateComponent state = archetypeChunk.getComponent(index, CultivationStateComponent.getComponentType());
        if (ownerRef == null || !ownerRef.isValid() || beast == null || state == null) {
            return;
        }
        // PlayerRef and transform may be missing; send tolerates a null player, and following is
        // skipped without a transform.
        PlayerRef playerRef = commandBuffer.getComponent(ownerRef, PlayerRef.getComponentType());
        TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, TransformComponent.getComponentType());

        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef != null) {
            // An invalid beast ref yields no tag, so it is handled the same as a beast that
            // answers to someone else.
            BeastOwnerComponent tag = beastRef.isValid() ? commandBuffer.getComponent(beastRef, beastOwnerComponentType) : null;
            Ref<EntityStore> taggedOwner = tag == null ? null : tag.getOwnerRef();
            // The ref is cleared before messaging, so the fallen notice goes out once and not
            // every tick.
            if (taggedOwner == null || taggedOwner.getIndex() != ownerRef.getIndex()) {
                beast.setBeastRef(null);
                send(playerRef, Text.of("server.cultivation.beast.playerMsg.fallen").param("beast", BeastManager.nameOf(beast)));
            } else if (ownerTransform != null) {
                follow(commandBuffer, beastRef, ownerTransform.getPosition(), dt);
            }
        }

        // The ritual advances even while the beast is not summoned; advanceEvolution itself resets
        // it if there is no beast at all.
        if (state.isBeastEvolutionAttempting()) {
            advanceEvolution(store, commandBuffer, ownerRef, playerRef, beast, state,
                    ownerTransform == null ? null : ownerTransform.getPosition(), dt);
        }
    }

    /** Moves the beast toward its owner, or beside them at once when it was left far behind. */
    private static void follow(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> beastRef,
                               @Nonnull Vector3d owner, float dt) {
        TransformComponent transform = commandBuffer.getComponent(beastRef, TransformComponent.getComponentType());
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        double dx = owner.x - pos.x, dy = owner.y - pos.y, dz = owner.z - pos.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= FOLLOW_DISTANCE) return;
        // Example at dt 0.5: 10 blocks away, step is min(7, 4) = 4. At 30 blocks, past the leash,
        // step is 27, which lands the beast exactly FOLLOW_DISTANCE from its owner.
        double step = distance > LEASH_DISTANCE ? distance - FOLLOW_DISTANCE
                : Math.min(distance - FOLLOW_DISTANCE, FOLLOW_SPEED * dt);
        // Moves along the unit direction toward the owner by step blocks, writing into the vector
        // the transform returned.
        pos.x += dx / distance * step;
        pos.y += dy / distance * step;
        pos.z += dz / distance * step;
    }

    /**
     * Advances the beast-evolution ritual while the vein under the owner holds
     * {@code EvolutionMinChunkQi}; at its end rolls the stored chance and applies the outcome.
     */
    private static void advanceEvolution(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull Ref<EntityStore> ownerRef, @Nullable PlayerRef playerRef,
                                         @Nonnull SpiritBeastComponent beast, @Nonnull CultivationStateComponent state,
                                         @Nullable Vector3d ownerPos, float dt) {
        // With no beast to evolve, progress is reset rather than kept.
        if (!beast.hasBeast()) {
            state.resetBeastEvolutionProgress();
            return;
        }
        World world = store.getExternalData().getWorld();
        // A vein too thin pauses progress without resetting it, so the ritual resumes where it
        // stopped.
        if (!veinHoldsEnough(world, ownerPos)) return;
        state.addBeastEvolutionProgress(dt);
        // Until the accumulated seconds reach the configured duration, nothing more happens this
        // tick.
        if (state.getBeastEvolutionProgressSeconds() < BeastEvolutionManager.getDurationSeconds()) return;

        BeastSpecies next = BeastRegistry.get(state.getBeastEvolutionTargetRoleId());
        float chance = state.getBeastEvolutionSuccessChance();
        // Progress is reset before the outcome, so each finished ritual rolls exactly once.
        state.resetBeastEvolutionProgress();
        Message name = BeastManager.nameOf(beast);
        // A stored target role that the registry does not know ends the ritual as interrupted,
        // with no roll.
        if (next == null) {
            send(playerRef, Text.of("server.cultivation.beast.evolve.playerMsg.interrupted").param("beast", name));
            return;
        }
        // nextFloat is in [0, 1), so a stored chance of 0.3 succeeds 30% of the time, a chance of
        // 1 or more always succeeds, and a chance of 0 or less never does.
        if (ThreadLocalRandom.current().nextFloat() < chance) {
            BeastEvolutionManager.applySuccess(beast, next);
            send(playerRef, Text.of("server.cultivation.beast.evolve.playerMsg.success")
                    .param("beast", name).param("target", Text.of(next.getTranslationKey())));
            if (beast.isSummoned()) {
                // The summoned body takes the new form once this tick is over.
                world.execute(() -> {
                    // The owner ref is checked again because it may have become invalid by the
                    // time the deferred task runs.
                    if (ownerRef.isValid()) BeastManager.summon(store, ownerRef, beast);
                });
            }
        } else if (BeastEvolutionManager.applyFailure(beast)) {
            // The demotion message reads the realm and stage after applyFailure, so it shows where
            // the beast now stands.
            send(playerRef, Text.of("server.cultivation.beast.evolve.playerMsg.failedDemoted")
                    .param("beast", name)
                    .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                    .param("stage", Text.of(beast.getStage().getTranslationKey())));
        } else {
            send(playerRef, Text.of("server.cultivation.beast.evolve.playerMsg.failed").param("beast", name));
        }
    }

    private static boolean veinHoldsEnough(@Nonnull World world, @Nullable Vector3d pos) {
        float min = Cultivation.getBeastConfig().get().getEvolutionMinChunkQi();
        // A minimum of zero or less turns the vein check off, so a missing position does not
        // matter.
        if (min <= 0f) return true;
        // With a nonzero minimum, an owner with no known position cannot advance.
        if (pos == null) return false;
        // Coordinates are floored, not truncated, so -0.5 maps to block -1 and lands in the
        // correct chunk.
        long chunkIndex = ChunkUtil.indexChunkFromBlock((int) Math.floor(pos.x), (int) Math.floor(pos.z));
        // The vein is read with the world seed and the current wall-clock time, and only its qi is
        // compared with the minimum.
        return SpiritVeinManager.read(world.getChunkStore().getStore(), world.getChunkStore().getChunkReference(chunkIndex),
                chunkIndex, world.getWorldConfig().getSeed(), System.currentTimeMillis()).qi() >= min;
    }

    private static void send(@Nullable PlayerRef playerRef, @Nonnull Message message) {
        // Messages are dropped quietly for owners who are not players or whose player ref is no
        // longer valid.
        if (playerRef != null && playerRef.isValid()) playerRef.sendMessage(message);
    }
}
