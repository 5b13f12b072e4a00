/*
 * Holds one player's cultivation settings as an entity component and converts them to and from a
 * keyed codec form. CODEC builds an instance with the default constructor, then runs each setter
 * lambda; the menu binds and the preset-switch bind are packed into strings by private encode and
 * decode methods. The four menu-bind slots live in three parallel arrays indexed by slot. Their
 * setters keep a modifier and key combination, and a page id, from ending up on two slots. Getters
 * with an out-of-range index return fixed fallbacks instead of throwing.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * Per-player cultivation settings: HUD visibility and placement, aura toggles,
 * menu and preset-switch hotkeys, and UI cosmetics.
 */
public class CultivationSettingsComponent implements Component<EntityStore> {

    /**
     * Decoding goes through the no-argument constructor, so any key absent from stored data keeps
     * its constructor default. The two bind keys use the private string methods below rather than
     * the raw fields.
     */
    public static final BuilderCodec<CultivationSettingsComponent> CODEC =
            BuilderCodec.builder(CultivationSettingsComponent.class, CultivationSettingsComponent::new)
                    .append(new KeyedCodec<>("Hud-Enabled", Codec.BOOLEAN),
                            (s, v) -> s.hudEnabled = v, s -> s.hudEnabled).add()
                    .append(new KeyedCodec<>("Hud-Position", Codec.STRING),
                            (s, v) -> s.hudPosition = v, s -> s.hudPosition).add()
                    .append(new KeyedCodec<>("Sense-Enabled", Codec.BOOLEAN),
                            (s, v) -> s.senseEnabled = v, s -> s.senseEnabled).add()
                    // Per-section HUD visibility (default on).
                    .append(new KeyedCodec<>("Hud-Qi-Flow", Codec.BOOLEAN),
                            (s, v) -> s.hudQiFlow = v, s -> s.hudQiFlow).add()
                    .append(new KeyedCodec<>("Hud-Readiness", Codec.BOOLEAN),
                            (s, v) -> s.hudReadiness = v, s -> s.hudReadiness).add()
                    .append(new KeyedCodec<>("Hud-Sense", Codec.BOOLEAN),
                            (s, v) -> s.hudSense = v, s -> s.hudSense).add()
                    .append(new KeyedCodec<>("Hud-Sect", Codec.BOOLEAN),
                            (s, v) -> s.hudSect = v, s -> s.hudSect).add()
                    // Fine placement offsets around the chosen HUD position.
                    .append(new KeyedCodec<>("Hud-Offset-X", Codec.INTEGER),
                            (s, v) -> s.hudOffsetX = v, s -> s.hudOffsetX).add()
                    .append(new KeyedCodec<>("Hud-Offset-Y", Codec.INTEGER),
                            (s, v) -> s.hudOffsetY = v, s -> s.hudOffsetY).add()
                    // Cultivation-aura visibility toggles (default on).
                    .append(new KeyedCodec<>("Aura-Enabled", Codec.BOOLEAN),
                            (s, v) -> s.auraEnabled = v, s -> s.auraEnabled).add()
                    .append(new KeyedCodec<>("Aura-Self", Codec.BOOLEAN),
                            (s, v) -> s.auraSelf = v, s -> s.auraSelf).add()
                    .append(new KeyedCodec<>("Aura-Others", Codec.BOOLEAN),
                            (s, v) -> s.auraOthers = v, s -> s.auraOthers).add()
                    // Four menu binds, stored as comma-separated "MOD:KEY:PAGE"
                    // entries; the page id may be empty.
                    .append(new KeyedCodec<>("Menu-Binds", Codec.STRING),
                            (s, v) -> s.setMenuBindsString(v), s -> s.getMenuBindsString()).add()
                    // Cultivation-technique preset switching, stored as "MOD:KEY".
                    .append(new KeyedCodec<>("Preset-Switch-Bind", Codec.STRING),
                            (s, v) -> s.setPresetSwitchBindString(v), s -> s.getPresetSwitchBindString()).add()
                    // UI cosmetics.
                    .append(new KeyedCodec<>("Palette", Codec.STRING),
                            (s, v) -> s.paletteId = v, s -> s.paletteId).add()
                    .append(new KeyedCodec<>("Title", Codec.STRING),
                            (s, v) -> s.titleId = v, s -> s.titleId).add()
                    .build();

