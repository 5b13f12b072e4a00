package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-entity cultivation state for meditation and the timed channels. Any field added here must
 * also be copied in the copy constructor, or clone() will drop it.
 */
public class CultivationStateComponent implements Component<EntityStore> {

    private boolean meditating;
    // position the meditation was started at
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    // breakthrough channel
    private boolean breakthroughAttempting;
    private float breakthroughProgressSeconds;

    // stage advancement channel
    private boolean advancementAttempting;
    private float advancementProgressSeconds;

    // affinity-refinement channel — evolves one elemental strand toward a target tier
    private boolean refinementAttempting;
    private float refinementProgressSeconds;
    private String refinementElement = "";
    private int refinementTargetTier;

    // spirit-beast evolution channel — the target role and its stored success chance
    private boolean beastEvolutionAttempting;
    private float beastEvolutionProgressSeconds;
    private String beastEvolutionTargetRoleId = "";
    private float beastEvolutionSuccessChance;

    // last vein tier surfaced to the cultivator
    private int lastNotifiedVeinTier;

    // heart-demon composure pool: armed once per attempt, drained toward zero, and
    // cleared when a breakthrough or advancement attempt is reset
    private float heartDevilComposure;
    private boolean heartDevilComposureArmed;

    // last weather/terrain element surfaced to the cultivator
    private String lastNotifiedWeatherElement = "";
    private String lastNotifiedTerrainElement = "";

    // pending tribulation reward; breakthrough marks whether it belongs to a breakthrough ritual
    private boolean tribulationRewardPending;
    private boolean tribulationRewardBreakthrough;

    // last vein-block reason surfaced to the cultivator while meditating; reset whenever
    // meditation starts or stops
    public static final int VEIN_BLOCK_NONE = 0;
    public static final int VEIN_BLOCK_SHALLOW = 1;
    public static final int VEIN_BLOCK_DEPLETED = 2;
    private int veinBlockNotice;

    // current Qi flow rate; zeroed when meditation stops
    private float qiFlowPerSecond;
    // seconds of cumulative meditation in the current sitting; reset by setMeditating
    private float meditationSeconds;
    // the player this one paired up with; null = not partnered. Cleared on standing back up.
    private UUID partneredWith;

    // Active-Sensing (Spirit Sense) reading; cleared when the sense ends.
    private boolean senseActive;
    private boolean sensePrecise;
    private int senseTier;
    private int senseAlignment;
    private float senseQi;
    private float senseMaxQi;

    // max health last applied from the Life-Bound treasures held and worn
    private float lifeBoundHealth;

    /**
     * The type is fetched through the plugin on every call rather than cached in this class.
     */
    public static ComponentType<EntityStore, CultivationStateComponent> getComponentType() {
        return Cultivation.get().getCultivationStateComponentType();
    }

    public CultivationStateComponent() {
        this.meditating = false;
        this.anchorX = 0;
        this.anchorY = 0;
        this.anchorZ = 0;
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0;
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0;
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0;
        // -1 can never equal a real tier, so the first tier reading always counts as new and is
        // announced.
        this.lastNotifiedVeinTier = -1; // never notified yet
        this.heartDevilComposure = 0;
        this.heartDevilComposureArmed = false;
        this.lastNotifiedWeatherElement = "";
        this.lastNotifiedTerrainElement = "";
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
        this.veinBlockNotice = VEIN_BLOCK_NONE;
        this.qiFlowPerSecond = 0;
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0;
        this.senseMaxQi = 0;
    }

    /**
     * Field-by-field copy backing clone(). The Strings and the UUID are immutable, so sharing them
     * between copies is harmless.
     */
    public CultivationStateComponent(CultivationStateComponent other) {
        this.meditating = other.meditating;
        this.anchorX = other.anchorX;
        this.anchorY = other.anchorY;
        this.anchorZ = other.anchorZ;
        this.breakthroughAttempting = other.breakthroughAttempting;
        this.breakthroughProgressSeconds = other.breakthroughProgressSeconds;
        this.advancementAttempting = other.advancementAttempting;
        this.advancementProgressSeconds = other.advancementProgressSeconds;
        this.refinementAttempting = other.refinementAttempting;
        this.refinementProgressSeconds = other.refinementProgressSeconds;
        this.refinementElement = other.refinementElement;
        this.refinementTargetTier = other.refinementTargetTier;
        this.beastEvolutionAttempting = other.beastEvolutionAttempting;
        this.beastEvolutionProgressSeconds = other.beastEvolutionProgressSeconds;
        this.beastEvolutionTargetRoleId = other.beastEvolutionTargetRoleId;
        this.beastEvolutionSuccessChance = other.beastEvolutionSuccessChance;
        this.lastNotifiedVeinTier = other.lastNotifiedVeinTier;
        this.heartDevilComposure = other.heartDevilComposure;
        this.heartDevilComposureArmed = other.heartDevilComposureArmed;
        this.lastNotifiedWeatherElement = other.lastNotifiedWeatherElement;
        this.lastNotifiedTerrainElement = other.lastNotifiedTerrainElement;
        this.tribulationRewardPending = other.tribulationRewardPending;
        this.tribulationRewardBreakthrough = other.tribulationRewardBreakthrough;
        this.veinBlockNotice = other.veinBlockNotice;
        this.qiFlowPerSecond = other.qiFlowPerSecond;
        this.meditationSeconds = other.meditationSeconds;
        this.partneredWith = other.partneredWith;
        this.senseActive = other.senseActive;
        this.sensePrecise = other.sensePrecise;
        this.senseTier = other.senseTier;
        this.senseAlignment = other.senseAlignment;
        this.senseQi = other.senseQi;
        this.senseMaxQi = other.senseMaxQi;
        this.lifeBoundHealth = other.lifeBoundHealth;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationStateComponent(this);
    }

