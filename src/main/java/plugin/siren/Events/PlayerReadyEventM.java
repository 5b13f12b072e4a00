/*
 * Runs on each ready event. Missing per-player components are created first, so later steps can
 * rely on CultivationComponent, settings and tempering existing. Next it adds the HUD, reapplies
 * realm stats and publishes tempering protection. When a PlayerRef is present, it then settles any
 * pending seclusion and sends the update reminder. endSeclusion is the other half of the stamp
 * written by PlayerDisconnectEventM.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;
import plugin.siren.Utils.Update.UpdateChecker;

/**
 * Sets a player up when they are ready in the world: every per-player component they lack (the
 * persisted ones come back from the save), the HUD when enabled, their realm stats and leaderboard
 * standing, the qi of a seclusion begun when they left, and the update reminder for admins.
 */
public final class PlayerReadyEventM {

    private PlayerReadyEventM() {}

    public static void onPlayerReadyEvent(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getPlayerRef();
        // A missing or invalid reference ends setup before anything is created.
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        Cultivation plugin = Cultivation.get();

        // The three components kept in locals are used further down; the rest are only guaranteed
        // to exist.
        CultivationComponent cultivation = ensure(store, ref, plugin.getCultivationComponentType(), CultivationComponent::new);
        ensure(store, ref, plugin.getCultivationStateComponentType(), CultivationStateComponent::new);
        CultivationSettingsComponent settings = ensure(store, ref, plugin.getCultivationSettingsComponentType(), CultivationSettingsComponent::new);
        ensure(store, ref, plugin.getCultivationProfilesComponentType(), CultivationProfilesComponent::new);
        BodyTemperingComponent tempering = ensure(store, ref, plugin.getBodyTemperingComponentType(), BodyTemperingComponent::new);
        ensure(store, ref, plugin.getRaceComponentType(), RaceComponent::new);
        ensure(store, ref, plugin.getSkillTreeComponentType(), SkillTreeComponent::new);
        ensure(store, ref, plugin.getPillEffectComponentType(), PillEffectComponent::new);
        ensure(store, ref, plugin.getDaoComponentType(), DaoComponent::new);
        ensure(store, ref, plugin.getTechniqueComponentType(), TechniqueComponent::new);
        ensure(store, ref, plugin.getTechniqueMasteryComponentType(), TechniqueMasteryComponent::new);
        ensure(store, ref, plugin.getSpiritBeastComponentType(), SpiritBeastComponent::new);

        // The PlayerRef comes from the store; if it is missing, the HUD, seclusion and reminder
        // are all skipped.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = event.getPlayer();
        // Adding the HUD only when none is registered under CultivationHud.KEY keeps repeated
        // ready events from stacking HUDs.
        if (playerRef != null && player != null && settings.isHudEnabled()
                && player.getHudManager().getCustomHud(CultivationHud.KEY) == null) {
            player.getHudManager().addCustomHud(playerRef, new CultivationHud(playerRef));
        }

        // Re-derives max health (and any Endless Leveling handoff), repaints the HUD and records the leaderboard entry.
        CultivationManager.applyRealmStats(store, ref, cultivation);
        // Tempering protection is published after the realm stats have been applied.
        BodyTemperingManager.publishProtection(store, ref, tempering);

        if (playerRef != null) {
            endSeclusion(store, ref, cultivation, playerRef);
            UpdateChecker.announceTo(playerRef);
        }
    }

    /**
     * Ends the seclusion begun when the player left meditating in their abode: Seclusion-Qi-Per-Hour for each hour
     * away, up to Seclusion-Max-Hours, drawn from the abode's spring (never more than it holds) when it drains it.
     */
    private static void endSeclusion(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationComponent cultivation, @Nonnull PlayerRef playerRef) {
        // Players with no pending seclusion get no Qi and no message.
        if (!cultivation.isSecluded()) return;
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        // The time away in ms is divided by 3,600,000 for hours and clamped between 0 and the
        // configured maximum. For example, 5.5 hours away with a maximum of 4 counts as 4. A clock
        // that moved backwards counts as 0.
        float hours = Math.max(0.0F, Math.min(config.getSeclusionMaxHours(),
                (System.currentTimeMillis() - cultivation.getSeclusionStartMillis()) / 3_600_000.0F));
        // The stamp is cleared before Qi is granted, so a later ready event cannot pay the same
        // seclusion twice.
        cultivation.setSeclusionStartMillis(0L);
        // The Qi is floored to a whole number; for example, 1.5 hours at 25 per hour gives 37.5,
        // which becomes 37.
        float qi = (float) Math.floor(hours * config.getSeclusionQiPerHour());
        if (config.isSeclusionDrainsSpring()) {
            Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
            // When the spring is drained, the grant becomes whatever draw returns for the
            // requested amount, and it is 0 if the player no longer has an abode.
            qi = abode == null ? 0.0F : DwellingManager.draw(abode, qi);
        }
        // addQi is called even when the amount is 0, and the message below is still sent.
        CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.seclusion")
                .param("hours", PartnerManager.formatNumber(hours)).param("qi", String.valueOf(Math.round(qi))));
    }

    @Nonnull
    private static <T extends Component<EntityStore>> T ensure(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                               @Nonnull ComponentType<EntityStore, T> type,
                                                               @Nonnull Supplier<T> factory) {
        // Returns the existing component, or creates one from the factory, stores it and returns
        // it. Components restored from the save are therefore kept, not overwritten.
        T component = store.getComponent(ref, type);
        if (component == null) {
            component = factory.get();
            store.putComponent(ref, type, component);
        }
        return component;
    }
}
