package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Runtime-only timers of the technique buffs on an entity: Iron Body (a cut to damage taken) and
 * Qi Infusion (a boost to damage dealt), each a percent with the seconds it has left.
 */
public class TechniqueBuffComponent implements Component<EntityStore> {

    private float ironBodySeconds;
    private float ironBodyReductionPercent;
    private float qiInfusionSeconds;
    private float qiInfusionBonusPercent;

    public TechniqueBuffComponent() {
    }

    public TechniqueBuffComponent(TechniqueBuffComponent other) {
        this.ironBodySeconds = other.ironBodySeconds;
        this.ironBodyReductionPercent = other.ironBodyReductionPercent;
        this.qiInfusionSeconds = other.qiInfusionSeconds;
        this.qiInfusionBonusPercent = other.qiInfusionBonusPercent;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new TechniqueBuffComponent(this);
    }

    public static ComponentType<EntityStore, TechniqueBuffComponent> getComponentType() {
        return Cultivation.get().getTechniqueBuffComponentType();
    }

    /** Starts (or strengthens) Iron Body: a recast keeps the longer timer and the larger cut. */
    public void activateIronBody(float seconds, float reductionPercent) {
        if (ironBodySeconds <= 0f) ironBodyReductionPercent = 0f;
        ironBodySeconds = Math.max(ironBodySeconds, seconds);
        ironBodyReductionPercent = Math.max(ironBodyReductionPercent, reductionPercent);
    }

    /** Starts (or strengthens) Qi Infusion: a recast keeps the longer timer and the larger boost. */
    public void activateQiInfusion(float seconds, float bonusPercent) {
        if (qiInfusionSeconds <= 0f) qiInfusionBonusPercent = 0f;
        qiInfusionSeconds = Math.max(qiInfusionSeconds, seconds);
        qiInfusionBonusPercent = Math.max(qiInfusionBonusPercent, bonusPercent);
    }

    /** The active Iron Body cut to damage taken, in percent; 0 when it is not active. */
    public float getIronBodyReductionPercent() {
        return ironBodySeconds > 0f ? ironBodyReductionPercent : 0f;
    }

    /** The active Qi Infusion boost to damage dealt, in percent; 0 when it is not active. */
    public float getQiInfusionBonusPercent() {
        return qiInfusionSeconds > 0f ? qiInfusionBonusPercent : 0f;
    }

    /** Counts Iron Body down by {@code dt}; true when it ran out on this call. */
    public boolean tickIronBody(float dt) {
        if (ironBodySeconds <= 0f) return false;
        ironBodySeconds -= dt;
        if (ironBodySeconds > 0f) return false;
        ironBodySeconds = 0f;
        ironBodyReductionPercent = 0f;
        return true;
    }

    /** Counts Qi Infusion down by {@code dt}; true when it ran out on this call. */
    public boolean tickQiInfusion(float dt) {
        if (qiInfusionSeconds <= 0f) return false;
        qiInfusionSeconds -= dt;
        if (qiInfusionSeconds > 0f) return false;
        qiInfusionSeconds = 0f;
        qiInfusionBonusPercent = 0f;
        return true;
    }
}
