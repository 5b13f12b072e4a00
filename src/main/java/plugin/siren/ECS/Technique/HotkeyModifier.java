package plugin.siren.ECS.Technique;

import com.hypixel.hytale.protocol.MovementStates;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Modifier that must be held together with a hotkey. Each modifier is read from
 * a {@link MovementStates} flag: ALT from {@code walking}, CTRL from
 * {@code crouching} and SHIFT from {@code sprinting}.
 *
 * <p>{@link #NONE} means no modifier is required.</p>
 */
public enum HotkeyModifier {
    /**
     * NONE is never reported as held by isHeld(), so callers have to test isDisabled() before
     * requiring a held modifier.
     */
    NONE("server.cultivation.keybinds.modifier.none"),
    ALT("server.cultivation.keybinds.modifier.alt"),
    CTRL("server.cultivation.keybinds.modifier.ctrl"),
    SHIFT("server.cultivation.keybinds.modifier.shift");

    private final String translationKey;

    HotkeyModifier(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    /**
     * Translation key of the modifier's display label, e.g.
     * {@code server.cultivation.keybinds.modifier.alt}.
     */
    @Nonnull
    public String getTranslationKey() {
        return this.translationKey;
    }

    /** {@code true} iff this value means no modifier is required. */
    public boolean isDisabled() {
        return this == NONE;
    }

    /**
     * Whether the supplied state has this modifier's flag set. A {@code null}
     * state, or {@link #NONE}, always returns {@code false}.
     */
    public boolean isHeld(@Nullable MovementStates states) {
        if (states == null) {
            return false;
        }
        // The switch expression has no default, so adding a constant will not compile until it
        // gets a case here.
        return switch (this) {
            case NONE -> false;
            case ALT -> states.walking;
            case CTRL -> states.crouching;
            case SHIFT -> states.sprinting;
        };
    }

    /**
     * Parses {@code "ALT"}/{@code "CTRL"}/{@code "SHIFT"}/{@code "NONE"}
     * case-insensitively, falling back to {@link #ALT} on null or unrecognised input.
     */
    @Nonnull
    public static HotkeyModifier fromName(@Nullable String name) {
        if (name != null) {
            for (HotkeyModifier modifier : HotkeyModifier.values()) {
                // Surrounding whitespace is ignored. "NONE" has to be spelled out to get no
                // modifier.
                if (modifier.name().equalsIgnoreCase(name.trim())) {
                    return modifier;
                }
            }
        }
        // Null, blank or misspelled input yields ALT rather than NONE, so a bad config value still
        // requires a held modifier.
        return ALT;
    }
}
