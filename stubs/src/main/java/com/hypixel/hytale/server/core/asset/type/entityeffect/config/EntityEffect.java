// Stand-in for the Hytale entity effect asset, read from Server/Entity/Effects/**.json on the class path.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetFiles;
import com.hypixel.hytale.assetstore.AssetMap;

import javax.annotation.Nonnull;

public class EntityEffect {

    private static AssetMap<EntityEffect> assets;

    private final String id;

    private EntityEffect(@Nonnull String id) {
        this.id = id;
    }

    @Nonnull
    public static synchronized AssetMap<EntityEffect> getAssetMap() {
        if (assets == null) {
            AssetMap<EntityEffect> map = new AssetMap<>();
            for (JsonObject json : AssetFiles.load("Server/Entity/Effects")) {
                if (json.has("Id")) map.add(json.get("Id").getAsString(), new EntityEffect(json.get("Id").getAsString()));
            }
            assets = map;
        }
        return assets;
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
