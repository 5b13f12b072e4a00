// Stand-in for the Hytale asset map: the loaded assets of one kind, by id and by index.
package com.hypixel.hytale.assetstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetMap<T> {

    private final Map<String, Integer> indexById = new LinkedHashMap<>();
    private final List<T> assets = new ArrayList<>();

    /** Adds (or replaces) the asset under {@code id}; returns its index. */
    public synchronized int add(@Nonnull String id, @Nonnull T asset) {
        Integer index = this.indexById.get(id);
        if (index != null) {
            this.assets.set(index, asset);
            return index;
        }
        this.assets.add(asset);
        this.indexById.put(id, this.assets.size() - 1);
        return this.assets.size() - 1;
    }

    @Nullable
    public synchronized T getAsset(@Nonnull String id) {
        Integer index = this.indexById.get(id);
        return index == null ? null : this.assets.get(index);
    }

    /** The asset's index, or {@code Integer.MIN_VALUE} when no asset has that id. */
    public synchronized int getIndex(@Nonnull String id) {
        Integer index = this.indexById.get(id);
        return index == null ? Integer.MIN_VALUE : index;
    }

    @Nullable
    public synchronized T getAsset(int index) {
        return index >= 0 && index < this.assets.size() ? this.assets.get(index) : null;
    }
}
