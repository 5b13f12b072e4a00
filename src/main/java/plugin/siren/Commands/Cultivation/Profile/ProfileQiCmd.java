/*
 * Lets an operator with an active test profile set the player's Qi to a non-negative amount. It
 * expires a stale test profile, passes the requireTestActive gate and validates the number. It
 * then writes the value to the CultivationComponent and refreshes the HUD so the change shows at
 * once.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation profile test qi <amount>} — test profiles only. Sets the
 * player's Qi to {@code amount} via {@link CultivationComponent#setQi(float)};
 * {@code 0} empties the pool.
 */
public class ProfileQiCmd extends AbstractPlayerCommand {

    /**
     * Parsed as a float, so fractional amounts such as 12.5 are accepted.
     */
    private final RequiredArg<Float> qiArg;

    public ProfileQiCmd() {
        super("qi", "server.commands.cultivation.profile.qi.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");

        this.qiArg = this.withRequiredArg("qi",
                "server.commands.cultivation.profile.arg.qi.desc",
                ArgTypes.FLOAT);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);

        // The gate has already told the player why when it returns null, so the command just
        // stops.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        float amount = this.qiArg.get(context);
        // Only negatives are rejected; 0 is a valid amount.
        if (amount < 0f) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badNumber")
                    .param("value", Message.raw(String.valueOf(amount))));
            return;
        }

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        // No cultivation component means there is no Qi to set, which is reported as not ready.
        if (cult == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }

        cult.setQi(amount);
        // Refreshed after the write so the HUD shows the new value.
        CultivationManager.refreshHud(store, ref, cult);

        // Only the message is rounded: 12.6 is stored as given but shown as 13.
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testQiSet")
                .param("qi", String.valueOf(Math.round(amount))));
    }
}
