/*
 * Lets a sect member view or change the sect's banner. execute checks membership first, then
 * branches three ways: with no argument it calls sendList, with none or clear it calls apply to
 * clear the banner, and otherwise it looks the name up with resolve and passes the match to apply.
 * Lookups and listing both go through CultivationAPI.getSectBanners and skip banners whose
 * isAvailableTo check fails for the caller. The actual change goes through SectManager.setBanner,
 * whose Result decides whether the caller sees the success message or an error.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect banner [id]} — the sect's chosen banner. Banners come
 * from {@link CultivationAPI#getSectBanners()}.
 *
 * With no argument the command lists what the caller may choose, marking the
 * current banner; {@code none} or {@code clear} removes the banner.
 */
public class SectBannerCmd extends AbstractPlayerCommand {

    /**
     * The banner name or key. It is read as a plain string, so any spelling reaches execute and is
     * only matched against real banners in resolve.
     */
    private final OptionalArg<String> bannerArg = withOptionalArg(
            "banner", "server.commands.sect.banner.arg.desc", ArgTypes.STRING
    );

    /**
     * Registers the command as banner under the sect command and requires the cultivation.sect
     * permission.
     */
    public SectBannerCmd() {
        super("banner", "server.commands.sect.banner.desc");
        requirePermission("cultivation.sect");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(
            @Nonnull CommandContext commandContext,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // Membership is checked before the argument is read, so a caller outside a sect gets
        // NOT_IN_SECT even when asking only for the list.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }

        String requested = bannerArg.get(commandContext);
        // A missing argument and a blank one, such as a lone space, both show the list rather than
        // trying to match an empty name.
        if (requested == null || requested.isBlank()) {
            sendList(playerRef, sect);
            return;
        }

        // The trimmed text is used for the keyword test, for the lookup and for the error echo
        // alike.
        String arg = requested.trim();
        // Both keywords are matched ignoring case and reach the manager as an empty banner id.
        if (arg.equalsIgnoreCase("none") || arg.equalsIgnoreCase("clear")) {
            apply(playerRef, "", Text.of("server.commands.sect.banner.playerMsg.cleared"));
            return;
        }

        // A null here covers both a name that matches no banner and a banner the caller may not
        // use, so both get the same unknown message.
        SectBanner banner = resolve(playerRef, arg);
        if (banner == null) {
            playerRef.sendMessage(
                    Text.of("server.commands.sect.banner.playerMsg.unknown")
                            .param("banner", Message.raw(arg))
            );
            return;
        }
        // The manager stores the full key, while the player is shown the banner's display name.
        apply(playerRef, banner.getKey(),
                Text.of("server.commands.sect.banner.playerMsg.set").param("banner", banner.getName()));
    }

    /** Sets the banner through the manager, reporting a refusal. */
    private static void apply(
            @Nonnull PlayerRef playerRef,
            @Nonnull String bannerId,
            @Nonnull Message success
    ) {
        // The caller builds the success message in advance, and it is sent only when the manager
        // returns SUCCESS; any other Result goes to SectMessages unchanged.
        SectManager.Result result = SectManager.setBanner(playerRef.getUuid(), bannerId);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(success);
    }

    /**
     * Finds the banner the caller named — by its full {@code mod:name} key
     * first, then by the bare name. Only banners the caller may fly match;
     * a banner they cannot fly is, to them, a banner that does not exist.
     */
    private static SectBanner resolve(@Nonnull PlayerRef playerRef, @Nonnull String requested) {
        // Two passes make an exact key match win over a short-name match. For example, asking for
        // red with keys a:red and red listed in that order returns red in the first pass. In the
        // second pass the list order decides between a:red and b:red.
        List<SectBanner> banners = CultivationAPI.getSectBanners();
        for (SectBanner banner : banners) {
            if (banner.getKey().equalsIgnoreCase(requested) && banner.isAvailableTo(playerRef)) {
                return banner;
            }
        }
        for (SectBanner banner : banners) {
            int colon = banner.getKey().indexOf(':');
            // Only the text after the first colon is kept, so a:b:c gives b:c, and a key with no
            // colon is compared whole.
            String shortName = colon < 0 ? banner.getKey() : banner.getKey().substring(colon + 1);
            if (shortName.equalsIgnoreCase(requested) && banner.isAvailableTo(playerRef)) {
                return banner;
            }
        }
        return null;
    }

    private static void sendList(@Nonnull PlayerRef playerRef, @Nonnull Sect sect) {
        // The current banner is found by exact, case-sensitive key equality with the stored id.
        String current = sect.getBannerId();
        playerRef.sendMessage(Text.of("server.commands.sect.banner.playerMsg.listHeader"));

        boolean anyFlyable = false;
        for (SectBanner banner : CultivationAPI.getSectBanners()) {
            if (!banner.isAvailableTo(playerRef)) continue;
            anyFlyable = true;

            // The current banner uses its own message key.
            playerRef.sendMessage(
                    Text.of(banner.getKey().equals(current)
                            ? "server.commands.sect.banner.playerMsg.listCurrent"
                            : "server.commands.sect.banner.playerMsg.listEntry")
                            .param("banner", banner.getName())
                            .param("id", Message.raw(banner.getKey()))
            );
        }
        // Banners the caller cannot use are skipped in the loop above, so this empty notice also
        // shows when banners exist but none are open to the caller.
        if (!anyFlyable) {
            playerRef.sendMessage(Text.of("server.commands.sect.banner.playerMsg.listEmpty"));
        }
    }
}
