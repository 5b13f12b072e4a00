/*
 * Feeds the held item stack to the player's beast as experience. It requires the beast feature to
 * be enabled, a beast to be owned, an item to be held and that item to have a positive qi value
 * from getQiValue. It then refuses if the beast is already at its owner's cap. If every check
 * passes, it computes the XP, empties the held slot, hands the XP to BeastManager.addXp and
 * reports the count and rounded XP.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;

/**
 * /cul beast feed — consume the whole held stack and grant the pet its qi value × stack size ×
 * the configured XP per qi point.
 */
public class BeastFeedCmd extends AbstractPlayerCommand {

    public BeastFeedCmd() {
        super("feed", "server.commands.cultivation.beast.feed.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        // Beast ownership is tested through hasBeast rather than by a null check.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }

        // A null location means the player holds nothing the manager can find.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.nothingHeld"));
            return;
        }
        float qiPerItem = getQiValue(held.stack().getItemId());
        // Any non-positive value counts as not food, including a core whose configured value is 0.
        if (qiPerItem <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notFood"));
            return;
        }

        // Refuse before the item is consumed when the beast is already at its owner's cap.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (BeastManager.isAtOwnerCap(beast, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.atOwnerCap")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        // The whole stack counts: 5 spirit stones at 40 qi with 0.5 XP per qi point give 5 × 40 ×
        // 0.5 = 100 XP.
        int quantity = held.stack().getQuantity();
        BeastConfig config = Cultivation.getBeastConfig().get();
        float xp = qiPerItem * quantity * config.getBeastXpPerQiItemPoint();

        // The slot is cleared before XP is granted, so the entire stack is consumed whatever addXp
        // does with the amount.
        held.container().removeItemStackFromSlot(held.slot());
        BeastManager.addXp(store, ref, beast, xp, playerRef);

        // Rounding applies only to the displayed XP; addXp received the unrounded float.
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.fed")
                .param("beast", BeastManager.nameOf(beast))
                .param("count", String.valueOf(quantity))
                .param("xp", String.valueOf(Math.round(xp))));
    }

    /** Qi value of one fed item; 0 when the item is not beast food. */
    private static float getQiValue(String itemId) {
        // Exact, case-sensitive match on the item id. The three core values are read from the
        // spirit core config on each call, while the stone and pills use fixed values.
        return switch (itemId) {
            case "Cultivation_SpiritCore" -> Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue();
            case "Cultivation_ProfoundCore" -> Cultivation.getSpiritCoreConfig().get().getProfoundCoreQiValue();
            case "Cultivation_DivineCore" -> Cultivation.getSpiritCoreConfig().get().getDivineCoreQiValue();
            // Spirit stones are worth a fixed 40 qi each.
            case "Cultivation_SpiritStone" -> 40f;
            // These four pills share a fixed value of 25 qi each.
            case "Cultivation_QiGatheringPill", "Cultivation_ClarityPill",
                 "Cultivation_TribulationWardPill", "Cultivation_ClearMindPill" -> 25f;
            // Any other item is worth 0, which execute reports as not food.
            default -> 0f;
        };
    }
}
