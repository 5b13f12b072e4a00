/*
 * Checks body tempering end to end on a server booted with PvP and a three-level config. Players
 * hit each other by command, and the tests read the printed damage lines, notifications and
 * cultivation page, along with the victim's BodyTemperingComponent. Each test joins its own
 * players, so all of them can share the one server without clashing. The last test is ordered
 * after all others because it restarts the server twice, first with Endless Leveling and then with
 * tempering switched off, so nothing may run after it.
 */
package plugin.siren.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import plugin.siren.ECS.Components.BodyTemperingComponent;

/**
 * Job 28: body tempering — XP from damage taken, levels and their notice, the protection of the tempered body,
 * armour's share of both, and the tempering section of the stats page.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BodyTemperingTest extends AreaTestBase {

    /** Three levels: 40 XP to level 2, 44.8 more to level 3; 12.5% protection at level 2, 25% at 3. */
    private static final String CONFIG = "{\"Body-Tempering-Max-Level\": 3%s}";

    @BeforeAll
    static void start() {
        // Formatting with an empty extra part leaves only the max level set, so every other
        // tempering setting keeps its default.
        writeConfig("Cultivation/BodyTemperingConfig.json", String.format(CONFIG, ""));
        boot("--pvp");
    }

    private static BodyTemperingComponent tempering(String player) {
        return component(player, BodyTemperingComponent.getComponentType());
    }

    /** The current player (the hitter) hits the target; returns what was printed. */
    private static String hit(String hitter, String target, int amount) {
        // Switches the current player to the hitter and then hits, so the returned text holds the
        // output of both commands.
        return run("as " + hitter, "hit " + target + " " + amount);
    }

    @Test
    void damageTakenTempersTheBody() {
        run("join Ann", "join Hal");
        // 50 damage against the 40 needed leaves 10 XP toward level 3, and 10 / 44.8 is about 22%,
        // which the page shows below.
        String out = hit("Hal", "Ann", 50);
        assertTrue(out.contains("[Ann] notification (Success): Body tempered to level 2 (+1)"), out);
        assertEquals(2, tempering("Ann").getLevel());

        run("as Ann");
        String page = run("/cultivation");
        assertTrue(page.contains("#TemperingLevelLabel.TextSpans = Level 2/3 (22%)"), page);
        assertTrue(page.contains("#TemperingArmorLabel.TextSpans = No armour: your body tempers fastest bare"), page);
        assertTrue(page.contains("#TemperingProtectionLabel.TextSpans = Damage taken -12.5%"), page);
        // At level 2 the 12.5% protection cuts a 20 hit to 20 x 0.875 = 17.5.
        assertTrue(hit("Hal", "Ann", 20).contains("Hal -> Ann: 17.5 Physical"));
    }

    @Test
    void armourSlowsTemperingAndCoversPartOfTheProtection() {
        run("join Ben", "give Armor_Iron_Head", "give Armor_Iron_Chest", "wear Armor_Iron_Head", "wear Armor_Iron_Chest",
                "join Hob");
        // Two of four slots: the XP rate is 1 - 0.5 x (1 - 0.25).
        String out = hit("Hob", "Ben", 40);
        assertFalse(out.contains("Body tempered"), out);
        // 40 damage x 0.625 = 25 XP, short of the 40 needed, so no level notice is sent and the
        // page shows 25 / 40 = 62.5%, rounded to 63%.
        assertEquals(25.0f, tempering("Ben").getXp(), 0.01f);

        run("as Ben");
        String page = run("/cultivation");
        assertTrue(page.contains("#TemperingArmorLabel.TextSpans = Armour 50%: tempering x0.63"), page);
        assertTrue(page.contains("#TemperingLevelLabel.TextSpans = Level 1/3 (63%)"), page);
        assertTrue(page.contains("#TemperingProtectionLabel.TextSpans = Damage taken -0.0%"), page);

        // Level 2 with half the armour on: 12.5% scaled by 1 - 0.5 x (1 - 0.5).
        hit("Hob", "Ben", 40);
        // A second 25 XP brings the total to 50, past the 40 threshold.
        assertEquals(2, tempering("Ben").getLevel());
        // The protection becomes 12.5% x 0.75 = 9.375%, so 20 x 0.90625 = 18.125, printed as 18.1.
        assertTrue(hit("Hob", "Ben", 20).contains("Hob -> Ben: 18.1 Physical"));
    }

    @Test
    void oneBlowCanRaiseSeveralLevelsAndMaxLevelStopsXp() {
        run("join Cal", "join Hux");
        // 95 - 40 = 55 and 55 - 44.8 = 10.2, so one blow crosses both thresholds and ends at the
        // max level.
        String out = hit("Hux", "Cal", 95);
        assertTrue(out.contains("[Cal] notification (Success): Body tempered to level 3 (+2)"), out);
        assertTrue(tempering("Cal").isMaxLevel());
        float lifetime = tempering("Cal").getLifetimeXp();

        out = hit("Hux", "Cal", 20);
        assertTrue(out.contains("Hux -> Cal: 15.0 Physical"), out);
        assertFalse(out.contains("Body tempered"), out);
        assertEquals(lifetime, tempering("Cal").getLifetimeXp(), 0.01f);
        // At the max level the XP counter stays at zero, and further damage adds nothing to it or
        // to the lifetime total.
        assertEquals(0.0f, tempering("Cal").getXp(), 0.01f);

        run("as Cal");
        String page = run("/cultivation");
        assertTrue(page.contains("#TemperingLevelLabel.TextSpans = Level 3 (complete)"), page);
        assertTrue(page.contains("#TemperingProtectionLabel.TextSpans = Damage taken -25.0%"), page);
    }

    @Test
    void hittingAnNpcTempersNobody() {
        run("join Dee", "spawn Trork", "hit Trork 30");
        // Dee is only the hitter, and the blow lands on an NPC, so no player's tempering gains
        // anything.
        assertEquals(0.0f, tempering("Dee").getLifetimeXp());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void endlessLevelingTakesProtectionOverAndTheSwitchTurnsTemperingOff() {
        run("join Eve", "join Hex");
        hit("Hex", "Eve", 95);
        assertTrue(tempering("Eve").isMaxLevel());

        // With Endless Leveling, the body's 25% goes to it on joining, and is not applied here as well.
        restart("--pvp", "--with", "endlessleveling");
        String out = run("join Eve", "join Hex");
        // (?s) lets the dots match across lines, and [1-9] requires a bonus that does not start
        // with zero.
        assertTrue(out.matches("(?s).*\\[EndlessLeveling\\] Eve: defense bonus from Cultivation = [1-9].*"), out);
        // The hit lands whole because Endless Leveling now holds the 25%.
        assertTrue(hit("Hex", "Eve", 20).contains("Hex -> Eve: 20.0 Physical"));
        run("as Eve");
        assertTrue(run("/cultivation").contains("Damage taken -25.0% (with Endless Leveling)"));

        // The server is quit and booted again so that the rewritten config, with tempering
        // disabled, is read.
        server.quit();
        writeConfig("Cultivation/BodyTemperingConfig.json", String.format(CONFIG, ", \"Body-Tempering-Enabled\": false"));
        boot("--pvp");
        run("join Eve", "join Hex");
        // With tempering off, Eve's level 3 no longer cuts damage, even though the level itself is
        // kept.
        assertTrue(hit("Hex", "Eve", 20).contains("Hex -> Eve: 20.0 Physical"));
        run("join Fay");
        hit("Hex", "Fay", 50);
        assertEquals(0.0f, tempering("Fay").getLifetimeXp());
        run("as Eve");
        assertTrue(run("/cultivation").contains("#TemperingSection.Visible = false"));
        assertEquals(3, tempering("Eve").getLevel(), "levels already earned are kept");
    }
}
