/*
 * Exercises qi gathering, the breakthrough and advancement rituals, spirit cores, pills, heart
 * devils and combat on a server booted with --pvp. Each test puts its cultivator in a chunk of its
 * own and overwrites that chunk's spirit vein through the ChunkStore. This fixes the qi rate
 * instead of leaving it to the generated world. Ticks advance the server, and in the meditation
 * test five ticks at 5.5 qi/s give 27.5 qi, so one tick counts as one second. The expected numbers
 * are traced from those rates and the requirements shown by /cultivation info.
 */
package plugin.siren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.PluginTestBase;

/** Qi, meditation, the rituals, cores and pills, milestone notices and combat, as a player meets them. */
class CultivationProgressTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        // --pvp lets Rex kill Vic and Tess hit Ulf in the combat-related tests.
        boot("--pvp");
    }

    /** Replaces the vein of a loaded chunk (z = 0) with a full ordinary one of that alignment (1 = turbid). */
    static void vein(int chunkX, int alignment, float maxQi) {
        ChunkStore chunks = server.world().getChunkStore();
        // Chunk z is fixed at 0. The chunk must already be loaded, so every caller moves a player
        // into it first.
        Ref<ChunkStore> chunk = chunks.getChunkReference(ChunkUtil.indexChunk(chunkX, 0));
        // putComponent replaces any vein already on the chunk, stamped with the current time.
        chunks.getStore().putComponent(chunk, Cultivation.get().getSpiritVeinComponentType(),
                new SpiritVeinComponent(0, alignment, maxQi, System.currentTimeMillis()));
    }

    /** Joins an operator, seats them over a plain vein in their own chunk and sets realm, stage and qi. */
    private static void cultivator(String name, int chunkX, String realm, String stage, int qi) {
        // chunkX * 16 + 8 puts the player mid-chunk, for example chunk 3 gives x = 56. The move
        // comes before the vein so the chunk is loaded, and op comes before the admin commands
        // that need it.
        run("join " + name, "op " + name, "move " + (chunkX * 16 + 8) + " 65 8",
                "/cultivation admin setrealm " + realm, "/cultivation admin setstage " + stage,
                "/cultivation admin setqi " + qi);
        vein(chunkX, 0, 1000.0F);
    }

    private static CultivationComponent cult(String name) {
        return component(name, CultivationComponent.getComponentType());
    }

    @Test
    void infoShowsRealmStageAndQi() {
        String out = run("join Ina", "/cultivation info");
        assertTrue(out.contains("[Ina] Realm: Body Refinement (Early Stage)"), out);
        assertTrue(out.contains("[Ina] Qi: 0 / 100"), out);
        // "i" works as a short alias, while "infoo" is not matched and is reported as unknown.
        assertTrue(run("/cultivation i").contains("Qi: 0 / 100"));
        assertTrue(run("/cultivation infoo").contains("Unknown sub-command: infoo."));

        // At the last realm's Peak Stage there is no further requirement, so info reports full qi
        // instead of a ratio.
        out = run("op Ina", "/cultivation admin setrealm void_refinement", "/cultivation admin setstage peak", "/cultivation info");
        assertTrue(out.contains("Realm: Void Refinement (Peak Stage)"), out);
        assertTrue(out.contains("Your qi is full: you stand at the peak of the path."), out);
    }

    @Test
    void meditationGathersQiUntilStoppedOrDisturbed() {
        // x = 24 lies in chunk 1, the chunk whose vein is replaced on the next line.
        run("join Mia", "move 24 65 8");
        vein(1, 0, 1000.0F);
        // Five ticks at 5.5 qi/s give 27.5 qi.
        String out = run("/cultivation meditate", "tick 5");
        assertTrue(out.contains("[Mia] You sit down and begin to meditate."), out);
        assertTrue(out.contains("+5.5 qi/s"), out);
        float gathered = cult("Mia").getQi();
        assertEquals(27.5F, gathered, 0.01F);

        // "med" toggles meditation off, so three more ticks add nothing.
        out = run("/cultivation med", "tick 3");
        assertTrue(out.contains("[Mia] You stop meditating."), out);
        assertEquals(gathered, cult("Mia").getQi(), 0.01F);

        // "cultivate" starts meditation too. Moving away disturbs it, which hides the qi-flow
        // label, and no further HUD updates appear.
        out = run("/cultivation cultivate", "tick 2", "move 28 65 12", "tick 1");
        assertTrue(out.contains("[Mia] Your meditation was disturbed."), out);
        assertTrue(out.contains("#QiFlowLabel.Visible = false"), out);
        assertFalse(run("tick 2").contains("[Mia] HUD"));
    }

    @Test
    void readyCultivatorBreaksThroughThenAdvances() {
        // Nell stands at x = 56, in Bria's chunk 3, to show that other players receive the
        // breakthrough title.
        run("join Nell", "move 56 65 8");
        cultivator("Bria", 3, "body_refinement", "peak", 700);
        // 700 qi exceeds the 675 that Body Refinement Peak needs, so meditating starts the
        // breakthrough. 28 ticks cover the ritual, the lightning strike and the 3 skill points.
        String out = run("/cultivation meditate", "tick 28");
        assertTrue(out.contains("Breakthrough ritual begun: keep meditating"), out);
        assertTrue(out.contains("[Bria] TITLE: Breakthrough! / Qi Condensation"), out);
        assertTrue(out.contains("[Nell] title: Bria has broken through / Qi Condensation"), out);
        assertTrue(out.contains("Heavenly lightning strikes you for 16 damage!"), out);
        assertTrue(out.contains("You gained 3 skill point(s) (3 to spend)."), out);
        assertEquals(CultivationRealm.QI_CONDENSATION, cult("Bria").getRealm());
        assertEquals(CultivationStage.EARLY, cult("Bria").getStage());

        // 400 qi is exactly Qi Condensation Early's requirement, so an advancement ritual starts.
        // It adds 1 point, making 4 to spend.
        out = run("/cultivation admin setqi 400", "tick 13");
        assertTrue(out.contains("Advancement ritual begun: keep meditating"), out);
        assertTrue(out.contains("You gained 1 skill point(s) (4 to spend)."), out);
        assertTrue(out.contains("[Bria] title: Stage Advanced / Middle Stage"), out);
        assertTrue(out.contains("[Bria] notification (Warning): Advancement ritual begun: keep meditating"), out);
        assertEquals(CultivationStage.MIDDLE, cult("Bria").getStage());
        run("leave", "as Nell", "leave");
    }

    @Test
    void spiritCoresGrantQiAndMoreWhileMeditating() {
        run("join Cora", "move 72 65 8");
        vein(4, 0, 1000.0F);
        run("give Cultivation_SpiritCore 2", "give Cultivation_DivineCore");
        // Outside meditation a Spirit Core gives 50 qi. While meditating it gives 75, i.e. 50 x
        // 1.5.
        String out = run("use CultivationConsumeSpiritCore Cultivation_SpiritCore");
        assertTrue(out.contains("[Cora] You absorb the Spirit Core: +50 qi."), out);
        assertEquals(50.0F, cult("Cora").getQi(), 0.01F);

        out = run("/cultivation meditate", "use CultivationConsumeSpiritCore Cultivation_SpiritCore");
        assertTrue(out.contains("+75 qi."), out);
        // Both Spirit Cores are now used, so a third use finds none in the hotbar.
        assertTrue(run("use CultivationConsumeSpiritCore Cultivation_SpiritCore").contains("not in Cora's hotbar"));
        assertTrue(run("give Cultivation_QiGatheringPill", "use CultivationConsumeSpiritCore Cultivation_QiGatheringPill")
                .contains("That is not a spirit core."));
        assertTrue(run("use CultivationConsumeSpiritCore Cultivation_DivineCore").contains("+1500 qi."));
        run("leave");
    }

    @Test
    void pillsRecordTimedBuffsWardsAndClearMind() {
        run("join Pia", "give Cultivation_QiGatheringPill", "give Cultivation_ClarityPill",
                "give Cultivation_TribulationWardPill 4", "give Cultivation_ClearMindPill 2", "give Cultivation_SpiritCore");
        String out = run("use CultivationConsumePill Cultivation_QiGatheringPill", "use CultivationConsumePill Cultivation_ClarityPill");
        assertTrue(out.contains("Qi gathering x1.5 for 300s."), out);
        assertTrue(out.contains("Clarity: rituals go x1.5 faster for 300s."), out);
        PillEffectComponent pills = component("Pia", PillEffectComponent.getComponentType());
        assertEquals(1.5F, pills.getQiGainMultiplier(System.currentTimeMillis()), 0.001F);
        assertEquals(1.5F, pills.getRitualSpeedMultiplier(System.currentTimeMillis()), 0.001F);

        // The third ward pill reaches the cap of 3 charges, and the fourth is refused without
        // adding one.
        out = run("use CultivationConsumePill Cultivation_TribulationWardPill", "use CultivationConsumePill Cultivation_TribulationWardPill",
                "use CultivationConsumePill Cultivation_TribulationWardPill", "use CultivationConsumePill Cultivation_TribulationWardPill");
        assertTrue(out.contains("Tribulation ward: 3 charge(s)."), out);
        assertTrue(out.contains("Your ward already holds the most charges (3)."), out);
        assertEquals(3, pills.getWardCharges());

        // The second Clear Mind pill is refused while the first is unspent, and a Spirit Core fed
        // through the pill interaction is rejected.
        out = run("use CultivationConsumePill Cultivation_ClearMindPill", "use CultivationConsumePill Cultivation_ClearMindPill",
                "use CultivationConsumePill Cultivation_SpiritCore");
        assertTrue(out.contains("Your mind is clear; the next heart devil will pass you by."), out);
        assertTrue(out.contains("Your mind is already clear."), out);
        assertTrue(out.contains("That is not a spirit pill."), out);
        assertTrue(pills.hasClearMind());

        // x = 328 lies in chunk 20, whose vein is set next.
        run("move 328 65 8");
        vein(20, 0, 1000.0F);
        run("/cultivation meditate", "tick 2");
        // 2 s x 5.5 qi/s x 1.5 = 16.5 qi.
        assertEquals(16.5F, cult("Pia").getQi(), 0.01F, "the Qi Gathering Pill multiplies the 5.5 qi/s by 1.5");
        run("leave");
    }

    @Test
    void realmScalesDamageAndDeathEndsTheRitual() {
        cultivator("Rex", 7, "nascent_soul", "early", 0);
        String out = run("spawn Sheep", "hit Sheep 10");
        assertTrue(out.contains("Rex -> Sheep#"), out);
        // Per the message, 10 damage x 1.16 = 11.6 at level 16.
        assertTrue(out.contains(": 11.6 Physical"), "level 16 adds 16% damage: " + out);

        // A huge qi store at Qi Condensation Peak makes meditation start a breakthrough at once,
        // so the kill lands mid-ritual.
        cultivator("Vic", 8, "qi_condensation", "peak", 99999);
        run("/cultivation meditate", "tick 2");
        out = run("as Rex", "hit Vic 500");
        assertTrue(out.contains("Vic died"), out);
        assertTrue(out.contains("[Vic] TITLE: Cultivation Deviation / Fallen back to Late Stage"), out);
        assertEquals(CultivationStage.LATE, cult("Vic").getStage());
        assertEquals(0.0F, cult("Vic").getQi(), 0.01F);
        assertFalse(run("as Vic", "tick 2").contains("[Vic] HUD"), "meditation ended with the death");
    }

    @Test
    void qiNeededGrowsWithStageAndRealm() {
        run("join Quin", "op Quin");
        // Traced requirements at Body Refinement: Early 100, Middle 150 (x1.5), Late 225 (x1.5),
        // Peak 675 (x3). Qi Condensation Early needs 400.
        assertTrue(run("/cultivation admin setstage middle", "/cultivation info").contains("Qi: 0 / 150"));
        assertTrue(run("/cultivation admin setstage late", "/cultivation info").contains("Qi: 0 / 225"));
        assertTrue(run("/cultivation admin setstage peak", "/cultivation info").contains("Qi: 0 / 675"));
        assertTrue(run("/cultivation admin setrealm qi_condensation", "/cultivation admin setstage early", "/cultivation info")
                .contains("Qi: 0 / 400"));
    }

    @Test
    void interruptedRitualsCostAStage() {
        cultivator("Ira", 9, "qi_condensation", "peak", 5000);
        // Meditating again three ticks into the breakthrough abandons it, so Ira drops from Peak
        // to Late with 0 qi.
        String out = run("/cultivation meditate", "tick 3", "/cultivation meditate");
        assertTrue(out.contains("[Ira] TITLE: Cultivation Deviation / Fallen back to Late Stage"), out);
        assertEquals(CultivationStage.LATE, cult("Ira").getStage());
        assertEquals(0.0F, cult("Ira").getQi(), 0.01F, "a failed breakthrough loses its qi");

        // Abandoning an advancement at Early drops Ira to Body Refinement Peak, and the 1000 qi is
        // capped at that stage's 675.
        run("/cultivation admin setstage early", "/cultivation admin setqi 1000", "/cultivation meditate", "tick 3", "/cultivation meditate");
        assertEquals(CultivationRealm.BODY_REFINEMENT, cult("Ira").getRealm(), "Early falls to the previous realm's Peak");
        assertEquals(CultivationStage.PEAK, cult("Ira").getStage());
        assertEquals(675.0F, cult("Ira").getQi(), 0.01F, "an abandoned advancement keeps qi up to the new requirement");

        // 150 qi is above Body Refinement Early's 100, so a ritual starts. Abandoning it cannot go
        // lower than the very first stage.
        run("/cultivation admin setstage early", "/cultivation admin setqi 150", "/cultivation meditate", "tick 3");
        out = run("/cultivation meditate");
        assertFalse(out.contains("Cultivation Deviation"), "Body Refinement, Early-Stage cannot fall: " + out);
        assertEquals(CultivationStage.EARLY, cult("Ira").getStage());
    }

    @Test
    void tribulationIsWardedAndNeverKillsUnlessLethal() {
        cultivator("Tess", 10, "body_refinement", "peak", 700);
        // Two ward charges are consumed over the 21 ticks, one per strike, so no damage from the
        // environment reaches Tess.
        run("give Cultivation_TribulationWardPill 2", "use CultivationConsumePill Cultivation_TribulationWardPill",
                "use CultivationConsumePill Cultivation_TribulationWardPill");
        String out = run("/cultivation meditate", "tick 21");
        assertTrue(out.contains("Your ward turns the heavenly lightning aside (1 charge(s) left)."), out);
        assertTrue(out.contains("(0 charge(s) left)"), out);
        assertFalse(out.contains("environment -> Tess"), out);

        cultivator("Ulf", 11, "body_refinement", "peak", 700);
        // Tess lowers Ulf's health by 90 before the ritual's strike. The strike then hurts Ulf
        // without killing.
        run("/cultivation meditate", "as Tess", "hit Ulf 90", "as Ulf");
        out = run("tick 12");
        assertTrue(out.contains("[Ulf] Heavenly lightning strikes you for"), out);
        assertTrue(out.contains("environment -> Ulf") && !out.contains("Ulf died"), "a strike leaves 1 health: " + out);
        run("leave", "as Tess", "leave");
    }

    @Test
    void turbidQiLeansTowardYinUntilTheHeartDevilTestsTheImbalance() {
        // 5 qi a second drawn for 10 minutes: 3000 qi of a turbid vein lean the balance 30 points toward yin
        cultivator("Hal", 12, "nascent_soul", "early", 0);
        // Alignment 1 is turbid. The 100000 qi keeps the vein from running dry over 600 ticks.
        // From an even split, the 30 points give Yin 80%, which the path shows as Devil.
        vein(12, 1, 100000.0F);
        String out = run("/cultivation meditate", "tick 600", "/cultivation dao");
        assertTrue(out.contains("#YinYangLabel.TextSpans = Yin 80% / Yang 20%"), out);
        assertTrue(out.contains("#PathLabel.TextSpans = Path: Devil"), out);
        out = run("/cultivation", "click {\"Nav\":\"titles\"}",
                "click {\"Action\":\"select\",\"Title\":\"cultivation:path:devil\"}");
        assertTrue(out.contains("[Hal] You now bear the title Devil Path."), out);

        // Peak Stage with huge qi starts a breakthrough, and over 150 ticks the heart devil tests
        // the 80/20 imbalance. It rolls against Composure and drops Hal to Late.
        out = run("/cultivation admin setstage peak", "/cultivation admin setqi 999999", "tick 150");
        assertTrue(out.contains("Composure "), out);
        assertTrue(out.contains("A heart devil seizes you: your qi deviates!"), out);
        assertTrue(out.contains("Fallen back to Late Stage"), out);
        assertEquals(CultivationStage.LATE, cult("Hal").getStage());

        cultivator("Cal", 13, "body_refinement", "peak", 700);
        // Yin forced to 100% makes the imbalance as large as it can be. The Clear Mind pill still
        // drives the devil off and is used up doing so.
        component("Cal", DaoComponent.getComponentType()).setYinPercent(100.0F);
        run("give Cultivation_ClearMindPill", "use CultivationConsumePill Cultivation_ClearMindPill");
        out = run("/cultivation meditate", "tick 15");
        assertTrue(out.contains("Your clear mind drives off the heart devil."), out);
        assertFalse(out.contains("[Cal] A heart devil seizes you"), out);
        assertFalse(component("Cal", PillEffectComponent.getComponentType()).hasClearMind());
        run("leave", "as Hal", "leave");
    }

    @Test
    void shallowVeinHoldsTheRitualBack() {
        cultivator("Sol", 14, "body_refinement", "peak", 700);
        // A vein holding only 100 qi is too shallow for the ritual, so breakthrough progress stays
        // at zero.
        vein(14, 0, 100.0F);
        String out = run("/cultivation meditate", "tick 5");
        assertTrue(out.contains("The vein here is too shallow to carry you further."), out);
        assertEquals(0.0F, component("Sol", CultivationStateComponent.getComponentType()).getBreakthroughProgressSeconds());
        run("leave");
    }
}
