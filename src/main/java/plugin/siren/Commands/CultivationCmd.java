/*
 * Root command, reachable as cultivation, cult or qi, that registers the cultivation subcommands
 * and, when run on its own, opens the cultivation stats page for the calling player. The
 * subcommands carry their own logic; this class only registers them and opens the page. The page
 * is opened inside a task run on the player's world, and the Player and PlayerRef components are
 * read from the entity store inside that task rather than on the calling thread.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.AbodeCmd;
import plugin.siren.Commands.Cultivation.AdminCmd;
import plugin.siren.Commands.Cultivation.AuraCmd;
import plugin.siren.Commands.Cultivation.BeastCmd;
import plugin.siren.Commands.Cultivation.BindCmd;
import plugin.siren.Commands.Cultivation.BonusesCmd;
import plugin.siren.Commands.Cultivation.CodexCmd;
import plugin.siren.Commands.Cultivation.DaoCmd;
import plugin.siren.Commands.Cultivation.DebugCmd;
import plugin.siren.Commands.Cultivation.DuelCmd;
import plugin.siren.Commands.Cultivation.FormationsCmd;
import plugin.siren.Commands.Cultivation.HudCmd;
import plugin.siren.Commands.Cultivation.InfoCmd;
import plugin.siren.Commands.Cultivation.MeditateCmd;
import plugin.siren.Commands.Cultivation.PartnerCmd;
import plugin.siren.Commands.Cultivation.PresetCmd;
import plugin.siren.Commands.Cultivation.ProfileCmd;
import plugin.siren.Commands.Cultivation.RaceCmd;
import plugin.siren.Commands.Cultivation.RefineCmd;
import plugin.siren.Commands.Cultivation.RespecCmd;
import plugin.siren.Commands.Cultivation.SenseCmd;
import plugin.siren.Commands.Cultivation.SettingsCmd;
import plugin.siren.Commands.Cultivation.SkillTreeCmd;
import plugin.siren.Commands.Cultivation.TechniqueCmd;
import plugin.siren.Commands.Cultivation.TopCmd;
import plugin.siren.Utils.UI.CultivationStatsUIPage;

public class CultivationCmd extends AbstractCommand {

    /**
     * SectCmd is used without an import, so by Java's rules it is a class in this same package,
     * not in the Cultivation subpackage like the others.
     */
    public CultivationCmd() {
        super("cultivation", "server.commands.cultivation.desc");
        addAliases("cult");
        addAliases("qi");
        addSubCommand(new InfoCmd());
        addSubCommand(new BindCmd());
        addSubCommand(new MeditateCmd());
        addSubCommand(new CodexCmd());
        addSubCommand(new HudCmd());
        addSubCommand(new AuraCmd());
        addSubCommand(new SenseCmd());
        addSubCommand(new SettingsCmd());
        addSubCommand(new ProfileCmd());
        addSubCommand(new RaceCmd());
        addSubCommand(new SkillTreeCmd());
        addSubCommand(new DaoCmd());
        addSubCommand(new TechniqueCmd());
        addSubCommand(new RefineCmd());
        addSubCommand(new RespecCmd());
        addSubCommand(new BonusesCmd());
        addSubCommand(new FormationsCmd());
        addSubCommand(new AbodeCmd());
        addSubCommand(new BeastCmd());
        addSubCommand(new DuelCmd());
        addSubCommand(new PartnerCmd());
        addSubCommand(new TopCmd());
        addSubCommand(new SectCmd());
        addSubCommand(new AdminCmd());
        addSubCommand(new PresetCmd());
        addSubCommand(new DebugCmd());
        // The root needs the same "cultivation" permission as most of its subcommands. The debug
        // collection asks for its own "cultivation.debug" node on top of this.
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Non-player senders get no reply at all; the future simply completes at once.
        if (!context.isPlayer()) {
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        // A missing or no-longer-valid entity ref also ends silently, before any work is
        // scheduled.
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        // The world is passed as the executor for runAsync, so the component reads and the page
        // opening run on that world's executor.
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // If either component is gone by the time the task runs, no page opens and the future
            // still completes normally.
            if (player == null || playerRef == null) {
                return;
            }
            // A new stats page object is built on every call, bound to this player's PlayerRef.
            CultivationStatsUIPage page = new CultivationStatsUIPage(playerRef);
            player.getPageManager().openCustomPage(ref, store, page);
        }, world);
    }
}
