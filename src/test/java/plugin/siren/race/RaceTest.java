/*
 * Covers race choice through the race page, the admin race commands and the race a test profile
 * sets, all on one PvP server where Elder is an operator for the admin commands. Tests raise a
 * player's realm with the admin setrealm command before choosing a gated race, then read the
 * printed messages and the player's RaceComponent. The hit damage is parsed to show that a race's
 * damage bonus takes effect at once.
 */
package plugin.siren.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;

/** Job 10: choosing or changing a race — the race page, the admin commands and the test profile's race. */
class RaceTest extends AreaTestBase {

    @BeforeAll
    static void start() {
        // The admin race change keeps the realm gate, so its refusal can be seen.
        writeConfig("Cultivation/RaceSystemConfig.json", "{\"Race-Admin-Bypasses-Realm-Gate\": false}");
        // PvP is on so that "hit" between players prints the damage line that damageDealt parses.
        boot("--pvp");
        run("join Elder", "op Elder");
    }

    private static RaceComponent race(String player) {
        return component(player, RaceComponent.getComponentType());
    }

    @Test
    void racePageChoosesARaceOnceItsRealmIsReached() {
        // Qi condensation is the realm that makes Demon selectable, and the test ends as Ann so
        // the clicks below come from her.
        run("join Ann", "join Dummy", "as Elder", "/cultivation admin setrealm --player Ann qi_condensation", "as Ann");
        // A baseline hit taken while Ann is still Human, to compare against the Demon's hit
        // afterwards.
        float humanHit = damageDealt(run("hit Dummy 10"));
        String page = run("/cultivation race");
        assertTrue(page.contains("#StatusLabel.TextSpans = You are a Human (1 choice(s) left)"), page);
        assertTrue(page.contains("#RaceList[1] #SelectButton.Text = Choose"), page);

        String out = run("click {\"Action\":\"select\",\"Race\":\"Demon\"}");
        assertTrue(out.contains("[Ann] notification (Default): You are now a Demon"), out);
        assertTrue(out.contains("[Ann] You are now a Demon."), out);
        assertTrue(out.contains("#StatusLabel.TextSpans = You are a Demon (no choices left)"), out);
        assertEquals(PlayerRace.DEMON, race("Ann").getRace());
        // Ann's single choice was spent on Demon, leaving zero.
        assertEquals(0, race("Ann").getRaceChangesAvailable());

        // The race's damage bonus is in force at once: +15% for a Demon.
        assertEquals(humanHit * 1.15f, damageDealt(run("hit Dummy 10")), 0.06f);
    }

    /** The amount of the one hit printed by {@code hit}, e.g. "[damage] A -> B: 11.5 Physical (...)". */
    private static float damageDealt(String out) {
        // \w+ matches the target's name only if it is made of word characters, and the group
        // captures digits and dots up to " Physical".
        Matcher m = Pattern.compile("-> \\w+: ([0-9.]+) Physical").matcher(out);
        // A missing damage line fails the test with the whole output as its message, rather than
        // throwing an exception in group().
        assertTrue(m.find(), out);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void refusalsOnTheRacePage() {
        run("join Ben", "as Ben", "/cultivation race");
        // Ben is still in the starting realm, below what Deity needs.
        assertTrue(run("click {\"Action\":\"select\",\"Race\":\"Deity\"}")
                .contains("[Ben] You have not reached the realm that race needs."));
        assertTrue(run("click {\"Action\":\"select\",\"Race\":\"Human\"}")
                .contains("[Ben] You already are of that race."));

        // Foundation establishment is reached, so the same Deity click now succeeds and uses Ben's
        // one choice.
        run("as Elder", "/cultivation admin setrealm --player Ben foundation_establishment", "as Ben");
        run("click {\"Action\":\"select\",\"Race\":\"Deity\"}");
        assertEquals(PlayerRace.DEITY, race("Ben").getRace());
        // The one free change is spent: going back needs a granted choice.
        assertTrue(run("click {\"Action\":\"select\",\"Race\":\"Human\"}")
                .contains("[Ben] You have no race choices left."));
        // The refused click leaves the race untouched.
        assertEquals(PlayerRace.DEITY, race("Ben").getRace());
    }

    @Test
    void adminSetsRaceAndGrantsChoices() {
        run("join Cal", "as Elder", "/cultivation admin setrealm --player Cal qi_condensation");
        String out = run("/cultivation admin setrace --player Cal Demon");
        assertTrue(out.contains("[Cal] An elder has made you a Demon."), out);
        assertTrue(out.contains("[Elder] Set Cal's race to Demon."), out);
        assertEquals(PlayerRace.DEMON, race("Cal").getRace());
        assertEquals(1, race("Cal").getRaceChangesAvailable(), "an admin change uses no choice");

        out = run("/cultivation admin grantracechoice --player Cal --amount 2");
        assertTrue(out.contains("[Cal] An elder has granted you 2 race choice(s)."), out);
        // The 1 choice Cal started with plus the 2 granted gives 3.
        assertEquals(3, race("Cal").getRaceChangesAvailable());
        run("/cultivation admin grantracechoice --player Cal --amount -9");
        // 3 - 9 would be -6. The count is clamped at 0 instead.
        assertEquals(0, race("Cal").getRaceChangesAvailable(), "the count never drops below zero");
    }

    @Test
    void adminRaceChangeRefusals() {
        run("join Dee", "as Elder");
        assertTrue(run("/cultivation admin setrace --player Dee Elf").contains("[Elder] No such race."));
        // Bypass is off: Dee, still in Body Refinement, cannot be made a Deity.
        assertTrue(run("/cultivation admin setrace --player Dee Deity")
                .contains("[Elder] Dee has not reached the realm needed for that race."));
        assertEquals(PlayerRace.HUMAN, race("Dee").getRace());
        // With no player and no race given, the command prints its usage.
        assertTrue(run("/cultivation admin setrace").contains("Usage: /cultivation admin setrace <race>"));
        run("as Dee");
        // Dee is not an operator, so the admin command is refused before it looks at the race.
        assertTrue(run("/cultivation admin setrace Demon").contains("You do not have permission"));
    }

    @Test
    void testProfileRaceLastsOnlyInTheTestProfile() {
        run("join Eve", "perm Eve cultivation.profile.test", "as Eve");
        // The permission alone is not enough, because the test profile has to be active first.
        assertTrue(run("/cultivation profile race Demon")
                .contains("[Eve] This only works while your test profile is active."));

        run("/cultivation profile test 10m");
        assertTrue(run("/cultivation profile race Elf").contains("[Eve] There is no race called Elf."));
        String out = run("/cultivation profile race Deity");
        assertTrue(out.contains("[Eve] Race set to Deity."), out);
        assertEquals(PlayerRace.DEITY, race("Eve").getRace());

        // Back in profile 1, Eve is Human again, so the Deity race belonged only to the test
        // profile.
        run("/cultivation profile switch 1");
        assertEquals(PlayerRace.HUMAN, race("Eve").getRace());
    }
}
