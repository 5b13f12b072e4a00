package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * Per-entity combat-technique state. Holds the learned techniques, the presets
 * of four hotkey binds each, and the time each technique was last used.
 */
public class TechniqueComponent implements Component<EntityStore> {
    /**
     * The setters below tolerate any decode order. Legacy binds are applied only in
     * ensurePresets(), and the active index is clamped only in active().
     */
    public static final BuilderCodec<TechniqueComponent> CODEC =
            BuilderCodec.builder(TechniqueComponent.class, TechniqueComponent::new)
                    .append(new KeyedCodec<>("Cooldowns", Codec.STRING),
                            (o, v) -> o.setCooldownsString(v),
                            o -> o.getCooldownsString()).add()
                    .append(new KeyedCodec<>("Learned", Codec.STRING),
                            (o, v) -> o.setLearnedString(v),
                            o -> o.getLearnedString()).add()
                    .append(new KeyedCodec<>("Binds", Codec.STRING),
                            (o, v) -> o.setBindsString(v),
                            o -> o.getBindsString()).add()
                    .append(new KeyedCodec<>("Presets", Codec.STRING),
                            (o, v) -> o.setPresetsString(v),
                            o -> o.getPresetsString()).add()
                    .append(new KeyedCodec<>("Active-Preset", Codec.INTEGER),
                            (o, v) -> o.setStoredActivePreset(v),
                            o -> o.getStoredActivePreset()).add()
                    .build();

    /** Number of hotbar slots that can hold a technique bind. */
    public static final int BIND_COUNT = 4;

    /** Default hotbar keys for the four technique slots; the modifier defaults to {@link HotkeyModifier#NONE}. */
    private static final HotkeyKey[] DEFAULT_BIND_KEYS = {HotkeyKey.KEY_6, HotkeyKey.KEY_7, HotkeyKey.KEY_8, HotkeyKey.KEY_9};

    /** Default upper bound on how many presets a cultivator may own. */
    public static final int DEFAULT_MAX_PRESETS = 3;

    /** Most presets decoded from a persisted presets string; further entries are ignored. */
    public static final int PRESET_CEILING = 8;

    /**
     * Maps a technique id to the time it last fired. A missing id means it never fired. This map
     * is persisted as "id:millis" pairs.
     */
    private final Map<String, Long> lastUsedMillis = new HashMap<>();
    /** Technique IDs this entity has learned. */
    private final Set<String> learned = new LinkedHashSet<>();

    /**
     * A named snapshot of the four hotbar slots. Each entity carries a short
     * list of these so the player can swap loadouts.
     */
    public static final class Preset {
        private String name;
        private final HotkeyModifier[] modifiers = new HotkeyModifier[BIND_COUNT];
        /**
         * The key array is cloned so that rebinding one preset never changes the shared defaults
         * or another preset.
         */
        private final HotkeyKey[] keys = DEFAULT_BIND_KEYS.clone();
        /**
         * A null entry is an empty slot.
         */
        private final String[] techniques = new String[BIND_COUNT];

        /**
         * A new preset has every slot disabled (NONE), the default keys and no techniques.
         */
        Preset(@Nonnull String name) {
            this.name = name;
            Arrays.fill(modifiers, HotkeyModifier.NONE);
        }

        /**
         * Copies each slot array element by element, so the copy and the source never share
         * arrays.
         */
        Preset(@Nonnull Preset other) {
            this.name = other.name;
            System.arraycopy(other.modifiers, 0, modifiers, 0, BIND_COUNT);
            System.arraycopy(other.keys, 0, keys, 0, BIND_COUNT);
            System.arraycopy(other.techniques, 0, techniques, 0, BIND_COUNT);
        }

        @Nonnull
        public String getName() {
            return name;
        }
    }

    /** Ordered preset list; seeded with one default preset by {@link #ensurePresets()}. */
    private final List<Preset> presets = new ArrayList<>();
    /** Index of the active preset. */
    private int activePreset;
    /** A binds string from the old single-preset field, folded into preset 0 on first use. */
    private String legacyBinds;
    /** Whether the presets string was decoded; gates the legacy-binds migration. */
    private boolean presetsDecoded;

    public TechniqueComponent() {
    }

