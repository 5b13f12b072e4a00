/*
 * Tests the Dao page and command, casting techniques by command and by item, sword flight's qi
 * drain, and how Dao, techniques and the Wood lifedrain change a hit. A single server is booted
 * with PvP for the whole class, and each test joins its own players at their own x positions. The
 * helpers script players and read values back: qi and health come from components, and a hit's
 * amount is parsed from the harness's damage line. Each assertion reads either the printed output
 * or the component state left behind.
 */
package plugin.siren.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.PluginTestBase;

/** The Dao page and command, listing and casting techniques, sword flight, and the Dao and technique steps of a hit. */
class DaoTechniqueTest extends PluginTestBase {

    @BeforeAll
    static void start() {
        // --pvp lets players hit each other, which the damage tests need.
        boot("--pvp");
    }

    /** Joins an operator at x, in a realm, with qi. */
    static String cultivator(String name, int x, String realm, int qi) {
        return run("join " + name, "op " + name, "move " + x + " 65 0", "/cultivation admin setrealm " + realm,
                "/cultivation admin setqi " + qi);
    }

    static float qi(String name) {
        return component(name, CultivationComponent.getComponentType()).getQi();
    }

    static float health(String name) {
        EntityStatMap stats = component(name, EntityStatMap.getComponentType());
        // Reads the current value of the health stat from the entity's stat map.
        return stats.get(DefaultEntityStatTypes.getHealth()).get();
    }