    /** Number of menu binds. */
    public static final int MENU_BIND_COUNT = 4;

    /**
     * Default key per menu slot, in slot order; also the per-slot fallback when a stored key name
     * is parsed.
     */
    private static final HotkeyKey[] DEFAULT_MENU_KEYS = {
            HotkeyKey.KEY_3,
            HotkeyKey.KEY_4,
            HotkeyKey.KEY_5,
            HotkeyKey.KEY_1
    };
    /**
     * Default page per slot: only slots 0 and 1 open a page by default, and slots 2 and 3 start
     * with no page.
     */
    private static final String[] DEFAULT_MENU_PAGES = { "overview", "codex", null, null };

    private boolean hudEnabled;
    /**
     * Stored as a HudPosition constant name rather than the enum, and parsed on each
     * getHudPosition call.
     */
    private String hudPosition;
    private boolean senseEnabled;
    private boolean hudQiFlow;
    private boolean hudReadiness;
    private boolean hudSense;
    private boolean hudSect;
    /**
     * Only the public setters pass values through HudPosition.clampOffset. The codec writes these
     * fields directly, so loaded values are not clamped.
     */
    private int hudOffsetX;
    private int hudOffsetY;
    private boolean auraEnabled;
    private boolean auraSelf;
    private boolean auraOthers;
    /**
     * Both cosmetic ids stay null unless set or loaded.
     */
    private String paletteId;
    private String titleId;

    /** Menu binds: modifier, key and optional page id per slot. */
    private final HotkeyModifier[] menuModifiers = new HotkeyModifier[MENU_BIND_COUNT];
    /**
     * Cloned so that writes to a slot never reach the shared static defaults; menuPages is cloned
     * for the same reason.
     */
    private final HotkeyKey[] menuKeys = DEFAULT_MENU_KEYS.clone();
    private final String[] menuPages = DEFAULT_MENU_PAGES.clone();

    /** Hotkey for switching cultivation-technique presets. */
    private HotkeyModifier presetSwitchModifier = HotkeyModifier.ALT;
    private HotkeyKey presetSwitchKey = HotkeyKey.KEY_5;

    /**
     * Resolves the registered component type through the plugin singleton, so it only works once
     * that registration exists.
     */
    public static ComponentType<EntityStore, CultivationSettingsComponent> getComponentType() {
        return Cultivation.get().getCultivationSettingsComponentType();
    }

    /**
     * Every HUD section and aura toggle starts on, the offsets start at zero, and all four menu
     * modifiers start as ALT.
     */
    public CultivationSettingsComponent() {
        this.hudEnabled = true;
        this.hudPosition = HudPosition.TOP_RIGHT.name();
        this.senseEnabled = true;
        this.hudQiFlow = true;
        this.hudReadiness = true;
        this.hudSense = true;
        this.hudSect = true;
        this.hudOffsetX = 0;
        this.hudOffsetY = 0;
        this.auraEnabled = true;
        this.auraSelf = true;
        this.auraOthers = true;
        // The array initializer leaves the modifiers null, and this fill is what sets them for new
        // and decoded instances.
        java.util.Arrays.fill(menuModifiers, HotkeyModifier.ALT);
    }

