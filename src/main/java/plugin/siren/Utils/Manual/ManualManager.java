package plugin.siren.Utils.Manual;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.ItemEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.Text;

/**
 * Applies cultivation manuals to players: teaches a technique or unlocks a skill node, and awards manual drops.
 * Stateless utility; callers map the {@link ReadResult} of {@link #read} to their own handling.
 */
public final class ManualManager {

    /** Outcome of reading a manual. */
    public enum ReadResult {
        /** Taught the technique or unlocked the skill node. */
        LEARNED,
        /** Manuals are off by config. */
        DISABLED,
        /** Points at nothing that exists, or the read was cancelled. */
        UNKNOWN,
        /** The technique or node is already known. */
        ALREADY_KNOWN,
        /** The skill node's prerequisite has not been unlocked yet. */
        PREREQUISITE_MISSING,
        /** Technique already learned - the manual was studied to deepen its mastery. */
        MASTERY_STUDIED
    }

    private ManualManager() {}

    /** @return true if manuals systems are enabled. */
    public static boolean isEnabled() {
        return Cultivation.getManualConfig().get().isManualsEnabled();
    }

    /**
     * Reads a manual for a player, teaching the technique it contains or unlocking the skill node it points to.
     *
     * @param accessor store accessor for the player's components and inventory
     * @param ref the player's entity ref
     * @param playerRef the player (for translated feedback messages)
     * @param techniqueId the technique the manual teaches, or {@code null}
     * @param skillNodeId the skill node the manual grants access to, or {@code null}
     * @return the outcome; {@link ReadResult#LEARNED} and {@link ReadResult#MASTERY_STUDIED} are successes
     */
    public static ReadResult read(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nullable String techniqueId,
            @Nullable String skillNodeId) {
        if (!isEnabled()) return ReadResult.DISABLED;

        // Cancellable pre-event; a cancelled read reports UNKNOWN.
        if (!ItemEvents.firePreManualRead(new ItemEvents.PreManualReadEvent(ref, playerRef, techniqueId, skillNodeId))) {
            return ReadResult.UNKNOWN;
        }

        ReadResult result;
        // The technique id takes precedence. When both ids are given, the skill node id is
        // ignored.
        if (techniqueId != null && !techniqueId.isBlank()) {
            result = learnTechnique(accessor, ref, playerRef, techniqueId);
        } else if (skillNodeId != null && !skillNodeId.isBlank()) {
            result = unlockNode(accessor, ref, playerRef, skillNodeId);
        } else return ReadResult.UNKNOWN;

        // Post-event only on the two successful outcomes.
        if (result == ReadResult.LEARNED || result == ReadResult.MASTERY_STUDIED) {
            ItemEvents.fireManualRead(new ItemEvents.ManualReadEvent(ref, playerRef, techniqueId, skillNodeId));
        }
        return result;
    }

    private static ReadResult learnTechnique(
            ComponentAccessor<EntityStore> accessor,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            String techniqueId) {
        Technique technique = Technique.fromId(techniqueId);
        if (technique == null) return ReadResult.UNKNOWN;

        // Already known: study the manual to deepen its mastery; if that is not possible, report it as known.
        TechniqueComponent component = TechniqueManager.getOrCreate(accessor, ref);
        if (component.hasLearned(technique.getId())) {
            // Studying an already-known technique fires no pre-learn event. A false from
            // studyManual is reported as ALREADY_KNOWN rather than as a failure.
            if (!TechniqueMasteryManager.studyManual(accessor, ref, playerRef, technique)) {
                return ReadResult.ALREADY_KNOWN;
            }
            return ReadResult.MASTERY_STUDIED;
        }
        // Cancellable pre-event for a NEW technique only (not studying an already-known one).
        if (!TechniqueEvents.firePreTechniqueLearn(new TechniqueEvents.PreTechniqueLearnEvent(ref, playerRef, technique.getId()))) {
            return ReadResult.UNKNOWN;
        }
        // A false from learn is reported as ALREADY_KNOWN. The success message and post-event are
        // then skipped.
        if (!component.learn(technique.getId())) return ReadResult.ALREADY_KNOWN;

        // The player is told before listeners of the learn event run.
        playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.learnedTechnique").param("technique", technique.toNameMessage()));
        TechniqueEvents.fireTechniqueLearn(new TechniqueEvents.TechniqueLearnEvent(ref, playerRef, technique.getId()));
        return ReadResult.LEARNED;
    }

    private static ReadResult unlockNode(
            ComponentAccessor<EntityStore> accessor,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            String skillNodeId) {
        SkillNode node = SkillTreeRegistry.get(skillNodeId);
        if (node == null) return ReadResult.UNKNOWN;

        // Unlike techniques, no skill tree component is created here. A player without one gets
        // UNKNOWN.
        SkillTreeComponent skillTree = accessor.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skillTree == null) return ReadResult.UNKNOWN;

