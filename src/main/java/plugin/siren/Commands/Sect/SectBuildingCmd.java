/*
 * Shows and manages the buildings a sect owns, tied to chunks. After a config gate and a
 * membership check, execute works out the caller's chunk from their position and dispatches on the
 * action word to claim, hall, remove or Dao toggle. Each of these calls SectManager with the
 * caller's UUID and that chunk. A missing or unrecognised action falls through to list. Building
 * types come from the sect config, and nameOf turns a type id into a display message for list,
 * sendTypes and claim.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect building [list|claim <type>|hall|dao|toggle|abandon|remove]} —
 * what the sect owns.
 *
 * {@code claim}, {@code abandon} and {@code dao} act on the chunk the caller
 * is standing in; {@code claim} without a type lists the building types.
 */
public class SectBuildingCmd extends AbstractPlayerCommand {

    /**
     * The sub-action. When absent it defaults to list, and a word matching no case also lists,
     * because of the default branch.
     */
    private final OptionalArg<String> actionArg = withOptionalArg(
            "action", "server.commands.sect.building.arg.action.desc", ArgTypes.STRING
    );

    /**
     * The building type id, used only by claim. Without it, claim shows the type catalogue
     * instead.
     */
    private final OptionalArg<String> typeArg = withOptionalArg(
            "type", "server.commands.sect.building.arg.type.desc", ArgTypes.STRING
    );

    /**
     * Also answers to buildings and requires the cultivation.sect permission.
     */
    public SectBuildingCmd() {
        super("building", "server.commands.sect.building.desc");
        addAliases("buildings");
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
        // The feature switch is checked before membership, so while it is off even callers outside
        // a sect see the disabled message.
        if (!Cultivation.getSectConfig().get().isSectBuildingsEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.disabled"));
            return;
        }

        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.notInSect"));
            return;
        }

        // The action is trimmed here and lowercased in the switch, so " Claim " selects claim.
        String action = actionArg.provided(commandContext)
                ? actionArg.get(commandContext).trim()
                : "list";

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Floor then an arithmetic shift by 4 gives the 16-block chunk, rounding toward negative
        // infinity. For example, x = -0.5 gives floor -1, so chunk -1, and x = 31.9 gives 31, so
        // chunk 1. A plain int cast would send -0.5 to chunk 0. A missing transform uses chunk 0.
        int chunkX = transform == null ? 0 : ((int) Math.floor(transform.getPosition().x())) >> 4;
        int chunkZ = transform == null ? 0 : ((int) Math.floor(transform.getPosition().z())) >> 4;

