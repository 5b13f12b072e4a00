/*
 * Ends meditation for a cultivator who dies while meditating. A breakthrough or advancement under
 * way is failed through CultivationManager.demoteStage, and a refinement only produces an
 * abandonment message. After that, all three ritual progress counters are cleared, meditation is
 * switched off, the meditation animation is stopped and the HUD is redrawn from the updated state.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.OnDeathSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * A cultivator who dies stops meditating. A breakthrough or advancement cut short by death fails
 * like an interrupted one (one stage lost; a breakthrough's Qi with it), and a refinement is abandoned.
 */
public class CultivationDeathSystem extends OnDeathSystem {

    /**
     * The system only sees entities that carry both cultivation components, which are the same
     * pair onDeath reads back.
     */
    private static final Query<EntityStore> QUERY = Query.and(CultivationComponent.getComponentType(),
            CultivationStateComponent.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onDeath(@Nonnull Ref<EntityStore> ref, @Nonnull Damage damage, @Nonnull Store<EntityStore> store,
                        @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // A cultivator who is not meditating has no ritual to fail, so the method leaves every
        // component untouched.
        if (state == null || cultivation == null || !state.isMeditating()) return;

        // playerRef is null for an entity without one. demoteStage receives it as it is, and the
        // abandonment message is only sent when it is present and valid.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // The branches exclude each other and breakthrough is checked first, so at most one
        // demotion happens per death. The final flag is true only for a breakthrough.
        if (state.isBreakthroughAttempting()) {
            CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, true);
        } else if (state.isAdvancementAttempting()) {
            CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, false);
        }
        if (state.isRefinementAttempting() && playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.abandoned"));
        }
        // All three counters are cleared whichever ritual was running, so the next meditation
        // starts each one from zero.
        state.resetBreakthroughProgress();
        state.resetAdvancementProgress();
        state.resetRefinementProgress();
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        // The HUD is refreshed last, after every state change above has been made.
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }
}
