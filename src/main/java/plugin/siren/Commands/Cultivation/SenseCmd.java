/*
 * Handles a player command that flips a per-player spirit sense flag kept on the settings
 * component. The server-wide config switch and the presence of the settings component are checked
 * first, then the flag is inverted and written back before any realm check runs. Turning it off
 * clears the stored reading on the state component and refreshes the HUD. Turning it on compares
 * the player's effective realm ordinal against two config thresholds: one locks the feature, the
 * other only adds a warning.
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
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation sense} — toggle the player's spirit sense. Enabling checks
 * {@link SpiritVeinConfig#getSpiritSenseMinRealm()}; realms below
 * {@link SpiritVeinConfig#getSpiritSensePreciseMinRealm()} get a warning that the sense is not precise.
 * Disabling clears any active reading.
 */
public class SenseCmd extends AbstractPlayerCommand {

    /**
     * Registers under the name sense with a translation key for its description and requires the
     * cultivation permission.
     */
    public SenseCmd() {
        super("sense", "server.commands.cultivation.sense.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The server-wide switch is checked before any component is read, so while it is off the
        // player's flag never changes.
        SpiritVeinConfig vc = Cultivation.getSpiritVeinConfig().get();
        if (!vc.isSpiritSenseEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.serverDisabled"));
            return;
        }
        // Without the settings component there is nowhere to keep the flag, so the command stops
        // before toggling.
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.noComponent"));
            return;
        }

        // The new value is the inverse of the stored one and is written here, before the realm
        // gate below is checked.
        boolean enabled = !settings.isSenseEnabled();
        settings.setSenseEnabled(enabled);
        // Fetched once because both branches use it: the disable branch for the HUD refresh, the
        // enable branch for the realm lookup. It may be null.
        CultivationComponent c = store.getComponent(ref, CultivationComponent.getComponentType());
        if (!enabled) {
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            // Each step is skipped when its component is missing, so disabling still completes and
            // replies for an entity that lacks them.
            if (state != null) state.clearSenseReading();
            if (c != null) CultivationManager.refreshHud(store, ref, c);
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.disabled"));
            return;
        }

        // A missing cultivation component or a null effective realm counts as ordinal 0, so a
        // configured minimum of 0 still lets it through.
        CultivationRealm realm = c == null ? null : CultivationManager.getEffectiveRealm(store, ref, c);
        int realmOrdinal = realm == null ? 0 : realm.ordinal();
        // Example: with a minimum of 2 and a player at ordinal 1, the locked message names the
        // realm at ordinal 2 and no enabled message is sent.
        if (realmOrdinal < vc.getSpiritSenseMinRealm()) {
            CultivationRealm min = CultivationRealm.get(vc.getSpiritSenseMinRealm());
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.locked")
                    .param("realm", Text.of(min.getTranslationKey())));
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.enabled"));
        // The second threshold only adds a warning after the enabled message: with a precise
        // minimum of 3 and a player at ordinal 2, the player gets both messages.
        if (realmOrdinal < vc.getSpiritSensePreciseMinRealm()) {
            CultivationRealm precise = CultivationRealm.get(vc.getSpiritSensePreciseMinRealm());
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.notPrecise")
                    .param("realm", Text.of(precise.getTranslationKey())));
        }
    }
}
