/*
 * Exercises personal abodes with their qi springs and upkeep, sect halls, formations laid by using
 * items, trapping strikes, holdings markers on the map, and how formations and dwellings scale
 * meditation, all on one server. Each test places its players at its own chunk coordinates, far
 * apart from the other tests', so that their abodes and formations never overlap. The config makes
 * springs fill fast enough that a sleep of a few hundred milliseconds shows a change, and caps
 * seclusion at a fraction of a second worth exactly 100 qi. Results are read from printed
 * messages, the player's CultivationComponent and DwellingManager.
 */
package plugin.siren.society;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Dwelling.DwellingManager;

/** Abodes and their springs, formations laid by item, traps, holdings on the map, and what they do to meditation. */
class FormationAbodeTest extends SocietyTestBase {

    @BeforeAll
    static void start() throws IOException {
        // A spring that fills at a thousand qi a second, so a short pause fills it; seclusion counts at most
        // 2^-17 hours (27.5 ms), worth 100 qi.
        configs("Society/DwellingConfig.json", "{\"Spring-Qi-Per-Hour\": 3600000.0,"
                + " \"Seclusion-Qi-Per-Hour\": 13107200.0, \"Seclusion-Max-Hours\": 7.62939453125E-6}");
        boot();
    }

    private static float qi(String player) {
        // Reads the total qi. meditate relies on this being zero before each of its players
        // starts.
        return component(player, CultivationComponent.getComponentType()).getQi();
    }

    /** Qi the player, new to cultivation, gathers meditating five seconds over a plain vein in the chunk. */
    private static float meditate(String player, int chunkX) {
        run("as " + player);
        stand(chunkX, 0, 0);
        // The first command starts meditation and the second ends it, around five ticks.
        run("/cultivation meditate", "tick 5", "/cultivation meditate");
        return qi(player);
    }

    @Test
    void abodeClaimStatusCollectDepositAbandon() throws InterruptedException {
        String out = run("join Una", "/cultivation abode", "/cultivation abode collect");
        // Before any claim, the status command points to claiming, and collect asks the player to
        // stand in an abode.
        assertTrue(out.contains("[Una] You have no abode. Claim one with /cultivation abode claim."), out);
        assertTrue(out.contains("[Una] Stand inside your abode to do that."), out);

        stand(20, 0, 1);
        out = run("/cultivation abode claim");
        assertTrue(out.contains("[Una] You claimed chunk (20, 0) as your abode."), out);
        assertTrue(out.contains("[Una] default at chunk (20, 0), radius 1"), out);
        assertTrue(out.contains("[Una] Spring: 0/500 qi, +5400000 per hour"), "a rich vein fills it half again as fast: " + out);
        assertTrue(out.contains("[Una] Upkeep paid for 72 more hour(s)."), out);

        // At 5400000 qi an hour the spring gains about 1500 qi a second, so this pause yields
        // around 150, above the 100 the assertion below requires.
        Thread.sleep(100);
        out = run("/cultivation abode drink");
        assertTrue(out.contains("[Una] You drink "), out);
        assertTrue(qi("Una") >= 100.0F, "the spring's qi went to the cultivator: " + qi("Una"));

        out = run("give Cultivation_SpiritStone 4", "hold Cultivation_SpiritStone", "/cultivation abode deposit", "/cultivation abode");
        assertTrue(out.contains(": +4 hour(s) of upkeep."), out);
        // Each of the four stones adds one hour: 72 + 4 = 76.
        assertTrue(out.contains("[Una] Upkeep paid for 76 more hour(s)."), out);

        // The spring refills during the pause, so abandoning forfeits a nonzero amount. The first
        // abandon only warns, and the second, with confirm, carries it out.
        Thread.sleep(100);
        out = run("/cultivation abode abandon", "/cultivation abode abandon --confirm confirm", "/cultivation abode");
        assertTrue(out.contains("[Una] Abandoning your abode loses the "), out);
        assertFalse(out.contains("loses the 0 qi"), "the spring filled since it was drunk: " + out);
        assertTrue(out.contains("[Una] You abandoned your abode."), out);
        assertTrue(out.contains("[Una] You have no abode."), out);
    }

