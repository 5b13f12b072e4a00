/*
 * Holds one boolean flag for whether an entity is in sword flight. There is no codec, and the
 * component type handle is fetched from the Cultivation plugin instance. clone goes through the
 * copy constructor.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/** Runtime-only Sword Flight state: whether the entity is riding its sword. */
public class SwordFlightComponent implements Component<EntityStore> {

    /**
     * False on creation, so a newly attached component means not flying until setFlying(true) is
     * called.
     */
    private boolean flying;

    public SwordFlightComponent() {
    }

    public SwordFlightComponent(SwordFlightComponent other) {
        this.flying = other.flying;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SwordFlightComponent(this);
    }

    public static ComponentType<EntityStore, SwordFlightComponent> getComponentType() {
        return Cultivation.get().getSwordFlightComponentType();
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }
}
