/*
 * Lists every formation the calling player controls, either in their own right or through their
 * sect. It stops early with a single message if the formation feature is disabled or the
 * controlled list is empty. Otherwise it sends a gold, bold header with the count, followed by one
 * line per formation showing its type, world, chunk X and Z, and radius in chunks.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public class FormationsCmd extends AbstractPlayerCommand {

    public FormationsCmd() {
        super("formations", "server.commands.cultivation.formations.desc");
        addAliases("formation");
        addAliases("arrays");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Checked before any sect or formation lookup, so nothing is queried while formations are
        // switched off.
        if (!FormationManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player without a sect passes an empty name rather than null, so the manager call
        // always receives a non-null string.
        String sectName = sect != null ? sect.getName() : "";
        List<Formation> controlled = FormationManager.getFormationsControlledBy(playerRef.getUuid(), sectName);
        if (controlled.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.formations.playerMsg.empty"));
            return;
        }
        // The count comes from the same list that is looped over below, so the header always
        // matches the number of entry lines. For example, three controlled formations give a
        // header of 3 and three entries.
        playerRef.sendMessage(Text.of("server.commands.cultivation.formations.playerMsg.header")
                .param("count", String.valueOf(controlled.size()))
                .color("#F6D77B")
                .bold(true));
        for (Formation f : controlled) {
            FormationType type = f.getType();
            // A formation with no type still gets its line, with a raw "?" in place of the
            // translated type name.
            Message typeMsg = type != null ? Text.of(type.getTranslationKey()) : Message.raw("?");
            // Chunk coordinates and radius are turned into strings before being passed as
            // parameters; the world value is passed as getWorld returns it.
            playerRef.sendMessage(Text.of("server.commands.cultivation.formations.playerMsg.entry")
                    .param("type", typeMsg)
                    .param("world", f.getWorld())
                    .param("chunkX", String.valueOf(f.getChunkX()))
                    .param("chunkZ", String.valueOf(f.getChunkZ()))
                    .param("radius", String.valueOf(f.getRadiusChunks()))
                    .color("#E4D6B0"));
        }
    }
}
