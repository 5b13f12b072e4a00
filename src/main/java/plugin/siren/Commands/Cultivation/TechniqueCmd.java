/*
 * Handles a player command with one optional string argument that either lists techniques or
 * activates one. With no argument, the list path stops early when the technique system is off.
 * Otherwise, for each technique whose rule is enabled, it sends an entry line built from the
 * rule's unlock realm, a rounded effective Qi cost and a status mapped from the canActivate
 * result, then a mastery progress line. With an argument, the text is resolved through
 * Technique.fromId and passed to TechniqueManager.activate.
 */
package plugin.siren.Commands.Cultivation;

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

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.MasteryStageRule;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation technique [name]}. With no args, lists every enabled technique with its
 * realm gate, Qi cost, mastery progress, and a per-entry status string computed by
 * {@link TechniqueManager#canActivate(Store, Ref, Technique)}. With a name, attempts to activate it.
 */
public class TechniqueCmd extends AbstractPlayerCommand {

    /**
     * Whether this argument was supplied decides between listing and activating.
     */
    private final OptionalArg<String> nameArg;

    /**
     * Registers as technique with the alias tech, the cultivation permission and the single
     * optional string argument.
     */
    public TechniqueCmd() {
        super("technique", "server.commands.cultivation.technique.desc");
        this.nameArg = this.withOptionalArg("name", "server.commands.cultivation.technique.arg.name.desc", ArgTypes.STRING);
        addAliases("tech");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!this.nameArg.provided(context)) {
            listTechniques(store, ref, playerRef);
            return;
        }
        String raw = this.nameArg.get(context);
        // An id that fromId cannot resolve yields null and gets the unknown-technique message, so
        // activation is not attempted.
        Technique technique = Technique.fromId(raw);
        if (technique == null) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        // This path does not call isSystemEnabled itself, unlike the listing path.
        TechniqueManager.activate(store, ref, playerRef, technique);
    }

    private void listTechniques(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        // While the system is off only the disabled message is sent, not even the list header.
        if (!TechniqueManager.isSystemEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.disabled"));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.listHeader"));
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            // Disabled techniques are left out entirely, so neither their entry line nor their
            // mastery line appears.
            if (!rule.isEnabled()) continue;
            // The status column reflects the player's state for this technique at the moment the
            // list is built.
            TechniqueManager.ActivateResult result = TechniqueManager.canActivate(store, ref, technique);
            Message realmLine = realmName(rule);
            // The float cost from the mastery manager is rounded to the nearest int for display,
            // e.g. 12.5 shows as 13 and 12.4 as 12.
            int effectiveQiCost = Math.round(TechniqueMasteryManager.getEffectiveQiCost(store, ref, technique, rule));
            Message line = Text.of("server.cultivation.technique.playerMsg.listEntry")
                    .param("name", technique.toNameMessage())
                    .param("realm", realmLine)
                    .param("cost", String.valueOf(effectiveQiCost))
                    .param("status", statusMessage(result));
            playerRef.sendMessage(line);
            // Sent right after its entry so each technique's two lines stay together in chat.
            sendMasteryLine(store, ref, playerRef, technique);
        }
    }

    /**
     * Sends one progress line per technique. At or above the max stage index it sends a max-stage
     * line; otherwise it shows the current stage, the next stage and the XP, manuals and realm
     * that the next stage requires.
     */
    private static void sendMasteryLine(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, @Nonnull Technique technique) {
        // Nothing is sent while mastery is disabled.
        if (!TechniqueMasteryManager.isEnabled()) return;
        int stageIndex = TechniqueMasteryManager.getStageIndex(store, ref, technique.getId());
        TechniqueMasteryComponent component = store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        // A missing component or no progress entry for this id shows as 0 XP and 0 manuals.
        TechniqueMasteryComponent.Progress progress = component == null ? null : component.get(technique.getId());
        float xp = progress == null ? 0.0F : progress.getXp();
        int manuals = progress == null ? 0 : progress.getManuals();
        // At or past the last stage there is no next stage to look up, so getStage(stageIndex + 1)
        // is only reached below the max.
        if (stageIndex >= TechniqueMasteryManager.getMaxStageIndex()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.masteryMax")
                    .param("stage", TechniqueMasteryManager.stageName(stageIndex)));
            return;
        }
        // Example: at stage index 1 with a max of 3, the requirements of stage 2 are shown, and XP
        // such as 149.6 is rounded to 150.
        MasteryStageRule next = TechniqueMasteryManager.getStage(stageIndex + 1);
        CultivationRealm requiredRealm = next.getRequiredRealm();
        // A null required realm on the next stage is shown as the any-realm text rather than a
        // realm name.
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.mastery")
                .param("stage", TechniqueMasteryManager.stageName(stageIndex))
                .param("next", TechniqueMasteryManager.stageName(stageIndex + 1))
                .param("xp", String.valueOf(Math.round(xp)))
                .param("requiredXp", String.valueOf(Math.round(next.getRequiredXp())))
                .param("manuals", String.valueOf(manuals))
                .param("requiredManuals", String.valueOf(next.getRequiredManuals()))
                .param("realm", requiredRealm == null ? Text.of("server.cultivation.mastery.anyRealm") : Text.of(requiredRealm.getTranslationKey())));
    }

    @Nonnull
    private static Message realmName(@Nonnull TechniqueRule rule) {
        // The unlock realm is stored as a name string; if fromName cannot resolve it, the raw
        // string is shown untranslated instead.
        CultivationRealm realm = CultivationRealm.fromName(rule.getUnlockRealm());
        return realm == null ? Message.raw(rule.getUnlockRealm()) : Text.of(realm.getTranslationKey());
    }

    @Nonnull
    private static Message statusMessage(@Nonnull TechniqueManager.ActivateResult result) {
        // Each listed result gets its own status key, and any constant not listed falls through to
        // the unavailable key.
        String key = switch (result) {
            case SUCCESS -> "server.cultivation.technique.status.ready";
            case REALM_TOO_LOW -> "server.cultivation.technique.status.realmLocked";
            case WRONG_DAO -> "server.cultivation.technique.status.daoLocked";
            case WRONG_RACE -> "server.cultivation.technique.status.raceLocked";
            case NOT_ENOUGH_QI -> "server.cultivation.technique.status.notEnoughQi";
            case ON_COOLDOWN -> "server.cultivation.technique.status.onCooldown";
            case NO_CULTIVATION -> "server.cultivation.technique.status.noCultivation";
            default -> "server.cultivation.technique.status.unavailable";
        };
        return Text.of(key);
    }
}
