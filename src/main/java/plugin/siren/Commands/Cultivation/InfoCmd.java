/*
 * Sends the calling player a short cultivation summary: a title, a line with their realm and stage
 * labels, and then either a max-level notice or their current and required qi. Every value is read
 * through CultivationManager using the player's store, ref and cultivation component. If that
 * component is missing, only an error message is sent and nothing else is computed.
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

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public class InfoCmd extends AbstractPlayerCommand {

    public InfoCmd() {
        super("info", "server.commands.cultivation.info.desc");
        addAliases("i");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        CultivationComponent cultivationComponent = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivationComponent == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.noComponent"));
            return;
        }

        // Computed before anything is sent, so the branch below shows exactly one of the two
        // closing lines, either the maxed notice or the qi progress, never both.
        boolean maxed = CultivationManager.isMaxLevel(store, ref, cultivationComponent);
        Message title = Text.of("server.commands.cultivation.info.playerMsg.title").bold(true).color("#7DFFC2");
        playerRef.sendMessage(title);

        // The realm and stage labels are shown for every player with the component, including
        // those at max level.
        Message realmLine = Text.of("server.commands.cultivation.info.playerMsg.realm")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivationComponent))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivationComponent))
                .color("#8FECFF");
        playerRef.sendMessage(realmLine);

        if (maxed) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.maxed").color("#C8FFEA"));
        } else {
            // Both qi values are floats cast to int before display, which drops the fraction: 12.9
            // qi toward a requirement of 50.0 is shown as "12" and "50".
            float qi = CultivationManager.getQi(store, ref, cultivationComponent);
            float qiRequired = CultivationManager.getQiRequiredForNext(store, ref, cultivationComponent);
            Message qiLine = Text.of("server.commands.cultivation.info.playerMsg.qi")
                    .param("qi", String.valueOf((int) qi))
                    .param("required", String.valueOf((int) qiRequired))
                    .color("#C8FFEA");
            playerRef.sendMessage(qiLine);
        }
    }
}
