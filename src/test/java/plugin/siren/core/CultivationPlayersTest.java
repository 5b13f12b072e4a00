/*
 * Drives a test server booted once for the whole class through scripted console lines given to
 * run, then checks the returned transcript and the live components of named players. A line such
 * as "as Gus" or "as console" picks who issues the commands that follow. "op" and "perm" grant the
 * rights that the admin and test-profile commands check. Each test joins its own players and
 * usually makes them leave at the end. The last test writes state, calls restart, and reads the
 * same state back.
 */
package plugin.siren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.PluginTestBase;
import plugin.siren.Utils.SpiritSenseSnapshot;

/** Joining and leaving, chat, profiles and the test profile, the admin commands, and what a restart keeps. */
class CultivationPlayersTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        boot();
    }

    /**
     * Reads the component again on every call, so an assertion sees the state left by the latest
     * run rather than a copy taken earlier.
     */
    private static CultivationComponent cult(String name) {
        return component(name, CultivationComponent.getComponentType());
    }

    @Test
    void joinSetsThePlayerUpAndLeaveDropsTheirState() {
        String out = run("join Jo");
        assertTrue(out.contains("[Jo] HUD plugin.siren:cultivation_hud shown"), out);
        assertTrue(out.contains("#RealmLabel.TextSpans = Body Refinement - Early Stage"), out);
        assertNotNull(component("Jo", CultivationStateComponent.getComponentType()));
        assertNotNull(component("Jo", PillEffectComponent.getComponentType()));
        assertNotNull(component("Jo", SkillTreeComponent.getComponentType()));

        // The UUID is read while Jo is online, so the spirit-sense snapshot can still be looked up
        // by it after Jo has left.
        UUID uuid = server.player("Jo").getUuid();
        // Admin commands need op, as the admin test shows. The test relies on Qi Condensation and
        // two ticks being enough for a spirit-sense snapshot to exist.
        run("op Jo", "/cultivation admin setrealm qi_condensation", "tick 2");
        assertNotNull(SpiritSenseSnapshot.get(uuid));
        run("/cultivation hud", "leave");
        assertNull(SpiritSenseSnapshot.get(uuid));

        out = run("join Jo");
        assertFalse(out.contains("cultivation_hud shown"), "the HUD stays hidden: " + out);
        // The realm set before leaving is read back after rejoining.
        assertEquals(CultivationRealm.QI_CONDENSATION, cult("Jo").getRealm());
        run("leave");
    }

    @Test
    void chatShowsTheEquippedTitle() {
        // With no title equipped, the chat line has no bracketed prefix.
        assertTrue(run("join Tia", "say plain").contains("[chat] Tia: plain"));
        // Click payloads are JSON strings of the kind the UI sends: Nav opens the titles page, and
        // Action "select" with a Title id equips that title.
        String out = run("/cultivation", "click {\"Nav\":\"titles\"}",
                "click {\"Action\":\"select\",\"Title\":\"cultivation:wanderer\"}", "say hello");
        assertTrue(out.contains("You now bear the title Wanderer."), out);
        assertTrue(out.contains("[chat] [Wanderer] Tia: hello"), out);
        run("leave");
    }

    @Test
    void profilesAreListedCreatedSwitchedRenamedAndDeleted() {
        // Raising the realm first makes Profile 1 tell apart from a fresh profile in later
        // listings. "(1/3)" reads as one profile used out of three slots.
        String out = run("join Pat", "op Pat", "/cultivation admin setrealm nascent_soul", "/cultivation profile");
        assertTrue(out.contains("Cultivation profiles (1/3)"), out);
        assertTrue(out.contains("1. Profile 1 - Nascent Soul, Early Stage (active)"), out);

        // Without "confirm", "new" only warns that the current profile stays saved. The second
        // command actually creates Profile 2, which starts at Body Refinement, Early Stage.
        out = run("/cultivation profile new");
        assertTrue(out.contains("Profile 1 (Nascent Soul, Early Stage) stays saved."), out);
        out = run("/cultivation profile new confirm", "/cultivation info");
        assertTrue(out.contains("Created profile Profile 2."), out);
        assertTrue(out.contains("Realm: Body Refinement (Early Stage)"), out);

        // Rename acts on the active profile, so Profile 2 becomes Second. Switching by number 1
        // brings back Nascent Soul.
        out = run("/cultivation profile rename Second", "/cultivation profile switch 1");
        assertTrue(out.contains("The active profile is now named Second."), out);
        assertTrue(out.contains("Switched to profile Profile 1 (Nascent Soul, Early Stage)."), out);
        assertEquals(CultivationRealm.NASCENT_SOUL, cult("Pat").getRealm());

        // Error paths, each answered with a message: switching to the profile already in use, an
        // unknown name, deleting the active profile, and rename without a name. Deleting by the
        // name Second then leaves one profile.
        assertTrue(run("/cultivation profile switch 1").contains("That profile is already active."));
        assertTrue(run("/cultivation profile switch nope").contains("There is no such profile: nope"));
        assertTrue(run("/cultivation profile delete 1").contains("You cannot delete the profile you are using."));
        assertTrue(run("/cultivation profile rename").contains("Usage: /cultivation profile rename <name>"));
        assertTrue(run("/cultivation profile delete Second").contains("Deleted profile Second."));
        assertTrue(run("/cultivation profile list").contains("Cultivation profiles (1/3)"));
        run("leave");
    }

    @Test
    void testProfileSandboxesChangesAndExpires() {
        run("join Tom");
        // Without the cultivation.profile.test permission, even a valid duration is refused.
        assertTrue(run("/cultivation profile test 30m").contains("You may not use test profiles."));
        // Once permitted, the editing sub-commands still refuse until a test profile is active.
        assertTrue(run("perm Tom cultivation.profile.test", "/cultivation profile qi 5").contains("This only works while your test profile is active."));
        // The duration needs a known unit: "30m" is accepted later, and "30x" is rejected with the
        // bad text quoted.
        assertTrue(run("/cultivation profile test 30x").contains("not \"30x\""));

        String out = run("/cultivation profile test 30m", "/cultivation profile realm nascent_soul", "/cultivation profile stage peak",
                "/cultivation profile qi 500", "/cultivation profile points 7", "/cultivation profile race demon", "/cultivation info");
        assertTrue(out.contains("Test profile active for 30m."), out);
        assertTrue(out.contains("The test profile does not count on the leaderboard."), out);
        assertTrue(out.contains("Realm: Nascent Soul (Peak Stage)"), out);
        assertTrue(out.contains("Qi: 500 / "), out);
        assertTrue(out.contains("Race set to Demon."), out);
        assertEquals(7, component("Tom", SkillTreeComponent.getComponentType()).getAvailablePoints());
        assertFalse(run("/cultivation top").contains("Tom - Nascent Soul"), "the test profile stays off the board");

        // Each bad value is rejected with its own message: an unknown stage name, negative qi, or
        // an unknown race.
        assertTrue(run("/cultivation profile stage nope").contains("There is no stage called nope. Choose one of: EARLY, MIDDLE, LATE, PEAK"));
        assertTrue(run("/cultivation profile qi -1").contains("use zero or more"));
        assertTrue(run("/cultivation profile race elf").contains("There is no race called elf."));
        out = run("/cultivation profile reset", "/cultivation info");
        assertTrue(out.contains("Your test profile was reset."), out);
        assertTrue(out.contains("Realm: Body Refinement (Early Stage)"), out);

        // Forces expiry by moving expiresAtMillis one second into the past. The same component
        // object is then checked after 16 ticks, which the test relies on being enough for the
        // expiry check to run.
        CultivationProfilesComponent profiles = component("Tom", CultivationProfilesComponent.getComponentType());
        profiles.getProfiles().get(profiles.getTestProfileIndex()).setExpiresAtMillis(System.currentTimeMillis() - 1000L);
        out = run("tick 16");
        assertTrue(out.contains("Your test profile has expired; you are back on your own profile."), out);
        assertFalse(profiles.isTestActive());
        run("leave");
    }

    @Test
    void adminCommandsChangeAPlayerFromTheConsoleOrInGame() {
        run("join Gus", "join Amy");
        // A player without op is refused before any argument is looked at.
        assertTrue(run("/cultivation admin setqi 5").contains("You do not have permission to use /cultivation admin."));
        // From the console the --player option is required, so the first setqi is refused with a
        // hint. Every later line names Gus, and the skill points take their count from --amount.
        String out = run("as console", "/cultivation admin setqi 300", "/cultivation admin setqi 300 --player Gus",
                "/cultivation admin setrealm nascent_soul --player Gus", "/cultivation admin setstage late --player Gus",
                "/cultivation admin grantskillpoints --player Gus --amount 3", "/cultivation admin grantracechoice --player Gus",
                "/cultivation admin setrace demon --player Gus");
        assertTrue(out.contains("[console] From the console, give the --player option."), out);
        assertTrue(out.contains("[Gus] An elder has set your qi to 300."), out);
        assertTrue(out.contains("[console] Set Gus's realm to Nascent Soul."), out);
        assertTrue(out.contains("[Gus] An elder has set your stage to Late Stage."), out);
        assertTrue(out.contains("[Gus] An elder has granted you 3 skill point(s)."), out);
        assertTrue(out.contains("[Gus] An elder has granted you 1 race choice(s)."), out);
        assertTrue(out.contains("[Gus] An elder has made you a Demon."), out);
        assertEquals(300.0F, cult("Gus").getQi());

        // Each bad argument is reported: unknown realm, stage or race, negative qi, a Life-Bound
        // command for a player who holds no such treasure, and an unknown player name.
        out = run("/cultivation admin setrealm bogus --player Gus", "/cultivation admin setstage bogus --player Gus",
                "/cultivation admin setqi -5 --player Gus", "/cultivation admin setrace elf --player Gus",
                "/cultivation admin setlifebound 3 --player Gus", "/cultivation admin setqi 1 --player Nobody");
        assertTrue(out.contains("No such realm."), out);
        assertTrue(out.contains("No such stage."), out);
        assertTrue(out.contains("Qi must be a number of zero or more."), out);
        assertTrue(out.contains("No such race."), out);
        assertTrue(out.contains("That player holds no Life-Bound treasure."), out);
        assertTrue(out.contains("'Nobody' is not a valid player"), out);

        // Reset puts Gus back to Body Refinement with 0 qi.
        out = run("/cultivation admin reset --player Gus");
        assertTrue(out.contains("[Gus] An elder has reset your cultivation. Your path begins anew."), out);
        assertEquals(CultivationRealm.BODY_REFINEMENT, cult("Gus").getRealm());
        assertEquals(0.0F, cult("Gus").getQi());

        // Once Gus has left, the name is still accepted but the target is reported as not online.
        run("as Gus", "leave", "as console");
        assertTrue(run("/cultivation admin setqi 1 --player Gus").contains("That player is not online."));
        // In game, an operator who gives no --player changes their own cultivation.
        run("op Amy", "as Amy");
        assertTrue(run("/cultivation admin setstage peak").contains("[Amy] An elder has set your stage to Peak Stage."));
        run("leave");
    }

    @Test
    void configsAndDataAreReadBackAfterARestart() {
        // Builds state to survive the restart: realm and qi, BaseQiRequirement changed to 200
        // through the admin page and saved, a vein made by debug vein, Demon race, an extra race
        // choice, an equipped title, and a beast hatched from an egg and fed a spirit core.
        run("join Remy", "op Remy", "/cultivation admin setrealm golden_core_formation", "/cultivation admin setqi 1234",
                "/cultivation", "click {\"Nav\":\"admin\"}", "click {\"Field\":\"BaseQiRequirement\",\"@FieldValue\":\"200\"}",
                "click {\"Action\":\"save\"}", "/cultivation debug vein", "/cultivation admin setrace Demon",
                "/cultivation admin grantracechoice", "/cultivation", "click {\"Nav\":\"titles\"}",
                "click {\"Action\":\"select\",\"Title\":\"cultivation:wanderer\"}",
                "give Cultivation_BeastEgg 1", "use CultivationHatchBeastEgg Cultivation_BeastEgg",
                "give Cultivation_SpiritCore 3", "hold Cultivation_SpiritCore", "/cultivation beast feed");
        // The (?s) regex keeps only the "Vein at chunk" line of the debug output, so after the
        // restart it can be matched exactly, showing the chunk's vein was stored.
        String vein = run("/cultivation debug vein").replaceAll("(?s).*(Vein at chunk[^\\n]*).*", "$1");
        String species = component("Remy", SpiritBeastComponent.getComponentType()).getSpeciesRoleId();
        restart();

        assertEquals(200.0F, Cultivation.getCultivationConfig().get().getBaseQiRequirement());
        // Viewer reads the leaderboard before Remy rejoins, so the entry must come from stored
        // data, not from an online player.
        String out = run("join Viewer", "/cultivation top");
        assertTrue(out.contains("Remy - Golden Core Formation, Early Stage"), out);
        out = run("join Remy", "op Remy", "/cultivation info", "/cultivation debug vein");
        assertTrue(out.contains("Realm: Golden Core Formation (Early Stage)"), out);
        assertTrue(out.contains("Qi: 1234 / 12800"), out);
        assertTrue(out.contains(vein), vein + " / " + out);
        // race, race choices, the equipped title (chat and Rankings tab) and the beast bond are kept too
        assertEquals(PlayerRace.DEMON, component("Remy", RaceComponent.getComponentType()).getRace());
        // Race and the count of race changes left are read back as they were stored, not
        // recomputed on join.
        assertEquals(2, component("Remy", RaceComponent.getComponentType()).getRaceChangesAvailable());
        assertTrue(run("say again").contains("[chat] [Wanderer] Remy: again"));
        String rankings = run("/cultivation", "click {\"Nav\":\"rankings\"}");
        assertTrue(rankings.contains("[Wanderer] Remy"), rankings);
        SpiritBeastComponent beast = component("Remy", SpiritBeastComponent.getComponentType());
        assertEquals(species, beast.getSpeciesRoleId());
        assertEquals(1, beast.getGlobalLevel());
        assertEquals(50f, beast.getXp(), 0.01f);
        // The beast's level, XP and species come back, but its summoned state does not.
        // /cultivation beast then calls it again.
        assertFalse(beast.isSummoned(), "the body is not kept; the owner calls it");
        assertTrue(run("/cultivation beast").contains("answers your call."));
        run("leave", "as Viewer", "leave");
    }
}
