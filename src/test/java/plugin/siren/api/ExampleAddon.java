/*
 * Wires a sample add-on into Cultivation using only registration calls: register(manifestUrl)
 * hands a menu tab, codex content, a title, banners, an admin section, an update check, two event
 * listeners, a palette, a race, a technique, a beast art and a Life-Bound trait to the plugin's
 * registries. LEDGER, the per-player meditation count, ties these together. The meditation
 * listener increments it, and the title's unlock check, the RANKS provider and LedgerPage read it.
 * The admin fields read and write fee and strict, which the codex body and the profile-create veto
 * consult.
 */
package plugin.siren.api;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CodexCategory;
import plugin.siren.API.CodexEntry;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationConfigs;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.ProfileEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.LifeBoundTrait;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * A short add-on written only against Cultivation's public API, the way a third-party mod would:
 * the "Ledger Society" notes every meditation. It adds a menu tab, a Codex category and entry, a
 * title earned by meditating, two sect banners (one behind a permission), an admin config section,
 * an update check, a meditation listener and a veto on opening profiles while meditating; a palette
 * that re-skins the overview, a race with its technique, a beast art and a Life-Bound trait; and
 * {@link #RANKS}, ledger ranks that can replace the realms. Its texts are in
 * {@code Server/Languages/en-US/exampleaddon.lang}.
 */
public final class ExampleAddon {

    /**
     * Serves as the menu page id and is also passed to CultivationNav.build as the current tab
     * when LedgerPage draws the nav bar, so both uses must stay the same string.
     */
    static final String TAB = "exampleaddon:ledger";
    static final String CODEX_ENTRY = "exampleaddon:ledger";
    static final String TITLE = "exampleaddon:ledger_keeper";
    static final String IMPERIAL_PERMISSION = "exampleaddon.imperial";
    static final String MOD_ID = "ExampleLedger";
    static final String PALETTE = "exampleaddon:ledger";
    /**
     * The palette swaps only this exact path; resolveDocument compares with equals, so any other
     * spelling passes through unchanged.
     */
    static final String OVERVIEW = "Pages/Cultivation/CultivationStatsPage.ui";
    static final String RACE = "exampleaddon_scribe";
    static final String TECHNIQUE = "ledger_strike";
    static final String BEAST_ART = "ledger_peck";
    static final String TRAIT = "ledgerbound";

    /** Meditations noted, per player. */
    static final Map<UUID, Integer> LEDGER = new ConcurrentHashMap<>();
    /**
     * Volatile so a write made by the admin field's setter is visible to every thread that later
     * reads it, such as the codex body.
     */
    static volatile int fee = 5;
    /**
     * Gates both the codex note and the veto on creating a profile while meditating.
     */
    static volatile boolean strict = true;
    /**
     * Counts admin-section saves through the save callback passed to newAdminConfigSection.
     */
    static volatile int saves;

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private ExampleAddon() {}

    /** Registers everything; called once the plugin has booted. */
    static void register(@Nonnull String manifestUrl) {
        // Each open builds a fresh LedgerPage for the opening player, so the count it shows is
        // read at that moment; sortOrder places the tab among the other menu pages.
        CultivationAPI.registerMenuPage(CultivationMenuPage.builder(TAB)
                .label("exampleaddon.nav.ledger")
                .sortOrder(950)
                .onOpen((store, ref, playerRef) -> CultivationAPI.openMenuPage(store, ref, new LedgerPage(playerRef)))
                .build());

        // The category id here must match the category("exampleaddon") given to the entry below,
        // or the entry names a category that does not exist.
        CultivationAPI.registerCodexCategory(CodexCategory.of("exampleaddon", "exampleaddon.codex.category", 500));
        // The body lambda reads fee, strict and the config values when it runs, so it shows their
        // values at that time. firstStep rounds the float base qi requirement with Math.round; a
        // requirement of 12.5 would show 13.
        CultivationAPI.registerCodexEntry(CodexEntry.builder(CODEX_ENTRY)
                .category("exampleaddon")
                .sortOrder(100)
                .title("exampleaddon.codex.title")
                .summary("exampleaddon.codex.summary")
                .body(page -> page.heading("exampleaddon.codex.heading")
                        .paragraph("exampleaddon.codex.body")
                        .stat("exampleaddon.codex.fee", fee)
                        .stat("exampleaddon.codex.maxProfiles", CultivationAPI.getMaxProfiles())
                        .stat("exampleaddon.codex.maxPresets", CultivationAPI.getMaxTechniquePresets())
                        .stat("exampleaddon.codex.firstStep",
                                Math.round(CultivationConfigs.cultivation().get().getBaseQiRequirement()))
                        .noteIf(strict, "exampleaddon.codex.strictNote"))
                .build());

        // Unlocks once the player's LEDGER count is above zero, that is after their first noted
        // meditation; a player absent from the map defaults to 0 and stays locked.
        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE)
                .name("exampleaddon.title.keeper")
                .section("exampleaddon.title.section")
                .unlocked((store, ref, playerRef) -> LEDGER.getOrDefault(playerRef.getUuid(), 0) > 0)
                .hint("exampleaddon.title.keeperHint")
                .build());

        // Open to everyone; it sets a colour swatch and a particle id but no permission.
        CultivationAPI.registerSectBanner(SectBanner.builder("exampleaddon:phoenix")
                .name("exampleaddon.banner.phoenix").section("exampleaddon.banner.section")
                .swatch(0xE0523A).particle("ExampleAddon_Phoenix").build());
        // Holds back for players without IMPERIAL_PERMISSION; it sets no swatch or particle.
        CultivationAPI.registerSectBanner(SectBanner.builder("exampleaddon:imperial")
                .name("exampleaddon.banner.imperial").section("exampleaddon.banner.section")
                .permission(IMPERIAL_PERMISSION).build());

        // SORT_LAST puts the section after the others, and each save runs saves++. The int field's
        // setter narrows its incoming value with an int cast, and the boolean field writes strict
        // directly.
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "exampleaddon", "exampleaddon.admin.section", "exampleaddon.admin.hint",
                AdminConfigSection.SORT_LAST, () -> saves++,
                List.of(CultivationAPI.newAdminIntField("exampleaddon:fee",
                                Message.translation("exampleaddon.admin.fee"), () -> fee, value -> fee = (int) value),
                        CultivationAPI.newAdminBooleanField("exampleaddon:strict",
                                Message.translation("exampleaddon.admin.strict"), () -> strict, value -> strict = value))));

        // Registers the mod id, a display name, a version string, the manifest URL that the caller
        // passed to register, and a download address.
        CultivationAPI.registerUpdateCheck(MOD_ID, "Example Ledger", "1.9.0", manifestUrl, "https://ledger.example/download");

        // Event with no player is ignored, so nothing is counted for it.
        CultivationEvents.onMeditationStart(event -> {
            if (event.player() == null) return;
            // merge inserts 1 for a first meditation or adds 1 to the stored count in a single map
            // operation; a stored 2 becomes 3, and 3 is sent as the count.
            int count = LEDGER.merge(event.player().getUuid(), 1, Integer::sum);
            event.player().sendMessage(Message.translation("exampleaddon.msg.noted").param("count", count));
            // Asks the plugin to recompute progression, so values derived from LEDGER, such as the
            // RANKS level, reflect the new count.
            CultivationAPI.refreshProgression(event.ref().getStore(), event.ref());
        });

        ProfileEvents.onPreProfileCreate(event -> {
            // Looked up on every pre-create event; a player with no state component is never
            // vetoed.
            CultivationStateComponent state = event.ref().getStore()
                    .getComponent(event.ref(), CultivationStateComponent.getComponentType());
            // Cancels only when strict is on and the player is meditating; with strict off,
            // profiles are created freely.
            if (strict && state != null && state.isMeditating()) {
                event.cancel();
            }
        });

        // A palette is keyed by its id and maps document paths; only OVERVIEW is replaced, and
        // every other path comes back unchanged.
        CultivationAPI.registerPalette(new CultivationPalette() {
            @Nonnull @Override public String getId() { return PALETTE; }
            @Nonnull @Override public String resolveDocument(@Nonnull String path) {
                return path.equals(OVERVIEW) ? "Pages/ExampleAddon/LedgerStatsPage.ui" : path;
            }
        });

        // The same RACE id links the race, its config and the technique's forRace below.
        PlayerRace.register(RACE, "Ledger Scribe", "exampleaddon.race.scribe");
        // The config is supplied through a factory lambda keyed by the race id.
        Cultivation.registerRaceConfig(RACE, () -> new RaceConfig("Scribe Race Config",
                "Scribes of the Ledger Society: quick to note, slow to strike.", "BODY_REFINEMENT", 0f, -5f, 5f, 0f, 0f));
        // The rule is tied to RACE through forRace and takes no parameters. Casting it only sends
        // a translated message through the context.
        Technique.register(TECHNIQUE, "Ledger Strike", "exampleaddon.technique.name", null,
                new TechniqueRule(TECHNIQUE, true, false, "", "", "", "BODY_REFINEMENT", 0f, 0f, new TechniqueParam[0])
                        .forRace(RACE),
                context -> context.sendMessage(Message.translation("exampleaddon.technique.cast")));
        // Like the technique, the art is registered with a rule and a handler that only sends a
        // message through its context.
        BeastArt.register(BEAST_ART, "Ledger Peck", "exampleaddon.beastArt.name", null,
                new BeastArtRule(BEAST_ART, true, "BODY_REFINEMENT", 5f, "", new TechniqueParam[0]),
                context -> context.sendMessage(Message.translation("exampleaddon.beastArt.done")));
        // A weapon born with this trait lends Ledger Strike to its owner, whatever their race.
        LifeBoundTraits.registerTrait(
                new LifeBoundTrait(TRAIT, LifeBoundTrait.Slot.WEAPON, 0f, 0f, 0f, 1f).unlocks(TECHNIQUE, 1));
    }

    /** Ledger ranks in place of realms: a cultivator's rank is the number of meditations noted. No profiles. */
    static final ProgressionProvider RANKS = new ProgressionProvider() {
        // Reads the PlayerRef component on the entity; an entity without one, or a player with no
        // meditations, is rank 0.
        private int rank(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref) {
            PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
            return player == null ? 0 : LEDGER.getOrDefault(player.getUuid(), 0);
        }

        // Levels come only from LEDGER: progress is always 0 of 1 and addProgress ignores its
        // amount, so only a noted meditation raises a rank.
        @Override public String getId() { return "exampleaddon:ranks"; }
        @Override public int getLevel(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return rank(a, r); }
        @Override public int getMaxLevel() { return 99; }
        // The check uses >=, so a count past 99 still reports max level while getLevel returns the
        // larger count.
        @Override public boolean isMaxLevel(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return rank(a, r) >= 99; }
        @Override public float getProgress(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return 0f; }
        @Override public float getProgressRequiredForNext(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return 1f; }
        @Override public void addProgress(ComponentAccessor<EntityStore> a, Ref<EntityStore> r, float amount, PlayerRef p) {}
        // The label carries the current count as its level; a player with 7 meditations gets a
        // rank label with level 7.
        @Override public Message getRankLabel(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) {
            return getRankLabelForLevel(rank(a, r));
        }
        @Override public Message getSubRankLabel(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) {
            // Every player shows the same sub-rank, because getSubRankLabelForLevel ignores its
            // level.
            return getSubRankLabelForLevel(0);
        }
        @Override public Message getRankLabelForLevel(int level) {
            return Message.translation("exampleaddon.rank.name").param("level", level);
        }
        @Override public Message getSubRankLabelForLevel(int level) { return Message.translation("exampleaddon.rank.clerk"); }
        // Every rank reports BODY_REFINEMENT, whatever the count.
        @Override public CultivationRealm getEquivalentRealm(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) {
            return CultivationRealm.BODY_REFINEMENT;
        }
        // Breakthrough and advancement are never ready, their durations are zero, and the complete
        // and demote methods do nothing, so a rank cannot change through these paths.
        @Override public boolean isReadyForBreakthrough(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return false; }
        @Override public boolean isReadyForAdvancement(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return false; }
        @Override public float getBreakthroughDurationSeconds(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return 0f; }
        @Override public float getAdvancementDurationSeconds(ComponentAccessor<EntityStore> a, Ref<EntityStore> r) { return 0f; }
        @Override public void completeBreakthrough(ComponentAccessor<EntityStore> a, Ref<EntityStore> r, PlayerRef p) {}
        @Override public void completeAdvancement(ComponentAccessor<EntityStore> a, Ref<EntityStore> r, PlayerRef p) {}
        @Override public void demote(ComponentAccessor<EntityStore> a, Ref<EntityStore> r, PlayerRef p, boolean reduceMax) {}
    };

    /** The add-on's own tab: the player's count in the ledger, under the Cultivation nav bar. */
    static final class LedgerPage extends InteractiveCustomUIPage<LedgerPage.Data> {

        /**
         * CanDismiss lets the player close the page, and Data.CODEC decodes the page's incoming
         * events.
         */
        LedgerPage(@Nonnull PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, Data.CODEC);
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                          @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
            // The layout is appended before anything is set on it; with no PlayerRef the page
            // keeps just this layout, with no nav bar and no count.
            commandBuilder.append("Pages/ExampleAddon/LedgerPage.ui");
            PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
            if (viewer == null) return;
            CultivationNav.build(commandBuilder, eventBuilder, viewer, TAB);
            // A player with no entries sees 0.
            commandBuilder.set("#EntriesLabel.TextSpans", Message.translation("exampleaddon.page.entries")
                    .param("count", LEDGER.getOrDefault(viewer.getUuid(), 0)));
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
            PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
            // Hands the nav key from the click to CultivationNav.open to switch tabs; a click from
            // an entity without a PlayerRef is dropped.
            if (viewer != null) CultivationNav.open(store, ref, viewer, data.nav);
        }

        static final class Data {
            /**
             * Maps the "Nav" key of an event to the nav field through a setter and getter pair,
             * with instances built by Data::new.
             */
            static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                    .addField(new KeyedCodec<>("Nav", Codec.STRING), (data, value) -> data.nav = value, data -> data.nav)
                    .build();

            private String nav;
        }
    }
}
