package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key a technique can be bound to: its display label, which control triggers it,
 * and, for the nine digit keys, the hotbar slot index it corresponds to.
 */
public enum HotkeyKey {
    /**
     * Each digit key's slot is its label minus one, so KEY_1 maps to slot 0. fromHotbarSlot()
     * returns the first match, so slots must stay unique.
     */
    KEY_1("1", Trigger.HOTBAR_SLOT, 0),
    KEY_2("2", Trigger.HOTBAR_SLOT, 1),
    KEY_3("3", Trigger.HOTBAR_SLOT, 2),
    KEY_4("4", Trigger.HOTBAR_SLOT, 3),
    KEY_5("5", Trigger.HOTBAR_SLOT, 4),
    KEY_6("6", Trigger.HOTBAR_SLOT, 5),
    KEY_7("7", Trigger.HOTBAR_SLOT, 6),
    KEY_8("8", Trigger.HOTBAR_SLOT, 7),
    KEY_9("9", Trigger.HOTBAR_SLOT, 8),
    /**
     * Non-slot keys carry -1. fromHotbarSlot() also checks the trigger, so no slot number ever
     * resolves to these.
     */
    Q("Q", Trigger.DROP, -1),
    E("E", Trigger.OPEN_WINDOW, -1),
    R("R", Trigger.BLOCK_SET, -1);

    /** Which control the keybind listens to. */
    public enum Trigger {
        /** One of the hotbar digit slots. */
        HOTBAR_SLOT,
        /** The drop-item key (Q). */
        DROP,
        /** The open-window key (E). */
        OPEN_WINDOW,
        /** The block-set trigger (R). */
        BLOCK_SET
    }

    private final String label;

    private final Trigger trigger;

    /** Hotbar index for {@link Trigger#HOTBAR_SLOT}, otherwise -1. */
    private final int hotbarSlot;

    HotkeyKey(@Nonnull String label, @Nonnull Trigger trigger, int hotbarSlot) {
        this.label = label;
        this.trigger = trigger;
        this.hotbarSlot = hotbarSlot;
    }

    @Nonnull
    public String getLabel() {
        return this.label;
    }

    @Nonnull
    public Trigger getTrigger() {
        return this.trigger;
    }

    /** Hotbar slot index (0-based), or -1 for non-slot triggers. */
    public int getHotbarSlot() {
        return this.hotbarSlot;
    }

    /** The key bound to hotbar {@code slot}, or null if no digit key uses that slot. */
    @Nullable
    public static HotkeyKey fromHotbarSlot(int slot) {
        for (HotkeyKey key : HotkeyKey.values()) {
            if (key.trigger == Trigger.HOTBAR_SLOT && key.hotbarSlot == slot) {
                return key;
            }
        }
        return null;
    }

    /**
     * Parses a config-supplied id ({@code KEY_1}, {@code Q}, {@code "3"}, ...) into a
     * {@link HotkeyKey}, returning {@code fallback} for anything unrecognised.
     * A bare number that matches no name or label is treated as a hotbar slot index.
     */
    @Nonnull
    public static HotkeyKey fromName(@Nullable String name, @Nonnull HotkeyKey fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        String normalised = name.trim();
        for (HotkeyKey key : HotkeyKey.values()) {
            // Names and labels match case-insensitively, so "key_3" and "3" both give KEY_3.
            // Digits 1 to 9 are resolved here by label, never as slot indices.
            if (key.name().equalsIgnoreCase(normalised) || key.label.equalsIgnoreCase(normalised)) {
                return key;
            }
        }
        // Only numeric text that matched no label reaches this point. "0" gives KEY_1, "03" or
        // "+3" parse to slot 3 and give KEY_4, and "10" or "-1" give the fallback.
        try {
            HotkeyKey byDigit = fromHotbarSlot(Integer.parseInt(normalised));
            return byDigit != null ? byDigit : fallback;
        } catch (NumberFormatException numberFormatException) {
            return fallback;
        }
    }
}