        switch (action.toLowerCase()) {
            case "claim" -> claim(commandContext, playerRef, sect, world, chunkX, chunkZ);
            case "hall" -> {
                // Claiming the hall passes the World itself, while the other actions pass only the
                // world's name.
                SectManager.Result result = SectManager.claimHall(playerRef.getUuid(), world, chunkX, chunkZ);
                if (result == SectManager.Result.SUCCESS) {
                    playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.hallClaimed")
                            .param("chunkX", String.valueOf(chunkX)).param("chunkZ", String.valueOf(chunkZ)));
                } else {
                    SectMessages.sendError(playerRef, result);
                }
            }
            case "abandon", "remove" -> {
                // Removes whichever building stands in the caller's current chunk. abandon and
                // remove are the same action.
                SectManager.Result result = SectManager.removeBuilding(
                        playerRef.getUuid(), world.getName(), chunkX, chunkZ);
                if (result == SectManager.Result.SUCCESS) {
                    playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.removed"));
                } else {
                    SectMessages.sendError(playerRef, result);
                }
            }
            case "dao", "toggle" -> {
                SectManager.Result result = SectManager.toggleBuildingDao(
                        playerRef.getUuid(), world.getName(), chunkX, chunkZ);
                if (result != SectManager.Result.SUCCESS) {
                    SectMessages.sendError(playerRef, result);
                    return;
                }
                // After a successful toggle the state is read back from the sect rather than
                // assumed, and a building that is not found is reported as off.
                SectBuilding building = sect.getBuildingAt(world.getName(), chunkX, chunkZ);
                playerRef.sendMessage(Text.of(building == null || !building.isDaoActive()
                        ? "server.commands.sect.building.playerMsg.daoOff"
                        : "server.commands.sect.building.playerMsg.daoOn"));
            }
            default -> list(playerRef, sect);
        }
    }

    private void claim(
            @Nonnull CommandContext commandContext,
            @Nonnull PlayerRef playerRef,
            @Nonnull Sect sect,
            @Nonnull World world,
            int chunkX,
            int chunkZ
    ) {
        // Calling claim with no type is a query: it lists the types and their level locks and
        // claims nothing.
        if (!typeArg.provided(commandContext)) {
            sendTypes(playerRef, sect);
            return;
        }
        // The manager receives the trimmed type id and decides whether the id, the sect level and
        // the chunk allow the claim.
        SectManager.Result result = SectManager.claimBuilding(
                playerRef.getUuid(), typeArg.get(commandContext).trim(), world.getName(), chunkX, chunkZ);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }

        // The new building is looked up to name it and show its Dao state. If none is found, the
        // name shows as - and the Dao line is skipped.
        SectBuilding building = sect.getBuildingAt(world.getName(), chunkX, chunkZ);
        playerRef.sendMessage(
                Text.of("server.commands.sect.building.playerMsg.claimed")
                        .param("building", nameOf(building == null ? null : building.getTypeId()))
                        .param("chunkX", String.valueOf(chunkX))
                        .param("chunkZ", String.valueOf(chunkZ))
        );
        if (building != null) {
            playerRef.sendMessage(Text.of(building.isDaoActive()
                    ? "server.commands.sect.building.playerMsg.daoOn"
                    : "server.commands.sect.building.playerMsg.daoOff"));
        }
    }

    private static void list(@Nonnull PlayerRef playerRef, @Nonnull Sect sect) {
        // The header shows used against allowed building slots, with the allowance taken from
        // SectManager for the sect, next to the sect level.
        playerRef.sendMessage(
                Text.of("server.commands.sect.building.playerMsg.listHeader")
                        .param("count", String.valueOf(sect.getBuildings().size()))
                        .param("max", String.valueOf(SectManager.getBuildingAllowance(sect)))
                        .param("level", String.valueOf(sect.getLevel()))
        );
        if (sect.getBuildings().isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.listEmpty"));
            return;
        }
        for (SectBuilding building : sect.getBuildings()) {
            playerRef.sendMessage(
                    Text.of("server.commands.sect.building.playerMsg.listEntry")
                            .param("building", nameOf(building.getTypeId()))
                            .param("world", building.getWorld())
                            .param("chunkX", String.valueOf(building.getChunkX()))
                            .param("chunkZ", String.valueOf(building.getChunkZ()))
                            .param("dao", Text.of(building.isDaoActive()
                                    ? "server.commands.sect.building.state.daoOn"
                                    : "server.commands.sect.building.state.daoOff"))
            );
        }
    }

    private static void sendTypes(@Nonnull PlayerRef playerRef, @Nonnull Sect sect) {
        playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.typesHeader"));
        // Every configured type is listed, not just unlocked ones. Null entries in the config list
        // are skipped.
        for (SectBuildingType type : Cultivation.getSectConfig().get().getSectBuildingTypes()) {
            if (type == null) continue;
            playerRef.sendMessage(
                    Text.of("server.commands.sect.building.playerMsg.typeEntry")
                            .param("building", nameOf(type.getId()))
                            .param("id", type.getId())
                            .param("level", String.valueOf(type.getRequiredSectLevel()))
                            .param("status", Text.of(sect.getLevel() >= type.getRequiredSectLevel()
                                    ? "server.commands.sect.building.state.available"
                                    : "server.commands.sect.building.state.locked"))
            );
        }
    }

    @Nonnull
    private static Message nameOf(@Nullable String typeId) {
        // A null id shows as -, and an id with no registered type shows as its raw text, so stale
        // ids still print.
        if (typeId == null) return Message.raw("-");
        SectBuildingType type = SectManager.getBuildingType(typeId);
        return type == null ? Message.raw(typeId) : Text.of(type.getTranslationKey());
    }
}
