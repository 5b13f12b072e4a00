/*
 * Builds a keybinds page and changes bind settings one step per click. build writes a hint and the
 * active preset, then uses appendRow to fill three lists. The technique list has
 * TechniqueComponent.BIND_COUNT rows read from the technique component, which is created if
 * absent. The menu list has MENU_BIND_COUNT rows, and there is one preset switch row; both come
 * from CultivationSettingsComponent. bind tags each button with a kind, a slot and a field.
 * handleDataEvent parses those tags and advances the matching value with nextModifier, nextKey or
 * next. It then invalidates the cached binds in TechniqueHotkeys and reopens the page, so each
 * click is followed by a full rebuild from the stored components.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * The Keybinds menu: the four technique binds of the active preset, the four menu binds and the
 * Preset Switch combo. Each row has a button that cycles its modifier, one that cycles its key and
 * one that cycles what it fires (a technique, or a menu page). Q, E and R are offered only while
 * Technique-Hotkeys-Q-E-R-Enabled is on.
 */
public class TechniqueKeybindsUIPage extends InteractiveCustomUIPage<TechniqueKeybindsUIPage.KeybindEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/TechniqueKeybindsPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/KeybindRow.ui";

    private static final String TECHNIQUE_LIST = "#TechniqueBindList";
    private static final String MENU_LIST = "#MenuBindList";
    private static final String SWITCH_LIST = "#PresetSwitchList";

    /**
     * These kind and field values are written into every binding by bind and matched in
     * handleDataEvent; changing only one side makes the click fall through and be ignored.
     */
    private static final String KIND_TECHNIQUE = "technique";
    private static final String KIND_MENU = "menu";
    private static final String KIND_SWITCH = "switch";
    private static final String FIELD_MODIFIER = "modifier";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_TARGET = "target";

    public TechniqueKeybindsUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page; the codec decodes the kind, slot, field and
        // nav values from each click.
        super(playerRef, CustomPageLifetime.CanDismiss, KeybindEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Without a valid PlayerRef, only the bare document is sent: no nav bar, hint or rows.
        if (playerRef == null || !playerRef.isValid()) return;
        CultivationNav.build(commandBuilder, eventBuilder, playerRef, CultivationNav.KEYBINDS, palette);

        commandBuilder.set("#HintLabel.Text", Text.of(TechniqueManager.isHotkeysEnabled()
                ? "server.customUI.cultivation.keybinds.hint"
                : "server.customUI.cultivation.keybinds.hotkeysDisabled"));

        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        // getOrCreate means the technique rows always render, even for a player who has never
        // bound anything.
        TechniqueComponent techniques = TechniqueManager.getOrCreate(store, ref);
        // The preset index is shown starting from 1: active index 0 of 3 presets reads as 1 and 3.
        commandBuilder.set("#PresetLabel.TextSpans", Text.of("server.customUI.cultivation.keybinds.preset")
                .param("preset", techniques.getActivePresetName())
                .param("index", techniques.getActivePresetIndex() + 1)
                .param("count", techniques.getPresetCount()));
        for (int i = 0; i < TechniqueComponent.BIND_COUNT; i++) {
            String bound = techniques.getBindTechnique(i);
            // An unbound slot, or an id that fromId does not resolve, shows the "none" label.
            Technique technique = bound == null ? null : Technique.fromId(bound);
            appendRow(commandBuilder, eventBuilder, rowDocument, TECHNIQUE_LIST, i, KIND_TECHNIQUE,
                    Text.of("server.customUI.cultivation.keybinds.techniqueSlot").param("slot", i + 1),
                    techniques.getBindModifier(i), techniques.getBindKey(i),
                    technique == null ? Text.of("server.customUI.cultivation.keybinds.none") : technique.toNameMessage());
        }

        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // Without the settings component, the menu and switch lists stay empty while the technique
        // rows remain.
        if (settings == null) return;
        for (int i = 0; i < CultivationSettingsComponent.MENU_BIND_COUNT; i++) {
            CultivationMenuPage page = menuPage(settings.getMenuBindPage(i));
            appendRow(commandBuilder, eventBuilder, rowDocument, MENU_LIST, i, KIND_MENU,
                    Text.of("server.customUI.cultivation.keybinds.menuSlot").param("slot", i + 1),
                    settings.getMenuBindModifier(i), settings.getMenuBindKey(i),
                    page == null ? Text.of("server.customUI.cultivation.keybinds.none") : page.getLabel());
        }
        // The single switch row uses index 0 and a null target, so its target button is hidden and
        // only its modifier and key can be cycled.
        appendRow(commandBuilder, eventBuilder, rowDocument, SWITCH_LIST, 0, KIND_SWITCH,
                Text.of("server.customUI.cultivation.keybinds.presetSwitch"),
                settings.getPresetSwitchModifier(), settings.getPresetSwitchKey(), null);
    }

    /** Appends one bind row; a null {@code target} hides the target button. */
    private static void appendRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull String rowDocument, @Nonnull String list, int index, @Nonnull String kind,
                                  @Nonnull Message label, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key,
                                  @Nullable Message target) {
        // The row must be appended before the selectors below can address it. index must equal the
        // number of rows already in this list, which the callers ensure by passing their loop
        // counter or 0.
        commandBuilder.append(list, rowDocument);
        String row = list + "[" + index + "]";
        commandBuilder.set(row + " #SlotLabel.TextSpans", label);
        // A disabled modifier shows the "off" label in place of the combo, whatever key is stored.
        commandBuilder.set(row + " #ComboLabel.Text", modifier.isDisabled()
                ? Text.of("server.customUI.cultivation.keybinds.off")
                : Message.raw(TechniqueHotkeys.comboLabel(modifier, key)));
        commandBuilder.set(row + " #ModifierButton.Text", Text.of(modifier.getTranslationKey()));
        commandBuilder.set(row + " #KeyButton.Text", key.getLabel());
        bind(eventBuilder, row + " #ModifierButton", kind, index, FIELD_MODIFIER);
        bind(eventBuilder, row + " #KeyButton", kind, index, FIELD_KEY);
        if (target == null) {
            commandBuilder.set(row + " #TargetButton.Visible", false);
        } else {
            // The target text goes through UiText.setText, unlike the other labels, which are set
            // directly.
            UiText.setText(commandBuilder, row + " #TargetButton.Text", target);
            bind(eventBuilder, row + " #TargetButton", kind, index, FIELD_TARGET);
        }
    }

    private static void bind(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector, @Nonnull String kind,
                             int index, @Nonnull String field) {
        // The slot is sent as a string because the codec reads every field as Codec.STRING;
        // handleDataEvent parses it back into a number.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector, new EventData()
                .append(KeybindEventData.KEY_KIND, kind)
                .append(KeybindEventData.KEY_SLOT, String.valueOf(index))
                .append(KeybindEventData.KEY_FIELD, field));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull KeybindEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        // Nav is checked first, so a nav click never changes a bind.
        if (data.nav != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }
        // All three tags are needed; a partial payload does nothing.
        if (data.kind == null || data.field == null || data.slot == null) return;
        int slot;
        try {
            // The slot is trimmed and parsed, and a non-numeric value is dropped. The number is
            // passed to the component setters without a range check here.
            slot = Integer.parseInt(data.slot.trim());
        } catch (NumberFormatException e) {
            return;
        }

        // Technique binds live in TechniqueComponent; the menu and switch kinds both live in the
        // settings component, which must exist for them to apply.
        if (KIND_TECHNIQUE.equals(data.kind)) {
            TechniqueComponent techniques = TechniqueManager.getOrCreate(store, ref);
            switch (data.field) {
                case FIELD_MODIFIER -> techniques.setBindModifier(slot, nextModifier(techniques.getBindModifier(slot)));
                case FIELD_KEY -> techniques.setBindKey(slot, nextKey(techniques.getBindKey(slot)));
                case FIELD_TARGET -> techniques.setBindTechnique(slot, next(techniqueIds(), techniques.getBindTechnique(slot)));
                // An unknown field returns before the invalidation and rebuild, so nothing is
                // republished.
                default -> {
                    return;
                }
            }
        } else {
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) return;
            if (KIND_MENU.equals(data.kind)) {
                switch (data.field) {
                    case FIELD_MODIFIER -> settings.setMenuBindModifier(slot, nextModifier(settings.getMenuBindModifier(slot)));
                    case FIELD_KEY -> settings.setMenuBindKey(slot, nextKey(settings.getMenuBindKey(slot)));
                    // Menu targets are limited to pages currently visible to this player, so the
                    // cycle can differ from one player to another.
                    case FIELD_TARGET -> settings.setMenuBindPage(slot, next(menuPageKeys(playerRef), settings.getMenuBindPage(slot)));
                    default -> {
                        return;
                    }
                }
            } else if (KIND_SWITCH.equals(data.kind)) {
                switch (data.field) {
                    // The switch kind has no target case, so a target field for it falls into
                    // default and is ignored.
                    case FIELD_MODIFIER -> settings.setPresetSwitchModifier(nextModifier(settings.getPresetSwitchModifier()));
                    case FIELD_KEY -> settings.setPresetSwitchKey(nextKey(settings.getPresetSwitchKey()));
                    default -> {
                        return;
                    }
                }
            } else {
                // An unrecognised kind changes nothing and skips the rebuild.
                return;
            }
        }
        // Republish the binds on the next latch tick instead of waiting out the publish throttle.
        TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
        // Reopening rebuilds every row from the updated components, so the labels show the new
        // value.
        CultivationNav.open(store, ref, playerRef, CultivationNav.KEYBINDS);
    }

    @Nonnull
    private static HotkeyModifier nextModifier(@Nonnull HotkeyModifier current) {
        HotkeyModifier[] all = HotkeyModifier.values();
        // Steps to the next declared modifier and wraps from the last back to the first: with
        // three values, ordinal 2 goes to (2+1)%3 = 0.
        return all[(current.ordinal() + 1) % all.length];
    }

    /** The next bindable key: 1-9, then Q, E and R while simple-key hotkeys are on. */
    @Nonnull
    private static HotkeyKey nextKey(@Nonnull HotkeyKey current) {
        // The list is rebuilt on every call, so turning simple-key hotkeys on or off affects the
        // very next click.
        List<HotkeyKey> keys = new ArrayList<>();
        for (HotkeyKey key : HotkeyKey.values()) {
            if (key.getTrigger() == HotkeyKey.Trigger.HOTBAR_SLOT || TechniqueManager.isSimpleKeyHotkeysEnabled()) {
                keys.add(key);
            }
        }
        // If current is not in the list, for example Q while simple keys are off, indexOf returns
        // -1 and the cycle restarts at the first key. With only the hotbar keys 1 to 9, key 9 at
        // index 8 goes to (8+1)%9 = 0, which is key 1.
        return keys.get((keys.indexOf(current) + 1) % keys.size());
    }

    /** The value after {@code current} in {@code [none] + options}, wrapping back to none. */
    @Nullable
    private static String next(@Nonnull List<String> options, @Nullable String current) {
        // at stays -1 when nothing matches, including a null current, because
        // equalsIgnoreCase(null) is false; the first option is then returned. Matching ignores
        // case, and the last match wins.
        int at = -1;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equalsIgnoreCase(current)) at = i;
        }
        // Past the last option, the value wraps to null (none): with options [a, b] and current b,
        // at is 1, 2 is not below 2, so null is returned. With no options at all, the result is
        // always null.
        return at + 1 < options.size() ? options.get(at + 1) : null;
    }

    @Nonnull
    private static List<String> techniqueIds() {
        List<String> ids = new ArrayList<>();
        // Disabled techniques are left out, so a slot bound to one is not found by next and
        // restarts at the first enabled technique.
        for (Technique technique : Technique.all()) {
            if (TechniqueManager.getRule(technique).isEnabled()) ids.add(technique.getId());
        }
        return ids;
    }

    @Nonnull
    private static List<String> menuPageKeys(@Nonnull PlayerRef playerRef) {
        List<String> keys = new ArrayList<>();
        for (CultivationMenuPage page : CultivationAPI.getMenuPages()) {
            // Each page is checked on its own, so one page that throws does not stop the others
            // from being offered.
            try {
                if (page.isVisibleTo(playerRef)) keys.add(page.getKey());
            } catch (Throwable ignored) {
                // a page that cannot decide is not offered
            }
        }
        return keys;
    }

    @Nullable
    private static CultivationMenuPage menuPage(@Nullable String key) {
        // A null key returns null without a registry lookup; build then shows the "none" label.
        return key == null ? null : CultivationAPI.getMenuPage(key);
    }

    /**
     * Click payload for this page; fields stay null unless the matching key is present in the
     * event.
     */
    public static class KeybindEventData {

        static final String KEY_KIND = "Kind";
        static final String KEY_SLOT = "Slot";
        static final String KEY_FIELD = "Field";

        /**
         * Every field, including the slot number, is decoded as a string; handleDataEvent does its
         * own parsing and validation.
         */
        public static final BuilderCodec<KeybindEventData> CODEC = BuilderCodec.builder(KeybindEventData.class, KeybindEventData::new)
                .addField(new KeyedCodec<>(KEY_KIND, Codec.STRING), (e, s) -> e.kind = s, e -> e.kind)
                .addField(new KeyedCodec<>(KEY_SLOT, Codec.STRING), (e, s) -> e.slot = s, e -> e.slot)
                .addField(new KeyedCodec<>(KEY_FIELD, Codec.STRING), (e, s) -> e.field = s, e -> e.field)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .build();

        private String kind;
        private String slot;
        private String field;
        private String nav;
    }
}
