/*
 * Registers the "profile" command with twelve sub-commands and no aliases. Run bare, it makes two
 * calls to ProfileMessages with the same store, ref and player. It first calls expire, then
 * sendList, so the listing reflects any expirations that were just processed. Each sub-command
 * handles its own arguments and edits; the parent only lists.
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

import plugin.siren.Commands.Cultivation.Profile.ProfileDeleteCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileListCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileMessages;
import plugin.siren.Commands.Cultivation.Profile.ProfileNewCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfilePointsCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileQiCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileRaceCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileRealmCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileRenameCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileResetCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileStageCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileSwitchCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileTestCmd;

/**
 * {@code /cultivation profile} lists the player's saved profiles. Sub-commands under the
 * {@code Profile} package create, switch, rename, delete and edit them.
 */
public class ProfileCmd extends AbstractPlayerCommand {

    /**
     * The sub-commands cover listing, creation, switching, renaming, deletion, a test entry, and
     * setting realm, stage, qi, points and race, plus reset. All sit under the "cultivation"
     * permission.
     */
    public ProfileCmd() {
        super("profile", "server.commands.cultivation.profile.desc");
        addSubCommand(new ProfileListCmd());
        addSubCommand(new ProfileNewCmd());
        addSubCommand(new ProfileSwitchCmd());
        addSubCommand(new ProfileRenameCmd());
        addSubCommand(new ProfileDeleteCmd());
        addSubCommand(new ProfileTestCmd());
        addSubCommand(new ProfileRealmCmd());
        addSubCommand(new ProfileStageCmd());
        addSubCommand(new ProfileQiCmd());
        addSubCommand(new ProfilePointsCmd());
        addSubCommand(new ProfileRaceCmd());
        addSubCommand(new ProfileResetCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Handle expirations first so the listing is current.
        ProfileMessages.expire(store, ref, playerRef);
        // This must run after expire, because it reads the profile data that expire may just have
        // changed.
        ProfileMessages.sendList(store, ref, playerRef);
    }
}