    /**
     * Presets are copied through the Preset copy constructor, so editing the clone's binds leaves
     * this component untouched.
     */
    public TechniqueComponent(TechniqueComponent other) {
        lastUsedMillis.putAll(other.lastUsedMillis);
        learned.addAll(other.learned);
        for (Preset p : other.presets) presets.add(new Preset(p));
        activePreset = other.activePreset;
        legacyBinds = other.legacyBinds;
        presetsDecoded = other.presetsDecoded;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new TechniqueComponent(this);
    }

    public static ComponentType<EntityStore, TechniqueComponent> getComponentType() {
        return Cultivation.get().getTechniqueComponentType();
    }

    /** @return millis at which the technique last fired, or 0 if never. */
    public long getLastUsedMillis(String techniqueId) {
        return lastUsedMillis.getOrDefault(techniqueId, 0L);
    }

    public void setLastUsedMillis(String techniqueId, long millis) {
        lastUsedMillis.put(techniqueId, millis);
    }

    public boolean hasLearned(String techniqueId) {
        return learned.contains(techniqueId);
    }

    /** @return true if newly learned, false if it was already known. */
    public boolean learn(String techniqueId) {
        return learned.add(techniqueId);
    }

    /** @return immutable view of the technique IDs this entity has learned. */
    public Set<String> getLearnedTechniqueIds() {
        return Collections.unmodifiableSet(learned);
    }

    private String getLearnedString() {
        return String.join(",", learned);
    }

    private void setLearnedString(@Nullable String raw) {
        learned.clear();
        // Null or blank input leaves the learned set empty.
        if (raw == null || raw.isBlank()) return;
        for (String id : raw.split(",")) {
            String t = id.trim();
            // Drops empty pieces, for example from ",," or a trailing comma.
            if (!t.isEmpty()) learned.add(t);
        }
    }

    /** Lazily seed the default preset; migrate any legacy binds into it. */
    private void ensurePresets() {
        // Does nothing once any preset exists, including ones decoded from the presets string.
        if (!presets.isEmpty()) return;
        Preset first = new Preset(defaultPresetName(0));
        presets.add(first);
        // Migrates only when the presets field was never decoded. A blank but present presets
        // string still blocks migration.
        if (!presetsDecoded && legacyBinds != null && !legacyBinds.isBlank()) {
            applyBindsString(first, legacyBinds);
        }
        // Cleared whether or not it was applied, so the migration runs at most once.
        legacyBinds = null;
    }

    @Nonnull
    private static String defaultPresetName(int index) {
        // Display names are 1-based: index 0 gives "Preset 1".
        return "Preset " + (index + 1);
    }

    @Nonnull
    private Preset active() {
        ensurePresets();
        // A restored index past the decoded presets, for example 5 with 2 presets, falls back to
        // 0.
        if (activePreset < 0 || activePreset >= presets.size()) activePreset = 0;
        return presets.get(activePreset);
    }

    /** @return an immutable view of every preset, in hotkey-cycle order. */
    @Nonnull
    public List<Preset> getPresets() {
        ensurePresets();
        return Collections.unmodifiableList(presets);
    }

    public int getPresetCount() {
        ensurePresets();
        return presets.size();
    }

    public int getActivePresetIndex() {
        ensurePresets();
        return activePreset;
    }

    @Nonnull
    public String getActivePresetName() {
        return active().getName();
    }

    /** @return true if {@code index} was a valid preset to switch to. */
    public boolean setActivePreset(int index) {
        ensurePresets();
        if (index < 0 || index >= presets.size()) return false;
        activePreset = index;
        return true;
    }

    /** Advance to the next preset (wrapping) and return the name of the preset now active. */
    @Nonnull
    public String cyclePreset() {
        ensurePresets();
        // Wraps around: with 3 presets, index 2 goes to 0. At least one preset exists here, so the
        // modulo never divides by zero.
        activePreset = (activePreset + 1) % presets.size();
        return active().getName();
    }

