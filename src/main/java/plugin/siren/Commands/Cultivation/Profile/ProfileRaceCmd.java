/*
 * Lets an operator with an active test profile change the race on the current profile. After
 * expiry and the requireTestActive gate, it turns the argument into a PlayerRace and checks that
 * both the cultivation and race components exist. It then hands both to RaceManager.adminSetRace
 * and refreshes the HUD. Each failure stops the command after one message.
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
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation profile race <race>} — test profiles only. Switches
 * the player to the named race on the CURRENT profile via
 * {@link RaceManager#adminSetRace}.
 */
public class ProfileRaceCmd extends AbstractPlayerCommand {

    /**
     * Free text, matched to a race by PlayerRace.fromName.
     */
    private final RequiredArg<String> raceArg;

    public ProfileRaceCmd() {
        super("race", "server.commands.cultivation.profile.race.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");

        this.raceArg = this.withRequiredArg("race",
                "server.commands.cultivation.profile.arg.race.desc",
                ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);

        // The gate has already sent the denied or not-a-test-profile message when it returns null.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        String input = this.raceArg.get(context);
        PlayerRace target = PlayerRace.fromName(input);
        // A null lookup means the name matched no race; the raw input is echoed back, with null
        // shown as an empty string.
        if (target == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badRace")
                    .param("value", Message.raw(input == null ? "" : input)));
            return;
        }

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        // Both components are passed to adminSetRace, so missing either one ends with the
        // not-ready message and nothing changes.
        if (cult == null || race == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }

        RaceManager.adminSetRace(store, ref, race, cult, target);
        // Uses the same cultivation component that adminSetRace received, so the HUD is rebuilt
        // from the updated state.
        CultivationManager.refreshHud(store, ref, cult);

        // The confirmation uses the race's own message form rather than the text the player typed.
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testRaceSet")
                .param("race", target.toMessage()));
    }
}
