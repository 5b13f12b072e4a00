/*
 * Overrides the cultivation stage of the calling player while Test Mode is active, then reapplies
 * realm stats and refreshes the HUD. It follows the same sequence as the realm override: expire,
 * requireTestActive, parse the stage name, then fetch the CultivationComponent. The component is
 * written only after every check passes, so a rejected input leaves it unchanged.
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
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/** /cultivation profile stage &lt;stage&gt; - Test Mode only stage override. */
public class ProfileStageCmd extends AbstractPlayerCommand {

    /**
     * The argument is taken as a string and parsed by CultivationStage.fromName. An unknown stage
     * therefore produces the badStage reply with the list of valid names, not a parser error.
     */
    private final RequiredArg<String> stageArg =
            withRequiredArg("stage", "server.commands.cultivation.profile.arg.stage.desc", ArgTypes.STRING);

    public ProfileStageCmd() {
        super("stage", "server.commands.cultivation.profile.stage.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);
        // No further message is sent from here when requireTestActive returns null.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        String value = stageArg.get(commandContext);
        CultivationStage stage = CultivationStage.fromName(value);
        // The reply echoes the raw input, with null shown as an empty string, next to every
        // CultivationStage name.
        if (stage == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badStage")
                    .param("value", Message.raw(value == null ? "" : value))
                    .param("options", Message.raw(ProfileMessages.names(CultivationStage.values()))));
            return;
        }
        CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
        // A missing CultivationComponent is reported as NOT_READY, and no component is created.
        if (comp == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }
        comp.setStage(stage);
        // A stage change reuses applyRealmStats, the same call the realm override makes. It runs
        // after setStage, so it reads the new stage.
        CultivationManager.applyRealmStats(store, ref, comp);
        CultivationManager.refreshHud(store, ref, comp);
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testStageSet")
                .param("stage", Text.of(stage.getTranslationKey())));
    }
}