    /** The amount of the one hit from attacker to victim the lines printed. */
    static float hit(String attacker, String victim, int amount) {
        // Regex captures digits and dots after the attacker-to-victim damage line; the test fails,
        // printing the output, if no such line appears.
        String out = run("as " + attacker, "hit " + victim + " " + amount);
        Matcher m = Pattern.compile("\\[damage] " + attacker + " -> " + victim + ": ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Float.parseFloat(m.group(1));
    }

    /** Chooses the element on the Dao page, as its buttons do. */
    static String dao(String element) {
        // Opens the Dao page on each call so the click lands on it.
        return run("/cultivation dao", "click {\"Element\":\"" + element + "\"}");
    }

    @Test
    void daoPageAndCommandChooseAndSwitchTheElement() {
        run("join Dara", "op Dara", "move 200 65 0");
        String out = run("/cultivation dao");
        assertTrue(out.contains("opened page DaoUIPage"), out);
        assertTrue(out.contains("#CurrentDaoLabel.Text = Your Dao: none yet. Choose an element below."), out);
        assertTrue(out.contains("#YinYangLabel.TextSpans = Yin 50% / Yang 50%"), out);
        assertTrue(out.contains("#ClassicRow[0].TooltipText = Overcomes Metal. Overcome by Water."), out);
        // Before the realm is raised, the click is refused.
        assertTrue(run("click {\"Element\":\"FIRE\"}").contains("[Dara] Your realm is too low to comprehend a Dao."));

        run("/cultivation admin setrealm QI_CONDENSATION", "/cultivation admin setqi 150");
        out = run("click {\"Element\":\"FIRE\"}");
        assertTrue(out.contains("[Dara] You attune yourself to the Dao of Fire."), out);
        assertTrue(out.contains("#CurrentDaoLabel.TextSpans = Your Dao: Fire"), out);
        assertTrue(out.contains("#ClassicRow[0].Disabled = true"), out);
        // The first choice is free: qi stays at 150.
        assertEquals(150F, qi("Dara"), 0.01F);

        // A switch costs the base cost per realm reached, then waits out the cooldown.
        assertTrue(dao("WATER").contains("[Dara] Changing your Dao costs 200 qi."));
        assertEquals(DaoElement.FIRE, component("Dara", DaoComponent.getComponentType()).getChosenElement());
        run("/cultivation admin setqi 250");
        assertTrue(dao("WATER").contains("You attune yourself to the Dao of Water."));
        // 250 - 200 leaves 50 qi.
        assertEquals(50F, qi("Dara"), 0.01F);
        run("/cultivation admin setqi 500");
        assertTrue(dao("ICE").contains("[Dara] Your Dao is still settling; you cannot change it yet."));
        // An unknown option changes nothing, so the element is still WATER below.
        assertTrue(run("/cultivation dao --element fire").contains("Unknown option --element."));
        assertEquals(DaoElement.WATER, component("Dara", DaoComponent.getComponentType()).getChosenElement());
    }

    @Test
    void techniquesAreListedAndCastByCommandAndItem() {
        String out = run("join Tao", "move 400 65 0", "/cultivation technique");
        // Each unusable technique is listed with its reason: the realm is too low, or there is not
        // enough qi.
        assertTrue(out.contains("[Tao] One Step, a Thousand Li - Qi Condensation, 20 qi: realm too low"), out);
        assertTrue(out.contains("[Tao] Cloud Step - Body Refinement, 8 qi: not enough qi"), out);

        cultivator("Tao", 400, "FOUNDATION_ESTABLISHMENT", 100);
        out = run("/cultivation tech --name one_step_thousand_li");
        // 8 blocks, plus 4 per realm (Foundation is the third): 16.
        assertTrue(out.contains("[Tao] You step 16 blocks in an instant."), out);
        assertTrue(out.contains("Tao teleported to 400.0 65.0 -16.0"), out);
        // 100 - 20 qi = 80.
        assertEquals(80F, qi("Tao"), 0.01F);
        assertTrue(run("/cultivation technique --name \"One Step, a Thousand Li\"")
                .contains("[Tao] One Step, a Thousand Li is recovering (8s)."));
        assertTrue(run("/cultivation technique --name one_step").contains("[Tao] There is no such technique."));
        assertTrue(run("/cultivation technique --name blazing_lotus").contains("[Tao] Blazing Lotus needs the Dao of Fire."));
        assertTrue(run("/cultivation technique --name blood_devour").contains("[Tao] Only a Demon can use Blood Devour."));

        // An item carrying a technique casts it the same way.
        out = run("give Cultivation_Technique_IronBody", "hold Cultivation_Technique_IronBody",
                "use CultivationActivateTechnique Cultivation_Technique_IronBody");
        assertTrue(out.contains("[Tao] Iron Body: 21% less damage for 10s."), out);
        // 80 - 55 shows that Iron Body cost 25 qi.
        assertEquals(55F, qi("Tao"), 0.01F);
        out = run("give Cultivation_Technique_Nothing", "hold Cultivation_Technique_Nothing",
                "use CultivationActivateTechnique Cultivation_Technique_Nothing");
        assertTrue(out.contains("[Tao] There is no such technique."), out);
        assertTrue(run("/cultivation admin setqi 10", "/cultivation technique --name healing_pulse")
                .contains("[Tao] Healing Pulse needs 30 qi."));
        // After the 10 second effect runs out, the fade is announced.
        assertTrue(run("tick 10").contains("[Tao] Iron Body fades."));
    }

    @Test
    void swordFlightDrainsQiUntilLandedOrDry() {
        cultivator("Sora", 600, "FOUNDATION_ESTABLISHMENT", 40);
        String out = run("/cultivation technique --name sword_flying");
        assertTrue(out.contains("[Sora] You leap onto your sword and take to the sky."), out);
        // 12 + 1.5 per realm, and 10 + 1.5 per realm upward.
        assertTrue(out.contains("MovementSettings{canFly=true, horizontalFlySpeed=15.0, verticalFlySpeed=13.0}"), out);
        // 40 - 25 shows that taking flight cost 15.
        assertEquals(25F, qi("Sora"), 0.01F);
        // 6 qi a second, 5% less per realm.
        run("tick 2");
        // Per second 6 × (1 - 0.05 × 2) = 5.4, so two seconds take 10.8 and leave 14.2.
        assertEquals(25F - 2 * 5.4F, qi("Sora"), 0.01F);
        out = run("/cultivation technique --name sword_flying");
        assertTrue(out.contains("[Sora] You step down from your sword."), out);
        assertTrue(out.contains("canFly=false"), out);
        assertFalse(component("Sora", SwordFlightComponent.getComponentType()).isFlying());

        cultivator("Sky", 620, "FOUNDATION_ESTABLISHMENT", 30);
        run("/cultivation technique --name sword_flying");
        out = run("tick 4");
        assertTrue(out.contains("[Sky] Your qi runs dry and you drop from your sword."), out);
        // Sky starts flight with 30 - 15 = 15 qi. Two seconds take 10.8 and leave 4.2, less than
        // one more second's 5.4, so the fall comes before all four ticks pass.
        assertEquals(15F - 2 * 5.4F, qi("Sky"), 0.01F);
        assertFalse(component("Sky", SwordFlightComponent.getComponentType()).isFlying());
    }

    @Test
    void daoTechniquesAndLifedrainShapeTheHit() {
        for (String victim : new String[]{"Vmetal", "Vwater", "Vnone", "Vbuff", "Viron"}) {
            cultivator(victim, 800, "QI_CONDENSATION", 100);
        }
        run("as Vmetal");
        dao("METAL");
        run("as Vwater");
        dao("WATER");
        cultivator("Ash", 800, "QI_CONDENSATION", 100);
        dao("FIRE");

        // Dao 5% and perfect balance 10% for every hit; Fire overcomes Metal (+15), Water overcomes Fire (-10).
        float plain = hit("Ash", "Vnone", 20);
        assertEquals(1.30F / 1.15F, hit("Ash", "Vmetal", 20) / plain, 0.01F);
        assertEquals(1.05F / 1.15F, hit("Ash", "Vwater", 20) / plain, 0.01F);

        // Qi Infusion raises what the caster deals, Iron Body cuts what its caster takes.
        run("as Ash", "/cultivation technique --name qi_infusion");
        assertEquals(1.13F, hit("Ash", "Vbuff", 20) / plain, 0.01F);
        run("as Viron", "/cultivation technique --name iron_body");
        // The buff and the reduction multiply: 1.13 × 0.82 of plain.
        assertEquals(1.13F * 0.82F, hit("Ash", "Viron", 20) / plain, 0.01F);

        // A Wood cultivator heals 5% of what each landed hit deals.
        cultivator("Wren", 800, "QI_CONDENSATION", 100);
        dao("WOOD");
        // Wren is hurt first so her health has room to rise from the lifedrain.
        hit("Ash", "Wren", 40);
        float before = health("Wren");
        float dealt = hit("Wren", "Vnone", 20);
        // Healing is 5% of the amount dealt, within 0.05.
        assertEquals(before + dealt * 0.05F, health("Wren"), 0.05F);
    }

    @Test
    void deathEndsSwordFlight() {
        cultivator("Fly", 1000, "FOUNDATION_ESTABLISHMENT", 100);
        run("/cultivation technique --name sword_flying");
        assertTrue(component("Fly", SwordFlightComponent.getComponentType()).isFlying());
        // Foe gets 0 qi; the lethal hit comes from a plain hit command, not from a technique.
        cultivator("Foe", 1000, "FOUNDATION_ESTABLISHMENT", 0);
        String out = run("hit Fly 500");
        assertTrue(out.contains("[world] Fly died (Foe)"), out);
        // Death sends movement settings with flying turned off.
        assertTrue(out.contains("[Fly] <- MovementSettings{canFly=false"), out);
        assertFalse(component("Fly", SwordFlightComponent.getComponentType()).isFlying());
        float qi = qi("Fly");
        assertFalse(run("as Fly", "tick 2").contains("runs dry"));
        // With flight ended, two more ticks drain no qi.
        assertEquals(qi, qi("Fly"), 0.01F);
    }

    @Test
    void techniqueAndDaoGatesFollowTheRules() {
        // A Dao technique opens to its own element, a race art to its race.
        cultivator("Gale", 1200, "FOUNDATION_ESTABLISHMENT", 200);
        dao("WIND");
        // These replies show that the gates passed and the cast ran, even though it found no
        // target.
        assertTrue(run("/cultivation technique --name gale_rend").contains("[Gale] Gale Rend howls, but no foe is near."));
        run("/cultivation admin setrace Demon");
        assertTrue(run("/cultivation technique --name blood_devour").contains("[Gale] Blood Devour finds no blood to drink."));

        // A refused cast spends nothing and starts no cooldown.
        cultivator("Nim", 1240, "BODY_REFINEMENT", 100);
        assertTrue(run("/cultivation technique --name iron_body").contains("[Nim] Iron Body needs Qi Condensation."));
        assertEquals(100F, qi("Nim"), 0.01F);
        // 0 means never used, so no cooldown was started.
        assertEquals(0L, component("Nim", TechniqueComponent.getComponentType()).getLastUsedMillis("iron_body"));
        // Nim never flew, so no flight component exists.
        assertNull(component("Nim", SwordFlightComponent.getComponentType()));

        // The server switches: techniques, Dao, and changing the Dao.
        run("/cultivation admin setrealm QI_CONDENSATION");
        // Each server switch is restored in finally, so a failed assertion cannot leave it off for
        // later tests on the same shared server.
        Cultivation.getTechniqueConfig().get().setTechniquesEnabled(false);
        try {
            assertTrue(run("/cultivation technique").contains("[Nim] Techniques are disabled on this server."));
            assertTrue(run("/cultivation technique --name iron_body").contains("[Nim] Iron Body is not available."));
        } finally {
            Cultivation.getTechniqueConfig().get().setTechniquesEnabled(true);
        }
        Cultivation.getDaoConfig().get().setDaoEnabled(false);
        try {
            assertTrue(dao("EARTH").contains("[Nim] The Dao is disabled on this server."));
        } finally {
            Cultivation.getDaoConfig().get().setDaoEnabled(true);
        }
        // Choosing a first Dao works again once the Dao is re-enabled; only switching is tested
        // after this.
        dao("EARTH");
        Cultivation.getDaoConfig().get().setDaoSwitchEnabled(false);
        try {
            assertTrue(dao("WOOD").contains("[Nim] Changing your Dao is disabled on this server."));
        } finally {
            Cultivation.getDaoConfig().get().setDaoSwitchEnabled(true);
        }
        // The refused switch to WOOD left EARTH in place.
        assertEquals(DaoElement.EARTH, component("Nim", DaoComponent.getComponentType()).getChosenElement());
    }
}
