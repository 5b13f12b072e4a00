package plugin.siren.Utils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * The items that multiply the Qi a meditating cultivator absorbs while held, loaded once from the
 * Spirit Vein config.
 */
public final class QiAbsorptionItemRegistry {

    private static final Map<String, Float> MULTIPLIERS = new ConcurrentHashMap<>();

    private QiAbsorptionItemRegistry() {}

    /** Replaces the registry with the configured items; blank ids and non-positive multipliers are skipped. */
    public static void loadFromConfig(@Nullable SpiritVeinConfig.QiAbsorptionItem[] modifiers) {
        MULTIPLIERS.clear();
        if (modifiers == null) return;
        for (SpiritVeinConfig.QiAbsorptionItem modifier : modifiers) {
            if (modifier == null || modifier.getItemId() == null || modifier.getItemId().isBlank()
                    || modifier.getMultiplier() <= 0.0F) continue;
            MULTIPLIERS.put(modifier.getItemId().trim().toLowerCase(Locale.ROOT), modifier.getMultiplier());
        }
    }

    /** The Qi absorption multiplier of an item id; 1 for an item that is not listed. */
    public static float getMultiplier(@Nullable String itemId) {
        if (itemId == null) return 1.0F;
        return MULTIPLIERS.getOrDefault(itemId.toLowerCase(Locale.ROOT), 1.0F);
    }
}
