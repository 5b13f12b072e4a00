package plugin.siren.Commands.Cultivation.Debug;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

public class HotkeysCmd extends AbstractPlayerCommand {

    public HotkeysCmd() {
        super("hotkeys", "server.commands.cultivation.debug.hotkeys.desc");
        this.requirePermission("cultivation.debug.hotkeys");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        boolean showLabels = TechniqueHotkeys.toggleDebug();
        playerRef.sendMessage(Text.of(showLabels ? "server.commands.cultivation.debug.hotkeys.playerMsg.on" : "server.commands.cultivation.debug.hotkeys.playerMsg.off"));
        playerRef.sendMessage(Text.of("server.commands.cultivation.debug.hotkeys.playerMsg.state")
            .param("system", String.valueOf(TechniqueManager.isSystemEnabled()))
            .param("hotkeys", String.valueOf(TechniqueManager.isHotkeysEnabled())));

        // Dump current bindings so it's obvious which combo covers which slot.
        TechniqueComponent binds = store.getComponent(ref, TechniqueComponent.getComponentType());
        if (binds == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.hotkeys.playerMsg.noBinds"));
            return;
        }
        for (int i = 0; i < TechniqueComponent.BIND_COUNT; i++) {
            String bound = binds.getBindTechnique(i);
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.hotkeys.playerMsg.bind")
                .param("combo", TechniqueHotkeys.comboLabelFor(binds, i))
                .param("technique", bound == null ? "-" : bound));
        }
    }
}
