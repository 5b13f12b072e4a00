// Stand-in for the Hytale material quantity: an item (or any item of a resource type) and how many.
package com.hypixel.hytale.server.core.inventory;

import javax.annotation.Nullable;

public class MaterialQuantity {

    @Nullable
    private final String itemId;
    @Nullable
    private final String resourceTypeId;
    private final int quantity;

    public MaterialQuantity(@Nullable String itemId, @Nullable String resourceTypeId, int quantity) {
        this.itemId = itemId;
        this.resourceTypeId = resourceTypeId;
        this.quantity = quantity;
    }

    @Nullable
    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    @Nullable
    public String getResourceTypeId() {
        return this.resourceTypeId;
    }

    @Override
    public String toString() {
        return this.quantity + "x " + (this.itemId != null ? this.itemId : "any " + this.resourceTypeId);
    }
}
