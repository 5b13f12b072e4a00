/*
 * Covers the skill tree: admin grants of points, unlocking nodes by page click, the refusals, the
 * test profile's point setter, the respec and profile switching, all read from printed messages,
 * the SkillTreeComponent and max health. The config adds a manual that grants body_1 for free, so
 * the respec can be shown keeping a granted node. It also caps the Qi cost reduction at 10%, so
 * the spirit capstone's larger reduction is seen clamped. Elder is an operator who grants points
 * to each test's own player.
 */
package plugin.siren.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.SkillTreeComponent;

/** Jobs 11 and 12: spending skill points on the skill-tree page, granting and setting them, and the respec. */
class SkillTreeTest extends AreaTestBase {

    @BeforeAll
    static void start() {
        // A manual that grants the first Body node free, and a low cap on the capstones' Qi cost reduction.
        writeConfig("Arts/ManualConfig.json", "{\"Manuals\": [{\"ItemId\": \"Cultivation_Manual_Body1\","
                + " \"TechniqueId\": \"\", \"SkillNodeId\": \"body_1\", \"DropWeight\": 0}]}");
        writeConfig("Cultivation/SkillTreeConfig.json", "{\"Qi-Cost-Reduction-Cap-Percent\": 10}");
        // No PvP is needed, because these tests never hit a player.
        boot();
        run("join Elder", "op Elder");
    }

    private static SkillTreeComponent tree(String player) {
        return component(player, SkillTreeComponent.getComponentType());
    }

    private static String unlock(String node) {
        // Sends the same JSON that the page binds to a node's unlock button, as the assertion on
        // the binding below shows.
        return run("click {\"Action\":\"unlock\",\"Node\":\"" + node + "\"}");
    }

    @Test
    void spendPointsOnTheSkillTreePage() {
        run("join Ann", "as Elder");
        String out = run("/cultivation admin grantskillpoints --player Ann --amount 3");
        assertTrue(out.contains("[Ann] An elder has granted you 3 skill point(s)."), out);
        assertTrue(out.contains("[Elder] Granted Ann 3 skill point(s)."), out);
        float before = maxHealth("Ann");

        run("as Ann");
        String page = run("/cultivation skilltree");
        assertTrue(page.contains("#PointsLabel.TextSpans = Skill points: 3"), page);
        assertTrue(page.contains("#NodeList[0] #NameLabel.TextSpans = Max health, tier 1"), page);
        // The first row's button carries exactly the payload that unlock("body_1") sends.
        assertTrue(page.contains("bind Activating #NodeList[0] #UnlockButton -> {\"Action\":\"unlock\",\"Node\":\"body_1\"}"), page);

        out = unlock("body_1");
        assertTrue(out.contains("[Ann] Learned Max health, tier 1. 2 point(s) left."), out);
        assertTrue(out.contains("[Ann] notification (Success): Skill unlocked: Max health, tier 1"), out);
        assertTrue(out.contains("#NodeList[0] #UnlockButton.Text = Learned"), out);
        assertTrue(tree("Ann").isUnlocked("body_1"));
        // body_1 adds 5 max health, and the change shows at once.
        assertEquals(before + 5, maxHealth("Ann"), 0.01f);
    }

    @Test
    void unlockRefusals() {
        run("join Ben", "as Ben", "/cultivation skilltree");
        assertTrue(unlock("body_1").contains("[Ben] That skill costs 1 point(s); you have 0."));
        run("as Elder", "/cultivation admin grantskillpoints --player Ben --amount 2", "as Ben");
        // Ben has 2 points, but body_2 requires body_1 to be learned first.
        assertTrue(unlock("body_2").contains("[Ben] Learn the skill before it first."));
        assertTrue(unlock("no_such").contains("[Ben] There is no such skill."));
        unlock("body_1");
        assertTrue(unlock("body_1").contains("[Ben] You have already learned that skill."));
        // Of Ben's 2 points, only body_1 cost one. The refused unlocks spent nothing.
        assertEquals(1, tree("Ben").getAvailablePoints());
        assertFalse(tree("Ben").isUnlocked("body_2"));
    }