    @Test
    void abodeGroundTributeAndTheSectSpring() throws InterruptedException {
        run("join Val", "give Cultivation_Formation_Warding");
        stand(24, 0, 0);
        run("/cultivation abode claim", at(24, 4), "use CultivationPlaceFormation Cultivation_Formation_Warding", "join Wyn");
        // Chunk 25 lies within Val's abode and warding, so both of Wyn's claims there are refused.
        String out = stand(25, 0, 0) + run("/cultivation abode claim", at(25, 4), "/cultivation abode claim");
        assertTrue(out.contains("[Wyn] Someone else already dwells here."), out);
        assertTrue(out.contains("[Wyn] A warding formation protects this ground."), out);
        stand(28, 0, 0);
        // The second claim, made while Wyn already holds an abode, moves it instead of adding
        // another.
        out = run("/cultivation abode claim", at(29, 0), "/cultivation abode claim");
        assertTrue(out.contains("[Wyn] You claimed chunk (28, 0) as your abode."), out);
        assertTrue(out.contains("[Wyn] Your abode moved to chunk (29, 0)."), out);

        out = run("/cultivation abode deposit", "give Cultivation_Manual_SwordQiSlash", "hold Cultivation_Manual_SwordQiSlash",
                "/cultivation abode deposit", "give Cultivation_DivineCore 12", "hold Cultivation_DivineCore", "/cultivation abode deposit");
        assertTrue(out.contains("[Wyn] Hold the tribute you wish to offer."), out);
        assertTrue(out.contains("[Wyn] That is not accepted as tribute."), out);
        // The 72 hours from the claim plus 264 make the 336 named in the assertion message.
        assertTrue(out.contains(": +264 hour(s) of upkeep."), "banked up to 336 hours: " + out);

        run("join Xia", "/sect create Spring", "join Yan", "as Xia", "/sect invite Yan", "as Yan", "/sect join Spring", "as Xia");
        stand(32, 0, 2);
        // Yan, a member with no abode of their own, is moved into the hall's ground.
        run("/sect building --action hall", "as Yan", at(33, 0));
        Thread.sleep(100);
        // The pause lets the hall's spring gather qi before Yan collects from it.
        out = run("/cultivation abode", "/cultivation abode collect");
        assertTrue(out.contains("[Yan] Sect Hall of Spring"), out);
        assertTrue(out.contains("[Yan] Spring: "), out);
        assertTrue(out.contains("[Yan] You drink "), "a member draws from the hall's spring: " + out);
    }

    @Test
    void formationsPlacedByItemAndListed() {
        // Vic is given three Trapping items and one Qi-Gathering item. The Qi-Gathering item
        // refused at chunk (40, 5) is not used up, so it is laid at (42, 5). The Trapping at (46,
        // 5) is refused for being a fourth formation. The final use fails because the only
        // Qi-Gathering item is gone.
        String out = run("join Vic", "/cultivation formations", "give Cultivation_SpiritStone", "give Cultivation_Formation_Trapping 3",
                "give Cultivation_Formation_QiGathering", "use CultivationPlaceFormation Cultivation_SpiritStone", at(40, 5),
                "use CultivationPlaceFormation Cultivation_Formation_Trapping", "use CultivationPlaceFormation Cultivation_Formation_QiGathering",
                at(42, 5), "use CultivationPlaceFormation Cultivation_Formation_QiGathering",
                at(44, 5), "use CultivationPlaceFormation Cultivation_Formation_Trapping",
                at(46, 5), "use CultivationPlaceFormation Cultivation_Formation_Trapping", "/cultivation formation",
                "use CultivationPlaceFormation Cultivation_Formation_QiGathering");
        assertTrue(out.contains("[Vic] You control no formations."), out);
        assertTrue(out.contains("[Vic] This item lays no known formation."), out);
        assertTrue(out.contains("[Vic] You laid a Trapping Formation at chunk (40, 5)."), out);
        assertTrue(out.contains("[Vic] A formation already stands here."), out);
        assertTrue(out.contains("[Vic] You already control the most formations allowed (3)."), out);
        assertTrue(out.contains("[Vic] Your formations (3)"), out);
        assertTrue(out.contains("[Vic] Qi-Gathering Formation in default at chunk (42, 5), radius 1"), out);
        assertTrue(out.contains("[Vic] Trapping Formation in default at chunk (44, 5), radius 1"), out);
        assertTrue(out.contains("not in Vic's hotbar"), "one item is used per formation laid: " + out);
    }

    @Test
    void trapsStrikeOutsidersButNotSectMates() {
        run("join Wes", "/sect create Thorn", "give Cultivation_Formation_Trapping", at(50, 5),
                "use CultivationPlaceFormation Cultivation_Formation_Trapping", at(50, 9),
                "join Xan", "as Wes", "/sect invite Xan", "as Xan", "/sect join Thorn", at(51, 5), "join Yul", at(49, 4));
        // Yul at chunk (49, 4) is inside the radius-1 square around (50, 5). Xan at (51, 5) is
        // also inside it but belongs to the owner's sect.
        String out = run("tick 3");
        assertTrue(out.contains("[Yul] You are caught in a trapping formation!"), out);
        // 5% of Yul's 100 max health is 5.0.
        assertTrue(out.contains("-> Yul: 5.0 Environment (health 95.0/100.0)"), "5% of max health: " + out);
        assertTrue(out.contains("[effect] Yul: Slow for 4.0s"), out);
        assertFalse(out.contains("[Xan] You are caught"), "a sect-mate of the owner passes: " + out);
        // Chunk 52 lies outside the 49 to 51 span of a radius-1 square centred on 50.
        assertFalse(run(at(52, 5), "tick 3").contains("[Yul] You are caught"), "outside its square nothing strikes");
    }

