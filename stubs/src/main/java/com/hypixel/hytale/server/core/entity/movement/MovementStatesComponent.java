// Stand-in for the Hytale movement states component: the movement flags the client last reported.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MovementStatesComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            ComponentRegistry.hostType(MovementStatesComponent.class, null, null);

    private final MovementStates movementStates = new MovementStates();

    public MovementStatesComponent() {
        this.movementStates.idle = true;
    }

    @Nonnull
    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    /** The live flags (the console's key verb sets them). */
    @Nonnull
    public MovementStates getMovementStates() {
        return this.movementStates;
    }

    @Override
    public Component<EntityStore> clone() {
        MovementStatesComponent copy = new MovementStatesComponent();
        copy.movementStates.idle = this.movementStates.idle;
        copy.movementStates.walking = this.movementStates.walking;
        copy.movementStates.running = this.movementStates.running;
        copy.movementStates.sprinting = this.movementStates.sprinting;
        copy.movementStates.crouching = this.movementStates.crouching;
        return copy;
    }
}