    /**
     * Append a new preset. Fails once
     * {@link CultivationAPI#getMaxTechniquePresets()} presets already exist.
     *
     * @return the new preset's index, or {@code -1} if the cap is reached.
     */
    public int addPreset(@Nullable String name) {
        ensurePresets();
        // Compared against the current count. A decoded list larger than the cap keeps its presets
        // but cannot grow.
        if (presets.size() >= CultivationAPI.getMaxTechniquePresets()) return -1;
        String cleaned = sanitisePresetName(name);
        // A null name, or one made empty by sanitising, takes the default for its new index: with
        // 2 presets this gives "Preset 3".
        Preset preset = new Preset(cleaned.isEmpty() ? defaultPresetName(presets.size()) : cleaned);
        presets.add(preset);
        return presets.size() - 1;
    }

    /**
     * Remove a preset. At least one always remains, and the active index is
     * kept pointing at a real preset.
     *
     * @return true if the preset was removed.
     */
    public boolean removePreset(int index) {
        ensurePresets();
        // The last remaining preset is never removed.
        if (presets.size() <= 1 || index < 0 || index >= presets.size()) return false;
        presets.remove(index);
        // Removing a preset before the active one shifts the index down so it stays on the same
        // preset. With [A,B,C] active at 2, removing 0 gives 1, still C. Removing the active last
        // preset moves to the new last one: removing 2 gives 1, which is B.
        if (index < activePreset || activePreset >= presets.size()) activePreset--;
        return true;
    }

    /** Rename the active preset. */
    public boolean renameActivePreset(@Nullable String name) {
        String cleaned = sanitisePresetName(name);
        if (cleaned.isEmpty()) return false;
        active().name = cleaned;
        return true;
    }

    /** Strip the codec list delimiters so a name can't corrupt the persisted strings. */
    @Nonnull
    private static String sanitisePresetName(@Nullable String name) {
        if (name == null) return "";
        // These four characters separate presets, names, slots and fields in the persisted
        // strings. Example: "A;B" becomes "A B". The result is capped at 24 characters.
        String cleaned = name.replace(';', ' ').replace('|', ' ').replace(',', ' ').replace(':', ' ').trim();
        return cleaned.length() > 24 ? cleaned.substring(0, 24) : cleaned;
    }

    /** Hotkey bound to ability slot {@code index} (0..{@link #BIND_COUNT}-1) in the active preset. */
    @Nonnull
    public HotkeyKey getBindKey(int index) {
        // An out-of-range index returns the first default key instead of throwing.
        return isValidIndex(index) ? active().keys[index] : DEFAULT_BIND_KEYS[0];
    }

    /**
     * Bind ability slot {@code index} to {@code key}. If another slot already holds
     * the same modifier + key, the two swap so no two slots share a binding.
     */
    public void setBindKey(int index, @Nullable HotkeyKey key) {
        if (!isValidIndex(index) || key == null) return;
        // Must run before the overwrite, because the clashing slot takes this slot's old
        // combination. Example: slot 0 is ALT+KEY_6 and slot 1 is ALT+KEY_7. Setting slot 0 to
        // KEY_7 leaves slot 1 with ALT+KEY_6.
        swapAwayDuplicate(index, active().modifiers[index], key);
        active().keys[index] = key;
    }

    /** Modifier held with the key for ability slot {@code index} in the active preset. */
    @Nonnull
    public HotkeyModifier getBindModifier(int index) {
        return isValidIndex(index) ? active().modifiers[index] : HotkeyModifier.NONE;
    }

    /**
     * Set the modifier for ability slot {@code index}. If another slot already holds
     * the same modifier + key, the two swap. {@link HotkeyModifier#NONE} disables
     * the slot's bind.
     */
    public void setBindModifier(int index, @Nullable HotkeyModifier modifier) {
        if (!isValidIndex(index) || modifier == null) return;
        // Runs before the overwrite for the same reason as in setBindKey.
        swapAwayDuplicate(index, modifier, active().keys[index]);
        active().modifiers[index] = modifier;
    }

    /**
     * Make room for {@code modifier} + {@code key} on slot {@code index} within the
     * active preset: if another slot already holds the same modifier + key, that slot
     * takes over whatever {@code index} was bound to (swap). A disabled
     * ({@link HotkeyModifier#NONE}) combination never collides.
     */
    private void swapAwayDuplicate(int index, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // Disabled slots may share a key without clashing.
        if (modifier.isDisabled()) return;
        Preset preset = active();
        for (int i = 0; i < BIND_COUNT; i++) {
            if (i == index) continue;
            // Only the modifier and key move. Each slot's technique stays where it is.
            if (preset.modifiers[i] == modifier && preset.keys[i] == key) {
                preset.modifiers[i] = preset.modifiers[index];
                preset.keys[i] = preset.keys[index];
                // Stops at the first match, since distinct enabled combinations allow at most one
                // clash.
                return;
            }
        }
    }