    public boolean isMeditating() {
        return meditating;
    }

    /**
     * Starting and stopping both clear the vein-block notice and the sitting timer. Only stopping
     * zeroes the Qi flow and drops the partner. The anchor is left alone, so set it separately
     * with setAnchor.
     */
    public void setMeditating(boolean meditating) {
        this.meditating = meditating;
        this.veinBlockNotice = VEIN_BLOCK_NONE; // the prompt is fresh on every sitting
        this.meditationSeconds = 0; // restart the sitting timer
        if (!meditating) {
            this.qiFlowPerSecond = 0;
            this.partneredWith = null; // standing up clears the partner
        }
    }

    // Which vein-block reason (if any) the cultivator was last told about.
    public int getVeinBlockNotice() {
        return veinBlockNotice;
    }

    public void setVeinBlockNotice(int veinBlockNotice) {
        this.veinBlockNotice = veinBlockNotice;
    }

    /**
     * The anchor is not cleared when meditation stops. It keeps the last position until it is set
     * again.
     */
    public void setAnchor(double x, double y, double z) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public double getAnchorZ() {
        return anchorZ;
    }

    // The vein tier last told to the player; -1 means they've never been notified.
    public int getLastNotifiedVeinTier() {
        return lastNotifiedVeinTier;
    }

    public void setLastNotifiedVeinTier(int tier) {
        this.lastNotifiedVeinTier = tier;
    }

    // Element last surfaced for the weather/terrain; "" when none (null is stored as "").
    public String getLastNotifiedWeatherElement() {
        return lastNotifiedWeatherElement;
    }

    /**
     * Null is stored as "", so callers can compare with equals without a null check.
     */
    public void setLastNotifiedWeatherElement(String element) {
        this.lastNotifiedWeatherElement = element == null ? "" : element;
    }

    public String getLastNotifiedTerrainElement() {
        return lastNotifiedTerrainElement;
    }

    public void setLastNotifiedTerrainElement(String element) {
        this.lastNotifiedTerrainElement = element == null ? "" : element;
    }

    public boolean isBreakthroughAttempting() {
        return breakthroughAttempting;
    }

    public void setBreakthroughAttempting(boolean breakthroughAttempting) {
        this.breakthroughAttempting = breakthroughAttempting;
    }

    public float getBreakthroughProgressSeconds() {
        return breakthroughProgressSeconds;
    }

    /**
     * Progress accumulates even when breakthroughAttempting is false. Only
     * resetBreakthroughProgress sets it back to zero.
     */
    public void addBreakthroughProgress(float seconds) {
        this.breakthroughProgressSeconds += seconds;
    }

    /**
     * Clearing the composure pool here means the next armHeartDevilComposure call refills it at
     * the maximum passed then.
     */
    public void resetBreakthroughProgress() {
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0;
        // a fresh attempt starts with a fresh composure pool
        disarmHeartDevilComposure();
    }

    public boolean isAdvancementAttempting() {
        return advancementAttempting;
    }

    public void setAdvancementAttempting(boolean advancementAttempting) {
        this.advancementAttempting = advancementAttempting;
    }

    public float getAdvancementProgressSeconds() {
        return advancementProgressSeconds;
    }

    /**
     * Progress accumulates whatever the attempting flag says. Only resetAdvancementProgress zeroes
     * it.
     */
    public void addAdvancementProgress(float seconds) {
        this.advancementProgressSeconds += seconds;
    }

    /**
     * Same reset as breakthrough, including disarming the composure pool, which both channels
     * share.
     */
    public void resetAdvancementProgress() {
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0;
        // a fresh attempt starts with a fresh composure pool
        disarmHeartDevilComposure();
    }

    // --- affinity-refinement attempt ---

    public void startRefinement(String elementName, int targetTier) {
        this.refinementAttempting = true;
        this.refinementProgressSeconds = 0;
        this.refinementElement = elementName == null ? "" : elementName;
        this.refinementTargetTier = targetTier;
    }

    public boolean isRefinementAttempting() {
        return refinementAttempting;
    }

    public float getRefinementProgressSeconds() {
        return refinementProgressSeconds;
    }

    public void addRefinementProgress(float seconds) {
        this.refinementProgressSeconds += seconds;
    }

    public String getRefinementElement() {
        return refinementElement;
    }

    public int getRefinementTargetTier() {
        return refinementTargetTier;
    }

