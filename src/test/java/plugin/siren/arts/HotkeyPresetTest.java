/*
 * Drives the test server through scripted commands (join, move, click, key, tick) and checks both
 * the text each command prints and the players' live technique and settings components. The
 * keybinds helper joins an operator, raises them to Qi Condensation with qi, and opens the
 * Keybinds page. Later clicks and key presses in the same test act on the player most recently
 * joined. Because the server is booted once for the whole class, each test uses its own player
 * name and x position. A test that changes the shared technique config puts it back in a finally
 * block.
 */
package plugin.siren.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.PluginTestBase;

/** The Keybinds page, the hotkeys it arms, and technique presets. */
class HotkeyPresetTest extends PluginTestBase {

    /**
     * Click payload for a technique slot's target button; %d is the zero-based slot, so slot 0 is
     * row #TechniqueBindList[0]. One click on a fresh slot picks one_step_thousand_li and a second
     * click picks sword_flying.
     */
    private static final String TECHNIQUE_TARGET = "click {\"Kind\":\"technique\",\"Slot\":\"%d\",\"Field\":\"target\"}";

    @BeforeAll
    static void start() {
        // Runs once before any test; every test shares the resulting server, so later tests see
        // state left by earlier ones.
        boot();
    }

    /** Joins an operator in Qi Condensation with qi at x and opens the Keybinds page from the overview. */
    static String keybinds(String name, int x) {
        // Returns the combined output of all seven commands, which callers search for the page's
        // widget lines.
        return run("join " + name, "op " + name, "move " + x + " 65 0", "/cultivation admin setrealm QI_CONDENSATION",
                "/cultivation admin setqi 200", "/cultivation", "click {\"Nav\":\"keybinds\"}");
    }

    static String click(String kind, int slot, String field) {
        // Same JSON shape as TECHNIQUE_TARGET for any list ("technique", "menu", "switch") and
        // field ("target", "modifier", "key"); Slot is sent as a quoted string.
        return run("click {\"Kind\":\"" + kind + "\",\"Slot\":\"" + slot + "\",\"Field\":\"" + field + "\"}");
    }

    static TechniqueComponent techniques(String name) {
        // Returns the live component, so a reference taken once (tc below) reflects binds changed
        // by later clicks.
        return component(name, TechniqueComponent.getComponentType());
    }