    @Test
    void testProfileSetsThePointPool() {
        run("join Cal", "perm Cal cultivation.profile.test", "as Cal");
        assertTrue(run("/cultivation profile points 5").contains("[Cal] This only works while your test profile is active."));
        run("/cultivation profile test 10m");
        assertTrue(run("/cultivation profile points 7").contains("[Cal] Skill points set to 7."));
        // The command sets the pool rather than adding to it, so 7 and then 2 leaves 2.
        assertTrue(run("/cultivation profile points 2").contains("[Cal] Skill points set to 2."));
        assertTrue(run("/cultivation profile points -1").contains("[Cal] -1 is not allowed here; use zero or more."));
        // The refused -1 left the pool at 2.
        assertEquals(2, tree("Cal").getAvailablePoints());
        assertTrue(run("/cultivation profile points").contains("Usage: /cultivation profile points <points>"));
    }

    @Test
    void respecRefundsBoughtNodesAndKeepsGrantedOnes() {
        run("join Dee", "as Dee");
        assertTrue(run("/cultivation respec").contains("[Dee] You have no purchased skills to refund."));

        // Reading the manual grants body_1 without spending a point, which is what makes body_2
        // unlockable here.
        run("give Cultivation_Manual_Body1", "use CultivationReadManual Cultivation_Manual_Body1");
        run("as Elder", "/cultivation admin grantskillpoints --player Dee --amount 3", "as Dee", "/cultivation skilltree");
        unlock("body_2");
        unlock("body_3");
        // body_2 and body_3 together take all 3 granted points.
        assertEquals(0, tree("Dee").getAvailablePoints());
        float health = maxHealth("Dee");

        String out = run("/cultivation respec");
        assertTrue(out.contains("[Dee] Refunded 3 skill point(s)."), out);
        assertEquals(3, tree("Dee").getAvailablePoints());
        assertTrue(tree("Dee").isGranted("body_1") && tree("Dee").isUnlocked("body_1"));
        assertFalse(tree("Dee").isUnlocked("body_2") || tree("Dee").isUnlocked("body_3"));
        // Their health shares are 10 and 15, and the free body_1's 5 stays.
        assertEquals(health - 10 - 15, maxHealth("Dee"), 0.01f, "the refunded nodes' health is gone at once");
        // The granted body_1 is not a purchase, so a second respec finds nothing to refund.
        assertTrue(run("/cultivation respec").contains("[Dee] You have no purchased skills to refund."));
    }

    @Test
    void profileSwitchKeepsEachProfilesSkillAndRaceBonuses() {
        // The realm is set first because Demon needs qi condensation. The two points pay for
        // body_1 and body_2.
        run("join Eve", "as Elder", "/cultivation admin grantskillpoints --player Eve --amount 2",
                "/cultivation admin setrealm --player Eve qi_condensation", "/cultivation admin setrace --player Eve Demon",
                "as Eve", "/cultivation skilltree");
        unlock("body_1");
        unlock("body_2");
        float built = maxHealth("Eve");
        // A new profile starts without this profile's nodes, race or realm, so it reads lower max
        // health.
        run("/cultivation profile new confirm");
        float fresh = maxHealth("Eve");
        // The first profile's 15 flat health from the tree, raised by the Demon's +15%, plus its realm's own.
        assertTrue(built - fresh >= 15 * 1.15f, built + " vs " + fresh);
        // The 2 points stay with the first profile, and the new one shows none.
        assertEquals(0, tree("Eve").getAvailablePoints());

        run("/cultivation profile switch 1");
        // Switching back restores the first profile's health exactly, along with its unlocked
        // nodes.
        assertEquals(built, maxHealth("Eve"), 0.01f);
        assertTrue(tree("Eve").isUnlocked("body_2"));
        run("/cultivation profile switch 2");
        assertEquals(fresh, maxHealth("Eve"), 0.01f);
    }

    @Test
    void capstoneQiCostReductionIsCapped() {
        run("join Fay", "as Elder", "/cultivation admin grantskillpoints --player Fay --amount 20", "as Fay");
        // The 100 max Qi before any spirit node is the base the cap is measured against.
        assertTrue(run("/cultivation info").contains("Qi: 0 / 100"));
        run("/cultivation skilltree");
        // Nodes are unlocked in tier order, because each one requires the tier before it.
        for (int tier = 1; tier <= 8; tier++) {
            unlock("spirit_" + tier);
        }
        assertTrue(tree("Fay").isUnlocked("spirit_8"));
        // The capstone grants 15%, clamped to the configured 10%.
        String info = run("/cultivation info");
        // 100 x (1 - 0.10) = 90.
        assertTrue(info.contains("Qi: 0 / 90"), info);
    }
}
