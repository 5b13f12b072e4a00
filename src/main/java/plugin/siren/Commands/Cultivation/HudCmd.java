/*
 * Toggles the per-player HUD flag in the settings component and applies the change to the live HUD
 * at once. Enabling creates a new cultivation HUD, registers it with the player's HUD manager, and
 * fills it once if cultivation data exists. Disabling removes the HUD by its id string. Without a
 * settings component nothing is toggled; without a Player component the flag still flips but the
 * live HUD is left alone.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * Toggles the cultivation HUD element for the invoking player.
 */
public class HudCmd extends AbstractPlayerCommand {

    public HudCmd() {
        super("hud", "server.commands.cultivation.hud.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.hud.playerMsg.noComponent"));
            return;
        }

        // The flag is saved before the live HUD is touched, so the stored preference follows the
        // toggle even when no Player component is found below.
        boolean next = !settings.isHudEnabled();
        settings.setHudEnabled(next);

        // Attach or detach the HUD right away so the toggle takes effect immediately.
        Player player = store.getComponent(ref, Player.getComponentType());
        // The attach/detach step needs a Player component; if it is missing, only the stored flag
        // changes and the chat confirmation is still sent.
        if (player != null) {
            if (next) {
                CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
                CultivationHud hud = new CultivationHud(playerRef);
                // Each enable call builds and registers a fresh HUD object for this player.
                player.getHudManager().addCustomHud(playerRef, hud);
                // The initial fill is skipped when the player has no cultivation component. The
                // state component may be null and is passed through as is.
                if (cultivation != null) {
                    hud.refresh(store, ref, cultivation, state);
                }
            } else {
                // Removal is keyed by this id string, so it must match the id the cultivation HUD
                // registers under for the HUD to disappear.
                player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
            }
        }

        if (next) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.hud.playerMsg.enabled"));
        } else {
            playerRef.sendMessage(Text.of("server.commands.cultivation.hud.playerMsg.disabled"));
        }
    }
}
