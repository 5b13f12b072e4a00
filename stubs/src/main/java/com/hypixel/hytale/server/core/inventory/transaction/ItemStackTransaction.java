// Stand-in for the Hytale add-items transaction: what did not fit.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

public class ItemStackTransaction {

    @Nullable
    private final ItemStack remainder;

    public ItemStackTransaction(@Nullable ItemStack remainder) {
        this.remainder = remainder;
    }

    /** What did not fit, or null when everything was added. */
    @Nullable
    public ItemStack getRemainder() {
        return this.remainder;
    }

    public boolean succeeded() {
        return this.remainder == null;
    }
}
