/*
 * Looks up the held item in ManualRegistry and passes its technique and skill-node ids to
 * ManualManager.read. Any result other than learned or mastery-studied is sent back as a refusal.
 * Only on success, and only when the manual config says so, is one copy removed from the held
 * slot.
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
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;

/**
 * Reading the held manual: teaches its technique or unlocks its skill node (or studies a known
 * technique into its mastery), then uses up one copy when manuals are consumed on use.
 */
public class ManualConsumeInteraction extends Interaction {

    public static final BuilderCodec<ManualConsumeInteraction> CODEC =
            BuilderCodec.builder(ManualConsumeInteraction.class, ManualConsumeInteraction::new).build();

    public ManualConsumeInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        ItemStack held = context.getHeldItem();
        // A missing or invalid entity, or an empty hand, ends the interaction silently.
        if (ref == null || !ref.isValid() || held == null || held.isEmpty()) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Items not registered as manuals are refused with the UNKNOWN result, using the same
        // refusal path as read failures.
        ManualRegistry.Manual manual = ManualRegistry.byItemId(held.getItemId());
        if (manual == null) {
            ManualManager.sendRefusal(playerRef, ManualManager.ReadResult.UNKNOWN);
            return;
        }
        // Blank ids in the registry entry become null, so a manual that teaches only a technique
        // passes a null skill node, and the reverse.
        ManualManager.ReadResult result = ManualManager.read(commandBuffer, ref, playerRef,
                manual.techniqueId().isBlank() ? null : manual.techniqueId(),
                manual.skillNodeId().isBlank() ? null : manual.skillNodeId());
        // Every other result is treated as a refusal, and the manual is kept.
        if (result != ManualManager.ReadResult.LEARNED && result != ManualManager.ReadResult.MASTERY_STUDIED) {
            ManualManager.sendRefusal(playerRef, result);
            return;
        }
        // When consumption is off, a successful read leaves the manual in the slot so it can be
        // read again.
        if (Cultivation.getManualConfig().get().isManualConsumedOnUse()) {
            context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), held, 1);
        }
    }
}
