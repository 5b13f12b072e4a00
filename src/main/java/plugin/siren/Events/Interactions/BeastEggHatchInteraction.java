/*
 * Handles using a held beast egg. If beasts are enabled and the player has no bonded beast, it
 * rolls a species for the player's realm, removes one egg from the held slot, binds the species'
 * role to the player's spirit beast component and summons the beast. A non-player user or an empty
 * hand ends the call silently; every later early exit sends a message and leaves the egg in hand.
 * BeastManager handles the enabled flag, component creation, naming and summoning, and
 * BeastRegistry does the roll.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Hatching a beast egg: the species is rolled by {@code EggWeight} among those whose
 * {@code MinRealm} the player has reached; the egg is used up and the hatchling follows its owner.
 */
public class BeastEggHatchInteraction extends Interaction {

    /**
     * The codec declares no fields, so the interaction carries no configurable data.
     */
    public static final BuilderCodec<BeastEggHatchInteraction> CODEC =
            BuilderCodec.builder(BeastEggHatchInteraction.class, BeastEggHatchInteraction::new).build();

    public BeastEggHatchInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        // Components are read from the command buffer's store and changed directly on the store's
        // objects.
        Store<EntityStore> store = context.getCommandBuffer().getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        ItemStack egg = context.getHeldItem();
        if (playerRef == null || egg == null) return;

        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        // getOrCreate guarantees a component for the hasBeast test; a player who is already bonded
        // keeps the egg.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.hatch.playerMsg.alreadyBonded")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A player without a cultivation component rolls as realm ordinal 0. A null species means
        // nothing qualifies, and the egg is kept.
        BeastSpecies species = BeastRegistry.rollEgg(cultivation == null ? 0 : cultivation.getRealm().ordinal());
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.hatch.playerMsg.nothing"));
            return;
        }

        // The egg is taken only after a species is chosen: one item from the held slot, before
        // binding and summoning.
        context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), egg, 1);
        beast.bind(species.getRoleId());
        BeastManager.summon(store, ref, beast);
        // The name comes from nameOf on the component that was just bound, so it reflects the new
        // species.
        playerRef.sendMessage(Text.of("server.cultivation.beast.hatch.playerMsg.hatched")
                .param("beast", BeastManager.nameOf(beast)));
    }
}
