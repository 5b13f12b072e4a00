// Stand-in for the Hytale item display metadata: a custom name and description shown for an item stack.
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemDisplayMetadata {

    /** Saved as the rendered text of each message: {"Name": "...", "Description": "..."}. */
    public static final Codec<ItemDisplayMetadata> CODEC = new Codec<>() {
        @Override
        public ItemDisplayMetadata decode(@Nonnull JsonElement json) {
            if (json.isJsonNull()) return null;
            JsonObject object = json.getAsJsonObject();
            ItemDisplayMetadata metadata = new ItemDisplayMetadata();
            if (object.has("Name")) metadata.setName(Message.raw(object.get("Name").getAsString()));
            if (object.has("Description")) metadata.setDescription(Message.raw(object.get("Description").getAsString()));
            return metadata;
        }

        @Nonnull
        @Override
        public JsonElement encode(@Nonnull ItemDisplayMetadata value) {
            JsonObject object = new JsonObject();
            if (value.name != null) object.addProperty("Name", value.name.toPlainString());
            if (value.description != null) object.addProperty("Description", value.description.toPlainString());
            return object;
        }
    };

    @Nullable
    private Message name;
    @Nullable
    private Message description;

    public ItemDisplayMetadata() {
    }

    public void setName(@Nullable Message name) {
        this.name = name;
    }

    public void setDescription(@Nullable Message description) {
        this.description = description;
    }
}
