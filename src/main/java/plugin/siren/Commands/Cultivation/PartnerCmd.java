/*
 * Reports the player's partnered-cultivation status in chat and changes no state. Checks run in a
 * fixed order, and each one that fails ends the command with its own message: the marriage mod is
 * present, the feature is enabled in PartnerConfig, the player is married, the realm minimum is
 * met, the partner is online and valid, and both players are in the same world. The header is sent
 * before the realm check, so every later failure message follows it. Once all checks pass, a
 * non-null partneredWith on the player's state selects the "active" message with the qi
 * multiplier; otherwise the "ready" message with the radius is sent.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;

public class PartnerCmd extends AbstractPlayerCommand {

    public PartnerCmd() {
        super("partner", "server.commands.cultivation.partner.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Checked first, so this command never calls MarriageCompat when the marriage mod is
        // absent.
        if (!Cultivation.ifMarriage()) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.noMarriageMod"));
            return;
        }

        PartnerConfig partnerConfig = Cultivation.getPartnerConfig().get();
        if (!partnerConfig.isPartneredCultivationEnabled()) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.disabled"));
            return;
        }

        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        // A null partner UUID is treated as unmarried.
        if (partnerUuid == null) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.unmarried"));
            return;
        }

        String partnerName = MarriageCompat.getPartnerName(playerRef.getUuid());
        // A missing name becomes an empty string, so each later "partner" parameter gets a
        // non-null value.
        if (partnerName == null) partnerName = "";

        // header line
        playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.header").param("partner", partnerName));

        // realm gate; only show if a minimum is configured and the player doesn't meet it
        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationRealm required = PartnerManager.getRequiredRealm();
        // With no configured minimum (null) the gate is skipped. When a minimum exists, a player
        // without a CultivationComponent fails it just as a low-realm player does.
        if (required != null && (cult == null || !PartnerManager.meetsRealmRequirement(store, ref, cult))) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.realmTooLow")
                    .param("realm", Text.of(required.getTranslationKey()))
                    .param("partner", partnerName));
            return;
        }

        // partner online?
        PlayerRef partnerRef = Universe.get().getPlayer(partnerUuid);
        // A ref that is no longer valid is reported the same way as a partner who is not online.
        if (partnerRef == null || !partnerRef.isValid()) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.offline")
                    .param("partner", partnerName));
            return;
        }

        // same world?
        UUID myWorld = playerRef.getWorldUuid();
        UUID partnerWorld = partnerRef.getWorldUuid();
        // A null world UUID on either side counts as a different world.
        if (myWorld == null || partnerWorld == null || !myWorld.equals(partnerWorld)) {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.otherWorld")
                    .param("partner", partnerName));
            return;
        }

        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing state component counts as not partnered. Any non-null partneredWith value
        // counts as active; it is not compared with partnerUuid.
        boolean active = state != null && state.getPartneredWith() != null;

        // Both branches format their number through PartnerManager.formatNumber: the multiplier
        // when active, the radius when ready.
        if (active) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.active")
                    .param("partner", partnerName)
                    .param("multiplier", PartnerManager.formatNumber(partnerConfig.getPartnerQiMultiplier())));
        } else {
            playerRef.sendMessage(Text.of( "server.cultivation.partner.playerMsg.ready")
                    .param("partner", partnerName)
                    .param("radius", PartnerManager.formatNumber(partnerConfig.getPartnerRadiusBlocks())));
        }
    }
}
