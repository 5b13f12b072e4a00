/*
 * Hands the held item id, the alchemy config and the current wall-clock time to apply, which
 * updates the player's PillEffectComponent and returns an Outcome. firstRun removes one pill only
 * when the Outcome says it was consumed, and always sends the Outcome's message. Buff end times
 * are stored as absolute epoch milliseconds.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Text;

/**
 * Takes one held pill and records its effect: Qi Gathering and Clarity buffs, Tribulation Ward
 * charges, or a Clear Mind charge. A pill whose store is full is refused and kept.
 */
public class SpiritPillConsumeInteraction extends Interaction {

    public static final BuilderCodec<SpiritPillConsumeInteraction> CODEC =
            BuilderCodec.builder(SpiritPillConsumeInteraction.class, SpiritPillConsumeInteraction::new).build();

    public SpiritPillConsumeInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        ItemStack held = context.getHeldItem();
        // Non-players and empty hands end the interaction silently.
        if (playerRef == null || held == null || held.isEmpty()) return;
        // Without a PillEffectComponent there is nowhere to record the effect, so the pill is
        // kept.
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.noComponent"));
            return;
        }

        // apply receives one timestamp, so the buff end time depends only on this moment and the
        // configured duration.
        Outcome outcome = apply(pills, held.getItemId(), Cultivation.getAlchemyConfig().get(), System.currentTimeMillis());
        // A null outcome means the item id matched no pill case.
        if (outcome == null) {
            playerRef.sendMessage(Text.of("server.cultivation.pill.playerMsg.notPill"));
            return;
        }
        // Refused pills, such as full ward charges or a Clear Mind already held, still send their
        // message but stay in the slot.
        if (outcome.consumed()) {
            context.getHeldItemContainer().removeItemStackFromSlot(context.getHeldItemSlot(), held, 1);
        }
        playerRef.sendMessage(outcome.message());
    }

    /** What taking a pill did: the message for the player and whether the pill was used up. */
    private record Outcome(@Nonnull Message message, boolean consumed) {}

    /** Applies the pill; null when the item is no pill. */
    @Nullable
    private static Outcome apply(@Nonnull PillEffectComponent pills, @Nonnull String itemId,
                                 @Nonnull AlchemyConfig config, long now) {
        // Ids are matched exactly. Each case mutates the component and builds its message; the
        // boolean reports whether the pill is used up.
        switch (itemId) {
            case "Cultivation_QiGatheringPill" -> {
                // The duration in seconds is scaled to milliseconds and truncated to long; for
                // example, 30.5 s gives now + 30500. The message rounds the seconds, so 30.5 shows
                // as 31.
                pills.startQiPill(config.getQiPillGainMultiplier(), now + (long) (config.getQiPillDurationSeconds() * 1000.0F));
                return new Outcome(Text.of("server.cultivation.pill.playerMsg.qiGathering")
                        .param("multiplier", String.valueOf(config.getQiPillGainMultiplier()))
                        .param("seconds", Math.round(config.getQiPillDurationSeconds())), true);
            }
            case "Cultivation_ClarityPill" -> {
                pills.startClarity(config.getClarityPillRitualSpeedMultiplier(),
                        now + (long) (config.getClarityPillDurationSeconds() * 1000.0F));
                return new Outcome(Text.of("server.cultivation.pill.playerMsg.clarity")
                        .param("multiplier", String.valueOf(config.getClarityPillRitualSpeedMultiplier()))
                        .param("seconds", Math.round(config.getClarityPillDurationSeconds())), true);
            }
            case "Cultivation_TribulationWardPill" -> {
                int max = config.getWardPillMaxStoredCharges();
                // The ward counts as full when the stored charges are at or above the maximum, and
                // the pill is refused and kept.
                if (pills.getWardCharges() >= max) {
                    return new Outcome(Text.of("server.cultivation.pill.playerMsg.wardFull").param("max", max), false);
                }
                // The added charges are clamped to the maximum. For example, with max 3, 2 stored
                // and 2 per pill, the result is 3, not 4.
                pills.setWardCharges(Math.min(max, pills.getWardCharges() + config.getWardPillShieldCharges()));
                // The message reports the stored total after the pill, not the number of charges
                // added.
                return new Outcome(Text.of("server.cultivation.pill.playerMsg.ward").param("charges", pills.getWardCharges()), true);
            }
            case "Cultivation_ClearMindPill" -> {
                // Clear Mind is a single flag, so a second pill is refused while one is held.
                if (pills.hasClearMind()) {
                    return new Outcome(Text.of("server.cultivation.pill.playerMsg.clearMindHeld"), false);
                }
                pills.setClearMind(true);
                return new Outcome(Text.of("server.cultivation.pill.playerMsg.clearMind"), true);
            }
            default -> {
                return null;
            }
        }
    }
}
