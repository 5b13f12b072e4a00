// Stand-in for the Hytale inventory components: the hotbar, storage and armour sections of a player (saved with them).
package com.hypixel.hytale.server.core.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public abstract class InventoryComponent implements Component<EntityStore> {

    private final ItemContainer inventory;

    protected InventoryComponent(short capacity) {
        this.inventory = new ItemContainer(capacity);
    }

    @Nonnull
    public ItemContainer getInventory() {
        return this.inventory;
    }

    @Override
    public abstract Component<EntityStore> clone();

    /** Saved as {"Items": {"<slot>": stack}} (the hotbar adds "ActiveSlot"). */
    private static <T extends InventoryComponent> Codec<T> codec(Supplier<T> supplier) {
        return new Codec<>() {
            @Override
            public T decode(@Nonnull JsonElement json) {
                T section = supplier.get();
                JsonObject object = json.getAsJsonObject();
                if (object.has("Items")) {
                    for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("Items").entrySet()) {
                        section.getInventory().setItemStackForSlot(Short.parseShort(e.getKey()), ItemStack.CODEC.decode(e.getValue()));
                    }
                }
                if (section instanceof Hotbar hotbar && object.has("ActiveSlot")) {
                    hotbar.setActiveSlot(object.get("ActiveSlot").getAsShort());
                }
                return section;
            }

            @Nonnull
            @Override
            public JsonElement encode(@Nonnull T value) {
                JsonObject object = new JsonObject();
                if (value instanceof Hotbar hotbar) object.addProperty("ActiveSlot", hotbar.getActiveSlot());
                JsonObject items = new JsonObject();
                for (short slot = 0; slot < value.getInventory().getCapacity(); slot++) {
                    ItemStack stack = value.getInventory().getItemStack(slot);
                    if (stack != null) items.add(Short.toString(slot), ItemStack.CODEC.encode(stack));
                }
                object.add("Items", items);
                return object;
            }
        };
    }

    protected <T extends InventoryComponent> T copyInto(T copy) {
        for (short slot = 0; slot < this.inventory.getCapacity(); slot++) {
            copy.getInventory().setItemStackForSlot(slot, this.inventory.getItemStack(slot));
        }
        return copy;
    }

    /** The nine hotbar slots and the one in hand. */
    public static class Hotbar extends InventoryComponent {

        private static final ComponentType<EntityStore, Hotbar> TYPE =
                ComponentRegistry.hostType(Hotbar.class, "Hotbar", codec(Hotbar::new));

        private short activeSlot;

        public Hotbar() {
            super((short) 9);
        }

        @Nonnull
        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        public short getActiveSlot() {
            return this.activeSlot;
        }

        public void setActiveSlot(short slot) {
            if (slot >= 0 && slot < getInventory().getCapacity()) this.activeSlot = slot;
        }

        @Override
        public Component<EntityStore> clone() {
            Hotbar copy = copyInto(new Hotbar());
            copy.activeSlot = this.activeSlot;
            return copy;
        }
    }

    /** The backpack. */
    public static class Storage extends InventoryComponent {

        private static final ComponentType<EntityStore, Storage> TYPE =
                ComponentRegistry.hostType(Storage.class, "Storage", codec(Storage::new));

        public Storage() {
            super((short) 36);
        }

        @Nonnull
        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }

        @Override
        public Component<EntityStore> clone() {
            return copyInto(new Storage());
        }
    }

    /** Head, chest, hands, legs. */
    public static class Armor extends InventoryComponent {

        private static final ComponentType<EntityStore, Armor> TYPE =
                ComponentRegistry.hostType(Armor.class, "Armor", codec(Armor::new));

        public Armor() {
            super((short) 4);
        }

        @Nonnull
        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }

        @Override
        public Component<EntityStore> clone() {
            return copyInto(new Armor());
        }
    }
}
