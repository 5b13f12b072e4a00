// Stand-in for the Hytale one-slot transaction: whether it happened, and the slot before and after.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

public class ItemStackSlotTransaction {

    private final boolean succeeded;
    private final short slot;
    @Nullable
    private final ItemStack before;
    @Nullable
    private final ItemStack after;

    public ItemStackSlotTransaction(boolean succeeded, short slot, @Nullable ItemStack before, @Nullable ItemStack after) {
        this.succeeded = succeeded;
        this.slot = slot;
        this.before = before;
        this.after = after;
    }

    public boolean succeeded() {
        return this.succeeded;
    }
}
