/*
 * Prints a status card for the caller's sect, after checking that sects are enabled and that the
 * caller belongs to one. The card lists members by leaderboard username, then the hall with the
 * caller's qi bonus, the banner, the technique taught to the caller if any, and the sect score.
 * Each line is a separate message, and the optional parts switch between their own text and a
 * fallback line.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** {@code sect info} — status card for the caller's sect. */
public class SectInfoCmd extends AbstractPlayerCommand {

    /**
     * Answers to info and to the alias i.
     */
    public SectInfoCmd() {
        super("info", "server.commands.sect.info.desc");
        addAliases("i");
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
        // The feature switch comes first, so callers see the disabled message even when they have
        // no sect.
        if (!SectManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.notInSect"));
            return;
        }

        playerRef.sendMessage(
                Text.of("server.commands.sect.info.playerMsg.header")
                        .param("sect", sect.getName())
                        .color("#F6D77B").bold(true)
        );

        List<String> names = new ArrayList<>();
        for (String uuidString : sect.getMemberUuids()) {
            // Each member starts as the first 8 characters of its UUID string and is replaced by
            // the leaderboard username when one exists. The leader gets a star.
            String display = uuidString.length() > 8 ? uuidString.substring(0, 8) : uuidString;
            try {
                CultivationLeaderboard.Entry entry =
                        CultivationLeaderboard.get(UUID.fromString(uuidString));
                if (entry != null) display = entry.username();
                if (sect.getLeaderUuid().equals(uuidString)) display += " ★";
            } catch (IllegalArgumentException ignored) {
            }
            names.add(display);
        }
        playerRef.sendMessage(
                Text.of("server.commands.sect.info.playerMsg.members")
                        .param("count", String.valueOf(sect.getMemberUuids().size()))
                        .param("max", String.valueOf(Cultivation.getSectConfig().get().getSectMaxMembers()))
                        .param("members", String.join(", ", names))
                        .color("#E4D6B0")
        );

        if (sect.hasHall()) {
            playerRef.sendMessage(
                    Text.of("server.commands.sect.info.playerMsg.hall")
                            .param("chunkX", String.valueOf(sect.getHallChunkX()))
                            .param("chunkZ", String.valueOf(sect.getHallChunkZ()))
                            .param("world", sect.getHallWorld())
                            .param("bonus", String.valueOf(Math.round(SectManager.getQiBonusPercent(playerRef.getUuid()))))
                            .color("#E4D6B0")
            );
        } else {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.noHall").color("#B9A97E"));
        }

        // A banner id with no registered banner is shown as no banner.
        SectBanner banner = CultivationAPI.getSectBanner(sect.getBannerId());
        // The line shows the banner's display name rather than its stored id.
        if (banner != null) {
            playerRef.sendMessage(
                    Text.of("server.commands.sect.info.playerMsg.banner")
                            .param("banner", banner.getName())
                            .color("#E4D6B0")
            );
        } else {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.noBanner").color("#B9A97E"));
        }

        String taught = SectManager.getTaughtTechnique(playerRef.getUuid());
        // The inscription line appears only when the taught id resolves to a technique, so an
        // unknown id prints nothing.
        Technique inscribed = taught == null ? null : Technique.fromId(taught);
        if (inscribed != null) {
            playerRef.sendMessage(
                    Text.of("server.commands.sect.info.playerMsg.inscription")
                            .param("technique", inscribed.toNameMessage())
                            .color("#E4D6B0")
            );
        }

        // The score always closes the card and is computed by SectManager from the sect.
        playerRef.sendMessage(
                Text.of("server.commands.sect.info.playerMsg.score")
                        .param("score", String.valueOf(SectManager.score(sect)))
                        .color("#E4D6B0")
        );
    }
}
