package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.MasteryStageRule;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;

/**
 * Technique mastery: every art climbs the configured ladder of stages on its own count. A rung
 * needs the cultivator's realm, the art's use XP and the manuals studied into it, all at once, and
 * is taken the moment the last of the three lands. With mastery off every multiplier is 1.
 */
public final class TechniqueMasteryManager {

    private static final MasteryStageRule NEUTRAL_STAGE = new MasteryStageRule();

    private TechniqueMasteryManager() {}

    private static TechniqueConfig config() {
        return Cultivation.getTechniqueConfig().get();
    }

    public static boolean isEnabled() {
        return config().isMasteryEnabled();
    }

    /** Index of the last rung of the ladder. */
    public static int getMaxStageIndex() {
        MasteryStageRule[] stages = config().getMasteryStages();
        return stages == null ? 0 : Math.max(0, stages.length - 1);
    }

    /** The rung at {@code index}, clamped to the ladder; a neutral rung when the ladder is empty. */
    @Nonnull
    public static MasteryStageRule getStage(int index) {
        MasteryStageRule[] stages = config().getMasteryStages();
        if (stages == null || stages.length == 0) return NEUTRAL_STAGE;
        MasteryStageRule stage = stages[Math.max(0, Math.min(stages.length - 1, index))];
        return stage == null ? NEUTRAL_STAGE : stage;
    }

    @Nonnull
    public static String stageName(int index) {
        return getStage(index).getName();
    }

    /** The rung the player's art has reached; 0 when it has none yet. */
    public static int getStageIndex(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String techniqueId) {
        TechniqueMasteryComponent mastery = accessor.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        return mastery == null ? 0 : Math.min(getMaxStageIndex(), mastery.getStage(techniqueId));
    }

    @Nonnull
    private static MasteryStageRule currentStage(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull String techniqueId) {
        return isEnabled() ? getStage(getStageIndex(accessor, ref, techniqueId)) : NEUTRAL_STAGE;
    }

    /** Scales the art's damage, healing and buff magnitude. */
    public static float getPowerMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull String techniqueId) {
        return currentStage(accessor, ref, techniqueId).getPowerMultiplier();
    }

    /** The rule's qi cost scaled by the art's mastery. */
    public static float getEffectiveQiCost(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        return Math.max(0f, rule.getQiCost() * currentStage(accessor, ref, technique.getId()).getQiCostMultiplier());
    }

    /** The rule's cooldown scaled by the art's mastery. */
    public static float getEffectiveCooldownSeconds(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        return Math.max(0f, rule.getCooldownSeconds() * currentStage(accessor, ref, technique.getId()).getCooldownMultiplier());
    }

    /** Trains the art after a successful cast: Mastery-Xp-Per-Use plus Mastery-Xp-Per-Qi-Cost times its qi cost. */
    public static void grantUseXp(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nullable PlayerRef playerRef, @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        if (!isEnabled()) return;
        TechniqueConfig config = config();
        float xp = config.getMasteryXpPerUse() + config.getMasteryXpPerQiCost() * Math.max(0f, rule.getQiCost());
        TechniqueMasteryComponent.Progress progress = getOrCreate(accessor, ref).getOrCreate(technique.getId());
        progress.addXp(xp);
        advance(accessor, ref, playerRef, technique, progress);
    }

    /**
     * Studies one more copy of an art's manual into its mastery.
     *
     * @return false when that is not possible (mastery off, or the art is at the top rung)
     */
    public static boolean studyManual(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef, @Nonnull Technique technique) {
        if (!isEnabled() || getStageIndex(accessor, ref, technique.getId()) >= getMaxStageIndex()) return false;
        TechniqueMasteryComponent.Progress progress = getOrCreate(accessor, ref).getOrCreate(technique.getId());
        progress.addManual();
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.masteryStudied")
                .param("technique", technique.toNameMessage())
                .param("manuals", String.valueOf(progress.getManuals())));
        advance(accessor, ref, playerRef, technique, progress);
        return true;
    }

    /** Climbs every rung whose realm, XP and manual requirements are all met. */
    private static void advance(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                @Nullable PlayerRef playerRef, @Nonnull Technique technique,
                                @Nonnull TechniqueMasteryComponent.Progress progress) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        int max = getMaxStageIndex();
        while (progress.getStage() < max) {
            MasteryStageRule next = getStage(progress.getStage() + 1);
            CultivationRealm realm = next.getRequiredRealm();
            boolean realmMet = realm == null
                    || (cultivation != null && cultivation.getRealm().ordinal() >= realm.ordinal());
            if (!realmMet || progress.getXp() < next.getRequiredXp() || progress.getManuals() < next.getRequiredManuals()) {
                return;
            }
            progress.setStage(progress.getStage() + 1);
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.masteryAdvanced")
                        .param("technique", technique.toNameMessage())
                        .param("stage", next.getName()));
            }
        }
    }

    @Nonnull
    private static TechniqueMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        TechniqueMasteryComponent mastery = accessor.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        if (mastery == null) {
            mastery = new TechniqueMasteryComponent();
            accessor.putComponent(ref, TechniqueMasteryComponent.getComponentType(), mastery);
        }
        return mastery;
    }
}
