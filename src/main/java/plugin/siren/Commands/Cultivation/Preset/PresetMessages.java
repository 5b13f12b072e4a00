package plugin.siren.Commands.Cultivation.Preset;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.Text;

/**
 * Shared message/resolution helpers for the preset sub-commands.
 */
public final class PresetMessages {

    private PresetMessages() {}

    /**
     * The numbers printed here are 1-based, matching what resolve accepts. The header shows the
     * count against the configured maximum.
     */
    public static void sendList(@Nonnull PlayerRef playerRef, @Nonnull TechniqueComponent component) {
        playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.listHeader")
                .param("count", String.valueOf(component.getPresetCount()))
                .param("max", String.valueOf(CultivationAPI.getMaxTechniquePresets())));

        int active = component.getActivePresetIndex();
        List<TechniqueComponent.Preset> presets = component.getPresets();
        for (int i = 0; i < presets.size(); i++) {
            playerRef.sendMessage(Text.of(
                            i == active ? "server.commands.cultivation.preset.playerMsg.listActive"
                                    : "server.commands.cultivation.preset.playerMsg.listEntry")
                    .param("number", String.valueOf(i + 1))
                    .param("preset", presets.get(i).getName()));
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.usage"));
    }

    /**
     * Resolve a preset argument: a 1-based index or a case-insensitive name. A null
     * or blank argument yields {@code fallback}, so sub-commands can default to the
     * active preset. Returns -1 when it does not resolve.
     */
    public static int resolve(@Nonnull TechniqueComponent component, String name, int fallback) {
        // The fallback may itself be -1, so callers must still check for a negative result.
        if (name == null || name.isBlank()) return fallback;
        String trimmed = name.trim();

        try {
            // The text "2" gives index 1. "0" or a number past the count gives -1 without trying
            // names, so a preset named "3" can only be reached by number.
            int number = Integer.parseInt(trimmed) - 1;
            return (number >= 0 && number < component.getPresetCount()) ? number : -1;
        } catch (NumberFormatException ignored) {
            // Not a number — fall back to a by-name match.
        }

        List<TechniqueComponent.Preset> presets = component.getPresets();
        for (int i = 0; i < presets.size(); i++) {
            // The first case-insensitive match wins when names collide.
            if (presets.get(i).getName().equalsIgnoreCase(trimmed)) return i;
        }
        return -1;
    }
}
