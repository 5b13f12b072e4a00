/*
 * Drives the plugin through console lines on a booted test server, then checks the printed output
 * and SectManager state. It covers sect membership, info and ranking, banners and Dao, hall
 * claims, inscription, levels and buildings. Each run call takes a sequence of lines: join adds a
 * player, as switches the player whose commands follow, and each message in the returned text
 * carries its receiver's name in brackets. The two helpers rely on that current-player state.
 * founder leaves the new leader standing in their hall, and breakThrough leaves the player on the
 * chunk it was given.
 */
package plugin.siren.society;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Utils.Sect.SectManager;

/** Sects: founding and membership, info and ranking, banner and Dao, the hall, inscription, level and buildings. */
class SectTest extends SocietyTestBase {

    @BeforeAll
    static void start() throws IOException {
        // Caps a sect at three members, which the Members (n/3) lines and the full-sect refusal in
        // membershipRefusals depend on; both files are written as path and JSON pairs before boot
        // reads them.
        configs("Society/SectConfig.json", "{\"Sect-Max-Members\": 3}",
                "Cultivation/BreakthroughConfig.json", "{\"Heart-Devil-Enabled\": false}");
        // hallMarkersAndBeacons looks for particle lines in the output, and
        // hallClaimRulesAndRestart restarts with the same flag.
        boot("--particles");
    }

    /** Founds a sect for a new player and claims its hall on the chunk, over a vein of the tier. */
    private static String founder(String player, String sect, int hallX, int hallZ, int tier) {
        // The new player becomes current, so the stand and hall claim below act for them; the
        // returned text holds both the founding and the claim message, which may be a refusal such
        // as a vein too weak for tier 0.
        String out = run("join " + player, "/sect create " + sect);
        // Tier 1 makes a rich hall with +10% qi and tier 2 a dragon hall with +25%, as the info
        // lines of the tests show; tier 0 is refused.
        stand(hallX, hallZ, tier);
        return out + run("/sect building --action hall");
    }

    /** The player breaks through from Body Refinement Peak on the chunk; their sect gains experience. */
    private static String breakThrough(String player, int chunkX, int chunkZ) {
        // Makes the player current and ops them before the admin commands below.
        run("as " + player, "op " + player);
        // Lays a normal tier 0 vein, so the chunk holds no hall bonus; in
        // buildingsOnTheSectsGround this chunk is also where the pavilion is claimed.
        stand(chunkX, chunkZ, 0);
        // Sets Body Refinement Peak and 700 qi, meditates for 28 ticks and meditates again; the
        // tests look in this output for the breakthrough title and the sect level-up message.
        return run("/cultivation admin setstage peak",
                "/cultivation admin setqi 700", "/cultivation meditate", "tick 28", "/cultivation meditate");
    }

    @Test
    void foundJoinLeaveKickAndDisband() {
        // Ben has no invitation yet, so his join is refused and Lotus keeps only Ann.
        String out = run("join Ann", "/sect create Lotus", "join Ben", "/sect join Lotus");
        assertTrue(out.contains("[Ann] You founded the sect Lotus."), out);
        assertTrue(out.contains("[Ben] You have not been invited to that sect."), out);

        // After Ann's invite, Ben's join succeeds; the member list marks the leader with ★ and
        // counts against the cap of three.
        out = run("as Ann", "/sect invite Ben", "as Ben", "/sect join Lotus", "/sect info");
        assertTrue(out.contains("[Ben] Ann invites you to join Lotus."), out);
        assertTrue(out.contains("[Ben] You joined Lotus."), out);
        assertTrue(out.contains("[Ben] Members (2/3): Ann ★, Ben"), out);

        // Ben leaves, is invited again and rejoins, so the kick that follows has a member to expel
        // and both sides get a message.
        out = run("/sect leave", "as Ann", "/sect invite Ben", "as Ben", "/sect join Lotus", "as Ann", "/sect kick Ben");
        assertTrue(out.contains("[Ben] You left your sect."), out);
        assertTrue(out.contains("[Ann] You expelled Ben from the sect."), out);
        assertTrue(out.contains("[Ben] You were expelled from your sect."), out);
        assertNull(SectManager.getSectOf(server.player("Ben").getUuid()));

        // The plain disband only prints a warning naming the sect, so the info right after still
        // runs against an intact Lotus.
        out = run("/sect disband", "/sect info");
        assertTrue(out.contains("[Ann] Disbanding Lotus"), out);
        assertTrue(out.contains("Members (1/3): Ann ★"), "not disbanded without confirm: " + out);
        // With the confirm value the sect goes: Ann is left with no sect and the name lookup gives
        // null.
        out = run("/sect disband --confirm confirm", "/sect info");
        assertTrue(out.contains("[Ann] The sect Lotus is no more."), out);
        assertTrue(out.contains("[Ann] You do not belong to a sect."), out);
        assertNull(SectManager.getByName("Lotus"));
    }

