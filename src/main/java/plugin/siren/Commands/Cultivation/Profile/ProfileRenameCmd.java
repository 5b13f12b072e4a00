/*
 * Renames the player's currently active profile slot to the given text. Missing or blank names are
 * rejected before the profiles component is touched. Otherwise ProfileManager.getOrCreate supplies
 * the component, rename is called with its active index, and on success the stored name of the
 * active profile is echoed back.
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

/** /cultivation profile rename &lt;name&gt; - rename the active slot. */
public class ProfileRenameCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> nameArg =
            withRequiredArg("name", "server.commands.cultivation.profile.arg.name.desc", ArgTypes.STRING);

    public ProfileRenameCmd() {
        super("rename", "server.commands.cultivation.profile.rename.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Unlike the realm, stage and reset commands, rename does not call requireTestActive, so
        // it works outside Test Mode.
        ProfileMessages.expire(store, ref, playerRef);
        String name = nameArg.get(commandContext);
        // isBlank treats whitespace-only input such as "   " as empty, so such a name never
        // reaches ProfileManager.
        if (name == null || name.isBlank()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badName"));
            return;
        }
        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        // Any result other than SUCCESS goes to the shared error sender, and the command stops
        // there.
        ProfileManager.Result result = ProfileManager.rename(store, ref, profiles.getActiveIndex(), name);
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }
        // The name is read back from the active profile instead of echoing the argument, so the
        // reply shows what was stored. A null profile prints as empty.
        CultivationProfilesComponent.Profile active = profiles.getActiveProfile();
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.renamed")
                .param("profile", Message.raw(active == null ? "" : active.getName())));
    }
}
