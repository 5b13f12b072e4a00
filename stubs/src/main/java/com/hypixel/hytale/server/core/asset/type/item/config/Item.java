// Stand-in for the Hytale item asset, read from Server/Item/Items/**.json on the class path (with its inline recipe).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetFiles;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Item {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String RECIPE_SUFFIX = "_Recipe_Generated_0";

    private static AssetMap<Item> assets;

    private final String id;
    @Nullable
    private final String translationKey;
    @Nullable
    private final ItemArmor armor;

    private Item(@Nonnull String id, @Nullable String translationKey, @Nullable ItemArmor armor) {
        this.id = id;
        this.translationKey = translationKey;
        this.armor = armor;
    }

    @Nonnull
    public static synchronized AssetMap<Item> getAssetMap() {
        if (assets == null) {
            AssetMap<Item> map = new AssetMap<>();
            for (JsonObject json : AssetFiles.load("Server/Item/Items")) {
                try {
                    read(map, json);
                } catch (RuntimeException e) {
                    LOGGER.atWarning().log("Bad item asset %s: %s", json, e.getMessage());
                }
            }
            assets = map;
        }
        return assets;
    }

    private static void read(AssetMap<Item> map, JsonObject json) {
        String id = json.get("Id").getAsString();
        String key = json.has("TranslationKey") ? json.get("TranslationKey").getAsString() : null;
        boolean armor = json.has("Armor") && json.get("Armor").getAsBoolean();
        map.add(id, new Item(id, key, armor ? new ItemArmor() : null));
        JsonElement recipe = json.get("Recipe");
        if (recipe != null && recipe.isJsonObject()) {
            JsonObject r = recipe.getAsJsonObject();
            JsonArray inputs = r.has("Input") ? r.getAsJsonArray("Input") : new JsonArray();
            MaterialQuantity[] input = new MaterialQuantity[inputs.size()];
            for (int i = 0; i < input.length; i++) input[i] = material(inputs.get(i).getAsJsonObject());
            MaterialQuantity output = r.has("Output") ? material(r.getAsJsonObject("Output")) : new MaterialQuantity(id, null, 1);
            String recipeId = id + RECIPE_SUFFIX;
            CraftingRecipe.ASSETS.add(recipeId, new CraftingRecipe(recipeId, input, output));
        }
    }

    private static MaterialQuantity material(JsonObject json) {
        return new MaterialQuantity(json.has("ItemId") ? json.get("ItemId").getAsString() : null,
                json.has("ResourceTypeId") ? json.get("ResourceTypeId").getAsString() : null,
                json.has("Quantity") ? json.get("Quantity").getAsInt() : 1);
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    /** The item's name: its translation, or the raw id when it declares none. */
    @Nonnull
    public Message getTranslationMessage() {
        return this.translationKey != null ? Message.translation(this.translationKey) : Message.raw(this.id);
    }

    /** Non-null exactly when the item is armour. */
    @Nullable
    public ItemArmor getArmor() {
        return this.armor;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
