// Stand-in for the Hytale interaction: what using an item does; sub-types are registered by id on CODEC.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecRegistry;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import javax.annotation.Nonnull;

public abstract class Interaction {

    /** Reads {"Type": "<registered id>", ...} into the registered sub-type. */
    public static final Codec<Interaction> CODEC = new CodecRegistry<>("Interaction");

    /** Runs when the interaction starts. */
    protected abstract void firstRun(@Nonnull InteractionContext context);
}
