/*
 * Checks the integrations with three other mods, loaded together through the --with boot flag: Dao
 * partnering between married players, handing the health, damage and defense bonuses to Endless
 * Leveling, and PlaceholderAPI placeholders. Tests run scripted commands, switch the acting player
 * with "as", and assert on the printed lines and on player components. The partnering test moves a
 * spouse within range and then far out of it to start and end the shared cultivation.
 */
package plugin.siren.beasts;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.PluginTestBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Partnered cultivation with the Marriage mod, the Endless Leveling hand-off and the PlaceholderAPI expansion. */
class CompatTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        boot("--with", "marriage,endlessleveling,placeholderapi");
    }

    private static float qi(String name) {
        return component(name, CultivationComponent.getComponentType()).getQi();
    }

    @Test
    void partneredCultivationWithASpouse() {
        // Only Ann and Ben are married, so Cal serves as a single player drawing from the same
        // vein for comparison.
        run("join Ann", "join Ben", "join Cal", "move 4 65 4", "marry Ann Ben");
        String out = run("as Ann", "/cultivation partner");
        assertTrue(out.contains("[Ann] Dao partner: Ben"), out);
        assertTrue(out.contains("[Ann] Meditate within 8 blocks of Ben to cultivate together."), out);

        // Ann and Ben meditate side by side; Cal, unmarried, on the same vein.
        out = run("as Ben", "move 2 65 0", "/cultivation meditate", "as Ann", "/cultivation meditate",
                "as Cal", "/cultivation meditate", "tick 10");
        assertTrue(out.contains("[Ann] You and Ben begin to cultivate together."), out);
        assertTrue(out.contains("[Ben] You and Ann begin to cultivate together."), out);
        assertEquals(server.player("Ben").getUuid(),
                component("Ann", CultivationStateComponent.getComponentType()).getPartneredWith());
        // The bound of 1.15, below the full 1.25, leaves some room for differences between the two
        // meditations.
        assertTrue(qi("Ann") > qi("Cal") * 1.15f, "partners draw x1.25: " + qi("Ann") + " vs " + qi("Cal"));
        assertTrue(run("as Ann", "/cultivation partner").contains("[Ann] Cultivating together with Ben: qi x1.25."));

        // Moving Ben 40 blocks away, well beyond 8, ends partnering within one tick and clears
        // partneredWith.
        out = run("as Ben", "move 40 65 0", "tick 1");
        assertTrue(out.contains("[Ann] Your partnered cultivation has ended."), out);
        assertNull(component("Ann", CultivationStateComponent.getComponentType()).getPartneredWith());
    }

    @Test
    void partnerRefusals() {
        run("join Dora");
        assertTrue(run("/cultivation partner").contains("[Dora] You have no Dao partner."));
        // After the marriage, Egon leaves and Dora becomes the actor again, so the partner exists
        // but is offline.
        run("join Egon", "marry Dora Egon", "leave", "as Dora");
        assertTrue(run("/cultivation partner").contains("[Dora] Egon is not online."));
    }

    @Test
    void endlessLevelingTakesTheHealthAndDamageBonus() {
        String out = run("join Finn", "op Finn", "/cultivation admin setrealm qi_condensation");
        // The patterns require a nonzero leading digit for life force and a damage bonus of the
        // form 0.0x.
        assertTrue(out.matches("(?s).*\\[EndlessLeveling] Finn: life_force bonus from Cultivation = [1-9].*"), out);
        assertTrue(out.matches("(?s).*\\[EndlessLeveling] Finn: damage bonus from Cultivation = 0\\.0[1-9].*"), out);
        // Handed off, so Cultivation does not raise max health itself as well.
        EntityStatMap stats = component("Finn", EntityStatMap.getComponentType());
        // Max health stays at the default 100 because the health bonus goes to Endless Leveling
        // instead.
        assertEquals(100f, stats.get(DefaultEntityStatTypes.getHealth()).getMax(), 0.01f);
        // Body tempering's protection goes to Endless Leveling's defense; the blows themselves are not softened here.
        out = run("hit Finn 30", "hit Finn 30", "hit Finn 30");
        assertTrue(out.matches("(?s).*\\[EndlessLeveling] Finn: defense bonus from Cultivation = [1-9].*"), out);
        // Three hits of 30 take 100 health down to 10, which shows the damage is not reduced
        // locally.
        assertTrue(out.contains("Finn -> Finn: 30.0 Physical (health 10.0/100.0)"), out);
        out = run("leave");
        // Leaving resets the bonus that was handed over to 0.0.
        assertTrue(out.contains("[EndlessLeveling] Finn: life_force bonus from Cultivation = 0.0"), out);
    }

    @Test
    void placeholders() {
        // Gwen ends at Qi Condensation with 150 qi, married to Hugo and in a duel with him for a
        // wager of 5, acting again as Gwen.
        run("join Gwen", "op Gwen", "/cultivation admin setrealm qi_condensation", "/cultivation admin setqi 150",
                "join Hugo", "marry Gwen Hugo", "as Gwen", "/cultivation duel challenge Hugo 5",
                "as Hugo", "/cultivation duel accept Gwen", "as Gwen");
        String out = run("papi %cultivation_realm%, %cultivation_stage%, level %cultivation_level%, qi %cultivation_qi%");
        assertTrue(out.contains("[papi] Qi Condensation, Early Stage, level 4, qi 150"), out);
        out = run("papi %cultivation_partner% / %cultivation_duel_opponent% / %cultivation_duel_wager% / %cultivation_version%");
        assertTrue(out.contains("[papi] Hugo / Hugo / 5 / 2.0.0"), out);
        // Unknown placeholders, and placeholders of other namespaces, are left as literal text.
        assertTrue(run("papi %cultivation_nothing% %other_x%").contains("[papi] %cultivation_nothing% %other_x%"));
        // The console has no player, so only the version resolves and %cultivation_realm% stays
        // literal.
        assertTrue(run("as console", "papi %cultivation_version% %cultivation_realm%").contains("[papi] 2.0.0 %cultivation_realm%"));
    }
}