    @Test
    void infoAndRanking() {
        // Summit gets a hall on a rich vein at chunk (2, 0); Vale, founded by Dee, has none.
        founder("Cal", "Summit", 2, 0, 1);
        String out = run("join Dee", "/sect create Vale", "as Cal", "/sect info", "/sect top");
        assertTrue(out.contains("[Cal] Sect Summit"), out);
        assertTrue(out.contains("[Cal] Members (1/3): Cal ★"), out);
        assertTrue(out.contains("[Cal] Hall: default at chunk (2, 0), +10% qi"), out);
        assertTrue(out.contains("[Cal] Score: 225"), "25 a member, 200 for a rich hall: " + out);
        assertTrue(out.contains("[Cal] Strongest Sects"), out);
        // Vale scores 25 for its one member and no hall; summit > 0 also rules out a missing line,
        // since indexOf gives -1 then.
        int summit = out.indexOf("Summit - score 225, 1 member(s)");
        int vale = out.indexOf("Vale - score 25, 1 member(s)");
        assertTrue(summit > 0 && vale > summit, out);
    }

    @Test
    void bannerAndDao() {
        // Plain /sect banner lists each banner with its name and id; kite is unknown and refused,
        // jade is set and shown by info, and none takes it down.
        String out = run("join Eve", "/sect create Azure", "/sect banner", "/sect banner --banner kite",
                "/sect banner --banner jade", "/sect info", "/sect banner --banner none");
        assertTrue(out.contains("[Eve] - Azure Dragon (cultivation:azure)"), out);
        assertTrue(out.contains("[Eve] There is no banner called kite."), out);
        assertTrue(out.contains("[Eve] Your sect now flies the Jade Lotus banner."), out);
        assertTrue(out.contains("[Eve] Banner: Jade Lotus"), out);
        assertTrue(out.contains("[Eve] Your sect's banner has been taken down."), out);
        assertEquals("", SectManager.getByName("Azure").getBannerId());

        // The Dao is queried, set to water, queried again and cleared, so the first and third
        // queries print different states.
        out = run("/sect dao", "/sect dao --element water", "/sect dao", "/sect dao --element none");
        assertTrue(out.contains("[Eve] Your sect follows no element."), out);
        assertTrue(out.contains("[Eve] Your sect now follows the Dao of Water."), out);
        assertTrue(out.contains("[Eve] Your sect follows the Dao of Water."), out);
        assertTrue(out.contains("[Eve] Your sect no longer follows an element."), out);
        assertFalse(SectManager.getByName("Azure").hasDao());
    }

    @Test
    void inscribeATechniqueAtTheHall() {
        // Tier 2 makes this a dragon hall at chunk (3, 1), where Fay stands for the inscription.
        String out = founder("Fay", "Scroll", 3, 1, 2);
        assertTrue(out.contains("[Fay] Your sect hall now stands at chunk (3, 1)."), out);
        // Fay holds the manual while inscribing; getTaughtTechnique for her then gives the
        // technique's id rather than its display name.
        out = run("give Cultivation_Manual_SwordQiSlash 2", "hold Cultivation_Manual_SwordQiSlash", "/sect inscribe", "/sect info");
        assertTrue(out.contains("[Fay] The technique Sword Qi Slash is now inscribed in the sect hall."), out);
        assertTrue(out.contains("[Fay] Inscribed technique: Sword Qi Slash"), out);
        assertTrue(out.contains("[Fay] Hall: default at chunk (3, 1), +25% qi"), "a dragon hall: " + out);
        assertEquals("sword_qi_slash", SectManager.getTaughtTechnique(server.player("Fay").getUuid()));

        // At chunk (0, 0) the inscription fails as outside the hall; back at (3, 1) a held spirit
        // stone is refused as not a manual.
        out = run(at(0, 0), "/sect inscribe", at(3, 1), "give Cultivation_SpiritStone", "hold Cultivation_SpiritStone", "/sect inscribe");
        assertTrue(out.contains("[Fay] Stand in your sect hall to do that."), out);
        assertTrue(out.contains("[Fay] Hold a technique manual to inscribe it."), out);
    }

