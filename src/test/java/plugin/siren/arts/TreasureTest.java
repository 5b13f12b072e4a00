/*
 * Tests items that carry cultivation metadata: reading technique manuals, binding an item as a
 * Life-Bound treasure and levelling it in combat, refining a weapon with an element through a
 * timed meditation ritual, and the effects of traits on worn or held pieces. Before booting,
 * writeConfig fixes the refinement odds, the traits that binding can roll, and a manual
 * requirement for cloud_step, so every outcome below is certain. The server boots with PvP on. The
 * helpers read a player's hotbar, first armour slot, health, max health and qi from live
 * components, and hit pulls a damage amount out of the printed combat lines. Each test uses its
 * own player and x position, and any test that changes shared config restores it in finally.
 */
package plugin.siren.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.PluginTestBase;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;

/** Manuals, binding and levelling Life-Bound treasures, and refining a weapon. */
class TreasureTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        // Certain odds: tier I always takes, tier II always fails and (from tier II on) demotes.
        writeConfig("Arts/RefinementConfig.json", "{\"Refinement-Base-Success-Chance\": 1.0,"
                + " \"Refinement-Success-Chance-Loss-Per-Tier\": 1.0, \"Refinement-Min-Success-Chance\": 0.0,"
                + " \"Refinement-Demote-On-Fail-From-Tier\": 2}");
        // Every weapon is born Bloodthirsty (lending Blood Devour from level 8), every armour piece Unyielding;
        // Vital (+10 max health) and Spirit-Attuned (+50% meditation qi) are never rolled.
        writeConfig("Arts/LifeBoundConfig.json", "{\"Life-Bound-Traits\": ["
                + "{\"Id\": \"lifesteal\", \"Slot\": \"WEAPON\", \"BaseAmount\": 1.0, \"AmountPerLevel\": 0.4,"
                + " \"MaxAmount\": 20.0, \"Weight\": 1.0, \"UnlockTechnique\": \"blood_devour\", \"UnlockTechniqueLevel\": 8},"
                + "{\"Id\": \"armorReduction\", \"Slot\": \"ARMOR\", \"BaseAmount\": 0.0, \"AmountPerLevel\": 1.0,"
                + " \"MaxAmount\": 40.0, \"Weight\": 1.0},"
                + "{\"Id\": \"health\", \"Slot\": \"ARMOR\", \"BaseAmount\": 10.0, \"Weight\": 0.0},"
                + "{\"Id\": \"qiGain\", \"Slot\": \"ANY\", \"BaseAmount\": 50.0, \"Weight\": 0.0}]}");
        // Cloud Step must be learned from its manual.
        writeConfig("Arts/TechniqueConfig.json", "{\"Techniques\": [{\"Id\": \"cloud_step\", \"Requires-Manual\": true,"
                + " \"Unlock-Realm\": \"BODY_REFINEMENT\", \"Qi-Cost\": 8, \"Cooldown-Seconds\": 4}]}");
        // PvP lets one player damage another, which the combat test relies on when Pain hits Lev.
        boot("--pvp");
    }

    /** Joins an operator at x, in a realm, with qi. */
    static String cultivator(String name, int x, String realm, int qi) {
        // Returns the combined output; realm is an enum-style name such as QI_CONDENSATION.
        return run("join " + name, "op " + name, "move " + x + " 65 0", "/cultivation admin setrealm " + realm,
                "/cultivation admin setqi " + qi);
    }

    static ItemStack hotbar(String name, int slot) {
        // Slot index is cast to short for the container API; after "hold", slot 0 or 1 is the item
        // the tests treat as held.
        return component(name, InventoryComponent.Hotbar.getComponentType()).getInventory().getItemStack((short) slot);
    }

    /** The piece in the first armour slot (where {@code wear} puts it). */
    static ItemStack armor(String name) {
        return component(name, InventoryComponent.Armor.getComponentType()).getInventory().getItemStack((short) 0);
    }

    static float health(String name) {
        // Current health, compared against before to measure lifesteal healing.
        return component(name, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).get();
    }

    static float maxHealth(String name) {
        // Maximum health, which the Vital trait raises.
        return component(name, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax();
    }

    static float qi(String name) {
        return component(name, CultivationComponent.getComponentType()).getQi();
    }

    /** The amount of the one hit on the victim (a name, or an NPC role) that the lines printed. */
    static float hit(String out, String victim) {
        // Matches "-> victim", then optional '#' and digits for an NPC instance, then ": amount".
        // For example, "-> Kweebec#3: 12.5" yields 12.5. Only the first match is read, and the
        // test fails with the full output if there is none.
        Matcher m = Pattern.compile("-> " + victim + "[#0-9]*: ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void manualsTeachTechniquesAndDeepenTheirMastery() {
        cultivator("Rin", 0, "QI_CONDENSATION", 200);
        // Before the manual is read, the cast is refused.
        String first = run("/cultivation technique --name cloud_step");
        assertTrue(first.contains("[Rin] You have not learned Cloud Step."), first);
        String out = run("give Cultivation_Manual_CloudStep 3", "hold Cultivation_Manual_CloudStep",
                "use CultivationReadManual Cultivation_Manual_CloudStep");
        assertTrue(out.contains("[Rin] You studied the manual and learned Cloud Step."), out);
        // Three manuals were given and reading one consumes it, leaving 2.
        assertEquals(2, hotbar("Rin", 0).getQuantity());
        out = run("use CultivationReadManual Cultivation_Manual_CloudStep");
        // Reading a known technique's manual counts a read and consumes another copy, leaving 1.
        assertTrue(out.contains("[Rin] You study the manual of Cloud Step (1 read)."), out);

        // A rung needs the realm, the xp and the manuals all at once; a cast brings the last of them.
        Cultivation.getTechniqueConfig().get().setMasteryXpPerUse(60F);
        try {
            out = run("/cultivation technique --name cloud_step");
        } finally {
            Cultivation.getTechniqueConfig().get().setMasteryXpPerUse(2F);
        }
        assertTrue(out.contains("[Rin] You leap on a step of cloud."), out);
        assertTrue(out.contains("[Rin] Your mastery of Cloud Step rises to Minor Accomplishment!"), out);
        // Stage 1 is the Minor Accomplishment rung.
        assertEquals(1, component("Rin", TechniqueMasteryComponent.getComponentType()).getStage("cloud_step"));

        Cultivation.getManualConfig().get().setManualsEnabled(false);
        try {
            assertTrue(run("use CultivationReadManual Cultivation_Manual_CloudStep").contains("Manuals are disabled on this server."));
        } finally {
            Cultivation.getManualConfig().get().setManualsEnabled(true);
        }
        // The refused read while manuals were disabled consumed nothing, so one copy remains.
        assertEquals(1, hotbar("Rin", 0).getQuantity());
        out = run("give Weapon_Sword_Iron", "hold Weapon_Sword_Iron", "use CultivationReadManual Weapon_Sword_Iron");
        // An item that is not a manual is rejected through the same interaction.
        assertTrue(out.contains("[Rin] This manual is unreadable."), out);
    }

    @Test
    void bindingMakesTheHeldItemLifeBound() {
        cultivator("Bea", 200, "QI_CONDENSATION", 0);
        // With an empty hand, binding is refused.
        assertTrue(run("/cultivation bind").contains("[Bea] Hold the item you wish to bind."));
        String out = run("give Weapon_Sword_Iron", "hold Weapon_Sword_Iron", "/cultivation bind");
        assertTrue(out.contains("[Bea] The item in your hand is now your Life-Bound treasure."), out);
        LifeBoundMetadata meta = LifeBoundManager.readMetadata(hotbar("Bea", 0));
        assertEquals(1, meta.getLevel());
        // lifesteal is the only weapon trait with non-zero weight, so every bound weapon gets it.
        assertEquals("lifesteal", meta.getTrait());
        // The level is appended to the display name as "[Lv. n]".
        assertEquals("Weapon_Sword_Iron [Lv. 1]", hotbar("Bea", 0).getDisplayName().toPlainString());

        // Binding again above level 1 asks first, and keeps the trait.
        run("/cultivation admin setlifebound 5");
        // A plain bind on a level-5 treasure only warns; the level stays 5 until the command is
        // confirmed.
        assertTrue(run("/cultivation bind").contains("This treasure is already level 5; binding it again resets it to level 1."));
        assertEquals(5, LifeBoundManager.readMetadata(hotbar("Bea", 0)).getLevel());
        assertTrue(run("/cultivation bind --confirm confirm").contains("now your Life-Bound treasure"));
        assertEquals(1, LifeBoundManager.readMetadata(hotbar("Bea", 0)).getLevel());
        assertEquals("lifesteal", LifeBoundManager.readMetadata(hotbar("Bea", 0)).getTrait());
    }

    @Test
    void lifeBoundGearLevelsThroughCombat() {
        cultivator("Lev", 400, "QI_CONDENSATION", 0);
        // At level 1 the sword has 74 xp, one short of the 75 that level needs.
        run("give Weapon_Sword_Iron", "hold Weapon_Sword_Iron", "/cultivation bind", "/cultivation admin setlifebound 1 --xp 74");
        cultivator("Pain", 400, "QI_CONDENSATION", 0);
        // Pain hits Lev to lower Lev's health so later healing is measurable. "as Lev" then makes
        // Lev the actor, and Lev spawns the target.
        run("hit Lev 50", "as Lev", "spawn Kweebec");
        float before = health("Lev");
        // 0.15 xp per point of damage: 74 + 1.5 passes the 75 of level 1.
        String out = run("hit Kweebec 10");
        assertTrue(out.contains("[Lev] notification (Success): Your Life-Bound treasure reached level 2"), out);
        LifeBoundMetadata meta = LifeBoundManager.readMetadata(hotbar("Lev", 0));
        assertEquals(2, meta.getLevel());
        float dealt = hit(out, "Kweebec");
        // Xp beyond the threshold carries into level 2. With a 10-point hit: 74 + 1.5 - 75 = 0.5.
        assertEquals(74F + 0.15F * dealt - 75F, meta.getXp(), 0.01F);
        // Bloodthirsty at level 1 heals 1.4% of the damage dealt (the level before the hit counts).
        assertEquals(before + dealt * 0.014F, health("Lev"), 0.01F);

        // An awakened treasure (the last level) deals 10% more and gains no more xp.
        float plain = hit(run("hit Kweebec 10"), "Kweebec");
        run("/cultivation admin setlifebound 100");
        float awakened = hit(run("hit Kweebec 10"), "Kweebec");
        assertEquals(1.10F, awakened / plain, 0.01F);
        // At the last level, xp stays at 0 after a hit.
        assertEquals(0F, LifeBoundManager.readMetadata(hotbar("Lev", 0)).getXp(), 0.001F);

        // The Life-Bound art is lent while the treasure is held at its unlock level, whatever the race.
        run("/cultivation admin setlifebound 8", "/cultivation admin setrealm FOUNDATION_ESTABLISHMENT", "/cultivation admin setqi 100");
        // While the sword is held, the race check does not refuse the lent art.
        assertFalse(run("/cultivation technique --name blood_devour").contains("Only a Demon"));
        run("give Ingredient_Bar_Iron", "hold Ingredient_Bar_Iron");
        // Holding an iron bar instead withdraws the lent art, and the race check refuses it.
        out = run("/cultivation technique --name blood_devour");
        assertTrue(out.contains("[Lev] Only a Demon can use Blood Devour."), out);

        // Worn armour learns from a hit survived, not from a killing blow.
        run("give Armor_Iron_Chest", "hold Armor_Iron_Chest", "/cultivation bind", "wear Armor_Iron_Chest");
        assertEquals(1, LifeBoundManager.readMetadata(armor("Lev")).getLevel());
        float taken = hit(run("as Pain", "hit Lev 10"), "Lev");
        // Worn armour gains 0.1 xp per point of damage taken.
        assertEquals(0.1F * taken, LifeBoundManager.readMetadata(armor("Lev")).getXp(), 0.01F);
        assertTrue(run("hit Lev 1000").contains("[world] Lev died (Pain)"));
        // The killing blow leaves armour xp where the survived hit put it.
        assertEquals(0.1F * taken, LifeBoundManager.readMetadata(armor("Lev")).getXp(), 0.01F);
    }

    @Test
    void refiningAWeaponRunsToItsRoll() {
        cultivator("Ref", 600, "BODY_REFINEMENT", 10);
        assertTrue(run("/cultivation refine").contains("[Ref] Hold the weapon you wish to refine."));
        // Status lines print even though the realm is still too low to start.
        String out = run("give Weapon_Sword_Iron", "hold Weapon_Sword_Iron", "/cultivation refine");
        assertTrue(out.contains("[Ref] This weapon is unrefined."), out);
        assertTrue(out.contains("[Ref] Next, tier I: 50 qi, 100% chance, 20s"), out);
        // In Body Refinement, an attempt stops at the realm check.
        assertTrue(run("/cultivation refine --element fire").contains("[Ref] Your realm is too low to refine weapons."));
        run("/cultivation admin setrealm FOUNDATION_ESTABLISHMENT");
        assertTrue(run("/cultivation refine --element plasma").contains("[Ref] There is no such element."));
        assertTrue(run("/cultivation refine --element fire").contains("[Ref] Refining needs 50 qi."));

        run("/cultivation admin setqi 200", "spawn Kweebec");
        // Unrefined damage, the baseline for the refinement bonus.
        float bare = hit(run("hit Kweebec 10"), "Kweebec");
        out = run("/cultivation refine --element fire");
        assertTrue(out.contains("[Ref] Refining with Fire to tier I: meditate for 20s (100% chance)."), out);
        // "temper" is refused while a ritual is running.
        assertTrue(run("/cultivation temper --element fire").contains("[Ref] You are already in the middle of a ritual."));
        // 21 seconds passes tier I's 20-second ritual.
        assertTrue(run("tick 21").contains("[Ref] Your weapon is refined with Fire to tier I!"));
        assertEquals("Fire-Tempered Weapon_Sword_Iron", hotbar("Ref", 0).getDisplayName().toPlainString());
        out = run("/cultivation refine");
        assertTrue(out.contains("[Ref] This weapon: Fire refinement I (+4% damage)"), out);
        assertTrue(out.contains("[Ref] Next, tier II: 75 qi, 0% chance, 30s"), out);
        assertTrue(out.contains("[Ref] Failing at that tier takes the weapon down a tier."), out);
        assertEquals(1.04F, hit(run("hit Kweebec 10"), "Kweebec") / bare, 0.01F);

        // A failed attempt from the demotion tier on drops the weapon back to plain, name and all.
        run("/cultivation refine --element fire");
        assertTrue(run("tick 31").contains("[Ref] The refinement failed and your weapon lost a tier."));
        // Losing the only tier strips the refined name and metadata, leaving a plain "1x
        // Weapon_Sword_Iron".
        assertEquals("1x Weapon_Sword_Iron", hotbar("Ref", 0).toString());
        assertTrue(run("/cultivation refine").contains("[Ref] This weapon is unrefined."));

        // Stopping the meditation abandons the ritual; its qi stays spent.
        run("/cultivation refine --element water");
        // Toggling meditation during a ritual ends it without refunding qi.
        assertTrue(run("/cultivation meditate").contains("Your refinement was abandoned; the qi spent is lost."));
        // The abandoned water attempt left no refinement metadata on the sword.
        assertNull(hotbar("Ref", 0).getFromMetadataOrNull(plugin.siren.Utils.Refinement.RefinementMetadata.KEYED_CODEC));
        // Armour is not accepted for refining.
        assertTrue(run("give Armor_Iron_Chest", "hold Armor_Iron_Chest", "/cultivation refine")
                .contains("[Ref] Hold the weapon you wish to refine."));
    }

    @Test
    void vitalArmourCountsWhileWornAndSpiritAttunedWhileHeld() {
        cultivator("Vit", 800, "QI_CONDENSATION", 0);
        run("give Armor_Iron_Chest", "give Weapon_Sword_Iron");
        // The traits no roll gives, stamped as binding stamps them.
        ItemContainer bar = component("Vit", InventoryComponent.Hotbar.getComponentType()).getInventory();
        java.util.UUID owner = server.player("Vit").getUuid();
        // Writes Life-Bound metadata directly, as binding would, owned by Vit at level 1 with 0
        // xp. health goes on slot 0 and qiGain on slot 1, because no roll ever gives these
        // zero-weight traits.
        bar.setItemStackForSlot((short) 0, hotbar("Vit", 0).withMetadata(LifeBoundMetadata.KEY, LifeBoundMetadata.CODEC,
                new LifeBoundMetadata(owner, 1, 0F, "health")));
        bar.setItemStackForSlot((short) 1, hotbar("Vit", 1).withMetadata(LifeBoundMetadata.KEY, LifeBoundMetadata.CODEC,
                new LifeBoundMetadata(owner, 1, 0F, "qiGain")));
        float max = maxHealth("Vit");
        // Max health is checked only after a one-second tick following wear.
        run("wear Armor_Iron_Chest", "tick 1");
        assertEquals(max + 10F, maxHealth("Vit"), 0.01F);
        // Empties the armour slot directly, then ticks so the bonus can drop.
        component("Vit", InventoryComponent.Armor.getComponentType()).getInventory().setItemStackForSlot((short) 0, null);
        run("tick 1");
        assertEquals(max, maxHealth("Vit"), 0.01F, "taken off, it no longer counts");

        run("/cultivation meditate", "tick 5", "/cultivation meditate");
        // Baseline qi from five seconds of meditation starting at 0 qi, with the qiGain sword not
        // held.
        float bare = qi("Vit");
        run("/cultivation admin setqi 0", "hold Weapon_Sword_Iron", "/cultivation meditate", "tick 5", "/cultivation meditate");
        // Holding the Spirit-Attuned sword for the same five seconds from 0 qi gives 1.5 times the
        // baseline.
        assertEquals(bare * 1.5F, qi("Vit"), 0.01F);
    }

    @Test
    void aRefinementEndsAbandonedWhenAnotherItemIsHeldAtItsEnd() {
        cultivator("Swa", 1000, "FOUNDATION_ESTABLISHMENT", 300);
        // 300 qi covers tier I (50) and tier II (75); tick 21 completes the certain tier I.
        run("give Weapon_Sword_Iron", "give Ingredient_Bar_Iron", "hold Weapon_Sword_Iron", "/cultivation refine --element fire", "tick 21");
        // Tier II is started on the Fire I sword; a plain bar in hand at the end is not what it refines.
        run("/cultivation refine --element fire", "hold Ingredient_Bar_Iron");
        // The ritual ends with the bar in hand instead of the sword it started on.
        String out = run("tick 31");
        assertTrue(out.contains("[Swa] Your refinement was abandoned; the qi spent is lost."), out);
        assertEquals("1x Ingredient_Bar_Iron", hotbar("Swa", 1).toString());
        // The abandoned ritual leaves the sword at Fire I, even though tier II always fails and
        // demotes.
        assertEquals("Fire-Tempered Weapon_Sword_Iron", hotbar("Swa", 0).getDisplayName().toPlainString());
    }
}
