// Stand-in for the Hytale item container: numbered slots of item stacks.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemContainer {

    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) this.slots.length;
    }

    /** The stack in the slot, or null when it is empty or out of range. */
    @Nullable
    public synchronized ItemStack getItemStack(short slot) {
        return inRange(slot) ? this.slots[slot] : null;
    }

    /** Puts a stack into a slot unconditionally (null or empty clears it). */
    public synchronized void setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        if (inRange(slot)) this.slots[slot] = stack == null || stack.isEmpty() ? null : stack;
    }

    /** Replaces the slot's stack when it still holds {@code expected}. */
    @Nonnull
    public synchronized ItemStackSlotTransaction replaceItemStackInSlot(short slot, @Nullable ItemStack expected,
                                                                        @Nullable ItemStack replacement) {
        ItemStack current = getItemStack(slot);
        if (!inRange(slot) || !Objects.equals(current, expected)) {
            return new ItemStackSlotTransaction(false, slot, current, current);
        }
        setItemStackForSlot(slot, replacement);
        return new ItemStackSlotTransaction(true, slot, current, this.slots[slot]);
    }

    /** Adds to stacks of the same item first, then to empty slots; returns what did not fit. */
    @Nonnull
    public synchronized ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
        int left = stack.getQuantity();
        for (int i = 0; i < this.slots.length && left > 0; i++) {
            ItemStack current = this.slots[i];
            if (current != null && current.isStackableWith(stack) && current.getQuantity() < ItemStack.MAX_STACK) {
                int moved = Math.min(left, ItemStack.MAX_STACK - current.getQuantity());
                this.slots[i] = current.withQuantity(current.getQuantity() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < this.slots.length && left > 0; i++) {
            if (this.slots[i] == null) {
                int moved = Math.min(left, ItemStack.MAX_STACK);
                this.slots[i] = stack.withQuantity(moved);
                left -= moved;
            }
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    /** Takes {@code quantity} of {@code stack}'s item from the slot; fails when the slot holds fewer. */
    @Nonnull
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot, @Nonnull ItemStack stack, int quantity) {
        ItemStack current = getItemStack(slot);
        if (current == null || quantity <= 0 || !current.isStackableWith(stack) || current.getQuantity() < quantity) {
            return new ItemStackSlotTransaction(false, slot, current, current);
        }
        setItemStackForSlot(slot, current.withQuantity(current.getQuantity() - quantity));
        return new ItemStackSlotTransaction(true, slot, current, this.slots[slot]);
    }

    /** Empties the slot. */
    @Nonnull
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot) {
        ItemStack current = getItemStack(slot);
        if (current == null) {
            return new ItemStackSlotTransaction(false, slot, null, null);
        }
        this.slots[slot] = null;
        return new ItemStackSlotTransaction(true, slot, current, null);
    }

    private boolean inRange(short slot) {
        return slot >= 0 && slot < this.slots.length;
    }
}
