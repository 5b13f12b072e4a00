package plugin.siren.Utils;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationSettingsComponent;

/**
 * Validation + application for the cultivation title slot. Unlocking is decided by
 * {@link CultivationTitle#isUnlockedFor}. The chosen title is stored on the cultivator's
 * settings and reflected in their display name as a title-prefixed name via
 * {@link PersistentDisplayName}.
 */
public final class TitleManager {

    private TitleManager() {}

    /** Outcome of an equip attempt. */
    public enum Result { SUCCESS, CLEARED, NOT_FOUND, NOT_EARNED }

    /**
     * Validates and applies a title selection.
     *
     * @param store     the world store holding the player's entity
     * @param ref       the player's entity ref
     * @param playerRef the player (for the display/equip permission checks)
     * @param titleKey  the title key to equip, or null/empty to clear
     */
    @Nonnull
    public static Result equip(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nullable String titleKey) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A cultivator with no settings component gets the same NOT_FOUND as an unknown title.
        if (settings == null) return Result.NOT_FOUND;

        // Only null or empty clears the title; a blank string like " " goes on to the title
        // lookup.
        if (titleKey == null || titleKey.isEmpty()) {
            settings.setTitleId(null);
            // The display name component is removed, so the plain name shows again.
            store.removeComponentIfExists(ref, PersistentDisplayName.getComponentType());
            CultivationAPI.refreshProgression(store, ref);
            return Result.CLEARED;
        }

        CultivationTitle title = CultivationAPI.getTitle(titleKey);
        if (title == null) return Result.NOT_FOUND;
        // The title must be both visible to the player and unlocked for the cultivator.
        if (!title.isVisibleTo(playerRef) || !title.isUnlockedFor(store, ref, playerRef)) {
            return Result.NOT_EARNED;
        }

        // The stored id is the title's own key rather than the raw input.
        settings.setTitleId(title.getKey());
        store.putComponent(ref, PersistentDisplayName.getComponentType(),
                new PersistentDisplayName(nameWithTitle(title.getKey(), playerRef.getUsername())));
        CultivationAPI.refreshProgression(store, ref);
        return Result.SUCCESS;
    }

    /**
     * The title-prefixed display message — or the plain name if the title is
     * unknown.
     */
    @Nonnull
    public static Message nameWithTitle(@Nullable String titleId, @Nonnull String username) {
        CultivationTitle title = (titleId == null || titleId.isEmpty()) ? null : CultivationAPI.getTitle(titleId);
        // A null, empty or unknown title id falls back to the bare username, so a stale stored id
        // still renders a name.
        if (title == null) return Message.raw(username);
        return Text.of("server.customUI.cultivation.title.namePrefixed")
                .param("title", title.getName())
                .param("name", Message.raw(username));
    }
}
