/*
 * Resolves a formation type from the held item's id and converts the player's position to chunk
 * coordinates. It then asks FormationManager.place to lay the formation there. The placement
 * result picks the message, and only a successful placement removes one item from the held slot.
 * Non-players, or an entity lacking a world or a transform, stop silently.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Text;

/**
 * Using a formation item lays that formation centred on the chunk the player stands in, controlled by the
 * player and their sect. The type comes from the item id ({@code …QiGathering}, {@code …Warding},
 * {@code …Trapping}); one item is used up per formation placed.
 */
public class FormationPlaceInteraction extends Interaction {

    public static final BuilderCodec<FormationPlaceInteraction> CODEC =
            BuilderCodec.builder(FormationPlaceInteraction.class, FormationPlaceInteraction::new).build();

    public FormationPlaceInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        // An invalid entity reference ends the interaction before any component is read.
        if (!ref.isValid()) return;

        PlayerRef playerRef = buffer.getComponent(ref, PlayerRef.getComponentType());
        Player player = buffer.getComponent(ref, Player.getComponentType());
        TransformComponent transform = buffer.getComponent(ref, TransformComponent.getComponentType());
        // The world comes from the Player component, so a missing Player yields a null world and
        // the silent return below.
        World world = player == null ? null : player.getWorld();
        if (playerRef == null || world == null || transform == null) return;

        ItemStack held = context.getHeldItem();
        // An empty hand and an unrecognised item id both produce the unknown-type message.
        FormationType type = held == null ? null : typeOf(held.getItemId());
        if (type == null) {
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.unknownType"));
            return;
        }

        Vector3d pos = transform.getPosition();
        // The position is floored before the int cast so negative coordinates round down. For
        // example, x = -0.5 floors to -1, whereas truncation would give 0, which lands in a
        // different chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // Each of the four placement results is handled, and only PLACED changes the inventory.
        switch (FormationManager.place(playerRef.getUuid(), type, world.getName(), chunkX, chunkZ)) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            // The limit shown to the player is read from the formation config at message time.
            case LIMIT -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
                    .param("max", String.valueOf(Cultivation.getFormationConfig().get().getMaxFormationsPerController())));
            case OCCUPIED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.occupied"));
            case PLACED -> {
                // The item is removed only after place has succeeded, so refusals keep the item.
                context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), held, 1);
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.placed")
                        .param("type", Text.of(type.getTranslationKey()))
                        .param("chunkX", String.valueOf(chunkX))
                        .param("chunkZ", String.valueOf(chunkZ)));
            }
        }
    }

    @Nullable
    private static FormationType typeOf(@Nullable String itemId) {
        if (itemId == null) return null;
        String id = itemId.toLowerCase(Locale.ROOT);
        if (id.contains("gathering")) return FormationType.QI_GATHERING;
        if (id.contains("warding")) return FormationType.WARDING;
        if (id.contains("trapping")) return FormationType.TRAPPING;
        return null;
    }
}
