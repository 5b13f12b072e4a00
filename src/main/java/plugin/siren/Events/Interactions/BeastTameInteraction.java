/*
 * Runs a chain of guard checks before a random taming roll; each failed check sends the player a
 * message and stops. The checks are: beasts enabled, no partner yet, a live unowned NPC target, a
 * tameable species and a high enough realm. On success the player's SpiritBeastComponent is bound
 * to the species, the wild NPC is removed and BeastManager summons the partner from that same
 * component. A failed roll may still cost the talisman.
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
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Using a taming talisman on a nearby wild beast of a known species: with the species'
 * {@code TameChance} the beast becomes the player's partner and follows them; the talisman is
 * used up on success, and on failure too when {@code TameConsumeTalismanOnFailure} is set.
 */
public class BeastTameInteraction extends Interaction {

    /**
     * The codec declares no fields, so this interaction has nothing to configure in assets.
     */
    public static final BuilderCodec<BeastTameInteraction> CODEC =
            BuilderCodec.builder(BeastTameInteraction.class, BeastTameInteraction::new).build();

    public BeastTameInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        Store<EntityStore> store = context.getCommandBuffer().getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        ItemStack talisman = context.getHeldItem();
        // Non-players and empty hands end the interaction silently, with no message.
        if (playerRef == null || talisman == null) return;

        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        // A player holds at most one partner, so an existing bond refuses the attempt before any
        // target is examined.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.alreadyBonded")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        Ref<EntityStore> target = context.getTargetEntity();
        // A null or invalid target short-circuits to null, so no component is read from a stale
        // reference.
        NPCEntity npc = target == null || !target.isValid() ? null : store.getComponent(target, NPCEntity.getComponentType());
        // A target carrying BeastOwnerComponent already belongs to someone and is reported the
        // same way as having no target.
        if (npc == null || store.getComponent(target, BeastOwnerComponent.getComponentType()) != null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.noTarget"));
            return;
        }
        // The species is found by the NPC's role name; an unregistered role, or a TameChance of
        // zero or less, makes the beast untameable.
        BeastSpecies species = BeastRegistry.get(npc.getRoleName());
        if (species == null || species.getTameChance() <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.notTameable"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Realms are compared by ordinal, and a player without a CultivationComponent counts as
        // realm 0. For example, MinRealm 2 with ordinal 1 is refused, and the message names realm
        // 2.
        int realm = cultivation == null ? 0 : cultivation.getRealm().ordinal();
        if (realm < species.getMinRealm()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.realmTooLow")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("realm", Text.of(CultivationRealm.get(species.getMinRealm()).getTranslationKey())));
            return;
        }

        // nextFloat is in [0, 1), and the attempt fails when the roll is at or above the chance.
        // With a chance of 0.25, rolls from 0.0 up to just below 0.25 succeed, giving 25%. A
        // chance of 1 or more never fails.
        if (ThreadLocalRandom.current().nextFloat() >= species.getTameChance()) {
            boolean consumed = Cultivation.getBeastConfig().get().isTameConsumeTalismanOnFailure();
            if (consumed) {
                context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), talisman, 1);
            }
            playerRef.sendMessage(Text.of(consumed ? "server.cultivation.beast.tame.playerMsg.failedTalismanLost"
                    : "server.cultivation.beast.tame.playerMsg.failed")
                    .param("beast", Text.of(species.getTranslationKey())));
            return;
        }

        // The wild beast answers the pact: it leaves as a wild creature and returns as the partner.
        context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), talisman, 1);
        // The bind comes before summon, so the component handed to summon already carries the
        // species role id. The wild entity is removed before the partner appears, so both never
        // exist at once.
        beast.bind(species.getRoleId());
        store.removeEntity(target);
        BeastManager.summon(store, ref, beast);
        playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.success")
                .param("beast", BeastManager.nameOf(beast)));
    }
}