    /**
     * Unlike the breakthrough and advancement resets, this one leaves the composure pool
     * untouched.
     */
    public void resetRefinementProgress() {
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
    }

    // --- spirit-beast evolution ceremony ---

    public void startBeastEvolution(String targetRoleId, float successChance) {
        this.beastEvolutionAttempting = true;
        this.beastEvolutionProgressSeconds = 0;
        this.beastEvolutionTargetRoleId = targetRoleId == null ? "" : targetRoleId;
        this.beastEvolutionSuccessChance = successChance;
    }

    public boolean isBeastEvolutionAttempting() {
        return beastEvolutionAttempting;
    }

    public float getBeastEvolutionProgressSeconds() {
        return beastEvolutionProgressSeconds;
    }

    public void addBeastEvolutionProgress(float seconds) {
        this.beastEvolutionProgressSeconds += seconds;
    }

    public String getBeastEvolutionTargetRoleId() {
        return beastEvolutionTargetRoleId;
    }

    public float getBeastEvolutionSuccessChance() {
        return beastEvolutionSuccessChance;
    }

    /**
     * This reset also leaves the composure pool untouched.
     */
    public void resetBeastEvolutionProgress() {
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0;
    }

    // Marks a tribulation reward as pending; breakthroughRitual records whether it
    // belongs to a breakthrough ritual.
    public void markTribulationRewardPending(boolean breakthroughRitual) {
        this.tribulationRewardPending = true;
        this.tribulationRewardBreakthrough = breakthroughRitual;
    }

    public boolean isTribulationRewardPending() {
        return tribulationRewardPending;
    }

    public boolean isTribulationRewardBreakthrough() {
        return tribulationRewardBreakthrough;
    }

    public void clearTribulationRewardPending() {
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
    }

    /**
     * Arms the heart-demon's composure pool at maxComposure if it is not armed yet,
     * then returns the composure it has left. Once armed, the pool is left untouched.
     */
    public float armHeartDevilComposure(float maxComposure) {
        if (!this.heartDevilComposureArmed) {
            this.heartDevilComposure = maxComposure;
            this.heartDevilComposureArmed = true;
        }
        return this.heartDevilComposure;
    }

    /**
     * Drains composure, returning what remains. Floors at zero.
     */
    public float drainHeartDevilComposure(float amount) {
        this.heartDevilComposure = Math.max(0.0f, this.heartDevilComposure - amount);
        return this.heartDevilComposure;
    }

    /** True once the pool has been armed for the current attempt. */
    public boolean isHeartDevilComposureArmed() {
        return heartDevilComposureArmed;
    }

    public float getHeartDevilComposure() {
        return heartDevilComposure;
    }

    /**
     * Called only from the breakthrough and advancement resets.
     */
    private void disarmHeartDevilComposure() {
        this.heartDevilComposureArmed = false;
        this.heartDevilComposure = 0;
    }

    public float getQiFlowPerSecond() {
        return qiFlowPerSecond;
    }

    /**
     * Stopping meditation through setMeditating(false) zeroes this value again.
     */
    public void setQiFlowPerSecond(float qiFlowPerSecond) {
        this.qiFlowPerSecond = qiFlowPerSecond;
    }

    /** Cumulative seconds of the current sitting. */
    public float getMeditationSeconds() {
        return meditationSeconds;
    }

    /** Advances the current sitting and returns the new total. */
    public float addMeditationSeconds(float seconds) {
        this.meditationSeconds += seconds;
        return this.meditationSeconds;
    }

    /** The player this one has paired up with, or null when unpaired. */
    @Nullable
    public UUID getPartneredWith() {
        return partneredWith;
    }

    /** Pairs with a player, or clears the pairing (null). */
    public void setPartneredWith(@Nullable UUID partneredWith) {
        this.partneredWith = partneredWith;
    }

    public float getLifeBoundHealth() {
        return lifeBoundHealth;
    }

    public void setLifeBoundHealth(float lifeBoundHealth) {
        this.lifeBoundHealth = lifeBoundHealth;
    }

    public boolean isSenseActive() {
        return senseActive;
    }

    /** True when the last reading was precise. */
    public boolean isSensePrecise() {
        return sensePrecise;
    }

    public int getSenseTier() {
        return senseTier;
    }

    public int getSenseAlignment() {
        return senseAlignment;
    }

    public float getSenseQi() {
        return senseQi;
    }

    public float getSenseMaxQi() {
        return senseMaxQi;
    }

    /** The sensed Qi fraction clamped to 0–1; 0 when the maximum is not positive. */
    public float getSenseRatio() {
        return senseMaxQi <= 0 ? 0f : Math.max(0f, Math.min(1f, senseQi / senseMaxQi));
    }

    /**
     * Records the outcome of a sense and marks it active.
     */
    public void setSenseReading(boolean precise, int tier, int alignment, float qi, float maxQi) {
        this.senseActive = true;
        this.sensePrecise = precise;
        this.senseTier = tier;
        this.senseAlignment = alignment;
        this.senseQi = qi;
        this.senseMaxQi = maxQi;
    }

    /** Ends the sense reading. */
    public void clearSenseReading() {
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0;
        this.senseMaxQi = 0;
    }
}