    @Test
    void keybindsPageBindsTechniquesMenusAndTheSwitch() {
        String out = keybinds("Kai", 0);
        assertTrue(out.contains("opened page TechniqueKeybindsUIPage"), out);
        // Defaults before any click: technique slots Off, menu slot 0 on ALT+3 opening Overview,
        // and the preset switch on ALT+5 with its target button hidden.
        assertTrue(out.contains("#PresetLabel.TextSpans = Preset 1/1: Preset 1"), out);
        assertTrue(out.contains("#TechniqueBindList[0] #ComboLabel.Text = Off"), out);
        assertTrue(out.contains("#MenuBindList[0] #ComboLabel.Text = ALT+3"), out);
        assertTrue(out.contains("#MenuBindList[0] #TargetButton.Text = Overview"), out);
        assertTrue(out.contains("#PresetSwitchList[0] #ComboLabel.Text = ALT+5"), out);
        assertTrue(out.contains("#PresetSwitchList[0] #TargetButton.Visible = false"), out);

        // Choosing a technique arms the slot with ALT; the modifier and key buttons cycle.
        out = run(String.format(TECHNIQUE_TARGET, 0));
        // Arming pairs ALT with the slot's own key: slot 0 gets 6 here, and slot 1 gets 7 in the
        // tests below.
        assertTrue(out.contains("#TechniqueBindList[0] #ComboLabel.Text = ALT+6"), out);
        assertTrue(out.contains("#TechniqueBindList[0] #TargetButton.Text = One Step, a Thousand Li"), out);
        // One modifier click turns ALT into CTRL and one key click turns 6 into 7, giving CTRL+7.
        click("technique", 0, "modifier");
        assertTrue(click("technique", 0, "key").contains("#TechniqueBindList[0] #ComboLabel.Text = CTRL+7"));
        TechniqueComponent tc = techniques("Kai");
        assertEquals("one_step_thousand_li", tc.getBindTechnique(0));
        assertEquals(HotkeyModifier.CTRL, tc.getBindModifier(0));
        assertEquals(HotkeyKey.KEY_7, tc.getBindKey(0));

        // A technique sits in one slot at a time.
        run(String.format(TECHNIQUE_TARGET, 1));
        // Binding the technique to slot 1 clears slot 0 completely, including its modifier, which
        // drops back to NONE.
        assertEquals("one_step_thousand_li", tc.getBindTechnique(1));
        assertNull(tc.getBindTechnique(0));
        assertEquals(HotkeyModifier.NONE, tc.getBindModifier(0));

        CultivationSettingsComponent settings = component("Kai", CultivationSettingsComponent.getComponentType());
        assertTrue(click("menu", 2, "target").contains("#MenuBindList[2] #TargetButton.Text = Overview"));
        // The button shows "Overview" while the stored page id is "overview".
        assertEquals("overview", settings.getMenuBindPage(2));
        // Only the modifier changes; the switch keeps key 5.
        assertTrue(click("switch", 0, "modifier").contains("#PresetSwitchList[0] #ComboLabel.Text = CTRL+5"));
        assertEquals(HotkeyModifier.CTRL, settings.getPresetSwitchModifier());

        // Q, E and R are offered only while the server allows them.
        click("technique", 3, "key");
        // With the server setting off, one key click on slot 3 lands on a digit, KEY_1, not a
        // letter.
        assertEquals(HotkeyKey.KEY_1, tc.getBindKey(3));
        Cultivation.getTechniqueConfig().get().setTechniqueHotkeysQEREnabled(true);
        try {
            click("technique", 2, "key");
            // With the setting on, two key clicks on slot 2 reach Q.
            assertTrue(click("technique", 2, "key").contains("#TechniqueBindList[2] #KeyButton.Text = Q"));
        } finally {
            Cultivation.getTechniqueConfig().get().setTechniqueHotkeysQEREnabled(false);
        }
    }

    @Test
    void hotkeysFireTheBoundTechniqueMenuPageOrPresetSwitch() {
        keybinds("Hiro", 200);
        run(String.format(TECHNIQUE_TARGET, 0));
        // ALT+6 is consumed by the bind; the server also sends Hiro a SetActiveSlot.
        String out = run("key ALT 6");
        assertTrue(out.contains("[Hiro] You step 12 blocks in an instant."), out);
        assertTrue(out.contains("[key] Hiro pressed ALT+6: taken by a hotkey"), out);
        assertTrue(out.contains("[Hiro] <- SetActiveSlot"), out);
        // CTRL+6 is not bound, so the press falls through to ordinary hotbar selection.
        assertTrue(run("key CTRL 6").contains("[key] Hiro pressed CTRL+6: selected hotbar slot 6"));

        // Mae is neither opped nor on the Keybinds page, yet the default ALT+3 menu bind opens
        // CultivationStatsUIPage.
        out = run("join Mae", "move 220 65 0", "key ALT 3");
        assertTrue(out.contains("[Mae] opened page CultivationStatsUIPage"), out);
        assertTrue(out.contains("[key] Mae pressed ALT+3: taken by a hotkey"), out);

        run("join Pim", "move 240 65 0", "/cultivation preset new Two");
        // Creating Two made it active at index 1; the default switch hotkey then moves back to
        // Preset 1 at index 0.
        out = run("key ALT 5");
        assertTrue(out.contains("[Pim] Switched to preset Preset 1."), out);
        assertEquals(0, techniques("Pim").getActivePresetIndex());
    }

    @Test
    void oneKeyPressFiresOnceWithinTheDebounce() throws InterruptedException {
        keybinds("Deb", 300);
        run(String.format(TECHNIQUE_TARGET, 1));
        assertTrue(run("key ALT 7").contains("You step 12 blocks"));
        // A repeat press right after the first is inside the debounce, so it is not consumed and
        // only selects hotbar slot 7.
        String out = run("key ALT 7");
        assertTrue(out.contains("[key] Deb pressed ALT+7: selected hotbar slot 7"), out);
        // Waiting 650 ms clears the debounce; the technique is then still on cooldown, so the
        // press is consumed but reports recovering.
        Thread.sleep(650);
        out = run("key ALT 7");
        assertTrue(out.contains("[Deb] One Step, a Thousand Li is recovering"), out);
        assertTrue(out.contains("taken by a hotkey"), out);
    }

