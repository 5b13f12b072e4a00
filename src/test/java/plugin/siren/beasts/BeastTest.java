/*
 * Exercises the spirit-beast features end to end by running scripted command lines and asserting
 * on the printed text, on each owner's SpiritBeastComponent and on hotbar counts. The one-time
 * setup replaces the beast catalogue with four species whose odds make taming and hatching
 * outcomes fixed. It also pins evolution success at 100% and registers a pre-evolve listener that
 * zeroes the chance for the player Fenn alone. Most tests join their own player at a distinct x so
 * that spawned creatures and summoned beasts stay apart. The meditation test restores the static
 * config it changes in a finally block, so later tests see the setup values.
 */
package plugin.siren.beasts;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.PluginTestBase;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Taming, hatching, keeping, arts, evolution and combat of a partner beast. */
class BeastTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        boot();
        // The catalogue as the setup loads it, with certain odds: a Wolf (Power 2) always answers a
        // talisman, a Fox never does, every egg is a Fox, a Bear wants Qi Condensation.
        BeastRegistry.loadFromConfig(new BeastSpecies[]{
                new BeastSpecies("Fox", "", BeastKind.GATHERER, DaoElement.FIRE, 1e-9f, 0, 0.9f, 1f)
                        .withArts("ember_maw", "spirit_siphon").evolvesTo("Cultivation_Flame_Fox", 1),
                new BeastSpecies("Cultivation_Flame_Fox", "", BeastKind.GATHERER, DaoElement.FIRE, 0f, 1, 1.3f, 0f),
                new BeastSpecies("Wolf_Black", "", BeastKind.GUARDIAN, DaoElement.METAL, 1f, 0, 2f, 0f)
                        .withArts("rending_claw", "stone_hide"),
                new BeastSpecies("Bear_Grizzly", "", BeastKind.GUARDIAN, DaoElement.EARTH, 1f, 1, 1.3f, 0f)});
        // With a base chance of 1, an evolution succeeds unless a listener lowers it, which makes
        // Eve's "(100% chance)" message and her evolution certain.
        Cultivation.getBeastConfig().get().setEvolutionBaseSuccessChance(1f);
        // A listener of the public API may turn an evolution's odds; here it dooms Fenn's.
        BeastEvents.onPreBeastEvolve(e -> {
            // The username match confines the doomed odds to evolveRefusalsAndFailure, and Eve
            // keeps the 1.0 base.
            if (e.player().getUsername().equals("Fenn")) e.setSuccessChance(0f);
        });
    }

    /** Joins a player far from everyone else, so their beasts and targets stay their own. */
    private static String enter(String name, int x) {
        // Only x varies between players, while y stays 65 and z stays 0; the returned text is the
        // output of both lines.
        return run("join " + name, "move " + x + " 65 0");
    }

    private static String tameWolf() {
        // Exactly one talisman is given and the Wolf's catalogue odds are 1, so a caller can count
        // on a bonded, summoned wolf and an empty talisman count afterwards.
        return run("spawn Wolf_Black", "give Cultivation_TamingTalisman 1",
                "use CultivationTameBeast Cultivation_TamingTalisman");
    }

    /** Tames a Wolf at x, then steps back so a Cow stands right beside the summoned wolf (no time passes). */
    private static void wolfBesideCow(String name, int x) {
        enter(name, x);
        tameWolf();
        // The cow spawns at the owner's new spot, 4.5 blocks along z from where the wolf was
        // tamed; the duel and combat tests place a second player at z 1.5, between the two.
        run("move " + x + " 65 4.5", "spawn Cow");
    }

    private static SpiritBeastComponent beast(String name) {
        // Tests call this again after each command instead of holding on to a component from
        // before it.
        return component(name, SpiritBeastComponent.getComponentType());
    }

    private static int count(String name, String itemId) {
        // Only hotbar slots are scanned, so items held anywhere else are not counted.
        ItemContainer hotbar = component(name, InventoryComponent.Hotbar.getComponentType()).getInventory();
        int n = 0;
        for (short s = 0; s < hotbar.getCapacity(); s++) {
            ItemStack stack = hotbar.getItemStack(s);
            // Quantities from every matching stack are added, so stacks of 3 and 2 of the same
            // item give 5; null and empty slots are skipped.
            if (stack != null && !stack.isEmpty() && stack.getItemId().equals(itemId)) n += stack.getQuantity();
        }
        return n;
    }

    @Test
    void tameAWildBeast() {
        enter("Tara", 100);
        // The talisman is used up on success as well, which the zero count below confirms.
        String out = tameWolf();
        assertTrue(out.contains("[Tara] Black Wolf is bonded to you!"), out);
        assertEquals("Wolf_Black", beast("Tara").getSpeciesRoleId());
        assertTrue(beast("Tara").isSummoned(), "the tamed beast follows its owner");
        assertEquals(0, count("Tara", "Cultivation_TamingTalisman"));
    }

    @Test
    void hatchAnEgg() {
        enter("Hana", 140);
        // Two eggs are given so that one is left over to test the refusal; the catalogue makes
        // every egg a Fox.
        String out = run("give Cultivation_BeastEgg 2", "use CultivationHatchBeastEgg Cultivation_BeastEgg");
        assertTrue(out.contains("[Hana] The egg cracks open: Fox is bonded to you!"), out);
        assertEquals("Fox", beast("Hana").getSpeciesRoleId());
        assertTrue(beast("Hana").isSummoned());
        out = run("use CultivationHatchBeastEgg Cultivation_BeastEgg");
        assertTrue(out.contains("You are already bonded to Fox."), out);
        // Two given, one hatched and none spent on the refusal leave 1.
        assertEquals(1, count("Hana", "Cultivation_BeastEgg"), "a second egg is kept while a beast is bonded");
    }

    @Test
    void feedDismissAndCallBack() {
        enter("Fay", 180);
        tameWolf();
        // Two cores give 100 experience together, which lifts the wolf from level 0 to global
        // level 1, shown as Body Refinement Middle Stage.
        String out = run("give Cultivation_SpiritCore 2", "hold Cultivation_SpiritCore", "/cultivation beast feed");
        assertTrue(out.contains("You fed Black Wolf 2 item(s): +100 experience."), out);
        assertTrue(out.contains("Black Wolf has grown to Body Refinement, Middle Stage."), out);
        assertEquals(1, beast("Fay").getGlobalLevel());
        assertEquals(0, count("Fay", "Cultivation_SpiritCore"));

        // Dismissing only unsummons the wolf; the bare "/cultivation beast" command calls the same
        // bonded beast back.
        out = run("/cultivation beast dismiss");
        assertTrue(out.contains("Black Wolf returns to rest."), out);
        assertFalse(beast("Fay").isSummoned());
        out = run("/cultivation beast");
        assertTrue(out.contains("Black Wolf answers your call."), out);
        assertTrue(beast("Fay").isSummoned());
    }

    @Test
    void beastArtsCommandedAndAutonomous() {
        wolfBesideCow("Cato", 220);
        // Pax stands on the cow's spot as a would-be second target; "as Cato" makes Cato the actor
        // of the next commands again.
        run("join Pax", "move 220 65 4.5", "as Cato");
        String out = run("/cultivation beast art");
        assertTrue(out.contains("Arts of Black Wolf:") && out.contains("Rending Claw (rending_claw) - ready"), out);
        out = run("/cultivation beast art --name rending_claw");
        // The hit log reads attacker#index -> target#index, and \d+ accepts any entity index.
        assertTrue(out.matches("(?s).*Wolf_Black#\\d+ -> Cow#\\d+.*"), out);
        // The message counts 1 foe even though Pax is in reach, because the blow on Pax is
        // cancelled while PvP is off.
        assertTrue(out.contains("Black Wolf's Rending Claw tears into 1 foe(s)."), "Pax's hit is cancelled, no PvP: " + out);

        wolfBesideCow("Aldo", 260);
        out = run("tick 3");
        // The attacker label is built from the beast's own entity index, so only Aldo's wolf can
        // match, not Cato's.
        String wolf = "Wolf_Black#" + beast("Aldo").getBeastRef().getIndex();
        // No command is issued during the three ticks, so the strike must come from the summoned
        // beast acting on its own.
        assertTrue(out.contains(wolf + " -> Cow#"), "a summoned beast strikes on its own: " + out);
    }

    @Test
    void evolveToTheEnd() {
        enter("Eve", 300);
        // Eve is raised to Foundation Establishment because a beast grows no further than its
        // owner's realm, and given 500 qi to cover the 100 qi cost of evolving.
        run("op Eve", "give Cultivation_BeastEgg 1", "use CultivationHatchBeastEgg Cultivation_BeastEgg",
                "/cultivation admin setrealm foundation_establishment", "/cultivation admin setqi 500",
                "give Cultivation_DivineCore 1", "hold Cultivation_DivineCore", "/cultivation beast feed");
        // One divine core is enough to take the Fox past Body Refinement Peak.
        assertEquals(1, beast("Eve").getRealm().ordinal(), "1000 xp lifts the beast to Qi Condensation");

        String out = run("/cultivation beast evolve");
        // The 100% comes from the base chance set in start, which the listener leaves alone for
        // any owner but Fenn.
        assertTrue(out.contains("Fox begins to evolve into a Flame Fox") && out.contains("(100% chance)"), out);
        // 31 ticks let the ritual run to its end; Fenn's failing ritual is given the same 31
        // ticks.
        out = run("tick 31");
        assertTrue(out.contains("Fox has evolved into a Flame Fox!"), out);
        assertEquals("Cultivation_Flame_Fox", beast("Eve").getSpeciesRoleId());
        assertEquals(1, beast("Eve").getEvolutions());
        // The origin keeps the hatched species, while speciesRoleId now holds the evolved one.
        assertEquals("Fox", beast("Eve").getOriginRoleId());
        assertTrue(out.contains("spawned Cultivation_Flame_Fox#"), "the summoned body takes the new form: " + out);
        out = run("/cultivation beast evolve");
        // The Flame Fox has no evolvesTo entry in the catalogue, so a second evolve is refused.
        assertTrue(out.contains("Flame Fox has reached its final form."), out);
    }

    @Test
    void beastCombat() {
        wolfBesideCow("Kai", 340);
        // Lou stands 3 blocks short of the cow, inside the claw's reach, and "as Kai" hands the
        // next command back to Kai.
        run("join Lou", "move 340 65 1.5", "as Kai");
        String out = run("/cultivation beast art --name rending_claw");
        // Power 2 doubles the claw's 4 base damage on a creature.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-> Cow#\\d+: ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        // A lower bound is checked, so any further multipliers on top of 4 x 2 still pass.
        assertTrue(Float.parseFloat(m.group(1)) >= 8f, out);
        assertTrue(out.contains("-> Lou: cancelled"), "no beast blows on players where PvP is off: " + out);
        // The owner stands in reach too, but never appears as a target.
        assertFalse(out.contains("-> Kai"), "never on its owner: " + out);
    }

    @Test
    void aBeastFightsInItsOwnersDuel() {
        wolfBesideCow("Mo", 580);
        // "hit Pia 95" weakens Pia after the duel begins, so the claw's blow can end it.
        run("join Pia", "move 580 65 1.5", "as Mo", "/cultivation duel challenge Pia", "as Pia",
                "/cultivation duel accept Mo", "as Mo", "hit Pia 95");
        String out = run("/cultivation beast art --name rending_claw");
        // Inside an accepted duel, the beast's blow on the opponent goes through even though PvP
        // is off.
        assertFalse(out.contains("-> Pia: cancelled"), out);
        assertTrue(out.contains("[Pia] Mo has defeated you in the duel."), "the beast's blow decides it: " + out);
    }

    @Test
    void tameRefusals() {
        enter("Rex", 380);
        run("give Cultivation_TamingTalisman 5");
        String use = "use CultivationTameBeast Cultivation_TamingTalisman";
        // With no creature near, the use is refused before any talisman is spent.
        assertTrue(run(use).contains("There is no beast close enough to tame."));
        assertTrue(run("spawn Cow", use).contains("That creature cannot be tamed."));
        // Each 20-block step along z leaves the last creature behind, so the next use aims at the
        // newly spawned one.
        run("move 380 65 20");
        // The realm check refuses Rex at Body Refinement without spending a talisman.
        assertTrue(run("spawn Bear_Grizzly", use).contains("Taming a Grizzly Bear needs Qi Condensation."));
        run("move 380 65 40");
        String out = run("spawn Fox", use);
        assertTrue(out.contains("The Fox resists, and your talisman crumbles to dust."), out);
        // 5 given minus the one lost on the Fox leaves 4; the no-target, untamable and realm
        // refusals cost nothing.
        assertEquals(4, count("Rex", "Cultivation_TamingTalisman"), "only the failed attempt used a talisman");
        assertFalse(beast("Rex").hasBeast());

        run("move 380 65 60");
        // tameWolf gives its own talisman, so this tame leaves Rex's 4 untouched.
        tameWolf();
        out = run("spawn Fox", use);
        // An existing bond is checked before the creature is tried, so the Fox attempt is refused
        // outright.
        assertTrue(out.contains("You are already bonded to Black Wolf."), out);
    }

    @Test
    void feedRefusals() {
        enter("Gus", 420);
        // The refusals are checked in order: no beast, then empty hands, then inedible food.
        assertTrue(run("/cultivation beast feed").contains("You have no spirit beast."));
        tameWolf();
        assertTrue(run("/cultivation beast feed").contains("Hold something to feed your beast."));
        assertTrue(run("give Cultivation_Dirt 3", "hold Cultivation_Dirt", "/cultivation beast feed").contains("Your beast will not eat that."));
        // A beast grows no further than the peak of its owner's realm: Body Refinement, level 3.
        run("give Cultivation_DivineCore 2", "hold Cultivation_DivineCore", "/cultivation beast feed");
        // Two divine cores give about 2000 experience, if one gives the 1000 seen in
        // evolveToTheEnd, but growth stops at level 3.
        assertEquals(3, beast("Gus").getGlobalLevel());
        String out = run("give Cultivation_SpiritCore 1", "hold Cultivation_SpiritCore", "/cultivation beast feed");
        assertTrue(out.contains("Black Wolf cannot grow beyond your own cultivation."), out);
        // The core is still held after the refusal, so the cap is checked before the food is
        // taken.
        assertEquals(1, count("Gus", "Cultivation_SpiritCore"), "refused before the food is eaten");
    }

    @Test
    void artRefusals() {
        enter("Ivo", 460);
        assertTrue(run("/cultivation beast art").contains("You have no spirit beast."));
        tameWolf();
        assertTrue(run("/cultivation beast art --name fireball").contains("Black Wolf does not know that art."));
        // stone_hide is in the wolf's catalogue list, yet it is refused while the wolf is still at
        // Body Refinement.
        assertTrue(run("/cultivation beast art --name stone_hide").contains("does not know that art"),
                "an art of a higher realm is not yet known");
        run("/cultivation beast art --name rending_claw");
        // One use starts the cooldown; a second use is refused, and the art list shows it as
        // recovering.
        assertTrue(run("/cultivation beast art --name rending_claw").contains("Rending Claw is still recovering ("));
        assertTrue(run("/cultivation beast art").contains("Rending Claw (rending_claw) - recovering ("));
        run("/cultivation beast dismiss");
        // A dismissed beast cannot use arts, even ones that are known.
        assertTrue(run("/cultivation beast art --name rending_claw").contains("Summon your beast first."));
    }

    @Test
    void evolveRefusalsAndFailure() {
        enter("Fenn", 500);
        assertTrue(run("/cultivation beast evolve").contains("You have no spirit beast."));
        run("op Fenn", "give Cultivation_BeastEgg 1", "use CultivationHatchBeastEgg Cultivation_BeastEgg");
        // A freshly hatched Fox at level 0 is below the required realm.
        assertTrue(run("/cultivation beast evolve").contains("Fox must grow to Qi Condensation before it can evolve."));
        run("/cultivation admin setrealm foundation_establishment", "give Cultivation_DivineCore 1",
                "hold Cultivation_DivineCore", "/cultivation beast feed");
        String out = run("/cultivation beast evolve");
        // The feed lifts the Fox to Qi Condensation, but Fenn's qi was never set, so the 100 qi
        // cost is refused.
        assertTrue(out.contains("Evolving your beast costs 100 qi."), out);
        // 150 qi covers the 100 qi cost.
        run("/cultivation admin setqi 150");
        assertTrue(run("/cultivation beast evolve").contains("Fox begins to evolve"));
        // A second evolve while the ritual runs is refused.
        assertTrue(run("/cultivation beast evolve").contains("You are already in the middle of a ritual."));
        // The ritual fails (odds set to nothing) and the beast drops from Qi Condensation Early to Body Refinement Peak.
        out = run("tick 31");
        assertTrue(out.contains("Fox failed to evolve and fell back to Body Refinement, Peak Stage."), out);
        assertEquals("Fox", beast("Fenn").getSpeciesRoleId());
        // The failure drops the beast one level: from Qi Condensation Early (level 4, as the
        // placeholder test shows) to level 3.
        assertEquals(3, beast("Fenn").getGlobalLevel());
    }

    @Test
    void aFallenBeastIsCalledBack() {
        enter("Nia", 540);
        tameWolf();
        // A single tick after the hit lets the fall be processed and reported.
        String out = run("hit Wolf_Black 500", "tick 1");
        assertTrue(out.contains("Black Wolf has fallen and must recover."), out);
        assertFalse(beast("Nia").isSummoned());
        assertTrue(beast("Nia").hasBeast(), "the bond outlives the body");
        assertTrue(run("/cultivation beast").contains("Black Wolf answers your call."));
        // Calling the beast again while it is summoned is refused with the "already at your side"
        // message.
        assertTrue(run("/cultivation beast").contains("Black Wolf is already at your side."));
    }

    @Test
    void aMeditatingOwnerSharesQiWithTheBeast() {
        enter("Mia", 500);
        run("give Cultivation_BeastEgg 1", "use CultivationHatchBeastEgg Cultivation_BeastEgg");
        // Half of the qi gathered goes to the beast, and with the share taken from the owner it
        // comes out of Mia's own gain.
        Cultivation.getBeastConfig().get().setMeditationQiSharePercent(50f);
        Cultivation.getBeastConfig().get().setMeditationShareTakenFromOwner(true);
        try {
            run("/cultivation meditate", "tick 5", "/cultivation meditate");
        } finally {
            // These restore the values the other tests expect.
            Cultivation.getBeastConfig().get().setMeditationQiSharePercent(10f);
            Cultivation.getBeastConfig().get().setMeditationShareTakenFromOwner(false);
        }
        float kept = component("Mia", CultivationComponent.getComponentType()).getQi();
        assertTrue(kept > 0f);
        // Equal qi and xp within 0.01 confirm the 50/50 split, given that Mia and the Fox both
        // started from zero.
        assertEquals(kept, beast("Mia").getXp(), 0.01f, "half of the qi gathered grew the beast, half stayed");

        // the Fox is a Gatherer: summoned, it raises its owner's qi per second by Gatherer-Qi-Multiplier (1.2)
        float summoned = qiPerSecond(run("/cultivation meditate", "tick 2", "/cultivation meditate"));
        float dismissed = qiPerSecond(run("/cultivation beast dismiss", "/cultivation meditate", "tick 2",
                "/cultivation meditate"));
        // Each run meditates for 2 ticks; a 1.2 ratio means, for example, 6.6 qi/s summoned
        // against 5.5 qi/s dismissed, within a tolerance of 0.03.
        assertEquals(1.2f, summoned / dismissed, 0.03f);
    }

    /** The qi per second the HUD showed in the lines. */
    private static float qiPerSecond(String out) {
        // Only the first HUD update in the output is used; output without one fails the assertion
        // rather than returning a default.
        Matcher m = Pattern.compile("#QiFlowLabel.TextSpans = \\+([0-9.]+) qi/s").matcher(out);
        assertTrue(m.find(), out);
        return Float.parseFloat(m.group(1));
    }
}
