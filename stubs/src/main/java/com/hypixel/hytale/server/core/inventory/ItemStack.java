// Stand-in for the Hytale item stack: an immutable item id, quantity and metadata (values kept as codec JSON).
package com.hypixel.hytale.server.core.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemStack {

    /** How many of one item a slot holds. */
    public static final int MAX_STACK = 100;

    /** Metadata key of the display name and description a plugin gives a stack. */
    private static final String DISPLAY_KEY = "ItemDisplay";

    static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public ItemStack decode(@Nonnull JsonElement json) {
            if (json.isJsonNull()) return null;
            JsonObject object = json.getAsJsonObject();
            Map<String, JsonElement> metadata = new LinkedHashMap<>();
            if (object.has("Metadata")) {
                for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("Metadata").entrySet()) {
                    metadata.put(e.getKey(), e.getValue());
                }
            }
            return new ItemStack(object.get("Id").getAsString(), object.get("Quantity").getAsInt(), metadata);
        }

        @Nonnull
        @Override
        public JsonElement encode(@Nonnull ItemStack value) {
            JsonObject object = new JsonObject();
            object.addProperty("Id", value.itemId);
            object.addProperty("Quantity", value.quantity);
            if (!value.metadata.isEmpty()) {
                JsonObject metadata = new JsonObject();
                value.metadata.forEach((k, v) -> metadata.add(k, v.deepCopy()));
                object.add("Metadata", metadata);
            }
            return object;
        }
    };

    private final String itemId;
    private final int quantity;
    private final Map<String, JsonElement> metadata;

    public ItemStack(@Nonnull String itemId, int quantity) {
        this(itemId, quantity, Map.of());
    }

    private ItemStack(@Nonnull String itemId, int quantity, @Nonnull Map<String, JsonElement> metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    @Nonnull
    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public boolean isEmpty() {
        return this.quantity <= 0;
    }

    /** The item asset, or null when no asset declares this id. */
    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(this.itemId);
    }

    /** A copy with {@code value} stored under {@code key} ({@code null} removes it). */
    @Nonnull
    public <T> ItemStack withMetadata(@Nonnull String key, @Nonnull Codec<T> codec, @Nullable T value) {
        Map<String, JsonElement> copy = new LinkedHashMap<>(this.metadata);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, codec.encode(value));
        }
        return new ItemStack(this.itemId, this.quantity, copy);
    }

    /** The metadata under the codec's key, decoded, or null when absent. */
    @Nullable
    public <T> T getFromMetadataOrNull(@Nonnull KeyedCodec<T> codec) {
        JsonElement json = this.metadata.get(codec.getKey());
        return json == null ? null : codec.getChildCodec().decode(json.deepCopy());
    }

    /** The stack's name: a custom display name, else the item's translation, else the raw id. */
    @Nonnull
    public Message getDisplayName() {
        JsonElement display = this.metadata.get(DISPLAY_KEY);
        if (display != null && display.isJsonObject() && display.getAsJsonObject().has("Name")) {
            return Message.raw(display.getAsJsonObject().get("Name").getAsString());
        }
        Item item = getItem();
        return item != null ? item.getTranslationMessage() : Message.raw(this.itemId);
    }

    /** A copy with another quantity and the same metadata. */
    @Nonnull
    public ItemStack withQuantity(int quantity) {
        return new ItemStack(this.itemId, quantity, this.metadata);
    }

    /** Same item and same metadata (so the two can share a slot). */
    public boolean isStackableWith(@Nullable ItemStack other) {
        return other != null && other.itemId.equals(this.itemId) && other.metadata.equals(this.metadata);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.quantity == this.quantity && isStackableWith(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.itemId, this.quantity, this.metadata);
    }

    @Override
    public String toString() {
        return this.quantity + "x " + this.itemId + (this.metadata.isEmpty() ? "" : " " + this.metadata.keySet());
    }
}
