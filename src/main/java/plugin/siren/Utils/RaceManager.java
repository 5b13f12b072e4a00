package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Race rules: the realm gate of each race, choosing a race with the changes a character has left, and
 * admin changes. A change re-applies the race's stats and fires the race-change event.
 */
public final class RaceManager {

    /** Outcome of a player choosing a race. */
    public enum SelectResult { SUCCESS, NOT_ELIGIBLE, NO_CHANGES_LEFT, SAME_RACE }

    private RaceManager() {}

    /** Whether the cultivator has reached the race's {@code RaceConfig.getUnlockRealm()}; an unknown realm name never unlocks. */
    public static boolean isEligibleForRaceSelection(@Nonnull CultivationComponent cultivation, @Nonnull PlayerRace race) {
        CultivationRealm unlock = CultivationRealm.fromName(Cultivation.getRaceConfig(race).getUnlockRealm());
        return unlock != null && cultivation.getRealm().ordinal() >= unlock.ordinal();
    }

    /** A player's own choice: needs the realm gate and a change left, and uses one up. */
    public static SelectResult selectRace(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull RaceComponent raceComponent, @Nonnull CultivationComponent cultivation,
                                          @Nonnull PlayerRace newRace) {
        if (raceComponent.getRace() == newRace) return SelectResult.SAME_RACE;
        if (!isEligibleForRaceSelection(cultivation, newRace)) return SelectResult.NOT_ELIGIBLE;
        if (raceComponent.getRaceChangesAvailable() <= 0) return SelectResult.NO_CHANGES_LEFT;
        raceComponent.setRaceChangesAvailable(raceComponent.getRaceChangesAvailable() - 1);
        changeRace(store, ref, raceComponent, cultivation, newRace);
        return SelectResult.SUCCESS;
    }

    /** Sets the race with no realm gate and without using a change (callers apply the gate themselves). */
    public static void adminSetRace(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull RaceComponent raceComponent, @Nonnull CultivationComponent cultivation,
                                    @Nonnull PlayerRace race) {
        if (raceComponent.getRace() != race) {
            changeRace(store, ref, raceComponent, cultivation, race);
        }
    }

    /** Adds race changes; the count never drops below zero. */
    public static void grantRaceChoice(@Nonnull RaceComponent raceComponent, int amount) {
        raceComponent.setRaceChangesAvailable(raceComponent.getRaceChangesAvailable() + amount);
    }

    private static void changeRace(Store<EntityStore> store, Ref<EntityStore> ref, RaceComponent raceComponent,
                                   CultivationComponent cultivation, PlayerRace race) {
        raceComponent.setRace(race);
        CultivationManager.applyRealmStats(store, ref, cultivation);
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationEvents.fireRaceChange(new CultivationEvents.RaceChangeEvent(ref, player, race));
    }
}
