/*
 * Overrides the cultivation realm of the calling player while Test Mode is active, then reapplies
 * realm stats and refreshes the HUD. The command calls ProfileMessages.expire first and stops when
 * requireTestActive returns null. It then checks the argument against CultivationRealm and only
 * after that writes to the CultivationComponent, so each failure path sends one reply and returns
 * before any state changes.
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
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/** /cultivation profile realm &lt;realm&gt; - Test Mode only realm override. */
public class ProfileRealmCmd extends AbstractPlayerCommand {

    /**
     * The argument is free text matched through CultivationRealm.fromName, so an unknown name
     * still reaches execute and gets the badRealm reply.
     */
    private final RequiredArg<String> realmArg =
            withRequiredArg("realm", "server.commands.cultivation.profile.arg.realm.desc", ArgTypes.STRING);

    public ProfileRealmCmd() {
        super("realm", "server.commands.cultivation.profile.realm.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        ProfileMessages.expire(store, ref, playerRef);
        // A null result ends the command here, and no message is sent from this method.
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) return;

        String value = realmArg.get(commandContext);
        CultivationRealm realm = CultivationRealm.fromName(value);
        // fromName returns null for a name it does not match. The reply echoes the input, with
        // null shown as an empty string, and lists every CultivationRealm name.
        if (realm == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badRealm")
                    .param("value", Message.raw(value == null ? "" : value))
                    .param("options", Message.raw(ProfileMessages.names(CultivationRealm.values()))));
            return;
        }
        CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
        // The override needs the entity to already carry a CultivationComponent. Without one, the
        // shared NOT_READY error is reported and nothing is created.
        if (comp == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }
        comp.setRealm(realm);
        // Stats and HUD are recomputed from the component after setRealm, so both calls read the
        // new realm.
        CultivationManager.applyRealmStats(store, ref, comp);
        CultivationManager.refreshHud(store, ref, comp);
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testRealmSet")
                .param("realm", Text.of(realm.getTranslationKey())));
    }
}
