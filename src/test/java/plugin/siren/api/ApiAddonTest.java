/*
 * Drives the booted plugin through console lines alongside an example add-on and checks, from the
 * printed output alone, that every extension the add-on registers appears in menus, pages, chat
 * and commands. A loopback HTTP server answers manifest requests from an in-memory path map, so
 * update and build checks resolve without reaching outside hosts. The tests run in a fixed order
 * over one shared server and shared static state: listeners, tabs, codex entries and config
 * changes made by earlier tests stay in force for later ones. The update reminder test relies on
 * time having passed since boot, and some tests restore values they changed by hand so later ones
 * see defaults.
 */
package plugin.siren.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import plugin.siren.API.BuildCheck;
import plugin.siren.API.CodexEntry;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationConfigs;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.UpdateCheck;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.PluginTestBase;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Update.BuildIntegrity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The example add-on registers after boot; each of its additions shows up where a player looks. The update and
 * build checks read manifests from a server on this machine; the update reminder waits for the checker's first
 * sweep (20 seconds after start), so that test runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiAddonTest extends PluginTestBase {

    /**
     * Maps request path to manifest JSON; it is a concurrent map because the HTTP server's
     * dispatcher thread reads it while test code keeps adding entries through serve.
     */
    private static final Map<String, String> MANIFESTS = new ConcurrentHashMap<>();
    private static HttpServer http;

    /**
     * A temporary folder of its own for the jar built in the build-verdict test, kept apart from
     * the inherited data folder.
     */
    @TempDir
    static Path jars;

    @BeforeAll
    static void setUp() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; url reads that port
        // back, so no URL can be built before this line.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single handler for every path: a path present in MANIFESTS gets its JSON with status
        // 200, any other gets 404.
        http.createContext("/", exchange -> {
            String body = MANIFESTS.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server no body follows, which is how an unserved path such
            // as the missing manifest produces a failed request.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the response body completes the exchange, so this runs even for a 404 with
            // its empty byte array.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        // Written before boot so the base class finds the file and keeps it instead of writing its
        // disabled default; the reminder tests need the update checks switched on.
        writeConfig("UpdateConfig.json", "{\"Update-Check-Enabled\": true}");
        // No configured Life-Bound traits: every weapon is born with the add-on's.
        writeConfig("Arts/LifeBoundConfig.json", "{\"Life-Bound-Traits\": []}");
        // Boot must follow both config writes, since configs are read at boot, and precede every
        // registration, since the add-on registers on a running plugin.
        boot();
        // The add-on's manifest reports 1.10.0; the reminder test expects it to count as newer
        // than the installed 1.9.0, which holds only when version parts compare as numbers (10
        // over 9), not as text.
        ExampleAddon.register(serve("/ledger.json", "{\"release\": \"1.10.0\"}"));
        // The plugin's own checks name a host this machine cannot reach; they are pointed at manifests served here.
        CultivationAPI.registerUpdateCheck("Cultivation", "Cultivation", Cultivation.getVersion(),
                serve("/cultivation.json", "{\"release\": \"9.0.0\"}"), "https://mods.example/cultivation");
        // Manifests that must not raise a reminder: an ignored version, a pre-release of the installed one, a missing file.
        CultivationAPI.registerUpdateCheck("LedgerIgnored", "Ledger Ignored", "1.0.0",
                serve("/ignored.json", "{\"release\": \"1.1.0\", \"ignore\": [\"1.0.0\"]}"), null);
        // Installed 2.0.0 against a released 2.0.0-pre1: the reminder test expects no entry for
        // it, so a pre-release of the installed version must not rank as newer.
        CultivationAPI.registerUpdateCheck("LedgerPre", "Ledger Pre", "2.0.0", serve("/pre.json", "{\"release\": \"2.0.0-pre1\"}"), null);
        // url rather than serve: the path never enters MANIFESTS, so the handler answers 404 every
        // time it is probed.
        CultivationAPI.registerUpdateCheck("LedgerGone", "Ledger Gone", "1.0.0", url("/missing.json"), null);
    }

    @AfterAll
    static void stopHttp() {
        // A delay of 0 closes the listener without waiting for exchanges still in progress.
        http.stop(0);
    }

    /**
     * Stores the JSON under the path and returns its full loopback URL; serving the same path
     * again replaces the earlier body.
     */
    static String serve(String path, String json) {
        MANIFESTS.put(path, json);
        return url(path);
    }

    static String url(String path) {
        // Uses the port the server was given at bind time, so it works only after http has been
        // created.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Polls up to 400 times with 100 ms sleeps, about 40 seconds, which covers the 20-second first
     * update sweep; the condition is tested before each sleep, so one already true returns at
     * once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * Sends one click line carrying the given event JSON to the console and returns what was
     * printed meanwhile.
     */
    private static String click(String json) {
        return run("click " + json);
    }

    @Test
    @Order(1)
    void theAddOnTabOpensItsOwnPage() {
        // The printed output echoes UI commands, so the tab is found by its rendered label and by
        // the Nav event payload bound to it.
        String overview = run("join Ann", "/cultivation");
        assertTrue(overview.contains(".Text = Ledger"), overview);
        assertTrue(overview.contains("{\"Nav\":\"exampleaddon:ledger\"}"), overview);

        String ledger = click("{\"Nav\":\"exampleaddon:ledger\"}");
        assertTrue(ledger.contains("opened page LedgerPage"), ledger);
        assertTrue(ledger.contains("#EntriesLabel.TextSpans = Meditations noted: 0"), ledger);
        // Its own tab is the current one; the others lead back into the menu.
        assertFalse(ledger.contains("{\"Nav\":\"exampleaddon:ledger\"}"), ledger);
        assertTrue(click("{\"Nav\":\"titles\"}").contains("opened page TitleSelectionUIPage"));
    }

    @Test
    @Order(2)
    void hiddenUnknownAndFailingTabsLeaveTheMenuAsItWas() {
        // Registered mid-run, this tab's open hook always throws; the menu must still list it,
        // report the failure and keep other tabs working.
        CultivationAPI.registerMenuPage(CultivationMenuPage.builder("exampleaddon:broken")
                .onOpen((store, ref, playerRef) -> { throw new IllegalStateException("broken tab"); }).build());
        String overview = run("join Bea", "/cultivation");
        // A player who is not an operator sees no admin tab, and sending its Nav payload anyway
        // opens nothing.
        assertFalse(overview.contains("{\"Nav\":\"admin\"}"), overview);
        // Built without a label, the tab shows its id as its text.
        assertTrue(overview.contains(".Text = exampleaddon:broken"), overview);

        assertFalse(click("{\"Nav\":\"admin\"}").contains("opened page"));
        assertFalse(click("{\"Nav\":\"exampleaddon:nope\"}").contains("opened page"));
        String broken = click("{\"Nav\":\"exampleaddon:broken\"}");
        assertTrue(broken.contains("threw while opening"), broken);
        assertFalse(broken.contains("opened page"), broken);
        // The add-on's own tab still opens after the failures above, so one throwing page does not
        // block later navigation.
        assertTrue(click("{\"Nav\":\"exampleaddon:ledger\"}").contains("opened page LedgerPage"));
    }

    @Test
    @Order(3)
    void theAddOnCodexEntryIsListedAndReadInTheCodex() {
        String codex = run("join Cal", "/cultivation", "click {\"Nav\":\"codex\"}");
        assertTrue(codex.contains("#Label.TextSpans = The Ledger Society"), codex);
        assertTrue(codex.contains(".Text = The Meditation Ledger"), codex);

        String article = click("{\"Entry\":\"exampleaddon:ledger\"}");
        assertTrue(article.contains("#ArticleTitle.TextSpans = The Meditation Ledger"), article);
        assertTrue(article.contains("#Label.TextSpans = Keeping count"), article);
        assertTrue(article.contains("#Label.TextSpans = Ledger fee"), article);
        // Both values are read live, the fee from the add-on's static field and the profile limit
        // from the API, so the article reflects the current settings.
        assertTrue(article.contains("#Value.TextSpans = " + ExampleAddon.fee), article);
        assertTrue(article.contains("#Value.TextSpans = " + CultivationAPI.getMaxProfiles()), article);
        assertTrue(article.contains("No new profile may be opened while you meditate."), article);
    }

    @Test
    @Order(4)
    void strayAndFailingCodexEntriesStillShow() {
        // The category nowhere matches no known category, so the entry is filed under Other; its
        // body writes a heading and then throws halfway through.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("exampleaddon:stray").category("nowhere")
                .title("exampleaddon.codex.title")
                .body(page -> {
                    page.heading("exampleaddon.codex.heading");
                    throw new IllegalStateException("half an article");
                }).build());
        String codex = run("join Dee", "/cultivation", "click {\"Nav\":\"codex\"}");
        assertTrue(codex.contains("#Label.TextSpans = Other"), codex);
        String article = click("{\"Entry\":\"exampleaddon:stray\"}");
        // What the body wrote before throwing is kept: the heading renders, followed by the
        // fallback line.
        assertTrue(article.contains("#Label.TextSpans = Keeping count"), article);
        assertTrue(article.contains("This entry could not be shown."), article);
    }

    @Test
    @Order(5)
    void theAddOnTitleIsEarnedThroughItsMeditationListener() {
        String page = run("join Eve", "/cultivation", "click {\"Nav\":\"titles\"}");
        assertTrue(page.contains("#SectionLabel.TextSpans = Ledger Society"), page);
        assertTrue(page.contains("#NameLabel.TextSpans = Ledger Keeper"), page);
        assertTrue(page.contains("#HintLabel.TextSpans = Meditate once to be noted in the ledger."), page);
        // Selecting before any meditation is refused because the title's condition is not yet met.
        String refused = click("{\"Action\":\"select\",\"Title\":\"" + ExampleAddon.TITLE + "\"}");
        assertTrue(refused.contains("[Eve] You have not earned that title."), refused);

        assertTrue(run("/cultivation meditate").contains("[Eve] The ledger notes your meditation (1 so far)."));
        // The second meditate line ends the meditation started above, which is why the ledger
        // still counts only 1 afterwards.
        run("/cultivation meditate", "/cultivation", "click {\"Nav\":\"titles\"}");
        String equipped = click("{\"Action\":\"select\",\"Title\":\"" + ExampleAddon.TITLE + "\"}");
        assertTrue(equipped.contains("[Eve] You now bear the title Ledger Keeper."), equipped);
        // Chat output carries the equipped title in brackets ahead of the player's name.
        assertTrue(run("say greetings").contains("[chat] [Ledger Keeper] Eve: greetings"));
        assertTrue(run("/cultivation", "click {\"Nav\":\"exampleaddon:ledger\"}").contains("Meditations noted: 1"));
    }

    @Test
    @Order(6)
    void theAddOnBannersAreFlownWithSectBanner() {
        // The list shows only banners this player may fly, so the imperial banner stays hidden
        // until its permission is granted.
        String list = run("join Fay", "/sect create Ledgerhall", "/sect banner");
        assertTrue(list.contains("[Fay] - Ledger Phoenix (exampleaddon:phoenix)"), list);
        assertFalse(list.contains("Imperial Seal"), list);

        // The bare name phoenix is accepted and resolves to the add-on's banner.
        assertTrue(run("/sect banner --banner phoenix").contains("Your sect now flies the Ledger Phoenix banner."));
        assertTrue(run("/sect banner").contains("[Fay] > Ledger Phoenix (exampleaddon:phoenix) - flying now"));
        assertTrue(run("/sect info").contains("[Fay] Banner: Ledger Phoenix"));

        // Without the permission the imperial banner is reported as unknown, not refused.
        assertTrue(run("/sect banner --banner imperial").contains("There is no banner called imperial."));
        run("perm Fay " + ExampleAddon.IMPERIAL_PERMISSION);
        assertTrue(run("/sect banner --banner exampleaddon:imperial").contains("flies the Imperial Seal banner."));
    }

    @Test
    @Order(7)
    void theAddOnConfigSectionIsEditedFromTheSettingsPanel() {
        // A player who is not an operator gets no add-on panel, and the save clicks sent anyway
        // leave fee at its default of 5.
        String plain = run("join Gus", "/cultivation", "click {\"Nav\":\"settings\"}");
        assertFalse(plain.contains("#AddonConfigPanel.Visible = true"), plain);
        run("click {\"Field\":\"exampleaddon:fee\",\"@FieldValue\":40}", "click {\"Action\":\"saveAddonConfig\"}");
        assertEquals(5, ExampleAddon.fee);

        String panel = run("join Hal", "op Hal", "/cultivation", "click {\"Nav\":\"settings\"}");
        assertTrue(panel.contains("#AddonConfigPanel.Visible = true"), panel);
        assertTrue(panel.contains("#Label.Text = Ledger"), panel);
        assertTrue(panel.contains("#Label.TextSpans = Ledger fee"), panel);
        // The input shows 5.0: the field is edited as a decimal even though the add-on stores a
        // whole number.
        assertTrue(panel.contains("#Input.Value = 5.0"), panel);

        // 7.6 is rounded to 8, as the refreshed input 8.0 and fee 8 show; the unknown field gone
        // is skipped, and saves counts only this save, not the refused one above.
        String saved = run("click {\"Field\":\"exampleaddon:fee\",\"@FieldValue\":7.6}",
                "click {\"Field\":\"exampleaddon:strict\",\"@FieldBool\":false}",
                "click {\"Field\":\"exampleaddon:gone\",\"@FieldValue\":1}", "click {\"Action\":\"saveAddonConfig\"}");
        assertTrue(saved.contains("[Hal] Settings saved."), saved);
        assertTrue(saved.contains("#Input.Value = 8.0"), saved);
        assertEquals(8, ExampleAddon.fee);
        assertFalse(ExampleAddon.strict);
        assertEquals(1, ExampleAddon.saves);

        // The codex article reads the saved fee at once, without a restart.
        assertTrue(run("click {\"Nav\":\"codex\"}", "click {\"Entry\":\"exampleaddon:ledger\"}")
                .contains("#Value.TextSpans = 8"));
        String admin = run("click {\"Nav\":\"admin\"}", "click {\"Section\":\"exampleaddon\"}");
        assertTrue(admin.contains("#SectionHint.TextSpans = The Ledger Society's rules."), admin);
        // Restores the add-on's defaults by hand so later tests see fee 5 and strict on.
        ExampleAddon.fee = 5;
        ExampleAddon.strict = true;
    }

    @Test
    @Order(8)
    void theVetoingListenerBlocksANewProfileWhileMeditating() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // This throwing listener is registered ahead of the recording one to show that a failure
        // in one listener does not stop the next from hearing the event.
        CultivationEvents.onMeditationStart(event -> { throw new IllegalStateException("a listener that fails"); });
        CultivationEvents.onMeditationStart(event -> heard.add(event.player().getUsername()));

        // The add-on's meditation listener still reports the count, and the recording listener has
        // heard exactly one player.
        String meditating = run("join Ivy", "/cultivation meditate");
        assertTrue(meditating.contains("[Ivy] The ledger notes your meditation (1 so far)."), meditating);
        assertEquals(List.of("Ivy"), heard);
        assertTrue(run("/cultivation profile new confirm")
                .contains("[Ivy] Something prevents you from changing profiles right now."));

        // Ending the meditation lifts the add-on's veto, so the next new-profile request succeeds.
        run("/cultivation meditate");
        assertTrue(run("/cultivation profile new confirm").contains("[Ivy] Created profile"));
    }

    @Test
    @Order(9)
    void theBuildVerdictShowsOnTheInfoPage() throws Exception {
        // A jar with a single entry whose bytes do not matter; only the digest computed from the
        // file is compared.
        Path jar = jars.resolve("cultivation.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin/siren/Ledger.class"));
            out.write(new byte[]{(byte) 0xCA, (byte) 0xFE, 1, 2});
        }
        String digest = BuildIntegrity.computeDigest(jar);
        String version = Cultivation.getVersion();
        run("join Jon", "/cultivation");
        // Three manifests give three verdicts: this version mapped to the jar's digest, this
        // version mapped to a list holding a different digest, and only another version listed.
        assertEquals("Official build", buildVerdict(jar, "{\"builds\": {\"" + version + "\": \"" + digest + "\"}}"));
        assertEquals("Unofficial build", buildVerdict(jar, "{\"builds\": {\"" + version + "\": [\"00ff\"]}}"));
        assertEquals("Build not verified", buildVerdict(jar, "{\"builds\": {\"0.0.1\": \"" + digest + "\"}}"));
    }

    private static String buildVerdict(Path jar, String manifest) throws InterruptedException {
        // Each call registers a fresh check on a path built from the manifest's hash, so the three
        // manifests are served side by side without overwriting each other.
        BuildCheck check = CultivationAPI.registerBuildCheck("Cultivation", "Cultivation", Cultivation.getVersion(), jar,
                serve("/build-" + manifest.hashCode() + ".json", manifest));
        // The info page is read only after this check has run at least once, otherwise its verdict
        // would not be there yet.
        await(() -> check.getLastCheckedMillis() > 0);
        String page = click("{\"Nav\":\"info\"}");
        // Captures the build label text of the first card in the mod list.
        Matcher verdict = Pattern.compile("#ModList\\[0] #Card #BuildLabel.TextSpans = (.*)").matcher(page);
        assertTrue(verdict.find(), page);
        // Returns to the overview so the next info click opens that page afresh.
        click("{\"Nav\":\"overview\"}");
        return verdict.group(1);
    }

    @Test
    @Order(10)
    void adminsAreRemindedOfUpdatesOnJoinAndTheInfoPageShowsThem() throws InterruptedException {
        // The first sweep runs 20 seconds after start: every registration so far joins it.
        await(() -> CultivationAPI.getUpdateChecks().stream().allMatch(check -> check.getLastCheckedMillis() > 0));
        // A player who is not an operator gets no reminder on joining.
        assertFalse(run("join Kit").contains("updates"));

        // op comes before join, so the player is already an operator when the join-time reminder
        // is decided.
        String reminder = run("op Lou", "join Lou");
        // Two updates: Cultivation to 9.0.0 and the add-on's ledger; the ignored, pre-release and
        // missing manifests contribute none.
        assertTrue(reminder.contains("[Lou] 2 Cultivation mods have updates:"), reminder);
        assertTrue(reminder.contains("[Lou] Cultivation: " + Cultivation.getVersion() + " -> 9.0.0 [Download]"), reminder);
        assertTrue(reminder.contains("[Lou] Example Ledger: 1.9.0 -> 1.10.0"), reminder);
        assertTrue(reminder.contains("(https://ledger.example/download)"), reminder);
        assertFalse(reminder.contains("Ledger Ignored") || reminder.contains("Ledger Pre") || reminder.contains("Ledger Gone"), reminder);

        String info = run("/cultivation", "click {\"Nav\":\"info\"}");
        assertTrue(info.contains("#ModList[0] #Card #StatusLabel.TextSpans = Update available: 9.0.0"), info);
        assertTrue(info.contains("#ModList[0] #Card #ActionButton.Text = Update"), info);
        // The link action names the installed and newer versions and prints the download link
        // registered with the check.
        String link = click("{\"Action\":\"link\",\"Mod\":\"Cultivation\"}");
        assertTrue(link.contains("[Lou] Cultivation " + Cultivation.getVersion() + " can be updated to 9.0.0:"), link);
        assertTrue(link.contains("(https://mods.example/cultivation)"), link);

        // A check registered after the first sweep is probed at once.
        UpdateCheck late = CultivationAPI.registerUpdateCheck("LateLedger", "Late Ledger", "3.0.0",
                serve("/late.json", "{\"release\": \"3.0.0\"}"), null);
        await(() -> late.getLastCheckedMillis() > 0);
        // The served release equals the installed 3.0.0, so the check records it but flags no
        // update.
        assertEquals("3.0.0", late.getLatestVersion());
        assertFalse(late.isUpdateAvailable());
    }

    @Test
    @Order(11)
    void anAdminSwitchesTheReminderOffInTheAdminPanel() {
        // Switching off AnnounceUpdatesToAdmins in the updates section stops the reminder for
        // operators who join after the save.
        String saved = run("op Max", "join Max", "/cultivation", "click {\"Nav\":\"admin\"}", "click {\"Section\":\"updates\"}",
                "click {\"Field\":\"AnnounceUpdatesToAdmins\",\"@FieldBool\":false}", "click {\"Action\":\"save\"}");
        assertTrue(saved.contains("[Max] Settings saved."), saved);
        assertFalse(run("op Ned", "join Ned").contains("updates"));
    }

    @Test
    @Order(12)
    void theAddOnPaletteChosenInSettingsReskinsTheOverview() {
        // Under the default palette the overview appends the add-on's overview element.
        assertTrue(run("join Oda", "/cultivation").contains("append " + ExampleAddon.OVERVIEW));
        // The palette is set on the player's settings component directly, bypassing the settings
        // page.
        component("Oda", CultivationSettingsComponent.getComponentType()).setPaletteId(ExampleAddon.PALETTE);
        String page = run("/cultivation");
        // With the add-on palette the overview loads the add-on's stats layout in place of the
        // default one, while the page class stays the same.
        assertTrue(page.contains("append Pages/ExampleAddon/LedgerStatsPage.ui"), page);
        assertFalse(page.contains("append " + ExampleAddon.OVERVIEW), page);
        assertTrue(page.contains("opened page CultivationStatsUIPage"), page);
    }

    @Test
    @Order(13)
    void theAddOnProgressionShowsItsRanksAndOwnsProfiles() {
        // The progression provider is global, so finally resets it to null and later tests see the
        // built-in realms even if an assertion fails.
        CultivationAPI.setProgressionProvider(ExampleAddon.RANKS);
        try {
            String info = run("join Pia", "/cultivation meditate", "/cultivation info");
            assertTrue(info.contains("[Pia] Realm: Ledger Rank 1 (Clerk)"), info);
            // The listener's refreshProgression put the new rank on the leaderboard.
            String top = run("/cultivation top");
            assertTrue(top.contains("Pia - Ledger Rank 1, Clerk"), top);
            // While a provider is set, the built-in profile commands are refused.
            assertTrue(run("/cultivation profile new confirm")
                    .contains("[Pia] Profiles are managed by another progression mod on this server."));
        } finally {
            CultivationAPI.setProgressionProvider(null);
        }
        // After the reset the same player reads the built-in first realm again.
        assertTrue(run("/cultivation info").contains("[Pia] Realm: Body Refinement (Early Stage)"));
    }

    @Test
    @Order(14)
    void theAddOnRaceTechniqueBeastArtAndTraitTakeTheirPlaceInPlay() {
        // A player of the default race sees the race-locked technique listed but cannot cast it.
        String list = run("join Quin", "/cultivation technique");
        assertTrue(list.contains("[Quin] Ledger Strike - Body Refinement, 0 qi: needs another race"), list);
        assertTrue(run("/cultivation technique --name ledger_strike").contains("Only a Ledger Scribe can use Ledger Strike."));
        String races = run("/cultivation race");
        assertTrue(races.contains("#NameLabel.Text = Ledger Scribe"), races);
        assertTrue(races.contains("#DescriptionLabel.Text = Scribes of the Ledger Society"), races);
        assertTrue(run("click {\"Action\":\"select\",\"Race\":\"" + ExampleAddon.RACE + "\"}")
                .contains("[Quin] You are now a Ledger Scribe."));
        assertTrue(run("/cultivation technique --name ledger_strike").contains("[Quin] The ledger strikes"));

        // A Human holding a sword bound with the add-on's trait is lent the technique.
        String lent = run("join Rae", "give Weapon_Sword_Iron", "hold Weapon_Sword_Iron", "/cultivation bind",
                "/cultivation technique --name ledger_strike");
        assertTrue(lent.contains("[Rae] The ledger strikes"), lent);

        // Replaces the beast registry with a single species that carries the add-on's art, so the
        // spawned wolf can be tamed and use it.
        BeastRegistry.loadFromConfig(new BeastSpecies[]{new BeastSpecies("Wolf_Black", "", BeastKind.GUARDIAN,
                DaoElement.METAL, 1f, 0, 2f, 0f).withArts(ExampleAddon.BEAST_ART)});
        String arts = run("move 300 65 0", "spawn Wolf_Black", "give Cultivation_TamingTalisman 1",
                "use CultivationTameBeast Cultivation_TamingTalisman", "/cultivation beast art",
                "/cultivation beast art --name ledger_peck");
        // Once tamed, the beast lists the add-on's art as ready and casts it on command.
        assertTrue(arts.contains("[Rae] Ledger Peck (ledger_peck) - ready"), arts);
        assertTrue(arts.contains("[Rae] Your beast pecks a debt out of the ledger."), arts);
    }

    @Test
    @Order(15)
    void theAddOnCodexEntryShowsTheLimitsAndAConfigValue() {
        String article = run("join Sam", "/cultivation", "click {\"Nav\":\"codex\"}",
                "click {\"Entry\":\"exampleaddon:ledger\"}");
        // The preset limit is read from the API so the check follows whatever the configuration
        // sets.
        int presets = CultivationAPI.getMaxTechniquePresets();
        assertTrue(article.contains("#ArticleBody[4] #Label.TextSpans = Technique presets"), article);
        assertTrue(article.contains("#ArticleBody[4] #Value.TextSpans = " + presets), article);
        // Body row 5 shows the base qi requirement, 100 before the change below.
        assertTrue(article.contains("#ArticleBody[5] #Value.TextSpans = 100"), article);

        // A change made through CultivationConfigs shows in the entry and in play at once.
        CultivationConfigs.cultivation().get().setBaseQiRequirement(150);
        // finally puts back 100 so a failed assertion does not carry the change into later checks.
        try {
            assertTrue(click("{\"Entry\":\"exampleaddon:ledger\"}").contains("#ArticleBody[5] #Value.TextSpans = 150"));
            assertTrue(run("/cultivation info").contains("[Sam] Qi: 0 / 150"));
        } finally {
            CultivationConfigs.cultivation().get().setBaseQiRequirement(100);
        }
        // The preset list shows the limit after a slash, matching the value the codex article
        // printed.
        String list = run("/cultivation preset list");
        assertTrue(list.contains("/" + presets + ")"), list);
    }
}
