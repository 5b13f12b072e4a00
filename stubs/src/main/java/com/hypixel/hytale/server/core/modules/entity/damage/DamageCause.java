// Stand-in for the Hytale damage cause asset: what kind of damage it is.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetMap;

import javax.annotation.Nonnull;

public class DamageCause {

    private static final AssetMap<DamageCause> ASSETS = new AssetMap<>();

    public static final DamageCause PHYSICAL = register("Physical");
    public static final DamageCause ENVIRONMENT = register("Environment");

    private final String id;

    private DamageCause(@Nonnull String id) {
        this.id = id;
    }

    private static DamageCause register(String id) {
        DamageCause cause = new DamageCause(id);
        ASSETS.add(id, cause);
        return cause;
    }

    @Nonnull
    public static AssetMap<DamageCause> getAssetMap() {
        return ASSETS;
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
