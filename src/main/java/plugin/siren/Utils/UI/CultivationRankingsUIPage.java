/*
 * Renders the leaderboard page. It appends the page document, adds the shared nav bar when the
 * viewer resolves to a valid player, then takes up to fifteen entries from
 * CultivationLeaderboard.top and appends one row per entry. The viewer's own entry uses the
 * self-row document. The only events this page handles come from nav buttons: handleDataEvent
 * passes the decoded nav key to CultivationNav.open, which ignores unknown or hidden keys.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;

/**
 * The Cultivation leaderboard: the top {@value #MAX_ROWS} cultivators, with the viewer's own row
 * drawn from its own document.
 *
 * <p>This needs no permission, and the whole list is rebuilt on every build.
 */
public class CultivationRankingsUIPage extends InteractiveCustomUIPage<CultivationRankingsUIPage.RankingsEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationRankingsPage.ui";
    private static final String ROW_DOCUMENT_PATH = "Pages/Cultivation/RankingRow.ui";
    private static final String SELF_ROW_DOCUMENT_PATH = "Pages/Cultivation/RankingRowSelf.ui";

    /** The most rows the page shows. */
    private static final int MAX_ROWS = 15;

    /**
     * The codec passed here turns each client event's data into a RankingsEventData for
     * handleDataEvent.
     */
    public CultivationRankingsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, RankingsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // The player is looked up from the store. When it is missing or invalid, the nav bar is
        // left out but the rankings are still drawn.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.RANKINGS, palette);
        }

        List<CultivationLeaderboard.Entry> entries = CultivationLeaderboard.top(MAX_ROWS);
        // An empty leaderboard only reveals the empty label and appends no rows.
        if (entries.isEmpty()) {
            commandBuilder.set("#EmptyLabel.Visible", true);
            return;
        }

        // Both row documents are resolved once, before the loop, against the viewer's palette.
        String rowDocument = CultivationAPI.document(palette, ROW_DOCUMENT_PATH);
        String selfRowDocument = CultivationAPI.document(palette, SELF_ROW_DOCUMENT_PATH);

        int rank = 1;
        int rowIndex = 0;
        for (CultivationLeaderboard.Entry entry : entries) {
            // Rows are matched to the viewer by UUID; with no player found, no row uses the self
            // document.
            boolean self = navPlayerRef != null && entry.uuid().equals(navPlayerRef.getUuid());

            commandBuilder.append("#RankList", self ? selfRowDocument : rowDocument);

            // Each pass appends exactly one child to #RankList, so the child just added sits at
            // rowIndex. For example, the third entry is row 2 and shows "#3".
            String rowSelector = "#RankList[" + rowIndex + "]";
            commandBuilder.set(rowSelector + " #Rank.Text", "#" + rank);
            // The name is shown together with the player's title.
            commandBuilder.set(rowSelector + " #Name.TextSpans",
                    TitleManager.nameWithTitle(entry.titleId(), entry.username()));
            commandBuilder.set(rowSelector + " #Realm.TextSpans",
                    Text.of("server.customUI.cultivation.rankings.realm")
                            .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                            .param("stage", CultivationLeaderboard.subRankLabelOf(entry)));
            rank++;
            rowIndex++;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull RankingsEventData data) {
        // Events without a nav key are ignored here.
        if (data.nav == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
        }
    }

    /**
     * Holds the one field these events carry, the nav key set by each bound nav button; it stays
     * null when the key is absent.
     */
    public static class RankingsEventData {
        public static final BuilderCodec<RankingsEventData> CODEC = BuilderCodec.builder(RankingsEventData.class, RankingsEventData::new)
                .addField(new KeyedCodec<>(
                        CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value,
                        data -> data.nav)
                .build();

        private String nav;
    }
}
