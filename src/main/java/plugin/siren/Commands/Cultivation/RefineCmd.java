/*
 * Runs a chain of guards, each of which returns with its own message on failure. It checks that
 * refinement is enabled, that both cultivation components exist and that a non-armor item is held;
 * with no element argument it then stops to show status. With an element it checks that the
 * element name parses, the realm is unlocked, no ritual is active and the target tier is within
 * the configured maximum. A pre-event can then veto the attempt or change the qi cost, which is
 * clamped at zero, checked against qi and spent. Finally the player enters meditation the same way
 * MeditateCmd starts it, the attempt is recorded on the state, and the player is messaged before
 * two start events fire.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * Refines the held weapon with a Dao element ({@code /cultivation refine <element>}). Refinement
 * is a meditation ritual: the command pays the qi cost, enters meditation and starts the attempt.
 * <p>
 * With no element argument this shows the held weapon's refinement status and the next attempt's costs.
 */
public class RefineCmd extends AbstractPlayerCommand {

    /**
     * Whether this optional argument was given decides between the read-only status report and a
     * real attempt.
     */
    private final OptionalArg<String> elementArg =
            withOptionalArg("element", "server.commands.cultivation.refine.arg.element.desc", ArgTypes.STRING);

    /**
     * Registered as "refine" with the alias "temper".
     */
    public RefineCmd() {
        super("refine", "server.commands.cultivation.refine.desc");
        addAliases("temper");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // This check comes first, so even the status report is unavailable while refinement is
        // disabled.
        RefinementConfig config = Cultivation.getRefinementConfig().get();
        if (!config.isRefinementEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.disabled"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Both components are needed: qi lives on the cultivation component and the ritual flags
        // on the state. The message reuses the meditate command's noComponent key.
        if (cultivation == null || state == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }

        // Locate the held weapon eligible for refinement.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // This rejects a missing location, a stack with no item and any armor; anything else held
        // passes as a weapon.
        if (held == null || held.stack().getItem() == null || LifeBoundTraits.isArmor(held.stack())) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.noWeapon"));
            return;
        }

        // No element argument: report status and the upcoming attempt instead of refining.
        if (!elementArg.provided(ctx)) {
            sendStatus(playerRef, held, config);
            return;
        }

        // A null result from fromName is reported as an unknown element before the realm is
        // checked, so a bad name is reported first.
        DaoElement element = DaoElement.fromName(elementArg.get(ctx));
        if (element == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.unknownElement"));
            return;
        }

        if (!RefinementManager.isUnlocked(cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.realmTooLow"));
            return;
        }

        // Any of the three ritual flags blocks the attempt, so only one ritual runs at a time.
        // Plain meditation is not checked, so refining can start while already meditating.
        if (state.isRefinementAttempting() || state.isBreakthroughAttempting() || state.isAdvancementAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.alreadyRitualing"));
            return;
        }

        // The target tier comes from the held stack and the chosen element. For example, with a
        // maximum of 5 a target of 6 is refused, and the message shows the numeral for 5.
        int targetTier = RefinementManager.getTargetTier(held.stack(), element);
        if (targetTier > config.getRefinementMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(config.getRefinementMaxTier())));
            return;
        }

        // Broadcast as a pre-event so addons can allow, veto, or adjust the refinement attempt.
        float cost = RefinementManager.getQiCost(targetTier);
        // The pre-event carries the base cost from getQiCost(targetTier), and listeners may
        // replace it through qiCost().
        ItemEvents.PreRefinementStartEvent preEvent =
                new ItemEvents.PreRefinementStartEvent(ref, playerRef, element, targetTier, cost);
        if (!ItemEvents.firePreRefinementStart(preEvent)) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.actionBlocked"));
            return;
        }
        // A negative cost from a listener, for example -10, is clamped to 0, so the subtraction
        // below can never raise qi.
        cost = Math.max(0f, preEvent.qiCost());
        // The check uses the adjusted cost. The message truncates it, so a cost of 49.7 is shown
        // as "49".
        if (cultivation.getQi() < cost) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf((int) cost)));
            return;
        }

        // Spend the qi up front.
        cultivation.setQi(cultivation.getQi() - cost);
        // Qi is spent and the HUD refreshed before the ritual is lodged; no step after this point
        // can return early.
        CultivationManager.refreshHud(store, ref, cultivation);

        // Lodge the attempt and channel it as a meditation ritual.
        if (!state.isMeditating()) {
            // This repeats MeditateCmd's start sequence of flag, anchor and animation, but fires
            // no meditation pre-event or start event. If the player is already meditating the
            // whole block is skipped, so the existing anchor is kept.
            state.setMeditating(true);
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
        }
        // The element is stored by its enum name(), along with the tier being attempted.
        state.startRefinement(element.name(), targetTier);

        // The chance is shown as a rounded percentage, so 0.355 becomes "36", while the seconds
        // are truncated to an int.
        playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.begins")
                .param("element", Text.of(element.getTranslationKey()))
                .param("tier", RefinementManager.getTierNumeral(targetTier))
                .param("chance", String.valueOf(Math.round(RefinementManager.getSuccessChance(targetTier) * 100f)))
                .param("seconds", String.valueOf((int) RefinementManager.getDurationSeconds(targetTier))));
        // The generic ritual-start event fires before the item-specific refinement event, which
        // carries the final clamped cost.
        CultivationEvents.fireRitualStart(new CultivationEvents.RitualStartEvent(ref, playerRef,
                CultivationEvents.RitualType.REFINEMENT));
        ItemEvents.fireRefinementStart(new ItemEvents.RefinementStartEvent(ref, playerRef,
                element, targetTier, cost));
    }

    /**
     * Reports the held stack's current element and tier, then previews the next tier's cost,
     * chance and duration. It reads only the stack and config and changes no state.
     */
    private static void sendStatus(PlayerRef playerRef, LifeBoundManager.HeldItemLocation held,
                                   RefinementConfig config) {
        DaoElement current = RefinementManager.getElement(held.stack());
        int tier = RefinementManager.getTier(held.stack());

        // A stack with no element gets the unrefined message, but its tier is still read and used
        // to compute the next tier.
        if (current == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusUnrefined"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.status")
                    .param("element", Text.of(current.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(tier))
                    .param("percent", String.valueOf(Math.round(RefinementManager.getDamageBonusPercent(tier)))));
        }

        // For example, with a maximum of 3, tier 2 previews tier 3, while tier 3 reports the
        // maximum instead of a preview.
        int nextTier = tier + 1;
        if (nextTier > config.getRefinementMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(config.getRefinementMaxTier())));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusNext")
                .param("tier", RefinementManager.getTierNumeral(nextTier))
                .param("cost", String.valueOf((int) RefinementManager.getQiCost(nextTier)))
                .param("chance", String.valueOf(Math.round(RefinementManager.getSuccessChance(nextTier) * 100f)))
                .param("seconds", String.valueOf((int) RefinementManager.getDurationSeconds(nextTier))));

        // An extra warning line is sent only when failing at the next tier would demote the
        // weapon.
        if (RefinementManager.demotesOnFailure(nextTier)) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusRisk"));
        }
    }
}
