// Stand-in for the Hytale crafting recipe asset (an item's inline recipe, id "<item>_Recipe_Generated_0").
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CraftingRecipe {

    static final AssetMap<CraftingRecipe> ASSETS = new AssetMap<>();

    private final String id;
    private final MaterialQuantity[] input;
    @Nullable
    private final MaterialQuantity primaryOutput;

    CraftingRecipe(@Nonnull String id, @Nonnull MaterialQuantity[] input, @Nullable MaterialQuantity primaryOutput) {
        this.id = id;
        this.input = input;
        this.primaryOutput = primaryOutput;
    }

    @Nonnull
    public static AssetMap<CraftingRecipe> getAssetMap() {
        Item.getAssetMap();
        return ASSETS;
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    @Nonnull
    public MaterialQuantity[] getInput() {
        return this.input.clone();
    }

    @Nullable
    public MaterialQuantity getPrimaryOutput() {
        return this.primaryOutput;
    }
}