    /**
     * Copies field by field. The three bind arrays are copied element by element into this
     * instance's own arrays, so later edits to either object do not affect the other.
     */
    public CultivationSettingsComponent(CultivationSettingsComponent other) {
        this.hudEnabled = other.hudEnabled;
        this.hudPosition = other.hudPosition;
        this.senseEnabled = other.senseEnabled;
        this.hudQiFlow = other.hudQiFlow;
        this.hudReadiness = other.hudReadiness;
        this.hudSense = other.hudSense;
        this.hudSect = other.hudSect;
        this.hudOffsetX = other.hudOffsetX;
        this.hudOffsetY = other.hudOffsetY;
        this.auraEnabled = other.auraEnabled;
        this.auraSelf = other.auraSelf;
        this.auraOthers = other.auraOthers;
        this.paletteId = other.paletteId;
        this.titleId = other.titleId;
        System.arraycopy(other.menuModifiers, 0, this.menuModifiers, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuKeys, 0, this.menuKeys, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuPages, 0, this.menuPages, 0, MENU_BIND_COUNT);
        this.presetSwitchModifier = other.presetSwitchModifier;
        this.presetSwitchKey = other.presetSwitchKey;
    }

    // ── Preset switch accessors ───────────────────────────────────────

    @Nonnull
    public HotkeyModifier getPresetSwitchModifier() { return presetSwitchModifier; }

    /**
     * A null argument is ignored and the current modifier kept, which is what lets the getter stay
     * non-null.
     */
    public void setPresetSwitchModifier(@Nullable HotkeyModifier mod) {
        if (mod != null) presetSwitchModifier = mod;
    }

    @Nonnull
    public HotkeyKey getPresetSwitchKey() { return presetSwitchKey; }

    public void setPresetSwitchKey(@Nullable HotkeyKey key) {
        if (key != null) presetSwitchKey = key;
    }

    /**
     * @return true when the given modifier+key combination matches the configured
     *         preset switch hotkey and the hotkey is not disabled.
     */
    public boolean isPresetSwitch(@Nonnull HotkeyModifier mod, @Nonnull HotkeyKey key) {
        // A disabled modifier never matches, even when the pressed key equals the stored one.
        return !presetSwitchModifier.isDisabled()
                && presetSwitchModifier == mod
                && presetSwitchKey == key;
    }

    /**
     * Encodes as MODIFIER:KEY with the enum constant names, for example the defaults give
     * "ALT:KEY_5".
     */
    private String getPresetSwitchBindString() {
        return presetSwitchModifier.name() + ":" + presetSwitchKey.name();
    }

    /**
     * Null, blank or colon-free input leaves the current bind untouched. On a fresh instance that
     * is ALT plus KEY_5.
     */
    private void setPresetSwitchBindString(@Nullable String value) {
        if (value == null || value.isBlank()) return;
        // The -1 limit keeps trailing empty fields, so "ALT:" still yields two parts and reaches
        // the parsing below.
        String[] parts = value.split(":", -1);
        if (parts.length < 2) return;
        presetSwitchModifier = HotkeyModifier.fromName(parts[0]);
        // An unreadable key name falls back to the key passed here, KEY_5, which is also the
        // field's initial value.
        presetSwitchKey = HotkeyKey.fromName(parts[1], HotkeyKey.KEY_5);
    }

    // ── Menu bind accessors ───────────────────────────────────────────

    @Nonnull
    public HotkeyModifier getMenuBindModifier(int index) {
        // Out-of-range indexes report ALT, matching the default modifier.
        return isValidMenuIndex(index) ? menuModifiers[index] : HotkeyModifier.ALT;
    }

    public void setMenuBindModifier(int index, @Nullable HotkeyModifier modifier) {
        if (!isValidMenuIndex(index) || modifier == null) return;
        // Runs before the assignment, so the slot's old modifier and key are still in place to
        // hand to any clashing slot.
        swapAwayMenuDuplicate(index, modifier, menuKeys[index]);
        menuModifiers[index] = modifier;
    }

    @Nonnull
    public HotkeyKey getMenuBindKey(int index) {
        // Out-of-range indexes report the slot 0 default key.
        return isValidMenuIndex(index) ? menuKeys[index] : DEFAULT_MENU_KEYS[0];
    }

