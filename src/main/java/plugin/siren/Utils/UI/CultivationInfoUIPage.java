package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BuildCheck;
import plugin.siren.API.BuildStatus;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.UpdateCheck;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * The info page: an explainer of the Cultivation family followed by a card per related mod, each
 * with a live status line.
 *
 * <p>The family list is hard-coded, not scanned from installed plugins; absent mods without an
 * install URL are marked "coming soon". Install/update links are sent in chat through
 * {@link #sendLink}. Admins additionally get an update-link button on outdated cards.
 */
@SuppressWarnings("null")
public class CultivationInfoUIPage extends InteractiveCustomUIPage<CultivationInfoUIPage.InfoEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationInfoPage.ui";
    private static final String CARD_DOCUMENT_PATH = "Pages/Cultivation/InfoModCard.ui";

    private static final String JADE = "#5FBFA0";
    private static final String CRIMSON = "#D65C5C";
    private static final String GOLD = "#F6D77B";
    private static final String PARCHMENT = "#E4D6B0";
    private static final String PARCHMENT_DIM = "#B9A97E";

    /**
     * One family-card target. {@code installUrl} may be {@code null}, in which case an absent mod's
     * card is marked "coming soon".
     *
     * @param pluginId       plugin identifier used to look up the installed plugin.
     * @param modId          mod id used for update/build check lookups.
     * @param displayName    card title (mod names are proper nouns, not localized).
     * @param descriptionKey i18n key for the card's one-line blurb.
     * @param installUrl     where to get the mod, or {@code null} when it has no published source yet.
     */
    private record FamilyMod(@Nonnull String pluginId, @Nonnull String modId,
                             @Nonnull String displayName, @Nonnull String descriptionKey,
                             @Nullable String installUrl) {}

    /** The family mods shown as cards, in display order. */
    private static final List<FamilyMod> FAMILY = List.of(
            new FamilyMod("Siren:Cultivation", "Cultivation", "Cultivation",
                    "server.customUI.cultivation.info.descCultivation", "https://mods.example/"),
            new FamilyMod("Siren:CultivationJadeSlip", "CultivationJadeSlip", "Cultivation: Jade Slip",
                    "server.customUI.cultivation.info.descJadeSlip", null),
            new FamilyMod("Siren:SoulRings", "SoulRings", "Cultivation: Soul Rings",
                    "server.customUI.cultivation.info.descSoulRings", null));

    public CultivationInfoUIPage(@Nonnull PlayerRef playerRef) {
        // The player can dismiss the page. Client events are decoded through InfoEventData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismiss, InfoEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder cb,
                      @Nonnull UIEventBuilder ev,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette theme = CultivationAPI.getPalette(store, ref);
        cb.append(CultivationAPI.document(theme, DOCUMENT_PATH));
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            // The navigation bar is built only for a valid viewer, so a missing PlayerRef still
            // gets the rest of the page.
            CultivationNav.build(cb, ev, viewer, "info", theme);
        }
        // Computed once and read by every card.
        boolean isAdmin = viewer != null && viewer.isValid()
                && viewer.hasPermission("cultivation.admin");

        // When update checks are disabled the intro says so, since the cards can then only read
        // "not checked".
        cb.set("#IntroLabel.TextSpans",
                Text.of(Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()
                                ? "server.customUI.cultivation.info.intro"
                                : "server.customUI.cultivation.info.introChecksOff")
                        .color(PARCHMENT_DIM));

        // The card document is built once and appended once per family mod.
        String cardDocument = CultivationAPI.document(theme, CARD_DOCUMENT_PATH);
        int index = 0;
        for (FamilyMod mod : FAMILY) {
            cb.append("#ModList", cardDocument);
            // Cards are addressed by append position, so index must advance in step with each
            // append. The third mod, for example, is "#ModList[2] #Card".
            buildCard(cb, ev, "#ModList[" + index + "] #Card", mod, isAdmin);
            index++;
        }
    }

    /** Fills one card in place: name, blurb, and the version / build / update status lines. */
    private static void buildCard(@Nonnull UICommandBuilder cb,
                                  @Nonnull UIEventBuilder ev,
                                  @Nonnull String cardSelector,
                                  @Nonnull FamilyMod mod,
                                  boolean isAdmin) {
        // The display name is set as raw text, not as a translation key.
        cb.set(cardSelector + " #NameLabel.Text", mod.displayName());
        cb.set(cardSelector + " #DescriptionLabel.TextSpans",
                Text.of(mod.descriptionKey()).color(PARCHMENT_DIM));

        // The install check comes first, so absent mods never consult update or build checks.
        if (!isInstalled(mod)) {
            buildAbsentCard(cb, ev, cardSelector, mod);
            return;
        }
        buildInstalledCard(cb, ev, cardSelector, mod, isAdmin);
    }

    /**
     * Card for a mod that is not installed.
     *
     * <p>Without an install URL the card is marked "coming soon"; with one it says the mod is
     * available and offers a "Get the mod" chat-link button.</p>
     */
    private static void buildAbsentCard(@Nonnull UICommandBuilder cb,
                                        @Nonnull UIEventBuilder ev,
                                        @Nonnull String cardSelector,
                                        @Nonnull FamilyMod mod) {
        cb.set(cardSelector + " #VersionLabel.TextSpans",
                Text.of("server.customUI.cultivation.info.notInstalled")
                        .color(PARCHMENT_DIM));
        // An absent mod has no build to verify, so the build line is hidden.
        cb.set(cardSelector + " #BuildLabel.Visible", false);
        if (mod.installUrl() == null) {
            cb.set(cardSelector + " #StatusLabel.TextSpans",
                    Text.of("server.customUI.cultivation.info.comingSoon").color(GOLD));
        } else {
            // Offered to everyone, not just admins.
            cb.set(cardSelector + " #StatusLabel.TextSpans",
                    Text.of("server.customUI.cultivation.info.available").color(PARCHMENT));
            showAction(cb, ev, cardSelector, mod, "server.customUI.cultivation.info.getButton");
        }
    }

    /**
     * Card for an installed mod: version line, build verdict, and (when its update check says so) an
     * outdated line plus an admin-only update button.
     */
    private static void buildInstalledCard(@Nonnull UICommandBuilder cb,
                                           @Nonnull UIEventBuilder ev,
                                           @Nonnull String cardSelector,
                                           @Nonnull FamilyMod mod,
                                           boolean isAdmin) {
        UpdateCheck update = findUpdateCheck(mod.modId());
        BuildCheck build = findBuildCheck(mod.modId());
        // The update check's current version is preferred, with the manifest as a fallback and "?"
        // when neither is known.
        String version = update != null ? update.getCurrentVersion() : installedVersion(mod);
        cb.set(cardSelector + " #VersionLabel.TextSpans",
                Text.of("server.customUI.cultivation.info.version")
                        .param("version", version == null ? "?" : version)
                        .color(PARCHMENT));
        cb.set(cardSelector + " #BuildLabel.TextSpans", buildLine(build));

        // Without an update check there is nothing to report, so the status line is hidden and no
        // button is offered.
        if (update == null) {
            cb.set(cardSelector + " #StatusLabel.Visible", false);
            return;
        }
        if (!update.isUpdateAvailable()) {
            // Without a known latest version the mod reads "not checked", never "up to date".
            boolean verified = update.getLatestVersion() != null;
            cb.set(cardSelector + " #StatusLabel.TextSpans", verified
                    ? Text.of("server.customUI.cultivation.info.upToDate").color(JADE)
                    : Text.of("server.customUI.cultivation.info.notChecked").color(PARCHMENT_DIM));
            return;
        }
        cb.set(cardSelector + " #StatusLabel.TextSpans",
                Text.of("server.customUI.cultivation.info.outdated")
                        .param("latest", String.valueOf(update.getLatestVersion()))
                        .color(GOLD));
        // Update links reach admins only.
        if (isAdmin && update.getDownloadUrl() != null) {
            // The button also needs a download URL, since sendLink sends nothing without one.
            showAction(cb, ev, cardSelector, mod, "server.customUI.cultivation.info.updateButton");
        }
    }

    /** Colored build-verdict line; an absent check reads as unverified. */
    @Nonnull
    private static Message buildLine(@Nullable BuildCheck build) {
        // A null check reads as UNKNOWN. This switch has no default, so adding a BuildStatus
        // constant requires a case here or it no longer compiles.
        return switch (build == null ? BuildStatus.UNKNOWN : build.getStatus()) {
            case OFFICIAL -> Text.of("server.customUI.cultivation.info.buildOfficial").color(JADE);
            case UNOFFICIAL -> Text.of("server.customUI.cultivation.info.buildUnofficial").color(CRIMSON);
            case UNKNOWN -> Text.of("server.customUI.cultivation.info.buildUnverified").color(PARCHMENT_DIM);
        };
    }

    /** Reveals and wires the card's action button, labelled {@code labelKey}. */
    private static void showAction(@Nonnull UICommandBuilder cb,
                                   @Nonnull UIEventBuilder ev,
                                   @Nonnull String cardSelector,
                                   @Nonnull FamilyMod mod,
                                   @Nonnull String labelKey) {
        // The spacer is revealed together with the button.
        cb.set(cardSelector + " #ActionSpacer.Visible", true);
        cb.set(cardSelector + " #ActionButton.Visible", true);
        cb.set(cardSelector + " #ActionButton.Text", Text.of(labelKey));
        // The event carries Action "link" and the mod id. handleDataEvent matches both before
        // sending anything.
        ev.addEventBinding(CustomUIEventBindingType.Activating, cardSelector + " #ActionButton",
                new EventData().append(InfoEventData.KEY_ACTION, "link")
                        .append(InfoEventData.KEY_MOD, mod.modId()));
    }

    /** Whether the mod's plugin is currently loaded. */
    private static boolean isInstalled(@Nonnull FamilyMod mod) {
        // Any exception during the lookup counts as not installed, so one bad id cannot break page
        // building.
        try {
            return HytaleServer.get().getPluginManager()
                    .getPlugin(PluginIdentifier.fromString(mod.pluginId())) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The installed plugin's manifest version string, or {@code null} if unresolvable. */
    @Nullable
    private static String installedVersion(@Nonnull FamilyMod mod) {
        try {
            PluginBase plugin = HytaleServer.get().getPluginManager()
                    .getPlugin(PluginIdentifier.fromString(mod.pluginId()));
            return plugin == null ? null : plugin.getManifest().getVersion().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The update-check entry for {@code modId}, or {@code null} if there is none. */
    @Nullable
    private static UpdateCheck findUpdateCheck(@Nonnull String modId) {
        // This is an exact, case-sensitive id match, and the first matching entry wins. The same
        // holds for findBuildCheck.
        for (UpdateCheck check : CultivationAPI.getUpdateChecks()) {
            if (check.getModId().equals(modId)) {
                return check;
            }
        }
        return null;
    }

    /** The build-check entry for {@code modId}, or {@code null} if there is none. */
    @Nullable
    private static BuildCheck findBuildCheck(@Nonnull String modId) {
        for (BuildCheck check : CultivationAPI.getBuildChecks()) {
            if (check.getModId().equals(modId)) {
                return check;
            }
        }
        return null;
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull InfoEventData data) {
        // Navigation takes priority. An event carrying nav is never treated as a link request.
        if (data.nav != null) {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                CultivationNav.open(store, ref, playerRef, data.nav);
            }
            return;
        }
        // Only "link" events that name a mod go further. Anything else is ignored.
        if (!"link".equals(data.action) || data.mod == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            // The id is resolved only against FAMILY, and the URL comes from the matched entry or
            // its update check, never from the event. An unknown id sends nothing.
            FamilyMod mod = null;
            for (FamilyMod candidate : FAMILY) {
                if (candidate.modId().equals(data.mod)) {
                    mod = candidate;
                    break;
                }
            }
            if (mod != null) {
                sendLink(playerRef, mod);
            }
        }
    }

    /**
     * Sends the clickable link in chat: the update URL for an outdated mod (admins only), else the
     * install URL for an absent mod that publishes one. Otherwise nothing is sent.
     */
    private static void sendLink(@Nonnull PlayerRef playerRef, @Nonnull FamilyMod mod) {
        // Update state is re-read at click time, because it may differ from when the card was
        // built.
        UpdateCheck update = findUpdateCheck(mod.modId());
        // The outdated branch takes precedence. A non-admin clicking on an outdated mod gets
        // nothing, even if that mod has an install URL.
        boolean outdated = update != null && update.isUpdateAvailable();
        if (outdated) {
            // Re-checked at click time, since the permission may have changed after the page was built.
            if (!playerRef.hasPermission("cultivation.admin")) {
                return;
            }
            String url = update.getDownloadUrl();
            if (url == null) {
                return;
            }
            playerRef.sendMessage(Message.join(
                    Text.of("server.cultivation.info.playerMsg.updateLink")
                            .param("mod", mod.displayName())
                            .param("current", update.getCurrentVersion())
                            .param("latest", String.valueOf(update.getLatestVersion()))
                            .color(GOLD),
                    Text.of("server.cultivation.update.playerMsg.downloadSuffix").color(GOLD).link(url)));
            return;
        }
        // Installation is re-checked, so a mod installed after the page opened no longer gets an
        // install link.
        if (mod.installUrl() != null && !isInstalled(mod)) {
            playerRef.sendMessage(Message.join(
                    Text.of("server.cultivation.info.playerMsg.installLink")
                            .param("mod", mod.displayName()).color(GOLD),
                    Text.of("server.cultivation.update.playerMsg.downloadSuffix").color(GOLD).link(mod.installUrl())));
        }
    }

    /** Per-event data; {@code nav} routes the navigation buttons, {@code action}+{@code mod} the links. */
    public static class InfoEventData {
        /**
         * These keys must match the ones appended in showAction. "Nav" is decoded here but never
         * written by this class.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_MOD = "Mod";

        private String action;
        private String mod;
        private String nav;

        public static final BuilderCodec<InfoEventData> CODEC = BuilderCodec.builder(
                        InfoEventData.class, InfoEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_MOD, Codec.STRING),
                        (e, s) -> e.mod = s, e -> e.mod)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (e, s) -> e.nav = s, e -> e.nav)
                .build();
    }
}
