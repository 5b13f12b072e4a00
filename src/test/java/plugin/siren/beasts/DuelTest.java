/*
 * Checks duels fought for a qi wager on a world whose PvP is off, and that partnering asks for the
 * Marriage mod when it is not loaded. Each duellist joins as an operator with a set amount of qi,
 * and tests switch the acting player with "as". A duel runs from challenge to accept, and ends by
 * defeat, by yielding or by a duellist leaving. DuelManager.getDuel is checked to return null once
 * a duel is over.
 */
package plugin.siren.beasts;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.PluginTestBase;
import plugin.siren.Utils.Duel.DuelManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Duels with a qi wager on a world whose PvP is off; partnered cultivation without the Marriage mod. */
class DuelTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        boot();
    }

    /** Joins a player with that much qi, set by an elder. */
    private static void enter(String name, int qi) {
        // Operator rights are needed for the admin setqi command that follows.
        run("join " + name, "op " + name, "/cultivation admin setqi " + qi);
    }

    private static float qi(String name) {
        return component(name, CultivationComponent.getComponentType()).getQi();
    }

    @Test
    void aDuelWithAWagerEndsInDefeat() {
        enter("Ann", 200);
        enter("Ben", 50);
        String out = run("as Ann", "/cultivation duel challenge Ben 80");
        assertTrue(out.contains("[Ann] You challenged Ben to a duel for 80 qi."), out);
        assertTrue(out.contains("[Ben] Ann challenges you to a duel for 80 qi."), out);
        out = run("as Ben", "/cultivation duel accept Ann");
        assertTrue(out.contains("[Ann] The duel with Ben begins! Wager: 80 qi."), out);

        // Ann is raised to Qi Condensation and picks the Fire Dao through the Dao page's click, so
        // her next hit carries both bonuses.
        run("as Ann", "/cultivation admin setrealm qi_condensation", "/cultivation dao", "click {\"Element\":\"FIRE\"}");
        out = run("hit Ben 30");
        assertTrue(out.contains("Ann -> Ben: 35.9"), "a duel lets blows through where PvP is off, realm and Dao bonus too: " + out);
        out = run("hit Ben 500");
        assertTrue(out.contains("[Ben] Ann has defeated you in the duel."), out);
        assertTrue(out.contains("[Ann] You have defeated Ben in the duel!"), out);
        // The finishing blow of 500 leaves the loser at 1 health instead of killing them.
        assertTrue(out.contains("health 1.0/"), "the loser is left standing: " + out);
        // The winner takes only what the loser holds.
        assertTrue(out.contains("[Ben] You lost 50 qi in the duel.") && out.contains("[Ann] You won 50 qi in the duel."), out);
        // Ben held only 50 qi, so the 80 wager is capped: Ann ends at 200 + 50 = 250 and Ben at 0.
        assertEquals(250f, qi("Ann"), 0.01f);
        assertEquals(0f, qi("Ben"), 0.01f);
        assertNull(DuelManager.getDuel(server.player("Ann").getUuid()));
        // Once the duel is over, the same pair is back under the world's PvP rule.
        assertTrue(run("hit Ben 5").contains("Ann -> Ben: cancelled"), "after the duel PvP is off again");
    }

    @Test
    void declineThenYield() {
        enter("Cy", 100);
        enter("Di", 100);
        run("as Cy", "/cultivation duel challenge Di 20");
        String out = run("as Di", "/cultivation duel decline Cy");
        assertTrue(out.contains("[Di] You declined Cy's challenge.") && out.contains("[Cy] Di declined your challenge."), out);
        // Declining removes the challenge, so a later accept finds none.
        assertTrue(run("/cultivation duel accept Cy").contains("[Di] That player has not challenged you."));

        run("as Cy", "/cultivation duel challenge Di 20", "as Di", "/cultivation duel accept Cy");
        out = run("/cultivation duel yield");
        assertTrue(out.contains("[Di] You yield the duel.") && out.contains("[Cy] Di yields the duel. Victory is yours."), out);
        // Yielding loses the 20 wager: Cy ends at 100 + 20 and Di at 100 - 20.
        assertEquals(120f, qi("Cy"), 0.01f);
        assertEquals(80f, qi("Di"), 0.01f);
        assertTrue(run("/cultivation duel yield").contains("[Di] You are not in a duel."));
    }

    @Test
    void duelRefusals() {
        enter("Eli", 100);
        enter("Flo", 100);
        enter("Gil", 100);
        run("as Eli");
        assertTrue(run("/cultivation duel").contains("Use /cultivation duel challenge, accept, decline or yield."));
        assertTrue(run("/cultivation duel challenge").contains("Wrong number of arguments."));
        assertTrue(run("/cultivation duel challenge Eli 10").contains("You cannot duel yourself."));
        String zed = run("/cultivation duel challenge Zed 10");
        assertTrue(zed.contains("'Zed' is not a valid player"), zed);
        // The wager must be zero or more and no higher than the limit, which 5000 exceeds against
        // 100 qi held.
        assertTrue(run("/cultivation duel challenge Flo -5").contains("The wager must be zero or more."));
        assertTrue(run("/cultivation duel challenge Flo 5000").contains("The wager is higher than"));
        assertTrue(run("/cultivation duel accept Flo").contains("That player has not challenged you."));

        // The challenge is made without a wager amount, and Flo is still the actor after
        // accepting.
        run("/cultivation duel challenge Flo", "as Flo", "/cultivation duel accept Eli");
        assertTrue(run("/cultivation duel challenge Gil").contains("[Flo] You are already in a duel."));
        // Gil is told the target is busy, while the previous line shows that a busy challenger is
        // refused too.
        assertTrue(run("as Gil", "/cultivation duel challenge Flo").contains("[Gil] That player is already in a duel."));
        // Gil is outside the duel, so a hit on Flo is still cancelled.
        assertTrue(run("hit Flo 10").contains("Gil -> Flo: cancelled"), "only the two duellists may fight");

        // A duellist who leaves calls the duel off.
        String out = run("as Eli", "leave");
        assertTrue(out.contains("[Flo] The duel was called off."), out);
        // Leaving removes the duel for the remaining duellist as well.
        assertNull(DuelManager.getDuel(server.player("Flo").getUuid()));
    }

    @Test
    void partnerNeedsTheMarriageMod() {
        run("join Hal");
        // Without the marriage boot flag, the partner command is refused before any partner
        // lookup.
        assertTrue(run("/cultivation partner").contains("[Hal] Partnered cultivation needs the Marriage mod."));
    }
}
