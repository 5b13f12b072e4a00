/*
 * Turns damage an entity takes into Body Tempering XP. handle runs in the damage module's inspect
 * group and reads the amount without changing it. It gets the victim's protection score, converts
 * amount and score to XP through BodyTemperingManager, and adds the XP. It announces any levels
 * gained when the victim is a valid player. Components already at max level earn nothing.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.BodyTemperingNotices;

/**
 * Grants Body Tempering XP from damage taken.
 */
public class BodyTemperingXpSystem extends DamageEventSystem {
    private static final Query<EntityStore> QUERY = Query.and(BodyTemperingComponent.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // This handler only reads the damage and never calls setAmount, matching its inspect-group
        // placement.
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (!BodyTemperingManager.isEnabled()) {
            return;
        }

        float taken = damage.getAmount();
        // Only positive damage can award XP.
        if (taken <= 0.0f) {
            return;
        }

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        if (victimRef == null || !victimRef.isValid()) {
            return;
        }

        BodyTemperingComponent tempering = archetypeChunk.getComponent(index, BodyTemperingComponent.getComponentType());
        // Max-level components are skipped before any protection or XP calculation.
        if (tempering == null || tempering.isMaxLevel()) {
            return;
        }

        float protection = BodyTemperingManager.getProtectionScore(commandBuffer, victimRef);
        // XP depends on both the damage taken and the protection score; a non-positive result ends
        // handling without touching the component.
        float xp = BodyTemperingManager.getXpForDamage(taken, protection);
        if (xp <= 0.0f) {
            return;
        }

        // Non-player entities yield null here. addXp is still called for them, and only the
        // announcement needs a valid PlayerRef.
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        // The returned count is passed to the level-up notice together with the new level, and
        // only a positive count triggers the notice.
        int gained = BodyTemperingManager.addXp(commandBuffer, victimRef, tempering, playerRef, xp);
        if (gained > 0 && playerRef != null && playerRef.isValid()) {
            BodyTemperingNotices.announceLevelUp(playerRef, tempering.getLevel(), gained);
        }
    }
}
