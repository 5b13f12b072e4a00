/*
 * Opens the Codex page for the interacting player, passing the configured entry or none.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.UI.CultivationCodexUIPage;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * Opens the Cultivation Codex, at the entry named by the interaction's {@code Entry} (e.g. an item
 * that documents one topic), or at the Codex's first entry.
 */
public class CodexOpenInteraction extends Interaction {

    /**
     * The optional "Entry" string is read into entryId; when the asset omits it, the field stays
     * null.
     */
    public static final BuilderCodec<CodexOpenInteraction> CODEC =
            BuilderCodec.builder(CodexOpenInteraction.class, CodexOpenInteraction::new)
                    .append(new KeyedCodec<>("Entry", Codec.STRING),
                            (interaction, value) -> interaction.entryId = value,
                            interaction -> interaction.entryId).add()
                    .build();

    @Nullable
    private String entryId;

    public CodexOpenInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Non-players, or a PlayerRef that is no longer valid, end the interaction without opening
        // anything.
        if (playerRef == null || !playerRef.isValid()) return;
        // A blank entry is treated like an absent one, so the page receives null rather than an
        // empty id.
        String entry = entryId == null || entryId.isBlank() ? null : entryId;
        // The page is opened through CultivationNav using the store behind this interaction's
        // command buffer.
        CultivationNav.openCustomPage(commandBuffer.getStore(), ref, new CultivationCodexUIPage(playerRef, entry));
    }
}
