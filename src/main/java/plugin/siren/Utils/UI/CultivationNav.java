package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;

/**
 * The navigation bar that fronts every Cultivation menu page, and the registration of the
 * built-in pages.
 *
 * <p>Every page the mod ships - overview, settings, profiles, race, skill tree, bonuses, dao, key
 * binds, rankings, codex, sense, titles, admin and info - registers itself as a
 * {@link CultivationMenuPage}. {@link #build} renders a row of buttons into the nav bar of the
 * page being built, one per menu page visible to the viewer, and {@link #open} handles the click:
 * it resolves the registered page and opens it.
 *
 * <p>Third parties add their own tabs via {@link CultivationAPI#registerMenuPage}.
 */
public final class CultivationNav {

    private static final String NAV_BAR_PATH = "Pages/Cultivation/CultivationNavBar.ui";
    private static final String NAV_BUTTON_PATH = "Pages/Cultivation/CultivationNavButton.ui";
    /**
     * Buttons are appended into this list and then addressed by position, e.g. "#NavButtons[2]"
     * for the third visible tab.
     */
    private static final String BUTTON_LIST = "#NavButtons";

    /** Event-data key carrying the clicked tab's {@link CultivationMenuPage#getKey() key}. */
    public static final String KEY_NAV = "Nav";

    /** The permission the admin tab is gated on. */
    public static final String ADMIN_PERMISSION = "cultivation.admin";

    /**
     * Keys that pages register under and that pages pass to build as the open page. Each key also
     * forms the label key, e.g. "overview" gives "server.customUI.cultivation.nav.overview".
     */
    public static final String OVERVIEW = "overview";
    public static final String SETTINGS = "settings";
    public static final String RACE = "race";
    public static final String SKILLTREE = "skilltree";
    public static final String BONUSES = "bonuses";
    public static final String DAO = "dao";
    public static final String PROFILES = "profiles";
    public static final String KEYBINDS = "keybinds";
    public static final String RANKINGS = "rankings";
    public static final String CODEX = "codex";
    public static final String SENSE = "sense";
    public static final String TITLES = "titles";
    public static final String ADMIN = "admin";
    public static final String INFO = "info";

    private CultivationNav() {}

    /**
     * Registers every menu page the mod ships, ordered by their sort orders.
     */
    public static void registerBuiltinPages() {
        // Sort orders leave gaps between the built-in pages. Admin (9000) and info (9100) sit
        // after every other page registered here.
        register(OVERVIEW, 100, null, CultivationStatsUIPage::new);
        register(SETTINGS, 200, null, CultivationSettingsUIPage::new);
        register(PROFILES, 250, null, ProfilesUIPage::new);
        register(RACE, 300, null, RaceSelectionUIPage::new);
        register(SKILLTREE, 400, null, SkillTreeUIPage::new);
        register(BONUSES, 500, null, ActiveBonusesUIPage::new);
        register(DAO, 600, null, DaoUIPage::new);
        register(KEYBINDS, 650, null, TechniqueKeybindsUIPage::new);
        register(RANKINGS, 700, null, CultivationRankingsUIPage::new);
        register(CODEX, 800, null, CultivationCodexUIPage::new);
        register(SENSE, 850, null, SpiritSenseUIPage::new);
        register(TITLES, 900, null, TitleSelectionUIPage::new);
        // Admin is the only built-in page registered with a permission.
        register(ADMIN, 9000, ADMIN_PERMISSION, CultivationAdminUIPage::new);
        register(INFO, 9100, null, CultivationInfoUIPage::new);
    }

    /**
     * The factory is kept, not called, so each open builds a fresh page for the opening player.
     */
    private static void register(@Nonnull String key, int sortOrder, @Nullable String permission,
                                 @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        CultivationMenuPage.Builder builder = CultivationMenuPage.builder(key)
                .label("server.customUI.cultivation.nav." + key)
                .sortOrder(sortOrder)
                // Built lazily, on the open: the page is only constructed when it is opened.
                .onOpen((store, ref, playerRef) -> CultivationAPI.openMenuPage(store, ref, factory.apply(playerRef)));
        // A null permission leaves the builder's own default untouched rather than setting null on
        // it.
        if (permission != null) {
            builder.permission(permission);
        }
        CultivationAPI.registerMenuPage(builder.build());
    }