    @Test
    void membersProgressRaisesTheSectLevel() {
        // One breakthrough at chunk (5, 0) brings Ascent to level 1, which allows one building.
        run("join Gus", "/sect create Ascent");
        String out = breakThrough("Gus", 5, 0);
        assertTrue(out.contains("[Gus] Ascent has risen to sect level 1!"), out);
        assertEquals(1, SectManager.getByName("Ascent").getLevel());
        assertTrue(run("/sect building").contains("[Gus] Sect buildings (0/1, sect level 1)"));

        // a breakthrough on a sandbox test profile counts for no sect, as for no leaderboard
        float xp = SectManager.getByName("Ascent").getXp();
        // The test profile needs its own permission; the realm is set back to body_refinement so
        // breakThrough can reach Qi Condensation again.
        run("perm Gus cultivation.profile.test", "/cultivation profile test 10m", "/cultivation profile realm body_refinement");
        out = breakThrough("Gus", 5, 0);
        assertTrue(out.contains("[Gus] TITLE: Breakthrough! / Qi Condensation"), out);
        // Exact float equality holds only if the sandbox breakthrough added no experience at all.
        assertEquals(xp, SectManager.getByName("Ascent").getXp());
    }

    @Test
    void buildingsOnTheSectsGround() {
        run("join Hal", "/sect create Forge");
        // Before any breakthrough Forge is too low even for the level 1 pavilion.
        assertTrue(run("/sect building --action claim --type meditationPavilion").contains("[Hal] Your sect's level is too low for that."));
        // Raises Forge to level 1 and leaves Hal at chunk (5, 1), where the claims below land.
        breakThrough("Hal", 5, 1);

        // This output lists each type with its needed level as available or locked, confirms the
        // pavilion at (5, 1) and shows it with its Dao active.
        String out = run("/sect building --action claim", "/sect building --action claim --type meditationPavilion", "/sect building");
        assertTrue(out.contains("[Hal] Meditation Pavilion (meditationPavilion) - needs sect level 1: available"), out);
        assertTrue(out.contains("[Hal] Spirit Gathering Hall (spiritGatheringHall) - needs sect level 3: locked"), out);
        assertTrue(out.contains("[Hal] Your sect raised a Meditation Pavilion at chunk (5, 1)."), out);
        assertTrue(out.contains("[Hal] Meditation Pavilion in default at chunk (5, 1) - Dao active"), out);

        // the pavilion's multiplier feeds meditation only while its Dao is active
        out = run("/cultivation meditate", "tick 2");
        // 5.5 × 1.1 is 6.05, which the label shows rounded to one decimal as 6.1.
        assertTrue(out.contains("#QiFlowLabel.TextSpans = +6.1 qi/s"), "5.5 qi/s times the pavilion's 1.1: " + out);
        // With the building's Dao at rest, the rate falls back to the plain 5.5 qi/s.
        out = run("/sect building --action dao", "tick 2", "/cultivation meditate");
        assertTrue(out.contains("[Hal] The building's Dao is at rest."), out);
        assertTrue(out.contains("#QiFlowLabel.TextSpans = +5.5 qi/s"), out);

        // At (6, 1) a second pavilion is refused because level 1 allows one building. Removing
        // there finds nothing, removing at (5, 1) abandons the pavilion, and the list is then
        // empty.
        out = run(at(6, 1), "/sect building --action claim --type meditationPavilion",
                "/sect building --action remove", at(5, 1), "/sect building --action remove", "/sect building");
        assertTrue(out.contains("[Hal] Your sect cannot hold any more buildings at its level."), out);
        assertTrue(out.contains("[Hal] Your sect has no building here."), out);
        assertTrue(out.contains("[Hal] The building here was abandoned."), out);
        assertTrue(out.contains("[Hal] Your sect has no buildings yet."), out);
    }

    @Test
    void hallMarkersAndBeacons() {
        // The hall sits on a rich vein at chunk (3, 3), whose middle, where at() places Ivy, is
        // world x and z 56 = 3 * 16 + 8.
        founder("Ivy", "Banner", 3, 3, 1);
        String out = run("/sect banner --banner jade", "map", "tick 6");
        assertTrue(out.contains("\"Banner Hall under the Jade Lotus (rich vein)\""), out);
        // The banner particle comes out at that middle plus 0.5 on x and z, at the height 65 used
        // by at(), once ticks have run.
        assertTrue(out.contains("particle Cultivation_HallBanner_Jade at (56.5, 65.0, 56.5)"), out);

        // With the banner down, Jon, in no sect, sees the plain marker; its id ends in the chunk
        // coordinates and its label names the vein kind.
        out = run("/sect banner --banner none", "join Jon", at(3, 3), "map");
        assertTrue(out.contains("marker cultivation_sect_halls_default_3_3 UserC.png at (56, 0, 56) \"Banner Hall (rich vein)\""), out);
    }

