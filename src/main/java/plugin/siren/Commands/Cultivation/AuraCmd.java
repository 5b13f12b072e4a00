/*
 * Flips the calling player's own aura flag in their cultivation settings component and tells them
 * the new state. The flip is refused when the player has no settings component or when the
 * server-wide cultivation config has the aura turned off. In both refused cases the stored flag is
 * left exactly as it was.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Text;

/**
 * Toggles the player's cultivation aura. The setting is {@link
 * CultivationSettingsComponent#isAuraEnabled() per-player}; toggling is refused while the
 * server config has the aura disabled. Toggling here flips the per-player flag only.
 */
public class AuraCmd extends AbstractPlayerCommand {

    public AuraCmd() {
        super("aura", "server.commands.cultivation.aura.desc");
        // Same permission node as the other cultivation subcommands, so anyone who can use the
        // root command can use this one.
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.aura.playerMsg.noComponent"));
            return;
        }

        // This check runs after the component lookup, so a player with no settings component gets
        // the noComponent message even while the server has the aura off. It also runs before the
        // flip, so a disabled server never changes the stored value.
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.aura.playerMsg.serverDisabled"));
            return;
        }

        // The new value is the inverse of the stored one and also picks the reply: stored true
        // gives next = false, which is saved and answered with the "disabled" message.
        boolean next = !settings.isAuraEnabled();
        settings.setAuraEnabled(next);

        playerRef.sendMessage(Text.of(
                next ? "server.commands.cultivation.aura.playerMsg.enabled"
                        : "server.commands.cultivation.aura.playerMsg.disabled"));
    }
}
