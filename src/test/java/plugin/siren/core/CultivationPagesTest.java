/*
 * Covers the player-facing UI on a server booted with particles enabled: the stats overview and
 * its hotkey, spirit sense over veins written into chunk storage, HUD toggling and placement,
 * realm aura particles, and the bonuses, rankings, codex and info pages. It also covers the admin
 * and addon config pages and the debug commands that need permissions. UI behaviour is read from
 * the lines the server prints for page opens, element updates written as selector = value, HUD
 * changes, map markers and particles. Each test joins its own player and ends by leaving.
 */
package plugin.siren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.PluginTestBase;

/** The menu pages, the HUD, spirit sense, the aura, the leaderboard and the admin and debug tools. */
class CultivationPagesTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        boot("--particles");
    }

    /** Replaces the vein of a loaded chunk with a full one of that tier. */
    private static void vein(int chunkX, int chunkZ, int tier, float maxQi) {
        ChunkStore chunks = server.world().getChunkStore();
        // Chunk coordinates are packed into the index the store looks up; tests first move a
        // player into that area so the chunk is loaded.
        Ref<ChunkStore> chunk = chunks.getChunkReference(ChunkUtil.indexChunk(chunkX, chunkZ));
        // Putting the component on the chunk entity replaces whatever vein the chunk had before.
        chunks.getStore().putComponent(chunk, Cultivation.get().getSpiritVeinComponentType(),
                new SpiritVeinComponent(tier, 0, maxQi, System.currentTimeMillis()));
    }

    @Test
    void overviewOpensFromTheCommandAndTheHotkey() {
        String out = run("join Ova", "/cultivation");
        assertTrue(out.contains("[Ova] opened page CultivationStatsUIPage"), out);
        assertTrue(out.contains("#LevelLabel.TextSpans = Level 0"), out);
        assertTrue(out.contains("#MeditatingLabel.Text = Not meditating"), out);
        out = run("/cultivation meditate", "key ALT 3");
        assertTrue(out.contains("ALT+3: taken by a hotkey"), out);
        assertTrue(out.contains("#MeditatingLabel.Text = Meditating"), out);
        // The console has no player, so no page opens.
        assertFalse(run("as console", "/cultivation").contains("opened page"));
        run("as Ova", "leave");
    }

    @Test
    void spiritSenseReadsVeinsOnTheHudThePageAndTheMap() {
        run("join Sena", "op Sena", "move 1000 65 8");
        // Sena stands at x 1000, which is in chunk 62 (1000 / 16 = 62.5, floored), so chunks 62
        // and 63 fall within the sensed area.
        vein(62, 0, 0, 1000.0F);
        vein(63, 0, 1, 3000.0F);
        String out = run("/cultivation sense", "/cultivation sense");
        assertTrue(out.contains("[Sena] You withdraw your spirit sense."), out);
        assertTrue(out.contains("[Sena] Your spirit sense awakens at Qi Condensation."), out);

        // At Qi Condensation sense works but stays vague; it becomes precise at Golden Core
        // Formation, as the next step shows.
        out = run("/cultivation admin setrealm qi_condensation", "/cultivation sense", "/cultivation sense");
        assertTrue(out.contains("You spread your spirit sense over the land."), out);
        assertTrue(out.contains("Your sense is still vague; it grows precise at Golden Core Formation."), out);

        // Two ticks let the HUD refresh with the vein under the player.
        out = run("/cultivation admin setrealm golden_core_formation", "tick 2");
        assertTrue(out.contains("#SenseQiLabel.TextSpans = 1000/1000 qi (100%)"), out);
        out = run("/cultivation", "click {\"Nav\":\"sense\"}");
        assertTrue(out.contains("Your sense reaches 5x5 chunks, precisely."), out);
        assertTrue(out.contains("Chunk (63, 0): Rich vein, 3000/3000 qi (100%)"), out);
        out = run("map");
        // The marker sits at the centre of chunk 63: x = 63 * 16 + 8 = 1016 and z = 0 * 16 + 8 =
        // 8.
        assertTrue(out.contains("marker cultivation_spirit_veins_default_63_0 UserC.png at (1016, 0, 8)"), out);
        assertTrue(out.contains("Rich vein, 3000/3000 qi\" tint #7DFFC2"), out);

        // Withdrawing sense hides the HUD block, removes the map markers and leaves the sense page
        // with nothing to show.
        out = run("/cultivation sense", "tick 2", "map", "/cultivation", "click {\"Nav\":\"sense\"}");
        assertTrue(out.contains("#SenseBlock.Visible = false"), out);
        assertFalse(out.contains("cultivation_spirit_veins"), out);
        assertTrue(out.contains("#StatusLabel.TextSpans = Your spirit sense is withdrawn; you sense nothing."), out);
        assertFalse(out.contains("Chunk (63, 0)"), out);
        run("leave");
    }

    @Test
    void hudHidesShowsAndMovesToAnotherCorner() {
        String out = run("join Hugo", "/cultivation hud");
        assertTrue(out.contains("[Hugo] HUD plugin.siren:cultivation_hud removed"), out);
        assertTrue(out.contains("Cultivation HUD hidden."), out);
        out = run("/cultivation hud");
        assertTrue(out.contains("[Hugo] HUD plugin.siren:cultivation_hud shown"), out);
        assertTrue(out.contains("Cultivation HUD shown."), out);

        out = run("/cultivation settings", "click {\"HudPosition\":\"BOTTOM_LEFT\"}", "click {\"Nudge\":\"in\"}");
        // Choosing the corner and then nudging it in both feed into the HUD root's anchor.
        assertTrue(out.contains("#HudRoot.Anchor = Anchor{width=360, height=68, bottom=20, left=40}"), out);
        out = run("click {\"@LineQiFlow\":false}", "/cultivation meditate", "tick 2");
        // With the qi-flow line turned off, meditating no longer prints its rate on the HUD.
        assertFalse(out.contains("+5.5 qi/s"), out);
        // Turning the HUD off in settings removes it, just as the /cultivation hud command does.
        assertTrue(run("/cultivation settings", "click {\"@HudEnabled\":false}").contains("[Hugo] HUD plugin.siren:cultivation_hud removed"));
        run("leave");
    }

    @Test
    void auraShowsToOthersOnlyWhileEnabled() {
        run("join Aura", "move 2000 65 8");
        // The aura particle is sent while it is enabled, at the player's position with a raised y.
        assertTrue(run("tick 5").contains("particle Cultivation_RealmAura_BodyRefinement at (2000.0, 65.6, 8.0) scale 0.85 for [Aura]"));
        assertTrue(run("/cultivation aura").contains("[Aura] Your aura is now hidden."));
        assertFalse(run("tick 5").contains("at (2000.0"));
        // Hiding the aura is stored on the settings component, not just applied to the particles.
        assertFalse(component("Aura", CultivationSettingsComponent.getComponentType()).isAuraEnabled());
        assertTrue(run("/cultivation aura").contains("[Aura] Your aura now shines around you."));
        run("leave");
    }

    @Test
    void bonusesPageListsEachSource() {
        String out = run("join Bona", "op Bona", "/cultivation admin setrealm nascent_soul", "/cultivation bonuses");
        assertTrue(out.contains("[Bona] opened page ActiveBonusesUIPage"), out);
        // Each bonus line names its source, realm or race.
        assertTrue(out.contains("Max health +32 (Realm)"), out);
        assertTrue(out.contains("Damage +16% (Realm)"), out);
        assertTrue(out.contains("Qi gain +10% (Race)"), out);
        assertTrue(out.contains("Breakthrough speed +10% (Race)"), out);
        run("leave");
    }

    @Test
    void leaderboardRanksByLevelInChatAndOnItsPage() {
        run("join Lia", "op Lia", "/cultivation admin setrealm void_refinement", "join Lou");
        String out = run("/cultivation top");
        assertTrue(out.contains("[Lou] Strongest Cultivators"), out);
        // Lia at Void Refinement ranks first over Lou, who is still at level 0.
        assertTrue(out.contains("[Lou] #1 Lia - Void Refinement, Early Stage"), out);
        out = run("/cultivation", "click {\"Nav\":\"rankings\"}");
        assertTrue(out.contains("#RankList[0] #Name.TextSpans = Lia"), out);
        // The viewer, Lou, gets their own highlighted row template.
        assertTrue(out.contains("RankingRowSelf.ui"), "the viewer's own row is highlighted: " + out);
        run("leave", "as Lia", "leave");
    }

    @Test
    void codexOpensFromCommandHotkeyAndItem() {
        String out = run("join Cody", "/cultivation codex", "click {\"Entry\":\"cultivation:spiritCores\"}");
        assertTrue(out.contains("[Cody] opened page CultivationCodexUIPage"), out);
        assertTrue(out.contains("#ArticleTitle.TextSpans = Spirit Cores"), out);
        assertTrue(out.contains("Spirit core (qi)"), out);
        assertTrue(run("key ALT 4").contains("[Cody] opened page CultivationCodexUIPage"));
        assertTrue(run("give Cultivation_Codex", "use CultivationOpenCodex Cultivation_Codex")
                .contains("#ArticleTitle.TextSpans = Realms"));
        run("leave");
    }

    @Test
    void infoPageShowsTheModFamily() {
        String out = run("join Ines", "/cultivation", "click {\"Nav\":\"info\"}");
        assertTrue(out.contains("[Ines] opened page CultivationInfoUIPage"), out);
        assertTrue(out.contains("#ModList[0] #Card #VersionLabel.TextSpans = Version 2.0.0"), out);
        // Row 0 is this mod and row 1 is a family mod that is not loaded.
        assertTrue(out.contains("#ModList[1] #Card #VersionLabel.TextSpans = Not installed"), out);
        run("leave");
    }

    @Test
    void adminEditsConfigOnTheAdminTabAndAddonsInSettings() {
        String out = run("join Nemo", "/cultivation", "click {\"Nav\":\"admin\"}");
        // A non-admin click on the admin tab opens nothing.
        assertFalse(out.contains("CultivationAdminUIPage"), "only admins reach the tab: " + out);
        run("leave");

        out = run("join Ada", "op Ada", "/cultivation", "click {\"Nav\":\"admin\"}", "click {\"Section\":\"spiritCores\"}",
                "click {\"Field\":\"SpiritCoreQiValue\",\"@FieldValue\":\"77\"}", "click {\"Action\":\"save\"}");
        assertTrue(out.contains("#FieldList[0] #Label.TextSpans = Spirit Core Qi Value"), out);
        assertTrue(out.contains("[Ada] Settings saved."), out);
        assertEquals(77.0F, Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue());
        // The saved value takes effect at once: consuming a core gives the new 77 qi.
        assertTrue(run("give Cultivation_SpiritCore", "use CultivationConsumeSpiritCore Cultivation_SpiritCore").contains("+77 qi."));
        // An empty target means the admin themself; a name that is not online is reported as not
        // found.
        out = run("click {\"Action\":\"setrealm\",\"@Target\":\"\",\"@Realm\":\"nascent_soul\"}",
                "click {\"Action\":\"setqi\",\"@Target\":\"Ghost\",\"@Qi\":\"5\"}");
        assertTrue(out.contains("[Ada] An elder has set your realm to Nascent Soul."), out);
        assertTrue(out.contains("[Ada] No player named Ghost was found."), out);

        AtomicReference<Double> rate = new AtomicReference<>(1.0);
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection("jadeSlip", "jade.label", "jade.hint",
                20000, () -> {}, List.of(CultivationAPI.newAdminConfigField("JadeRate", Message.raw("Jade rate"), rate::get, rate::set))));
        out = run("/cultivation settings");
        assertTrue(out.contains("#AddonConfigPanel.Visible = true"), out);
        assertTrue(out.contains("#AddonConfigList[1] #Label.TextSpans = Jade rate"), out);
        out = run("click {\"Field\":\"JadeRate\",\"@FieldValue\":\"2.5\"}", "click {\"Action\":\"saveAddonConfig\"}");
        assertTrue(out.contains("[Ada] Settings saved."), out);
        // The text "2.5" reaches the setter as the double 2.5.
        assertEquals(2.5, rate.get());
        run("leave");
    }

    @Test
    void debugVeinAndHotkeysNeedTheirPermissions() {
        run("join Dev", "move 3000 65 8");
        vein(187, 0, 2, 8000.0F);
        // Without the permissions, the debug command is refused.
        assertTrue(run("/cultivation debug vein").contains("You do not have permission"));
        String out = run("perm Dev cultivation.debug", "perm Dev cultivation.debug.vein", "/cultivation debug vein");
        // x 3000 falls in chunk 187 (3000 / 16 = 187.5, floored), so the vein written there is the
        // one reported.
        assertTrue(out.contains("[Dev] Vein at chunk (187, 0): Dragon vein, 8000/8000 qi (100%)"), out);
        out = run("perm Dev cultivation.debug.hotkeys", "/cultivation debug hotkeys");
        assertTrue(out.contains("Hotkey debug logging on: hotkey presses are written to the server log."), out);
        assertTrue(out.contains("Techniques enabled: true, hotkeys enabled: true"), out);
        assertTrue(out.contains("[Dev] 6: -"), out);
        // Running the command a second time turns the logging off again.
        assertTrue(run("/cultivation debug hotkeys").contains("Hotkey debug logging off."));
        run("leave");
    }
}
