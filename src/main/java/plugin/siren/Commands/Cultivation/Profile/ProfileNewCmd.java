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

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation profile new [confirm]} — create a brand-new cultivation
 * in the bank (up to {@code maxProfiles} total) and switch to it.
 *
 * <p>{@code new} is <b>confirm-to-proceed</b>: the bare command only shows a
 * warning naming the current profile + rank; the player must run
 * {@code new confirm} to actually create.</p>
 *
 * <p>The confirmation is a usage variant on the same command.</p>
 */
public class ProfileNewCmd extends AbstractPlayerCommand {

    public ProfileNewCmd() {
        super("new", "server.commands.cultivation.profile.new.desc");
        this.addAliases("create");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");

        // The variant takes the one-argument form "new <word>". The bare form stays warn-only.
        this.addUsageVariant(new ProfileNewConfirmedCmd());
    }

    /** Bare {@code /cultivation profile new} — show the warning, change nothing. */
    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);
        // The bare command always passes false, so it can only warn.
        create(store, ref, playerRef, false);
    }

    /** Shared handler for the bare (warn-only) and {@code confirm}d paths. */
    private static void create(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               boolean confirmed) {
        CultivationProfilesComponent comp = ProfileManager.getOrCreate(store, ref);

        // Cap check first so a full bank gets a precise message even unconfirmed.
        if (comp.getRealProfileCount() >= CultivationAPI.getMaxProfiles()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.full")
                    .param("max", String.valueOf(CultivationAPI.getMaxProfiles())));
            return;
        }

        if (!confirmed) {
            // The warning names the profile that will be switched away from and its live rank.
            CultivationProfilesComponent.Profile current = comp.getActiveProfile();
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.confirmNew")
                    .param("profile", Message.raw(current == null ? "" : current.getName()))
                    .param("rank", ProfileMessages.rankOf(store, ref)));
            return;
        }

        // Creation and switching happen in one call. A failure leaves nothing to report but the
        // mapped error.
        ProfileManager.Result result = ProfileManager.createAndSwitch(store, ref, playerRef, null);
        if (result != ProfileManager.Result.SUCCESS) {
            ProfileMessages.sendError(playerRef, result);
            return;
        }

        // Read again after createAndSwitch, so the active profile is the one just created.
        CultivationProfilesComponent fresh = ProfileManager.getOrCreate(store, ref);
        CultivationProfilesComponent.Profile created = fresh.getActiveProfile();
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.created")
                .param("profile", Message.raw(created == null ? "" : created.getName())));
    }

    /**
     * Confirmation variant: {@code /cultivation profile new <word>}. Creates
     * only when the word is {@code confirm}; anything else shows the warning.
     */
    private static class ProfileNewConfirmedCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> confirmArg;

        /**
         * Registered with no name of its own. It is matched by argument count as a usage variant
         * of "new".
         */
        ProfileNewConfirmedCmd() {
            super("server.commands.cultivation.profile.new.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");

            this.confirmArg = this.withRequiredArg("confirm",
                    "server.commands.cultivation.profile.arg.confirm.desc",
                    ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            ProfileMessages.expire(store, ref, playerRef);

            String word = this.confirmArg.get(context);
            // Case-insensitive and trimmed, so "CONFIRM" works. Any other word, such as "yes",
            // only shows the warning.
            boolean confirmed = word != null && "confirm".equalsIgnoreCase(word.trim());
            create(store, ref, playerRef, confirmed);
        }
    }
}
