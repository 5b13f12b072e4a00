package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * {@code /cultivation dao [--element <element>]}. Without an element, opens the Dao page; with one,
 * chooses (or switches to) that element as the Dao page's buttons do.
 */
public class DaoCmd extends AbstractPlayerCommand {

    private final OptionalArg<String> elementArg =
            withOptionalArg("element", "server.commands.cultivation.dao.arg.element.desc", ArgTypes.STRING);

    public DaoCmd() {
        super("dao", "server.commands.cultivation.dao.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!elementArg.provided(ctx)) {
            CultivationNav.open(store, ref, playerRef, CultivationNav.DAO);
            return;
        }
        DaoElement element = DaoElement.fromName(elementArg.get(ctx));
        if (element == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.unknownElement"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }
        switch (DaoManager.choose(store, ref, DaoManager.getOrCreate(store, ref), cultivation, element)) {
            case SUCCESS -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.chosen")
                    .param("element", Text.of(element.getTranslationKey())));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.disabled"));
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.realmTooLow"));
            case SWITCH_DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.switchDisabled"));
            case ON_COOLDOWN -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.onCooldown"));
            case NOT_ENOUGH_QI -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf((int) DaoManager.getSwitchQiCost(cultivation))));
        }
    }
}
