package plugin.siren.api;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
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
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.ProfileEvents;
import plugin.siren.API.SectBanner;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * A short add-on written only against Cultivation's public API, the way a third-party mod would:
 * the "Ledger Society" notes every meditation. It adds a menu tab, a Codex category and entry, a
 * title earned by meditating, two sect banners (one behind a permission), an admin config section,
 * an update check, a meditation listener and a veto on opening profiles while meditating. Its texts
 * are in {@code Server/Languages/en-US/exampleaddon.lang}.
 */
public final class ExampleAddon {

    static final String TAB = "exampleaddon:ledger";
    static final String CODEX_ENTRY = "exampleaddon:ledger";
    static final String TITLE = "exampleaddon:ledger_keeper";
    static final String IMPERIAL_PERMISSION = "exampleaddon.imperial";
    static final String MOD_ID = "ExampleLedger";

    /** Meditations noted, per player. */
    static final Map<UUID, Integer> LEDGER = new ConcurrentHashMap<>();
    static volatile int fee = 5;
    static volatile boolean strict = true;
    static volatile int saves;

    private ExampleAddon() {}

    /** Registers everything; called once the plugin has booted. */
    static void register(@Nonnull String manifestUrl) {
        CultivationAPI.registerMenuPage(CultivationMenuPage.builder(TAB)
                .label("exampleaddon.nav.ledger")
                .sortOrder(950)
                .onOpen((store, ref, playerRef) -> CultivationAPI.openMenuPage(store, ref, new LedgerPage(playerRef)))
                .build());

        CultivationAPI.registerCodexCategory(CodexCategory.of("exampleaddon", "exampleaddon.codex.category", 500));
        CultivationAPI.registerCodexEntry(CodexEntry.builder(CODEX_ENTRY)
                .category("exampleaddon")
                .sortOrder(100)
                .title("exampleaddon.codex.title")
                .summary("exampleaddon.codex.summary")
                .body(page -> page.heading("exampleaddon.codex.heading")
                        .paragraph("exampleaddon.codex.body")
                        .stat("exampleaddon.codex.fee", fee)
                        .stat("exampleaddon.codex.maxProfiles", CultivationAPI.getMaxProfiles())
                        .noteIf(strict, "exampleaddon.codex.strictNote"))
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE)
                .name("exampleaddon.title.keeper")
                .section("exampleaddon.title.section")
                .unlocked((store, ref, playerRef) -> LEDGER.getOrDefault(playerRef.getUuid(), 0) > 0)
                .hint("exampleaddon.title.keeperHint")
                .build());

        CultivationAPI.registerSectBanner(SectBanner.builder("exampleaddon:phoenix")
                .name("exampleaddon.banner.phoenix").section("exampleaddon.banner.section")
                .swatch(0xE0523A).particle("ExampleAddon_Phoenix").build());
        CultivationAPI.registerSectBanner(SectBanner.builder("exampleaddon:imperial")
                .name("exampleaddon.banner.imperial").section("exampleaddon.banner.section")
                .permission(IMPERIAL_PERMISSION).build());

        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "exampleaddon", "exampleaddon.admin.section", "exampleaddon.admin.hint",
                AdminConfigSection.SORT_LAST, () -> saves++,
                List.of(CultivationAPI.newAdminIntField("exampleaddon:fee",
                                Message.translation("exampleaddon.admin.fee"), () -> fee, value -> fee = (int) value),
                        CultivationAPI.newAdminBooleanField("exampleaddon:strict",
                                Message.translation("exampleaddon.admin.strict"), () -> strict, value -> strict = value))));

        CultivationAPI.registerUpdateCheck(MOD_ID, "Example Ledger", "1.9.0", manifestUrl, "https://ledger.example/download");

        CultivationEvents.onMeditationStart(event -> {
            if (event.player() == null) return;
            int count = LEDGER.merge(event.player().getUuid(), 1, Integer::sum);
            event.player().sendMessage(Message.translation("exampleaddon.msg.noted").param("count", count));
        });

        ProfileEvents.onPreProfileCreate(event -> {
            CultivationStateComponent state = event.ref().getStore()
                    .getComponent(event.ref(), CultivationStateComponent.getComponentType());
            if (strict && state != null && state.isMeditating()) {
                event.cancel();
            }
        });
    }

    /** The add-on's own tab: the player's count in the ledger, under the Cultivation nav bar. */
    static final class LedgerPage extends InteractiveCustomUIPage<LedgerPage.Data> {

        LedgerPage(@Nonnull PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, Data.CODEC);
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                          @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
            commandBuilder.append("Pages/ExampleAddon/LedgerPage.ui");
            PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
            if (viewer == null) return;
            CultivationNav.build(commandBuilder, eventBuilder, viewer, TAB);
            commandBuilder.set("#EntriesLabel.TextSpans", Message.translation("exampleaddon.page.entries")
                    .param("count", LEDGER.getOrDefault(viewer.getUuid(), 0)));
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
            PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
            if (viewer != null) CultivationNav.open(store, ref, viewer, data.nav);
        }

        static final class Data {
            static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                    .addField(new KeyedCodec<>("Nav", Codec.STRING), (data, value) -> data.nav = value, data -> data.nav)
                    .build();

            private String nav;
        }
    }
}