    public void setMenuBindKey(int index, @Nullable HotkeyKey key) {
        if (!isValidMenuIndex(index) || key == null) return;
        swapAwayMenuDuplicate(index, menuModifiers[index], key);
        menuKeys[index] = key;
    }

    @Nullable
    public String getMenuBindPage(int index) {
        return isValidMenuIndex(index) ? menuPages[index] : null;
    }

    /**
     * Trims the page id and turns null or blank into null, meaning the slot has no page.
     */
    public void setMenuBindPage(int index, @Nullable String pageId) {
        if (!isValidMenuIndex(index)) return;
        String normalized = pageId == null || pageId.isBlank() ? null : pageId.trim();
        if (normalized != null) {
            // Clears the same page from every other slot, so through this setter a page id stays
            // bound to at most one slot.
            for (int i = 0; i < MENU_BIND_COUNT; i++) {
                if (i != index && normalized.equals(menuPages[i])) menuPages[i] = null;
            }
        }
        menuPages[index] = normalized;
    }

    /**
     * Returns the page bound to the given modifier+key combination, or null when
     * no slot matches or the matching slot has no page.
     */
    @Nullable
    public String getMenuPageFor(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // Scans slots in order, so if two slots share a combination, the lower index wins. A
        // matching slot with no page also yields null.
        for (int i = 0; i < MENU_BIND_COUNT; i++) {
            if (menuModifiers[i] == modifier && menuKeys[i] == key) return menuPages[i];
        }
        return null;
    }

    /** Gives any other slot already using this combination the slot's current bind. */
    private void swapAwayMenuDuplicate(int index, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // Disabled combinations may repeat across slots, so no swap is done for them.
        if (modifier.isDisabled()) return;
        for (int i = 0; i < MENU_BIND_COUNT; i++) {
            // Example: slot 0 is ALT+KEY_3 and slot 1 is ALT+KEY_4. Setting slot 0's key to KEY_4
            // gives slot 1 ALT+KEY_3, and then slot 0 becomes ALT+KEY_4. The loop stops at the
            // first clash found.
            if (i != index && menuModifiers[i] == modifier && menuKeys[i] == key) {
                menuModifiers[i] = menuModifiers[index];
                menuKeys[i] = menuKeys[index];
                return;
            }
        }
    }

    private static boolean isValidMenuIndex(int index) {
        return index >= 0 && index < MENU_BIND_COUNT;
    }