    /** Technique id bound to ability slot {@code index}, or {@code null} for an empty slot. */
    @Nullable
    public String getBindTechnique(int index) {
        return isValidIndex(index) ? active().techniques[index] : null;
    }

    /**
     * Bind ability slot {@code index} to {@code techniqueId}, or clear it with
     * {@code null}. A technique can only occupy one slot, so any other slot already
     * holding it is cleared. Assigning a technique to a slot whose modifier is
     * {@link HotkeyModifier#NONE} (disabled) re-arms it to {@link HotkeyModifier#ALT}
     * so the new bind actually fires.
     */
    public void setBindTechnique(int index, @Nullable String techniqueId) {
        if (!isValidIndex(index)) return;
        Preset preset = active();
        // A null or blank id clears the slot. Otherwise the id is stored trimmed.
        String normalised = techniqueId == null || techniqueId.isBlank() ? null : techniqueId.trim();
        if (normalised != null) {
            // A technique can only occupy one slot — clear it from any other slot.
            for (int i = 0; i < BIND_COUNT; i++) {
                if (i == index) continue;
                if (normalised.equals(preset.techniques[i])) {
                    preset.techniques[i] = null;
                    // The slot that loses the technique is also disabled.
                    preset.modifiers[i] = HotkeyModifier.NONE;
                }
            }
        }
        preset.techniques[index] = normalised;
        // Re-arm a disabled slot (assigning a technique) or disable an emptied one (clearing it).
        if (normalised == null) {
            preset.modifiers[index] = HotkeyModifier.NONE;
        } else if (preset.modifiers[index].isDisabled()) {
            // Frees ALT plus this key on any other slot before arming this one.
            swapAwayDuplicate(index, HotkeyModifier.ALT, preset.keys[index]);
            preset.modifiers[index] = HotkeyModifier.ALT;
        }
    }

    /**
     * Technique id of the slot whose modifier and key match the given pressed
     * combination, or {@code null} if no slot is bound to it.
     */
    @Nullable
    public String getTechniqueFor(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        Preset preset = active();
        for (int i = 0; i < BIND_COUNT; i++) {
            // Returns the first matching slot in index order. A matched slot with no technique
            // yields null.
            if (preset.modifiers[i] == modifier && preset.keys[i] == key) {
                return preset.techniques[i];
            }
        }
        return null;
    }

    private static boolean isValidIndex(int index) {
        return index >= 0 && index < BIND_COUNT;
    }

