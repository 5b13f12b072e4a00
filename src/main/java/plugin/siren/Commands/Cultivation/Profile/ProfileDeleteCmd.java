/*
 * Handles deletion of a saved profile. It clears any elapsed test profile, resolves the argument
 * to a slot index through ProfileMessages.resolve, and refuses the active slot and the last
 * remaining slot with their own messages. Only then does it ask ProfileManager.delete to remove
 * the slot. The profile's name is captured before deletion so the success message can still name
 * it.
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
 * {@code /cultivation profile delete <name|#>} — remove a saved cultivation
 * from the bank. You cannot delete the profile you are currently cultivating
 * in, nor the last remaining profile.
 */
public class ProfileDeleteCmd extends AbstractPlayerCommand {

    /**
     * Raw text, so both a 1-based slot number and a profile name reach ProfileMessages.resolve
     * unchanged.
     */
    private final RequiredArg<String> profileArg;

    public ProfileDeleteCmd() {
        super("delete", "server.commands.cultivation.profile.delete.desc");
        this.addAliases("remove");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");

        this.profileArg = this.withRequiredArg("profile",
                "server.commands.cultivation.profile.arg.profile.desc",
                ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Runs first so an elapsed test profile is cleared before the index is resolved and
        // compared with the active slot.
        ProfileMessages.expire(store, ref, playerRef);

        String input = this.profileArg.get(context);
        CultivationProfilesComponent comp = ProfileManager.getOrCreate(store, ref);

        // Returns -1 for blank input, an out-of-range number or an unknown name; "2" gives index
        // 1, and " alpha " is trimmed and matches a profile named Alpha regardless of case.
        int index = ProfileMessages.resolve(comp, input);
        if (index < 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.noSuchProfile")
                    .param("value", Message.raw(input == null ? "" : input)));
            return;
        }

        // Held here so its name is still available for the success message after the slot has been
        // removed.
        CultivationProfilesComponent.Profile target = comp.getProfile(index);

        // Catch the two friendly cases up front with a precise message.
        if (index == comp.getActiveIndex()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.cannotDeleteActive"));
            return;
        }
        // Checked after the active test, so when the only profile is also the active one the
        // player sees the cannot-delete-active message, not this one.
        if (comp.getProfileCount() <= 1) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.cannotDeleteLast"));
            return;
        }

        // Still checked because the manager can refuse on its own; any non-SUCCESS result is
        // turned into player text by ProfileMessages.sendError.
        ProfileManager.Result result = ProfileManager.delete(store, ref, index);
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.deleted")
                .param("profile", Message.raw(target == null ? "" : target.getName())));
    }
}