    @Test
    void membershipRefusals() {
        // ab and bad!name are both refused; tide clashes with Tide regardless of case; Lee, in no
        // sect, cannot invite; Nowhere does not exist.
        String out = run("join Kim", "/sect create ab", "/sect create bad!name", "/sect create Tide",
                "join Lee", "/sect create tide", "/sect invite Kim", "/sect join Nowhere");
        assertTrue(out.contains("[Kim] That name cannot be used for a sect."), out);
        // Splitting on the message yields one more piece than it has occurrences, hence the minus
        // one.
        assertEquals(2, out.split("That name cannot be used").length - 1, out);
        assertTrue(out.contains("[Lee] A sect with that name already exists."), out);
        assertTrue(out.contains("[Lee] You do not belong to a sect."), out);
        assertTrue(out.contains("[Lee] There is no sect with that name."), out);

        // Kim invites Lee and Max. Lee joins as a plain member and is refused inviting, kicking
        // and disbanding, and Kim cannot leave as leader. Ned's join then fills Tide to three, so
        // Max's earlier invitation no longer lets him in.
        out = run("join Max", "join Ned", "as Kim", "/sect invite Lee", "/sect invite Max", "as Lee", "/sect join Tide",
                "/sect invite Ned", "/sect kick Kim", "/sect disband --confirm confirm", "as Kim", "/sect leave",
                "/sect invite Ned", "as Ned", "/sect join Tide", "as Max", "/sect join Tide");
        assertTrue(out.contains("[Lee] Only the sect's elders can do that."), "a member cannot invite: " + out);
        assertTrue(out.contains("[Lee] Only the sect leader can do that."), "a member cannot disband: " + out);
        assertTrue(out.contains("[Kim] The leader cannot leave; disband the sect instead."), out);
        assertTrue(out.contains("[Ned] You joined Tide."), out);
        assertTrue(out.contains("[Max] That sect is full."), "three members at most: " + out);

        // Kim cannot kick himself as leader, and Zed never joined. Ned is then kicked, Oda invited
        // and Tide disbanded before Oda tries to join.
        out = run("as Kim", "/sect kick Kim", "/sect kick Zed", "join Oda", "as Kim", "/sect kick Ned", "/sect invite Oda",
                "/sect disband --confirm confirm", "as Oda", "/sect join Tide");
        assertTrue(out.contains("[Kim] You cannot do that to the sect leader."), out);
        assertTrue(out.contains("[Kim] That player is not in your sect."), out);
        assertTrue(out.contains("[Oda] There is no sect with that name."), "the invite goes with the sect: " + out);
        assertNull(SectManager.getSectOf(server.player("Lee").getUuid()), "disbanding frees every member");
    }

    @Test
    void hallClaimRulesAndRestart() throws IOException {
        // Tier 0 under (0, 0), so the claim in founder is refused and Harbor stays without a hall.
        String out = founder("Pia", "Harbor", 0, 0, 0);
        assertTrue(out.contains("[Pia] The spirit vein here is too weak."), out);
        // Pia is still current; a dragon vein under (4, 2) lets the first claim below succeed.
        stand(4, 2, 2);
        // The second claim repeats on Harbor's own hall, then Quin's new Rival tries the same
        // chunk; as Pia at the end makes the stand below act for Pia.
        out = run("/sect building --action hall", "/sect building --action hall", "join Quin", "/sect create Rival",
                at(4, 2), "/sect building --action hall", "as Pia");
        assertTrue(out.contains("[Pia] Your sect hall now stands at chunk (4, 2)."), out);
        assertTrue(out.contains("[Pia] This ground is already claimed."), "the same hall again: " + out);
        assertTrue(out.contains("[Quin] This ground is already claimed."), "another sect's hall: " + out);

        // Claiming on (4, 6) moves Harbor's hall, so the map then shows only the new marker.
        stand(4, 6, 1);
        out = run("/sect building --action hall", "map");
        assertTrue(out.contains("[Pia] Your sect hall now stands at chunk (4, 6)."), out);
        assertTrue(out.contains("\"Harbor Hall (rich vein)\""), out);
        assertFalse(out.contains("cultivation_sect_halls_default_4_2"), "the old hall is gone: " + out);

        // Restarts with the same flag as boot; Pia must join again before her commands run.
        restart("--particles");
        out = run("join Pia", "/sect info", "map");
        assertTrue(out.contains("[Pia] Hall: default at chunk (4, 6), +10% qi"), out);
        assertTrue(out.contains("\"Harbor Hall (rich vein)\""), "halls come back after a restart: " + out);
    }
}
