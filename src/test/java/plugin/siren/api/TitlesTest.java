/*
 * Drives the Titles tab through the run harness and checks both the printed output and the stored
 * title id. One test equips a free title, checks the chat prefix, swaps to a realm title and then
 * clears it. The other shows that a locked or unknown id is refused and leaves the stored id null,
 * then raises the realm and equips that same title.
 */
package plugin.siren.api;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.PluginTestBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Equipping and clearing titles on the Titles tab. */
class TitlesTest extends PluginTestBase {

    @BeforeAll
    static void setUp() {
        // One boot serves both tests, so each test joins its own player.
        boot();
    }

    /**
     * Sends the JSON event that a row's select button would send, with the title id as given.
     */
    private static String select(String titleId) {
        return run("click {\"Action\":\"select\",\"Title\":\"" + titleId + "\"}");
    }

    @Test
    void equipAndClearATitleOnTheTitlesPage() {
        String page = run("join Tia", "/cultivation", "click {\"Nav\":\"titles\"}");
        assertTrue(page.contains("opened page TitleSelectionUIPage"), page);
        assertTrue(page.contains("#StatusLabel.TextSpans = Your title: none"), page);
        assertTrue(page.contains("#Card #NameLabel.TextSpans = Wanderer"), page);

        // The Wanderer title is already open to a new player, so selecting it needs no setup.
        String equipped = select("cultivation:wanderer");
        assertTrue(equipped.contains("[Tia] You now bear the title Wanderer."), equipped);
        assertTrue(equipped.contains("#StatusLabel.TextSpans = Your title: Wanderer"), equipped);
        assertTrue(run("say hello").contains("[chat] [Wanderer] Tia: hello"));

        // Switching titles replaces the stored id instead of adding a second one.
        assertTrue(select("cultivation:realm:body_refinement").contains("You now bear the title Body Refiner."));
        assertEquals("cultivation:realm:body_refinement",
                component("Tia", CultivationSettingsComponent.getComponentType()).getTitleId());

        // "none" clears the title: the stored id becomes null and chat lines lose their prefix.
        String cleared = select("none");
        assertTrue(cleared.contains("[Tia] Your title has been cleared."), cleared);
        assertTrue(cleared.contains("Your title: none"), cleared);
        assertNull(component("Tia", CultivationSettingsComponent.getComponentType()).getTitleId());
        assertTrue(run("say bye").contains("[chat] Tia: bye"));
    }

    @Test
    void lockedAndUnknownTitlesAreRefusedUntilEarned() {
        String page = run("join Uma", "/cultivation", "click {\"Nav\":\"titles\"}");
        assertTrue(page.contains("#HintLabel.TextSpans = Reach Qi Condensation."), page);
        assertTrue(page.contains("#SelectButton.Text = Locked"), page);

        // A click on a locked row (its button is disabled, the server checks again) and on an unknown id.
        assertTrue(select("cultivation:realm:qi_condensation").contains("[Uma] You have not earned that title."));
        assertTrue(select("cultivation:nope").contains("[Uma] There is no such title."));
        assertNull(component("Uma", CultivationSettingsComponent.getComponentType()).getTitleId());

        // op is needed for the admin setrealm command, and the Titles page is reopened so the next
        // click reaches it.
        run("op Uma", "/cultivation admin setrealm qi_condensation", "/cultivation", "click {\"Nav\":\"titles\"}");
        assertTrue(select("cultivation:realm:qi_condensation").contains("You now bear the title Qi Condenser."));
    }
}
