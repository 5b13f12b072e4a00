package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.HudPosition;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The persistent on-screen HUD showing the player's cultivation: realm and sub-realm,
 * qi progress toward the next step, an active ritual progression, the resident sect,
 * qi flow, readiness prompts, spiritual sense and heart-devil composure.
 *
 * <p>State is pushed in by {@link #refresh}. The ritual bar is shown only while a ritual is
 * actually running; the readiness prompt is shown only when the player is ready to advance.
 */
@SuppressWarnings("null")
public class CultivationHud extends CustomUIHud {

    public static final String KEY = "plugin.siren:cultivation_hud";
    private static final String DOCUMENT_PATH = "Hud/Cultivation/CultivationHud.ui";

    /**
     * KEY is the HUD's registration key, passed to the base class with the player so each player
     * gets their own instance.
     */
    public CultivationHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        // The reference can be null, for example before the player is in a world. The document is
        // then built with a null palette instead of failing.
        Ref<EntityStore> ref = getPlayerRef().getReference();
        CultivationPalette palette = ref != null ? CultivationAPI.getPalette(ref.getStore(), ref) : null;
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    /**
     * Repaints the HUD to reflect {@code component}, which lives on {@code ref}.
     *
     * @param accessor  store accessor used to evaluate realm/cap math.
     * @param ref       player's entity reference.
     * @param component the player's cultivation component.
     * @param state     the player's cultivation state component (ritual progress, qi flow,
     *                  sense and composure) — may be {@code null}.
     */
    public void refresh(@Nonnull ComponentAccessor<EntityStore> accessor,
                        @Nonnull Ref<EntityStore> ref,
                        @Nonnull CultivationComponent component,
                        @Nullable CultivationStateComponent state) {
        UICommandBuilder cb = new UICommandBuilder();

        cb.set("#CultivationHud #RealmLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.realm")
                        .param("realm", CultivationManager.getRankLabel(accessor, ref, component))
                        .param("stage", CultivationManager.getSubRankLabel(accessor, ref, component)));

        // Qi progress. At max level there is no next step, so show the max label instead.
        boolean maxLevel = CultivationManager.isMaxLevel(accessor, ref, component);
        if (maxLevel) {
            cb.set("#CultivationHud #QiLabel.Text",
                    Text.of("server.customUI.cultivation.hud.qiMax"));
        } else {
            float qi = CultivationManager.getQi(accessor, ref, component);
            // Qi and its requirement are truncated for display, but the percent divides the
            // untruncated qi by the truncated requirement. For example, qi 45.7 and required 100.9
            // show "45 / 100" and round to 46%.
            int qiInt = (int) qi;
            int maxInt = (int) CultivationManager.getQiRequiredForNext(accessor, ref, component);
            // A requirement of zero or less would divide by zero, so it reads as 0%.
            int pct = maxInt <= 0 ? 0 : Math.round((qi / maxInt) * 100f);
            cb.set("#CultivationHud #QiLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qi")
                            .param("qi", qiInt).param("required", maxInt).param("percent", pct));
        }

        // Active progression bar: the first running phase drives both the label key and the
        // fraction; -1 means nothing is in flight.
        float ritualProgress = -1f;
        String labelKey = null;
        // Only one bar is ever shown. Breakthrough outranks advancement, which outranks
        // refinement, so a later phase running at the same time stays hidden.
        if (state != null && state.isBreakthroughAttempting()) {
            labelKey = "server.customUI.cultivation.hud.breakthroughProgress";
            ritualProgress = fractionOf(state.getBreakthroughProgressSeconds(),
                    CultivationManager.getBreakthroughDurationSeconds(accessor, ref, component));
        } else if (state != null && state.isAdvancementAttempting()) {
            labelKey = "server.customUI.cultivation.hud.advancementProgress";
            ritualProgress = fractionOf(state.getAdvancementProgressSeconds(),
                    CultivationManager.getAdvancementDurationSeconds(accessor, ref, component));
        } else if (state != null && state.isRefinementAttempting()) {
            labelKey = "server.customUI.cultivation.hud.refinementProgress";
            ritualProgress = fractionOf(state.getRefinementProgressSeconds(),
                    RefinementManager.getDurationSeconds(state.getRefinementTargetTier()));
        }
        // fractionOf never returns below 0, so any running ritual shows its bar, even one with a
        // zero duration (it reads 0%).
        boolean ritualVisible = ritualProgress >= 0f;
        cb.set("#CultivationHud #RitualBlock.Visible", ritualVisible);
        if (ritualVisible) {
            cb.set("#CultivationHud #RitualLabel.TextSpans",
                    Text.of(labelKey)
                            .param("percent", Math.round(ritualProgress * 100f)));
            // The bar value is already clamped to [0, 1] by fractionOf.
            cb.set("#CultivationHud #RitualBar.Value", ritualProgress);
        }

        // Resident-sect banner: only shown when the player actually belongs to one and has the
        // sect banner enabled in their cultivation settings.
        CultivationSettingsComponent settings = accessor.getComponent(ref, CultivationSettingsComponent.getComponentType());
        PlayerRef prPlayer = accessor.getComponent(ref, PlayerRef.getComponentType());
        // The sect is looked up only for a valid PlayerRef. Otherwise the banner stays hidden.
        Sect playerSect = (prPlayer != null && prPlayer.isValid())
                ? SectManager.getSectOf(prPlayer.getUuid()) : null;
        // A player without a settings component gets every optional row enabled. The same default
        // applies to each setting below.
        boolean sectEnabled = settings == null || settings.isHudSectEnabled();
        boolean sectVisible = sectEnabled && playerSect != null;
        cb.set("#CultivationHud #SectLabel.Visible", sectVisible);
        if (sectVisible) {
            cb.set("#CultivationHud #SectLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.sect")
                            .param("sect", playerSect.getName()));
        }

        // Qi flow rate: only shown when the player gains qi and has the qi-flow readout enabled
        // in their settings.
        boolean qiFlowEnabled = settings == null || settings.isHudQiFlowEnabled();
        // A null state, or a flow of zero or less, hides the row.
        boolean qiFlowVisible = qiFlowEnabled && state != null && state.getQiFlowPerSecond() > 0f;
        cb.set("#CultivationHud #QiFlowLabel.Visible", qiFlowVisible);
        if (qiFlowVisible) {
            cb.set("#CultivationHud #QiFlowLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qiFlow")
                            .param("rate", String.format(Locale.ROOT,
                                    "%.1f", state.getQiFlowPerSecond())));
        }

        // Readiness prompt: at most one is shown, and none while a ritual is underway.
        // BREAKTHROUGH is checked before ADVANCEMENT.
        boolean noRitualInFlight = ritualProgress < 0f;
        boolean promptWanted = settings == null || settings.isHudReadinessEnabled();
        boolean readyVisible = false;
        String readyKey = null;
        // At max level there is no next step to prompt for, so no prompt is shown even if a
        // readiness check returns true.
        if (promptWanted && noRitualInFlight && !CultivationManager.isMaxLevel(accessor, ref, component)) {
            if (CultivationManager.isReadyForBreakthrough(accessor, ref, component)) {
                readyVisible = true;
                readyKey = "server.customUI.cultivation.hud.readyBreakthrough";
            } else if (CultivationManager.isReadyForAdvancement(accessor, ref, component)) {
                readyVisible = true;
                readyKey = "server.customUI.cultivation.hud.readyAdvancement";
            }
        }
        // Visible is written on every refresh, true or false, so a row shown by an earlier refresh
        // is hidden again once it no longer applies.
        cb.set("#CultivationHud #ReadyLabel.Visible", readyVisible);
        if (readyVisible) {
            cb.set("#CultivationHud #ReadyLabel.Text", Text.of(readyKey));
        }

        // Spiritual-sense indicator: shown while a sense is active and the player has the sense
        // readout enabled. The turbid alignment (1) uses its own label. A precise sense adds a
        // QI / MAXQI / % readout + gauge.
        boolean senseVisible = state != null && state.isSenseActive()
                && (settings == null || settings.isHudSenseEnabled());
        // senseAdvanced implies senseVisible, so the precise block never appears without the base
        // sense block.
        boolean senseAdvanced = senseVisible && state.isSensePrecise();
        cb.set("#CultivationHud #SenseBlock.Visible", senseVisible);
        cb.set("#CultivationHud #SensePreciseBlock.Visible", senseAdvanced);
        if (senseVisible) {
            // Only alignment 1 selects the turbid label. Every other value uses the plain one.
            String senseForm = state.getSenseAlignment() == 1
                    ? "server.customUI.cultivation.hud.senseTurbid"
                    : "server.customUI.cultivation.hud.sense";
            // Tier and quality are passed as nested translatable messages, so they are localized
            // along with the label.
            cb.set("#CultivationHud #SenseLabel.TextSpans",
                    Text.of(senseForm)
                            .param("tier", Text.of(senseTierKey(state.getSenseTier())))
                            .param("quality", Text.of(senseQualityKey(state.getSenseRatio()))));
            if (senseAdvanced) {
                cb.set("#CultivationHud #SenseQiLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.senseQi")
                                .param("qi", (int) state.getSenseQi())
                                .param("maxQi", (int) state.getSenseMaxQi())
                                .param("percent", Math.round(state.getSenseRatio() * 100f)));
                cb.set("#CultivationHud #SenseBar.Value", state.getSenseRatio());
            }
        }

        // Heart-devil composure: shown while composure is armed, as a fraction of the configured
        // maximum.
        boolean composureVisible = state != null && state.isHeartDevilComposureArmed();
        cb.set("#CultivationHud #ComposureBlock.Visible", composureVisible);
        if (composureVisible) {
            // A configured maximum of zero or less yields 0% rather than dividing by zero.
            float composureRatio = fractionOf(state.getHeartDevilComposure(),
                    Cultivation.getBreakthroughConfig().get().getHeartDevilMaxComposure());
            cb.set("#CultivationHud #ComposureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.composure")
                            .param("percent", Math.round(composureRatio * 100f)));
            cb.set("#CultivationHud #ComposureBar.Value", composureRatio);
        }

        // Anchor the root to the chosen corner, offset by the player's nudge. The height is the base
        // panel plus every optional row currently shown.
        HudPosition pos = settings != null ? settings.getHudPosition() : HudPosition.TOP_RIGHT;
        // Each term is the height of one optional row. With a sect banner and a ritual bar it
        // comes to 68 + 17 + 34 = 119. With every row shown it comes to 238.
        int defaultHeight = 68 + (sectVisible ? 17 : 0) + (qiFlowVisible ? 17 : 0)
                + (readyVisible ? 17 : 0) + (ritualVisible ? 34 : 0)
                + (senseVisible ? 21 : 0) + (senseAdvanced ? 30 : 0) + (composureVisible ? 34 : 0);
        // Offsets exist only on the settings component. Without it the panel sits at TOP_RIGHT
        // with no nudge.
        cb.setObject("#HudRoot.Anchor", settings != null
                ? pos.toAnchor(defaultHeight, settings.getHudOffsetX(), settings.getHudOffsetY())
                : pos.toAnchor(defaultHeight));

        // Everything above is only queued in cb; nothing reaches the client until this call.
        update(false, cb);
    }

    /** Maps a sense tier to its localized sense-tier name key. */
    private static String senseTierKey(int tier) {
        // Any tier other than 1 or 2, including 0 and negative values, falls back to the normal
        // name.
        return switch (tier) {
            case 1 -> "server.customUI.cultivation.hud.sense.tier.rich";
            case 2 -> "server.customUI.cultivation.hud.sense.tier.dragon";
            default -> "server.customUI.cultivation.hud.sense.tier.normal";
        };
    }

    /** Maps a sense's fill ratio (0..1) to a qualitative key. */
    private static String senseQualityKey(float ratio) {
        // Each lower bound is inclusive: 0.15 reads as thin and 0.60 as ample. Values below 0 read
        // as barren and values above 1 as overflowing.
        return ratio < 0.15f ? "server.customUI.cultivation.hud.sense.quality.barren"
                : ratio < 0.35f ? "server.customUI.cultivation.hud.sense.quality.thin"
                : ratio < 0.60f ? "server.customUI.cultivation.hud.sense.quality.steady"
                : ratio < 0.85f ? "server.customUI.cultivation.hud.sense.quality.ample"
                : "server.customUI.cultivation.hud.sense.quality.overflowing";
    }

    /** Clamped {@code progress / required} in [0, 1]; 0 when nothing is required. */
    private static float fractionOf(float progress, float required) {
        // For example, progress 3 of 12 gives 0.25, progress 15 of 12 clamps to 1, and a required
        // value of 0 gives 0.
        return required <= 0f ? 0f : Math.max(0f, Math.min(1f, progress / required));
    }
}