    /**
     * Appends the nav bar to a page being built, and binds each button.
     *
     * @param current the key of the page doing the building (e.g. {@link #OVERVIEW}); its own tab
     *                is rendered disabled, identifying the open page without a click.
     */
    public static void build(@Nonnull UICommandBuilder commandBuilder,
                             @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull PlayerRef playerRef,
                             @Nonnull String current) {
        build(commandBuilder, eventBuilder, playerRef, current, null);
    }

    /**
     * As {@link #build(UICommandBuilder, UIEventBuilder, PlayerRef, String)}, with the nav
     * documents resolved against the given palette. See {@link CultivationAPI#document}.
     */
    public static void build(@Nonnull UICommandBuilder commandBuilder,
                             @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull PlayerRef playerRef,
                             @Nonnull String current,
                             @Nullable CultivationPalette palette) {
        // The bar goes in first, because the buttons below are appended into the list inside it.
        commandBuilder.append("#NavBar", CultivationAPI.document(palette, NAV_BAR_PATH));

        // Resolved once and reused for every button.
        String buttonDocument = CultivationAPI.document(palette, NAV_BUTTON_PATH);
        // Counts only visible pages, so it always equals the position of the next appended button.
        // If it followed the loop over all pages, a hidden page would shift every later selector
        // onto the wrong button.
        int index = 0;
        for (CultivationMenuPage page : CultivationAPI.getMenuPages()) {
            if (!isVisibleTo(page, playerRef)) {
                continue;
            }

            // The selector is taken before the increment and the append, so it names the button
            // about to be appended.
            String selector = BUTTON_LIST + "[" + index + "]";
            index++;

            commandBuilder.append(BUTTON_LIST, buttonDocument);
            // label() never throws, so one broken page cannot stop the rest of the bar from
            // rendering.
            UiText.setText(commandBuilder, selector + ".Text", label(page));

            // A current key that matches no visible page leaves every tab enabled and bound.
            if (page.getKey().equals(current)) {
                // The open page's own tab. Disabled and unbound, so it cannot be clicked to
                // reopen the page.
                commandBuilder.set(selector + ".Disabled", true);
            } else {
                // The page key travels under KEY_NAV, which each page's event codec decodes into
                // its nav field.
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector,
                        EventData.of(KEY_NAV, page.getKey())
                );
            }
        }
    }

    /**
     * Resolves a clicked tab and opens its page. Called from each page's
     * {@code handleDataEvent}. A key no visible page is registered under does nothing.
     */
    public static void open(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef,
                            @Nullable String target) {
        // A null target means the event carried no nav key, e.g. an event from some other control
        // on the page.
        if (target == null || !playerRef.isValid()) {
            return;
        }

        // Visibility is checked again on the click rather than trusted from when the bar was
        // built. A page that has become hidden since then does not open.
        CultivationMenuPage page = CultivationAPI.getMenuPage(target);
        if (page == null || !isVisibleTo(page, playerRef)) {
            return;
        }

        // Throwable is caught so that a failing page's open never escapes into the calling page's
        // event handler.
        try {
            page.open(store, ref, playerRef);
        } catch (Throwable throwable) {
            // A page that throws while opening is logged; the player's menu is left as it was.
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while opening - the player's menu was left as it was.", target);
        }
    }

    /**
     * A tab's label, with the page's key standing in when that page's own label cannot be
     * produced.
     */
    @Nonnull
    private static Message label(@Nonnull CultivationMenuPage page) {
        try {
            return page.getLabel();
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while resolving its label - showing its id instead.", page.getKey());
            // The raw key is shown unlocalised.
            return Message.raw(page.getKey());
        }
    }

    /**
     * Whether the page should be shown, with a decider that throws read as "no".
     */
    private static boolean isVisibleTo(@Nonnull CultivationMenuPage page, @Nonnull PlayerRef playerRef) {
        try {
            return page.isVisibleTo(playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while deciding whether to show itself - hiding it.", page.getKey());
            // Hiding on failure keeps the page out of both the bar and open(), because both go
            // through this check.
            return false;
        }
    }

    /**
     * Opens a custom page for the entity, if it is a player.
     */
    public static void openCustomPage(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull CustomUIPage page) {
        // Entities without a Player component, which means non-players, get nothing opened.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        player.getPageManager().openCustomPage(ref, store, page);
    }
}
