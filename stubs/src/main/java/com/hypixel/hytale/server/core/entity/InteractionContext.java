// Stand-in for the Hytale interaction context: who uses what, in which slot, on which target.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InteractionContext {

    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private final ItemStack heldItem;
    private final ItemContainer heldItemContainer;
    private final short heldItemSlot;
    @Nullable
    private final Ref<EntityStore> targetEntity;

    public InteractionContext(@Nonnull Ref<EntityStore> entity, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nullable ItemStack heldItem, @Nonnull ItemContainer heldItemContainer, short heldItemSlot,
                              @Nullable Ref<EntityStore> targetEntity) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.heldItem = heldItem;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
        this.targetEntity = targetEntity;
    }

    /** The user (the player's entity). */
    @Nonnull
    public Ref<EntityStore> getEntity() {
        return this.entity;
    }

    @Nonnull
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return this.commandBuffer;
    }

    @Nullable
    public ItemStack getHeldItem() {
        return this.heldItem;
    }

    @Nonnull
    public ItemContainer getHeldItemContainer() {
        return this.heldItemContainer;
    }

    public short getHeldItemSlot() {
        return this.heldItemSlot;
    }

    /** The nearest other entity within reach, or null. */
    @Nullable
    public Ref<EntityStore> getTargetEntity() {
        return this.targetEntity;
    }
}