    /**
     * Produces four comma-joined MOD:KEY:PAGE entries, leaving the page field empty when there is
     * none. The defaults give "ALT:KEY_3:overview,ALT:KEY_4:codex,ALT:KEY_5:,ALT:KEY_1:".
     */
    private String getMenuBindsString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MENU_BIND_COUNT; i++) {
            if (i > 0) sb.append(',');
            sb.append(menuModifiers[i].name())
                    .append(':')
                    .append(menuKeys[i].name())
                    .append(':');
            if (menuPages[i] != null) sb.append(menuPages[i]);
        }
        return sb.toString();
    }

    /**
     * Resets all three arrays to the defaults first. Any slot whose entry is missing or malformed
     * then keeps its default instead of a previous value.
     */
    private void setMenuBindsString(@Nullable String value) {
        java.util.Arrays.fill(menuModifiers, HotkeyModifier.ALT);
        System.arraycopy(DEFAULT_MENU_KEYS, 0, menuKeys, 0, MENU_BIND_COUNT);
        System.arraycopy(DEFAULT_MENU_PAGES, 0, menuPages, 0, MENU_BIND_COUNT);
        if (value == null || value.isBlank()) return;

        // Entries beyond the fourth are ignored. With fewer entries, the remaining slots stay at
        // their defaults.
        String[] entries = value.split(",", -1);
        for (int i = 0; i < MENU_BIND_COUNT && i < entries.length; i++) {
            // The -1 limit matters here: without it, an entry with an empty page such as
            // "ALT:KEY_5:" would split into two parts and be skipped by the check below.
            String[] parts = entries[i].split(":", -1);
            if (parts.length < 3) continue;
            menuModifiers[i] = HotkeyModifier.fromName(parts[0]);
            // Each slot falls back to its own default key when the stored name cannot be parsed.
            menuKeys[i] = HotkeyKey.fromName(parts[1], DEFAULT_MENU_KEYS[i]);
            // A whitespace-only page field is trimmed to empty and stored as null, the same rule
            // setMenuBindPage applies.
            String page = parts[2].trim();
            menuPages[i] = page.isEmpty() ? null : page;
        }
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // Delegates to the copy constructor, so the clone owns separate bind arrays.
        return new CultivationSettingsComponent(this);
    }

    public boolean isHudEnabled() {
        return hudEnabled;
    }

    public void setHudEnabled(boolean hudEnabled) {
        this.hudEnabled = hudEnabled;
    }

    @Nonnull
    public HudPosition getHudPosition() {
        // A stored name that fromName maps to null, such as one from edited data, reads back as
        // TOP_RIGHT.
        HudPosition p = HudPosition.fromName(hudPosition);
        return p != null ? p : HudPosition.TOP_RIGHT;
    }

    public void setHudPosition(@Nonnull HudPosition position) {
        this.hudPosition = position.name();
    }

    public boolean isSenseEnabled() {
        return senseEnabled;
    }

    public void setSenseEnabled(boolean senseEnabled) {
        this.senseEnabled = senseEnabled;
    }

    // ── Per-section HUD visibility ────────────────────────────────────────

    public boolean isHudQiFlowEnabled() { return hudQiFlow; }
    public void setHudQiFlowEnabled(boolean enabled) { this.hudQiFlow = enabled; }

    public boolean isHudReadinessEnabled() { return hudReadiness; }
    public void setHudReadinessEnabled(boolean enabled) { this.hudReadiness = enabled; }

    public boolean isHudSenseEnabled() { return hudSense; }
    public void setHudSenseEnabled(boolean enabled) { this.hudSense = enabled; }

    public boolean isHudSectEnabled() { return hudSect; }
    public void setHudSectEnabled(boolean enabled) { this.hudSect = enabled; }

    // ── Cultivation-aura toggles ──────────────────────────────────────────

    public boolean isAuraEnabled() { return auraEnabled; }
    public void setAuraEnabled(boolean enabled) { this.auraEnabled = enabled; }

    public boolean isAuraSelfEnabled() { return auraSelf; }
    public void setAuraSelfEnabled(boolean enabled) { this.auraSelf = enabled; }

    public boolean isAuraOthersEnabled() { return auraOthers; }
    public void setAuraOthersEnabled(boolean enabled) { this.auraOthers = enabled; }

    // ── Fine placement offsets ────────────────────────────────────────────

    public int getHudOffsetX() { return hudOffsetX; }
    /**
     * Both offset setters pass the value through HudPosition.clampOffset before storing it, so the
     * getters only return clamped values when the field was set this way.
     */
    public void setHudOffsetX(int offsetX) { this.hudOffsetX = HudPosition.clampOffset(offsetX); }

    public int getHudOffsetY() { return hudOffsetY; }
    public void setHudOffsetY(int offsetY) { this.hudOffsetY = HudPosition.clampOffset(offsetY); }

    // ── Cosmetics ─────────────────────────────────────────────────────────

    @Nullable
    public String getPaletteId() { return paletteId; }
    /**
     * Cosmetic ids are stored exactly as given, with no trimming or check against known ids, and
     * null is accepted.
     */
    public void setPaletteId(@Nullable String paletteId) { this.paletteId = paletteId; }

    @Nullable
    public String getTitleId() { return titleId; }
    public void setTitleId(@Nullable String titleId) { this.titleId = titleId; }
}