    @Test
    void holdingsShowOnTheMap() {
        run("join Zoe", "/sect create Grove", "give Cultivation_Formation_Warding", at(60, 5),
                "use CultivationPlaceFormation Cultivation_Formation_Warding", "/cultivation abode claim",
                "join Abi", "as Zoe", "/sect invite Abi", "as Abi", "/sect join Grove", at(60, 8));
        String out = run("as Zoe", "map", "as Abi", "map");
        // 968 = 60 x 16 + 8 and 88 = 5 x 16 + 8, the middle of chunk (60, 5) in 16-block chunks.
        assertTrue(out.contains("marker cultivation_holdings_abode_default_60_5 UserF.png at (968, 0, 88) \"Your Abode\""), out);
        assertTrue(out.contains("marker cultivation_holdings_formation_default_60_5 UserE.png at (968, 0, 88) \"Your Warding Formation\" tint #8FA8FF"), out);
        assertTrue(out.contains("\"Sect Warding Formation\""), "a sect-mate sees the sect's formation: " + out);
        // Splitting yields one more piece than there are matches, so 1 means only Zoe's map
        // carries the abode marker.
        assertEquals(1, out.split("cultivation_holdings_abode").length - 1, "only the owner sees the abode: " + out);
    }

    @Test
    void formationsAndDwellingsScaleMeditation() {
        run("join Ben", "join Dan", "join Eda");
        // A plain reading at chunk 70, away from every formation and abode below, serves as the
        // baseline.
        float plain = meditate("Ben", 70);
        assertTrue(plain > 0.0F);

        run("join Cat", "give Cultivation_Formation_QiGathering", "give Cultivation_Formation_Warding", at(73, 0),
                "use CultivationPlaceFormation Cultivation_Formation_QiGathering", at(80, 0),
                "use CultivationPlaceFormation Cultivation_Formation_Warding", "/cultivation abode claim");
        assertEquals(plain * 1.5F, meditate("Cat", 73), 0.01F, "Qi-Gathering for its controller");
        // Chunk 74 lies inside the Qi-Gathering square around 73, yet Dan gains no boost from it.
        assertEquals(plain, meditate("Dan", 74), 0.01F, "Qi-Gathering is the controllers' alone");
        // The warding and the abode each halve an outsider's gain: 0.5 x 0.5 = 0.25.
        assertEquals(plain * 0.5F * 0.5F, meditate("Eda", 81), 0.01F, "an outsider in Cat's warding and abode");

        run("join Fin");
        stand(76, 0, 0);
        // Fin's abode at chunk 76 lies outside the reach of Cat's formations, so only the 1.25
        // bonus for being in one's own abode applies.
        run("/cultivation abode claim", "/cultivation meditate", "tick 5", "/cultivation meditate");
        assertEquals(plain * 1.25F, qi("Fin"), 0.01F, "in one's own abode");
    }

    @Test
    void disbandedSectLosesItsFormations() {
        run("join Gia", "/sect create Gale", "give Cultivation_Formation_Warding", at(90, 0),
                "use CultivationPlaceFormation Cultivation_Formation_Warding", "/sect disband --confirm confirm");
        String out = run("join Hob", "/sect create Gale", "/cultivation formations", at(91, 0), "/cultivation abode claim",
                "as Gia", "/cultivation formations");
        assertTrue(out.contains("[Hob] You control no formations."), "a new sect of the old name inherits nothing: " + out);
        // Chunk 91 falls within the radius-2 warding around chunk 90, so Hob's claim is refused.
        assertTrue(out.contains("[Hob] A warding formation protects this ground."), out);
        assertTrue(out.contains("[Gia] Warding Formation in default at chunk (90, 0), radius 2"), "the owner keeps it: " + out);
    }

    @Test
    void leavingInSeclusionInTheAbodeDrawsOnItsSpringOnReturn() throws InterruptedException {
        run("join Sol");
        stand(100, 0, 0);
        run("/cultivation abode claim", "/cultivation meditate", "leave");
        // Half a second is far beyond the 27.5 ms of seclusion that count, and also long enough to
        // fill the spring to its 500 cap.
        Thread.sleep(500);
        String out = run("join Sol");
        assertTrue(out.contains("of seclusion in your abode with 100 qi."), "the most hours counted: " + out);
        assertEquals(100.0F, qi("Sol"), 0.01F);
        // The 100 qi gained came out of the spring: 500 - 100 = 400.
        assertEquals(400.0F, DwellingManager.getPersonal(server.player("Sol").getUuid()).getSpringQi(), 0.01F,
                "taken from the full spring");
    }
}
