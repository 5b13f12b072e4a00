/*
 * Finds a technique from the configured id or from the held item's id, then hands it to
 * TechniqueManager.activate. An unresolvable technique is reported to the player as unknown.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Casts a technique from an item. The technique is the interaction's configured {@code Technique}
 * id, else the one the held item names: {@code Cultivation_Technique_<technique>} (e.g.
 * {@code Cultivation_Technique_IronBody}).
 */
public class TechniqueActivateInteraction extends Interaction {

    /**
     * This marker is searched for in the item id; whatever follows it is taken as the technique
     * id.
     */
    private static final String ITEM_PREFIX = "Cultivation_Technique_";

    /**
     * The optional "Technique" string is read into the technique field; when the asset omits it,
     * the field stays null.
     */
    public static final BuilderCodec<TechniqueActivateInteraction> CODEC =
            BuilderCodec.builder(TechniqueActivateInteraction.class, TechniqueActivateInteraction::new)
                    .append(new KeyedCodec<>("Technique", Codec.STRING),
                            (o, v) -> o.technique = v, o -> o.technique).add()
                    .build();

    @Nullable
    private String technique;

    public TechniqueActivateInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        // A missing or invalid entity, or a non-player or invalid PlayerRef, ends the interaction
        // silently.
        if (ref == null || !ref.isValid()) return;
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        Technique resolved = resolve(context.getHeldItem());
        // resolve returns null both for an unusable item and when Technique.fromId finds no match
        // for the id.
        if (resolved == null) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        TechniqueManager.activate(commandBuffer, ref, playerRef, resolved);
    }

    @Nullable
    private Technique resolve(@Nullable ItemStack held) {
        // A non-blank configured id wins even when the held item names a different technique.
        if (technique != null && !technique.isBlank()) {
            return Technique.fromId(technique);
        }
        if (held == null || held.isEmpty()) return null;
        String itemId = held.getItemId();
        // indexOf finds the marker anywhere in the id, not only at the start. For
        // "Cultivation_Technique_IronBody" it is at 0, and the substring from 22 gives "IronBody".
        // An id without the marker resolves to null.
        int at = itemId.indexOf(ITEM_PREFIX);
        return at < 0 ? null : Technique.fromId(itemId.substring(at + ITEM_PREFIX.length()));
    }
}