    /** Serialise one preset's slots as {@code "MODIFIER:KEY:techniqueId,..."}, four entries. */
    private static String bindsStringOf(@Nonnull Preset preset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < BIND_COUNT; i++) {
            if (i > 0) sb.append(',');
            sb.append(preset.modifiers[i].name()).append(':').append(preset.keys[i].name()).append(':');
            if (preset.techniques[i] != null) sb.append(preset.techniques[i]);
        }
        return sb.toString();
    }

    /**
     * Decode a binds string into {@code preset}'s slots. Accepts the current
     * {@code MODIFIER:KEY:techniqueId} entries and the older {@code KEY:techniqueId}
     * form; other entries are skipped and leave the slot unchanged.
     */
    private static void applyBindsString(@Nonnull Preset preset, @Nonnull String raw) {
        // The -1 limit keeps trailing empty fields. Without it, an empty slot "NONE:KEY_7:" would
        // split into 2 fields and be read as the legacy form, with KEY_7 taken as the technique.
        String[] parts = raw.split(",", -1);
        // Entries past BIND_COUNT are ignored. Slots beyond a short string keep their current
        // values.
        for (int i = 0; i < BIND_COUNT && i < parts.length; i++) {
            String[] fields = parts[i].split(":", -1);
            int keyField;
            int techField;
            if (fields.length >= 3) {
                preset.modifiers[i] = HotkeyModifier.fromName(fields[0]);
                keyField = 1;
                techField = 2;
            } else if (fields.length == 2) {
                // Legacy "KEY:techniqueId" — gate on Alt so the hotbar still fires.
                preset.modifiers[i] = HotkeyModifier.ALT;
                keyField = 0;
                techField = 1;
            } else {
                continue;
            }
            preset.keys[i] = HotkeyKey.fromName(fields[keyField], DEFAULT_BIND_KEYS[i]);
            String tech = fields[techField].trim();
            preset.techniques[i] = tech.isEmpty() ? null : tech;
            // A slot with no technique is disabled; don't keep an arming modifier alongside it.
            if (preset.techniques[i] == null) {
                // An empty technique forces NONE, even when the entry stored an arming modifier.
                preset.modifiers[i] = HotkeyModifier.NONE;
            }
        }
    }

    /**
     * Codec setter for the old single-preset binds string. The value is kept and
     * folded into preset 0 on first use ({@link #ensurePresets()}).
     */
    private void setBindsString(@Nullable String raw) {
        this.legacyBinds = raw; // migrated lazily into preset 0 by ensurePresets()
    }

    /** Codec getter stub — old binds are no longer written; presets are. */
    private String getBindsString() {
        // Written blank, so on the next load there is no legacy binds value left to migrate.
        return "";
    }

    /** Codec getter: all presets, {@code ';'}-separated, each as {@code "name|binds"}. */
    private String getPresetsString() {
        // Seeds first, so at least one preset is always written.
        ensurePresets();
        StringBuilder sb = new StringBuilder();
        for (Preset p : presets) {
            if (sb.length() > 0) sb.append(';');
            // Example entry: "Preset 1|ALT:KEY_6:fireball,NONE:KEY_7:,NONE:KEY_8:,NONE:KEY_9:".
            sb.append(p.name).append('|').append(bindsStringOf(p));
        }
        return sb.toString();
    }

    /** Codec setter: rebuild the preset list, shielded from a corrupt string. */
    private void setPresetsString(@Nullable String raw) {
        presets.clear();
        // Set even for blank input, so the legacy binds migration is blocked once this field has
        // been read.
        presetsDecoded = true;
        if (raw == null || raw.isBlank()) return;
        for (String entry : raw.split(";", -1)) {
            // Skips blank entries and anything after PRESET_CEILING (8) presets.
            if (entry.isBlank() || presets.size() >= PRESET_CEILING) continue;
            int bar = entry.indexOf('|');
            // An entry without '|' is just a name, and its slots keep the new-preset defaults.
            String name = bar < 0 ? entry.trim() : entry.substring(0, bar).trim();
            Preset preset = new Preset(name.isEmpty() ? defaultPresetName(presets.size()) : name);
            if (bar >= 0) applyBindsString(preset, entry.substring(bar + 1));
            presets.add(preset);
        }
    }

    /** Codec getter: the active preset index. */
    private int getStoredActivePreset() {
        ensurePresets();
        return activePreset;
    }

    /** Codec setter: restore the active preset index; clamped on next use. */
    private void setStoredActivePreset(@Nullable Integer value) {
        // Only the lower bound is enforced here. The upper bound depends on how many presets get
        // decoded.
        this.activePreset = (value == null || value < 0) ? 0 : value;
        // presets may not be decoded yet this pass; clamp lazily in active().
    }

    private String getCooldownsString() {
        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so the pair order in the string can vary between saves.
        for (var e : lastUsedMillis.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private void setCooldownsString(@Nullable String raw) {
        lastUsedMillis.clear();
        if (raw == null || raw.isBlank()) return;
        for (String pair : raw.split(",")) {
            // Splits at the last ':' so the text after it is read as the time. A missing colon or
            // an empty id skips the pair.
            int colon = pair.lastIndexOf(':');
            if (colon <= 0) continue;
            String id = pair.substring(0, colon);
            try {
                // A pair whose time does not parse is dropped, and the other pairs are kept.
                long millis = Long.parseLong(pair.substring(colon + 1));
                lastUsedMillis.put(id, millis);
            } catch (NumberFormatException ignored) {}
        }
    }
}
