/*
 * Maps the held item id to a Qi value from SpiritCoreConfig and multiplies it while the player
 * meditates. It then removes one core, reports the rounded amount and hands the exact amount to
 * CultivationManager.addQi. Unknown items and players without a CultivationComponent keep the
 * item.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Absorbs one held Spirit, Profound or Divine Core for its Qi value, boosted while meditating.
 */
public class SpiritCoreConsumeInteraction extends Interaction {

    public static final BuilderCodec<SpiritCoreConsumeInteraction> CODEC =
            BuilderCodec.builder(SpiritCoreConsumeInteraction.class, SpiritCoreConsumeInteraction::new).build();

    public SpiritCoreConsumeInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        ItemStack held = context.getHeldItem();
        // Non-players and empty hands end the interaction silently.
        if (playerRef == null || held == null || held.isEmpty()) return;

        SpiritCoreConfig config = Cultivation.getSpiritCoreConfig().get();
        // The ids must match exactly; any other item yields 0.
        float qi = switch (held.getItemId()) {
            case "Cultivation_SpiritCore" -> config.getSpiritCoreQiValue();
            case "Cultivation_ProfoundCore" -> config.getProfoundCoreQiValue();
            case "Cultivation_DivineCore" -> config.getDivineCoreQiValue();
            default -> 0.0F;
        };
        // A configured value of zero or less is also treated as "not a core", so such a core is
        // refused and kept.
        if (qi <= 0.0F) {
            playerRef.sendMessage(Text.of("server.cultivation.core.playerMsg.notCore"));
            return;
        }
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // Without a CultivationComponent the core would be lost with nothing to receive its Qi, so
        // the player is told and the item stays.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.noComponent"));
            return;
        }
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing state component counts as not meditating. For example, 100 Qi with a
        // multiplier of 1.5 becomes 150.
        if (state != null && state.isMeditating()) {
            qi *= config.getMeditationCoreBonusMultiplier();
        }

        // The item leaves the slot before Qi is added. The display name below is read from the
        // stack object obtained earlier.
        context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), held, 1);
        // The message rounds the value while addQi receives the exact float; for example, 150.4
        // shows as 150 but adds 150.4.
        playerRef.sendMessage(Text.of("server.cultivation.core.playerMsg.absorbed")
                .param("item", held.getDisplayName())
                .param("qi", Math.round(qi)));
        CultivationManager.addQi(commandBuffer, ref, cultivation, qi, playerRef);
    }
}