    @Test
    void twoTechniqueSlotsNeverShareACombo() {
        keybinds("Duo", 350);
        // Moves slot 0's key from 6 to 7 before binding, so its combo will collide with slot 1's
        // default key.
        click("technique", 0, "key");
        run(String.format(TECHNIQUE_TARGET, 0), String.format(TECHNIQUE_TARGET, 0));
        assertEquals("sword_flying", techniques("Duo").getBindTechnique(0));
        // Slot 2 sits on key 7 too: arming it with ALT takes the combo, and slot 1 gives it up.
        String out = run(String.format(TECHNIQUE_TARGET, 1));
        assertTrue(out.contains("#TechniqueBindList[1] #ComboLabel.Text = ALT+7"), out);
        assertTrue(out.contains("#TechniqueBindList[0] #ComboLabel.Text = Off"), out);
        assertTrue(run("key ALT 7").contains("[Duo] You step 12 blocks in an instant."));
    }

    @Test
    void presetsAreListedCreatedRenamedSwitchedAndDeleted() {
        String out = run("join Pat", "/cultivation preset");
        // The limit of three presets appears in the header count.
        assertTrue(out.contains("[Pat] Technique presets (1/3)"), out);
        assertTrue(out.contains("[Pat] 1. Preset 1 (active)"), out);
        assertTrue(run("/cultivation preset new Two").contains("[Pat] Created preset Two; it is now active."));
        // An unnamed preset takes "Preset N" from its position, here the third.
        assertTrue(run("/cultivation preset new").contains("[Pat] Created preset Preset 3; it is now active."));
        assertTrue(run("/cultivation preset new Four").contains("You already have the most presets allowed (3)."));
        assertTrue(run("/cultivation preset rename Blades").contains("[Pat] The active preset is now named Blades."));
        assertTrue(run("/cultivation preset rename ;;").contains("That name cannot be used for a preset."));
        assertTrue(run("/cultivation preset switch 1").contains("[Pat] Switched to preset Preset 1."));
        // "use" is accepted alongside "switch"; an unknown name is rejected.
        assertTrue(run("/cultivation preset use nope").contains("[Pat] No such preset."));
        assertTrue(run("/cultivation preset switch").contains("Usage: /cultivation preset switch <preset>"));

        out = run("/cultivation preset list");
        assertTrue(out.contains("[Pat] 1. Preset 1 (active)") && out.contains("[Pat] 3. Blades"), out);
        // Deleting an inactive preset keeps the current active one.
        assertTrue(run("/cultivation preset delete Two").contains("[Pat] Deleted preset Two. Active preset: Preset 1."));
        // With no name, delete removes the active preset, and the remaining Blades becomes active.
        assertTrue(run("/cultivation preset delete").contains("[Pat] Deleted preset Preset 1. Active preset: Blades."));
        assertTrue(run("/cultivation preset delete").contains("[Pat] You cannot delete your last preset."));
        // Only one preset is left after the final refusal.
        assertEquals(1, techniques("Pat").getPresetCount());
    }

    @Test
    void bindsBelongToTheActivePreset() {
        keybinds("Bo", 400);
        run(String.format(TECHNIQUE_TARGET, 0), "tick 0.1");
        // A new preset starts unbound, at once: the old binds must not fire from it.
        run("/cultivation preset new Empty");
        assertTrue(run("key ALT 6").contains("[key] Bo pressed ALT+6: selected hotbar slot 6"));
        run("/cultivation preset switch 1");
        assertTrue(run("key ALT 6").contains("[Bo] You step 12 blocks in an instant."));

        // Deleting a preset before the active one keeps the active one.
        run("/cultivation preset new Third");
        // Removing index 0 while Third is active shifts Third's position, yet Third stays active.
        assertTrue(run("/cultivation preset delete \"Preset 1\"").contains("Deleted preset Preset 1. Active preset: Third."));
        assertEquals("Third", techniques("Bo").getActivePresetName());
    }
}
