package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.SwordFlightComponent;

/**
 * Sword Flight: takes a cultivator onto their sword (granting flight at the technique's speeds),
 * keeps the flight asserted while SwordFlightSystem drains qi, and lands them again.
 */
public final class SwordFlightManager {

    private SwordFlightManager() {}

    public static boolean isFlying(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        SwordFlightComponent flight = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        return flight != null && flight.isFlying();
    }

    /** Puts the player on the sword: marks them flying and grants flight at the given speeds. */
    public static void startFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef, float horizontalSpeed, float verticalSpeed) {
        SwordFlightComponent flight = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        if (flight == null) {
            flight = new SwordFlightComponent();
            accessor.putComponent(ref, SwordFlightComponent.getComponentType(), flight);
        }
        if (flight.isFlying()) return;
        flight.setFlying(true);
        applyMovement(accessor, ref, playerRef, true, horizontalSpeed, verticalSpeed);
        TechniqueEvents.fireFlightStart(new TechniqueEvents.FlightStartEvent(ref, playerRef));
    }

    /** Re-applies flight and its speeds (the speeds grow with realm, so they are refreshed every drain tick). */
    public static void reassertFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef, float horizontalSpeed, float verticalSpeed) {
        if (!isFlying(accessor, ref)) return;
        applyMovement(accessor, ref, playerRef, true, horizontalSpeed, verticalSpeed);
    }

    /** Lands the player: clears the flying mark, restores their normal movement and announces why. */
    public static void stopFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nonnull TechniqueEvents.FlightStopReason reason) {
        SwordFlightComponent flight = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        if (flight == null || !flight.isFlying()) return;
        flight.setFlying(false);
        applyMovement(accessor, ref, playerRef, false, 0f, 0f);
        TechniqueEvents.fireFlightStop(new TechniqueEvents.FlightStopEvent(ref, playerRef, reason));
    }

    /** Grants flight at the given speeds, or puts the player's default flight settings back. */
    private static void applyMovement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef, boolean fly, float horizontalSpeed, float verticalSpeed) {
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        if (movement == null) return;
        MovementSettings settings = movement.getSettings();
        MovementSettings defaults = movement.getDefaultSettings();
        settings.canFly = fly || defaults.canFly;
        settings.horizontalFlySpeed = fly ? horizontalSpeed : defaults.horizontalFlySpeed;
        settings.verticalFlySpeed = fly ? verticalSpeed : defaults.verticalFlySpeed;
        if (playerRef.isValid()) {
            movement.update(playerRef.getPacketHandler());
        }
    }
}
