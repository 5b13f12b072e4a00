/*
 * Moves the player to another profile slot chosen by the argument, which ProfileMessages.resolve
 * maps to a slot index; the command also answers to use and load. The profiles component comes
 * from getOrCreate, and ProfileManager.switchTo performs the change. The reply names the chosen
 * slot and the rank read after the switch.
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

import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation profile switch &lt;profile&gt; - switch to another profile slot.
 */
public class ProfileSwitchCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> profileArg =
            withRequiredArg("profile", "server.commands.cultivation.profile.arg.profile.desc", ArgTypes.STRING);

    public ProfileSwitchCmd() {
        super("switch", "server.commands.cultivation.profile.switch.desc");
        addAliases("use", "load");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Switching is not gated by requireTestActive, so it is available outside Test Mode.
        ProfileMessages.expire(store, ref, playerRef);

        String value = profileArg.get(commandContext);
        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        int index = ProfileMessages.resolve(profiles, value);
        // A negative index means resolve found no matching slot. The reply echoes the input, with
        // null shown as empty, and switchTo is never called.
        if (index < 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.noSuchProfile")
                    .param("value", Message.raw(value == null ? "" : value)));
            return;
        }
        ProfileManager.Result result = ProfileManager.switchTo(store, ref, playerRef, index);
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }
        // The slot is looked up by the resolved index on the component fetched before the switch.
        // rankOf is called only after switchTo returned SUCCESS.
        CultivationProfilesComponent.Profile active = profiles.getProfile(index);
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.switched")
                .param("profile", Message.raw(active == null ? "" : active.getName()))
                .param("rank", ProfileMessages.rankOf(store, ref)));
    }
}
