package plugin.siren.Utils;

import com.hypixel.hytale.protocol.MovementStates;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * Per-player live state for the technique hotkeys: latched modifier presses, a fire
 * debounce, and cached snapshots of each player's technique bindings, menu bindings and
 * Preset Switch combo for instant lookup on an incoming packet.
 *
 * <p>A modifier press is sampled from a packet's {@link MovementStates} (via {@link #sampleModifiers})
 * and honored for {@link #LATCH_MILLIS} after it is first seen. The only debounce is a short
 * per-player guard against a double packet from one physical press.
 */
public final class TechniqueHotkeys {

    /** How long a modifier press is honored after it is first seen. */
    public static final long LATCH_MILLIS = 500L;
    /**
     * Measured from the last fire, per player. After firing at t=0, the next chord can fire from
     * t=600 and needs a fresh modifier press.
     */
    public static final long DEBOUNCE_MILLIS = 600L;

    /**
     * Ordinals index the latch arrays, mask bits and combo slots. Reordering either enum shifts
     * all of them.
     */
    private static final HotkeyModifier[] MODIFIERS = HotkeyModifier.values();
    private static final HotkeyKey[] KEYS = HotkeyKey.values();

    /**
     * Time of each modifier's last released-to-held edge, by ordinal. A zero entry means not seen
     * since the array was created.
     */
    private static final Map<UUID, long[]> MODIFIER_SEEN_MILLIS = new ConcurrentHashMap<>();
    /**
     * Kept apart from the seen times so consumeModifiers leaves it alone. A modifier still down
     * after firing does not relatch until it is released and pressed again.
     */
    private static final Map<UUID, boolean[]> MODIFIER_WAS_DOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_FIRED_MILLIS = new ConcurrentHashMap<>();
    /**
     * Flat arrays of MODIFIERS.length * KEYS.length entries, where null means unbound. They are
     * replaced whole on publish and never written after being put.
     */
    private static final Map<UUID, String[]> BIND_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, String[]> MENU_CACHE = new ConcurrentHashMap<>();
    /** Each player's Preset Switch combo as a flat index, or absent when disabled. */
    private static final Map<UUID, Integer> PRESET_SWITCH_CACHE = new ConcurrentHashMap<>();
    /** Last publish time per player, for the {@link #shouldPublish} throttle. */
    private static final Map<UUID, Long> LAST_PUBLISHED_MILLIS = new ConcurrentHashMap<>();
    /**
     * A caller that passes shouldPublish at 1000 is refused until 1450.
     */
    private static final long PUBLISH_INTERVAL_MILLIS = 450L;

    /**
     * Volatile so a toggle is seen by packet threads without locking.
     */
    private static volatile boolean debug = false;

    private TechniqueHotkeys() {}

    /** Toggle hotkey debug logging. Returns the new state. */
    public static boolean toggleDebug() {
        debug = !debug;
        return debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    /** Record the time each modifier goes from released to held, based on these movement states. */
    public static void sampleModifiers(@Nonnull UUID playerId, @Nullable MovementStates states, long now) {
        if (states == null) {
            return;
        }
        long[] seen = MODIFIER_SEEN_MILLIS.computeIfAbsent(playerId, ignored -> new long[MODIFIERS.length]);
        boolean[] wasDown = MODIFIER_WAS_DOWN.computeIfAbsent(playerId, ignored -> new boolean[MODIFIERS.length]);
        for (HotkeyModifier modifier : MODIFIERS) {
            int index = modifier.ordinal();
            boolean down = modifier.isHeld(states);
            // Only the rising edge stamps a time. If a modifier is pressed at 1000 and still down
            // at 1600, it is no longer latched, because 600 > 500.
            if (down && !wasDown[index]) {
                seen[index] = now;
            }
            wasDown[index] = down;
        }
    }

    /** Whether {@code modifier} was pressed within the latch window. */
    public static boolean isModifierHeld(@Nonnull UUID playerId, @Nonnull HotkeyModifier modifier) {
        long[] seen = MODIFIER_SEEN_MILLIS.get(playerId);
        if (seen == null) return false;
        long seenAt = seen[modifier.ordinal()];
        // Inclusive, so exactly 500 ms after the press still counts.
        return seenAt != 0L && System.currentTimeMillis() - seenAt <= LATCH_MILLIS;
    }

    /** Clears all latched modifier presses for this player. */
    public static void consumeModifiers(@Nonnull UUID playerId) {
        // Also makes the next sample start from a zeroed array.
        MODIFIER_SEEN_MILLIS.remove(playerId);
    }

    /**
     * Bitmask of the modifiers currently latched as held (see {@link #LATCH_MILLIS}). Not a
     * real-time keyboard query. Bit {@code n} is set when {@code HotkeyModifier.values()[n]} was
     * pressed within {@link #LATCH_MILLIS} and is not disabled.
     */
    public static int heldMask(@Nonnull UUID playerId) {
        long[] seen = MODIFIER_SEEN_MILLIS.get(playerId);
        if (seen == null) return 0;
        long now = System.currentTimeMillis();
        int mask = 0;
        for (int i = 0; i < seen.length; i++) {
            long seenAt = seen[i];
            // Unlike isModifierHeld, this also drops disabled modifiers.
            if (seenAt != 0L && now - seenAt <= LATCH_MILLIS && !MODIFIERS[i].isDisabled()) {
                // An int mask holds at most 32 modifiers.
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // ---- Publish throttle -------------------------------------------------------------

    /** Reset this player's publish throttle so the next {@link #shouldPublish} check passes
     *  immediately, instead of waiting out {@link #PUBLISH_INTERVAL_MILLIS}. */
    public static void invalidateBinds(@Nonnull UUID playerId) {
        LAST_PUBLISHED_MILLIS.remove(playerId);
    }

    public static boolean shouldPublish(@Nonnull UUID playerId, long now) {
        Long last = LAST_PUBLISHED_MILLIS.get(playerId);
        if (last != null && now - last < PUBLISH_INTERVAL_MILLIS) return false;
        // Records the time on success, so a caller given true is expected to publish now.
        LAST_PUBLISHED_MILLIS.put(playerId, now);
        return true;
    }

    /**
     * Snapshot a player's 4 bindings into the dispatch cache - a fully-owned array indexed by
     * {@code modifierIndex * keyCount + keyIndex}. A null {@code tc} clears the cache.
     */
    public static void publishBinds(@Nonnull UUID playerId, @Nullable TechniqueComponent tc) {
        if (tc == null) {
            BIND_CACHE.remove(playerId); // genuinely no component -> nothing bound
            return;
        }
        String[] byCombo = new String[MODIFIERS.length * KEYS.length];
        boolean any = false;
        // Binds sharing a combo overwrite each other, and the highest index wins.
        for (int i = 0; i < TechniqueComponent.BIND_COUNT; i++) {
            String technique = tc.getBindTechnique(i);
            HotkeyModifier modifier = tc.getBindModifier(i);
            if (technique != null && !modifier.isDisabled()) {
                byCombo[comboIndex(modifier, tc.getBindKey(i))] = technique;
                any = true;
            }
        }
        // An empty snapshot removes the entry, so lookups see null.
        if (any) BIND_CACHE.put(playerId, byCombo);
        else BIND_CACHE.remove(playerId);
    }

    /**
     * Snapshot the menu binds and the Preset Switch combo off the central
     * {@link CultivationSettingsComponent} into dispatch caches. Like {@link #publishBinds} a null
     * settings clears the menu cache.
     */
    public static void publishMenuBinds(@Nonnull UUID playerId, @Nullable CultivationSettingsComponent settings) {
        if (settings == null) {
            MENU_CACHE.remove(playerId); // genuinely no component -> nothing bound
            return;
        }
        String[] byCombo = new String[MODIFIERS.length * KEYS.length];
        boolean any = false;
        for (int i = 0; i < CultivationSettingsComponent.MENU_BIND_COUNT; i++) {
            String pageId = settings.getMenuBindPage(i);
            HotkeyModifier modifier = settings.getMenuBindModifier(i);
            if (pageId != null && !modifier.isDisabled()) {
                byCombo[comboIndex(modifier, settings.getMenuBindKey(i))] = pageId;
                any = true;
            }
        }
        if (any) {
            MENU_CACHE.put(playerId, byCombo);
        } else {
            MENU_CACHE.remove(playerId);
        }

        // Unassigned Preset Switch is disabled
        HotkeyModifier switchModifier = settings.getPresetSwitchModifier();
        if (switchModifier.isDisabled()) {
            PRESET_SWITCH_CACHE.remove(playerId);
        } else {
            PRESET_SWITCH_CACHE.put(playerId, comboIndex(switchModifier, settings.getPresetSwitchKey()));
        }
    }

    /** Whether this exact key combo is the player's Preset Switch combo. */
    public static boolean isPresetSwitch(@Nonnull UUID playerId, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        Integer flat = PRESET_SWITCH_CACHE.get(playerId);
        // The Integer unboxes here, so this compares values, not identity.
        return flat != null && flat == comboIndex(modifier, key);
    }

    /** Technique id bound to this exact combo, or null if none. */
    @Nullable
    public static String boundTechniqueFor(@Nonnull UUID playerId, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        String[] byCombo = BIND_CACHE.get(playerId);
        return byCombo == null ? null : byCombo[comboIndex(modifier, key)];
    }

    /** Menu page id bound to this exact combo, or null if none. */
    @Nullable
    public static String boundMenuFor(@Nonnull UUID playerId, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        String[] byCombo = MENU_CACHE.get(playerId);
        return byCombo == null ? null : byCombo[comboIndex(modifier, key)];
    }

    private static int comboIndex(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // With 4 keys, modifier ordinal 1 and key ordinal 2 give index 1*4+2 = 6.
        return modifier.ordinal() * KEYS.length + key.ordinal();
    }

    // ---- Firing -----------------------------------------------------------------------

    /** Whether a hotkey may fire now (per-player short debounce). */
    public static boolean tryFire(@Nonnull UUID playerId) {
        long now = System.currentTimeMillis();
        Long last = LAST_FIRED_MILLIS.get(playerId);
        if (last != null && now - last < DEBOUNCE_MILLIS) return false;
        LAST_FIRED_MILLIS.put(playerId, now);
        return true;
    }

    /** Drop all per-player transient state. */
    public static void forget(@Nonnull UUID playerId) {
        // Also clears the debounce and publish throttle, so the player's next session starts with
        // nothing latched or cached.
        MODIFIER_SEEN_MILLIS.remove(playerId);
        MODIFIER_WAS_DOWN.remove(playerId);
        LAST_FIRED_MILLIS.remove(playerId);
        BIND_CACHE.remove(playerId);
        MENU_CACHE.remove(playerId);
        PRESET_SWITCH_CACHE.remove(playerId);
        LAST_PUBLISHED_MILLIS.remove(playerId);
    }

    // ---- Labels -----------------------------------------------------------------------

    /** Human-readable combo label: {@code MODIFIER+KEY}, or just the key when the modifier is disabled. */
    @Nonnull
    public static String comboLabel(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        return modifier.isDisabled() ? key.getLabel() : modifier.name() + "+" + key.getLabel();
    }

    @Nonnull
    public static String comboLabelFor(@Nonnull TechniqueComponent tc, int idx) {
        return comboLabel(tc.getBindModifier(idx), tc.getBindKey(idx));
    }
}
