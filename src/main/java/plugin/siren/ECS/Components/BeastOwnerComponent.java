/*
 * Component placed on a summoned beast entity that holds a Ref to the owner entity. There is no
 * codec, only a getter, a setter and clone. The component type handle comes from the Cultivation
 * plugin instance.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Runtime-only tag on a summoned spirit-beast entity, pointing back to its owner's entity.
 * The owner side is {@link SpiritBeastComponent#getBeastRef()}.
 */
public class BeastOwnerComponent implements Component<EntityStore> {

    /**
     * Null until an owner is set, and it can be reset to null through setOwnerRef.
     */
    @Nullable
    private Ref<EntityStore> ownerRef;

    public static ComponentType<EntityStore, BeastOwnerComponent> getComponentType() {
        return Cultivation.get().getBeastOwnerComponentType();
    }

    public BeastOwnerComponent() {
    }

    @Nullable
    public Ref<EntityStore> getOwnerRef() {
        return ownerRef;
    }

    public void setOwnerRef(@Nullable Ref<EntityStore> ownerRef) {
        this.ownerRef = ownerRef;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BeastOwnerComponent copy = new BeastOwnerComponent();
        // The copy shares the same Ref object, so both point at the same owner entity.
        copy.ownerRef = this.ownerRef;
        return copy;
    }
}
