/*
 * Builds a read-only Spirit Sense tab that reports the spirit veins in the chunks around the
 * viewer. build runs a chain of checks in order: the config switch, the cultivation and transform
 * components, the effective realm against the minimum, and the player's own sense setting. Each
 * failed check either writes a status and stops, or stops silently. Once past them, the viewer's
 * realm sets the scan radius and whether Qi is shown. The page then describes the chunk the viewer
 * stands in and scans the square of chunks around it, listing rich and dragon veins up to
 * MAX_ROWS. handleDataEvent only forwards nav clicks to CultivationNav.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * The Spirit Sense tab: how far and how clearly the viewer senses, the vein they stand on, and the
 * rich and dragon veins within their sense radius (with their Qi when the sense is precise); nothing while
 * the viewer's sense is withdrawn.
 */
public class SpiritSenseUIPage extends InteractiveCustomUIPage<SpiritSenseUIPage.SenseEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/SpiritSensePage.ui";
    private static final String ROW_DOCUMENT_PATH = "Pages/Cultivation/SpiritSenseRow.ui";
    /**
     * Prefix for every translation key on this page; suffixes such as "disabled" or "row" are
     * appended to it.
     */
    private static final String KEY = "server.customUI.cultivation.sense.";

    /** The most vein rows the page lists. */
    private static final int MAX_ROWS = 20;

    public SpiritSenseUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SenseEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The page document is appended before any early return, so even the disabled, locked and
        // withdrawn states have a document for their status label.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, CultivationNav.SENSE, palette);
        }

        // The config is fetched on every build, so changes show up the next time the page is
        // rebuilt.
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            commandBuilder.set("#StatusLabel.TextSpans", Text.of(KEY + "disabled"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // If either component is missing, build returns without writing a status or any rows.
        if (cultivation == null || transform == null) return;

        // The realm's ordinal is used as a number so it can be compared with the integer realm
        // thresholds in the config.
        int realm = CultivationManager.getEffectiveRealm(store, ref, cultivation).ordinal();
        if (realm < config.getSpiritSenseMinRealm()) {
            commandBuilder.set("#StatusLabel.TextSpans", Text.of(KEY + "locked")
                    .param("realm", Text.of(CultivationRealm.get(config.getSpiritSenseMinRealm()).getTranslationKey())));
            return;
        }
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as sense enabled; only an explicit off setting shows
        // the withdrawn status.
        if (settings != null && !settings.isSenseEnabled()) {
            commandBuilder.set("#StatusLabel.TextSpans", Text.of(KEY + "withdrawn"));
            return;
        }
        // Radius in chunks grows per realm above the minimum and is capped at the configured
        // maximum. For example, with minimum 2, 1 per realm and maximum 4: realm 5 gives 3, realm
        // 9 gives 7, capped to 4, and realm 2 gives 0, so only the standing chunk is scanned.
        int radius = Math.max(0, Math.min(config.getSpiritSenseMaxRadiusChunks(),
                (realm - config.getSpiritSenseMinRealm()) * config.getSpiritSenseRadiusPerRealm()));
        boolean precise = realm >= config.getSpiritSensePreciseMinRealm();
        // Side length of the scanned square: radius 3 gives 7, shown as "7x7".
        int span = radius * 2 + 1;
        // The vague status also names the realm needed for a precise sense.
        commandBuilder.set("#StatusLabel.TextSpans", precise
                ? Text.of(KEY + "statusPrecise").param("span", span + "x" + span)
                : Text.of(KEY + "statusVague").param("span", span + "x" + span)
                        .param("realm", Text.of(CultivationRealm.get(config.getSpiritSensePreciseMinRealm()).getTranslationKey())));

        World world = store.getExternalData().getWorld();
        ChunkStore chunkStore = world.getChunkStore();
        // Every reading below uses the same seed and the same timestamp, so all rows describe one
        // moment in time.
        long seed = world.getWorldConfig().getSeed();
        long now = System.currentTimeMillis();
        Vector3d position = transform.getPosition();
        // Flooring before the int cast puts negative fractional positions in the right block (-0.5
        // becomes -1, not 0); chunkCoordinate then maps that block to its chunk.
        int centerX = ChunkUtil.chunkCoordinate((int) Math.floor(position.x));
        int centerZ = ChunkUtil.chunkCoordinate((int) Math.floor(position.z));

        // The standing chunk is always described, including normal tier, and it is also part of
        // the scanned square below.
        commandBuilder.set("#HereLabel.TextSpans", Text.of(KEY + "here")
                .param("vein", describe(read(chunkStore, centerX, centerZ, seed, now), precise)));

        String rowDocument = CultivationAPI.document(palette, ROW_DOCUMENT_PATH);
        int rows = 0;
        // Scans x outer and z inner. Both loops also check rows, so the scan stops reading chunks
        // as soon as MAX_ROWS veins have been listed.
        for (int x = centerX - radius; x <= centerX + radius && rows < MAX_ROWS; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius && rows < MAX_ROWS; z++) {
                SpiritVeinManager.VeinReading vein = read(chunkStore, x, z, seed, now);
                // Tier 0 and below, which describe() treats as normal, are not listed.
                if (vein.tier() < 1) continue;
                commandBuilder.append("#VeinList", rowDocument);
                // rows is the index of the element just appended, because it is only incremented
                // after the set.
                commandBuilder.set("#VeinList[" + rows + "].TextSpans", Text.of(KEY + "row")
                        .param("chunkX", x).param("chunkZ", z).param("vein", describe(vein, precise)));
                rows++;
            }
        }
        // The empty message is shown only when the scan listed no rich or dragon vein.
        commandBuilder.set("#EmptyLabel.Visible", rows == 0);
        if (rows == 0) {
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of(KEY + "empty"));
        }
    }

    @Nonnull
    private static SpiritVeinManager.VeinReading read(@Nonnull ChunkStore chunkStore, int chunkX, int chunkZ,
                                                     long seed, long now) {
        // The packed chunk index is used both to look up the chunk reference and as an argument to
        // SpiritVeinManager.read.
        long index = ChunkUtil.indexChunk(chunkX, chunkZ);
        return SpiritVeinManager.read(chunkStore.getStore(), chunkStore.getChunkReference(index), index, seed, now);
    }

    /** A vein's tier and alignment, plus its Qi when sensed precisely. */
    @Nonnull
    private static Message describe(@Nonnull SpiritVeinManager.VeinReading vein, boolean precise) {
        // Tier 1 reads as rich, tier 2 as dragon, and any other value as normal.
        Message tier = Text.of(switch (vein.tier()) {
            case 1 -> KEY + "tier.rich";
            case 2 -> KEY + "tier.dragon";
            default -> KEY + "tier.normal";
        });
        // Alignment 1 picks the turbid wording; any other value uses the plain one. Precise
        // reports append "Precise", giving "veinPrecise" or "veinTurbidPrecise".
        String form = vein.alignment() == 1 ? "veinTurbid" : "vein";
        if (!precise) {
            return Text.of(KEY + form).param("tier", tier);
        }
        // Qi values are truncated to whole numbers; the ratio is turned into a rounded percent,
        // e.g. 0.456 gives 46.
        return Text.of(KEY + form + "Precise").param("tier", tier)
                .param("qi", (int) vein.qi()).param("maxQi", (int) vein.maxQi())
                .param("percent", Math.round(vein.ratio() * 100.0F));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SenseEventData data) {
        // This page has no other actions, so any payload without a nav value is ignored.
        if (data.nav == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
        }
    }

    public static class SenseEventData {
        /**
         * Decodes only the nav key that CultivationNav.build puts on its buttons.
         */
        public static final BuilderCodec<SenseEventData> CODEC = BuilderCodec.builder(SenseEventData.class, SenseEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value,
                        data -> data.nav)
                .build();

        private String nav;
    }
}