        // The node's own id is passed rather than the caller's string. Any grant result not listed
        // below maps to UNKNOWN.
        switch (SkillTreeManager.grantNode(accessor, ref, skillTree, node.id())) {
            case SUCCESS -> {
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.learnedSkill").param("node", nodeName(node)));
                return ReadResult.LEARNED;
            }
            case ALREADY_UNLOCKED -> {
                return ReadResult.ALREADY_KNOWN;
            }
            case PREREQUISITE_MISSING -> {
                return ReadResult.PREREQUISITE_MISSING;
            }
            default -> {
                return ReadResult.UNKNOWN;
            }
        }
    }

    /**
     * Sends the translated refusal message for an unsuccessful result; successful results send nothing.
     */
    public static void sendRefusal(@Nonnull PlayerRef playerRef, @Nonnull ReadResult result) {
        switch (result) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.disabled"));
            case UNKNOWN -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unknown"));
            case ALREADY_KNOWN -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.alreadyKnown"));
            case PREREQUISITE_MISSING -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.prerequisiteMissing"));
            // Not refusals.
            case LEARNED, MASTERY_STUDIED -> {
            }
        }
    }

    /**
     * Rolls for a random manual and, on success, grants it straight into the player's hotbar
     * (overflowing into storage if full). Silent no-op when manuals are disabled or the roll misses.
     *
     * @param accessor store accessor for the player's components and inventory
     * @param ref the player's entity ref (receives the manual)
     * @param playerRef the player to notify, or null
     * @param chance per-opportunity drop chance in {@code [0, 1]}
     * @param messageKey translation key for the "you found a manual" message
     * @return true if a manual was granted
     */
    public static boolean rollAndAward(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef, float chance, @Nonnull String messageKey) {
        // nextFloat is in [0, 1), so a chance of 0.25 hits on draws below 0.25, and a chance of 1
        // or more always hits. A hit still returns false when rollDrop yields no id.
        if (!isEnabled() || chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) return false;
        return award(accessor, ref, playerRef, ManualRegistry.rollDrop(), messageKey);
    }

    /**
     * {@link #rollAndAward}, but the manual is drawn from the given technique and skill node ids
     * via {@link ManualRegistry#rollDropFromKnowledge}.
     *
     * @param accessor store accessor for the player's components and inventory
     * @param killerRef the killer's entity ref (receives the manual)
     * @param killerPlayerRef the killer to notify, or null
     * @param chance per-opportunity drop chance in {@code [0, 1]}
     * @param learnedTechniqueIds technique ids to draw from
     * @param unlockedNodeIds skill node ids to draw from
     * @param messageKey translation key for the "you found a manual" message
     * @return true if a manual was granted
     */
    public static boolean rollAndAwardFromKnowledge(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> killerRef, @Nullable PlayerRef killerPlayerRef, float chance,
            @Nonnull Set<String> learnedTechniqueIds, @Nonnull Set<String> unlockedNodeIds,
            @Nonnull String messageKey) {
        // The draw works the same way as in rollAndAward. A hit can still return false when no
        // manual is found in the given ids.
        if (!isEnabled() || chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) return false;
        return award(accessor, killerRef, killerPlayerRef,
                ManualRegistry.rollDropFromKnowledge(learnedTechniqueIds, unlockedNodeIds), messageKey);
    }

    /** Grants a resolved manual item id into the player's inventory and announces it. Null id = nothing to give. */
    private static boolean award(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
            @Nullable PlayerRef playerRef, @Nullable String itemId, @Nonnull String messageKey) {
        // A null or empty id returns false before any event fires.
        if (itemId == null || itemId.isEmpty()) return false;
        // Cancellable pre-event; a listener may also replace the item id.
        ItemEvents.PreLootDropEvent preEvent = new ItemEvents.PreLootDropEvent(ref, playerRef, ItemEvents.LootType.MANUAL, itemId);
        if (!ItemEvents.firePreLootDrop(preEvent)) return false;
        // Everything after this line, including the post-event, uses the id the listener left.
        itemId = preEvent.itemId();
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;

        // The stack holds a single manual, so a non-null remainder means it was not placed at all.
        // Only then is storage tried.
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
        if (transaction.getRemainder() != null) {
            InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
            if (storage == null) return false;
            ItemStackTransaction overflow = storage.getInventory().addItemStack(new ItemStack(itemId, 1));
            // If storage is full too, the method returns false with no message and no post-event.
            if (overflow.getRemainder() != null) return false;
        }

        // The message is skipped for a null or invalid player, but the post-event below still
        // fires.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(messageKey));
        }
        // Post-event: grant + announce done.
        ItemEvents.fireLootDrop(new ItemEvents.LootDropEvent(ref, playerRef, ItemEvents.LootType.MANUAL, itemId));
        return true;
    }

    /** Node display name (stat + tier) for grant messages. */
    private static Message nodeName(SkillNode node) {
        // The tier is passed as text, while the stat is passed as a translated message.
        return Text.of("server.cultivation.manual.nodeName")
                .param("stat", Text.of(node.branch().getStat().getTranslationKey()))
                .param("tier", String.valueOf(node.tier()));
    }
}
