/*
 * Checks hall sieges through console lines. A sect leader declares on another sect's hall,
 * attackers stand in its chunk across ticks, and the hall passes to them once held for the
 * configured time with no defender there. The founder helper walks each defender away to chunk row
 * 9, so a hall is uncontested unless a test puts someone there. Hold time runs in real time, so
 * the tests sleep before ticking.
 */
package plugin.siren.society;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.API.WarEvents;
import plugin.siren.Utils.Sect.SectManager;

/** Sieges: declared on a hall, won by the attackers' presence over time, held by defenders or lost when time runs out. */
class SiegeTest extends SocietyTestBase {

    @BeforeAll
    static void start() throws IOException {
        // A 0.2 second hold is enough to win; the status lines print it as 0s, and the 300 ms
        // sleeps exceed it.
        configs("Society/WarConfig.json", "{\"War-Required-Hold-Seconds\": 0.2}");
        boot();
    }

    /** Founds a sect for a new player with its hall on the chunk, then walks them away to another chunk. */
    private static void founder(String player, String sect, int hallX, int hallZ, int awayX) {
        run("join " + player, "/sect create " + sect);
        // A dragon vein, giving the +25% qi that the winners take over in
        // siegeWonByHoldingTheHall.
        stand(hallX, hallZ, 2);
        // Walking away to row 9 leaves no defender in the hall chunk.
        run("/sect building --action hall", at(awayX, 9));
    }

    @Test
    void siegeWonByHoldingTheHall() throws InterruptedException {
        founder("Ada", "Jade", 2, 0, 0);
        // Ember declares on Jade; both leaders are told, and the status shows no time held yet.
        String out = run("join Bo", "/sect create Ember", "/sect war --sect Jade", "/sect war");
        assertTrue(out.contains("[Bo] Your sect lays siege to the hall of Jade!"), out);
        assertTrue(out.contains("[Ada] Ember lays siege to your sect hall! Defend it!"), out);
        assertTrue(out.contains("[Bo] Besieging Jade: held 0/0s"), out);

        // Jade moves its hall: the siege follows it, and the old chunk is held for nothing
        run("as Ada");
        // Ada moves Jade's hall to a dragon vein at (4, 0) and walks off; Bo then waits past the
        // hold time on the old chunk (2, 0), yet the tick reports no capture.
        stand(4, 0, 2);
        run("/sect building --action hall", at(0, 9), "as Bo", at(2, 0));
        Thread.sleep(300);
        assertFalse(run("tick 2").contains("has taken"));

        // On the new hall chunk the same wait and tick complete the capture. The hall goes to
        // Ember at (4, 0) with its dragon bonus, Jade is left with none, and its war is over.
        run(at(4, 0));
        Thread.sleep(300);
        out = run("tick 2", "/sect info", "as Ada", "/sect info", "/sect war");
        assertTrue(out.contains("[Bo] Your sect has taken the hall of Jade!"), out);
        assertTrue(out.contains("[Ada] Ember has taken your sect hall."), out);
        assertTrue(out.contains("[Bo] Hall: default at chunk (4, 0), +25% qi"), out);
        assertTrue(out.contains("[Ada] Hall: none yet"), out);
        assertTrue(out.contains("[Ada] Your sect is not at war."), out);
        assertTrue(out.contains("23h 59m"), "Jade cannot be besieged again for a day: " + out);

        out = run("as Bo", "/cultivation abode");
        assertTrue(out.contains("[Bo] Sect Hall of Ember"), "the hall's spring went with it: " + out);
    }

    @Test
    void contestedSiegeLapsesAndTheHallHolds() throws InterruptedException {
        // The listener stays registered for the rest of the class but only changes declarations by
        // Ash, shortening its siege window to 800 ms.
        WarEvents.onPreWarDeclare(event -> {
            if (event.attacker().getName().equals("Ash")) event.setWindowMillis(800L);
        });
        run("join Cy", "/sect create Moss");
        // Cy stays on the hall chunk after claiming it, so Di's arrival makes the hall contested.
        stand(3, 1, 2);
        run("/sect building --action hall");
        String out = run("join Di", "/sect create Ash", "/sect war --sect Moss", at(3, 1), "tick 2", "/sect war");
        assertTrue(out.contains("[Di] The hall is contested!"), out);
        assertTrue(out.contains("[Di] Besieging Moss: held 0/0s"), "no hold while a defender stands there: " + out);

        // 850 ms passes the 800 ms window with the hall still contested, so the siege fails at the
        // next tick; Di's new declaration on Moss is then refused.
        Thread.sleep(850);
        out = run("tick 2", "/sect war --sect Moss");
        assertTrue(out.contains("[Di] The siege of Moss has failed."), out);
        assertTrue(out.contains("[Cy] Your sect held its hall against Ash!"), out);
        assertTrue(SectManager.getByName("Moss").hasHall());
        assertFalse(out.contains("[Di] Your sect lays siege"), "the defender rests after a siege: " + out);
    }

    @Test
    void declarationRefusalsAndRestart() {
        // Refusals in order: Eli has no sect and Reed has no hall. oak names Gil's own Oak
        // regardless of case, and Nope does not exist. Eli, by then a plain member of Reed, cannot
        // declare.
        String out = run("join Eli", "/sect war --sect Jade", "join Fen", "/sect create Reed", "join Gil", "/sect create Oak",
                "/sect war --sect Reed", "/sect war --sect oak", "/sect war --sect Nope", "as Fen", "/sect invite Eli",
                "as Eli", "/sect join Reed", "/sect war --sect Oak");
        assertTrue(out.contains("[Eli] You do not belong to a sect."), out);
        assertTrue(out.contains("[Gil] The sect has no hall yet."), out);
        assertTrue(out.contains("[Gil] Your sect cannot besiege itself."), out);
        assertTrue(out.contains("[Gil] There is no sect with that name."), out);
        assertTrue(out.contains("[Eli] Only the sect leader can do that."), out);

        founder("Hana", "Pine", 7, 1, 7);
        // Hana leaves the server, so Pine has no one online to defend; once she rejoins, Gil's
        // declaration goes through and Fen's Reed cannot besiege the same hall.
        out = run("leave", "as Gil", "/sect war --sect Pine", "join Hana", "as Gil", "/sect war --sect Pine",
                "as Fen", "/sect war --sect Pine");
        assertTrue(out.contains("[Gil] No member of that sect is online to defend."), out);
        assertTrue(out.contains("[Gil] Your sect lays siege to the hall of Pine!"), out);
        assertTrue(out.contains("[Fen] That sect's hall is already under siege."), out);

        // Elm has a hall, but Oak is already besieging Pine, so the declaration is refused.
        founder("Ivo", "Elm", 8, 2, 8);
        out = run("as Gil", "/sect war --sect Elm");
        assertTrue(out.contains("[Gil] Your sect is already besieging another hall."), out);

        restart();
        // Gil must rejoin after the restart before the siege status can be asked.
        out = run("join Gil", "/sect war");
        assertTrue(out.contains("[Gil] Besieging Pine: held 0/0s"), "the siege survives a restart: " + out);

        // a disbanded sect's siege ends with it: a new Pine inherits none, and Oak may besiege another hall
        out = run("join Ivo", "join Hana", "/sect disband --confirm confirm", "/sect create Pine", "/sect war",
                "as Gil", "/sect war --sect Elm");
        assertTrue(out.contains("[Gil] The siege of Pine has failed."), out);
        assertTrue(out.contains("[Hana] Your sect is not at war."), out);
        assertTrue(out.contains("[Gil] Your sect lays siege to the hall of Elm!"), out);
    }
}
