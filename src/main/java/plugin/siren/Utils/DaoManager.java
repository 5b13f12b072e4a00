package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DaoConfig;

/**
 * Dao rules: choosing and switching the element, the yin-yang balance, the path it puts a
 * cultivator on, and karma. Stateless; the config is read live on every call.
 */
public final class DaoManager {

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    /** Outcome of {@link #choose}. */
    public enum ChooseResult { SUCCESS, DISABLED, REALM_TOO_LOW, SWITCH_DISABLED, ON_COOLDOWN, NOT_ENOUGH_QI }

    private DaoManager() {}

    private static DaoConfig config() {
        return Cultivation.getDaoConfig().get();
    }

    /** The player's Dao component, created (and attached) when missing. */
    @Nonnull
    public static DaoComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) {
            dao = new DaoComponent();
            accessor.putComponent(ref, DaoComponent.getComponentType(), dao);
        }
        return dao;
    }

    /** Whether the yin-yang balance takes effect for this cultivator (Dao on, and the endgame gate passed). */
    public static boolean isYinYangActive(@Nonnull CultivationComponent cultivation) {
        DaoConfig config = config();
        if (!config.isDaoEnabled()) return false;
        if (!config.isYinYangEndgameOnly()) return true;
        CultivationRealm endgame = CultivationRealm.fromName(config.getYinYangEndgameRealm());
        return endgame == null || cultivation.getRealm().ordinal() >= endgame.ordinal();
    }

    /**
     * The cultivator's path: the lean of the balance away from 50/50 (toward yin counts for the
     * Devil path), plus karma's share on the Devil side. Unaligned while paths or yin-yang are off.
     */
    @Nonnull
    public static CultivationPath getPath(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        DaoConfig config = config();
        if (!config.isPathEnabled() || !isYinYangActive(cultivation)) return CultivationPath.UNALIGNED;
        float lean = dao.getYinPercent() - 50f;
        if (config.isKarmaEnabled() && config.getKarmaMax() > 0f) {
            lean += Math.min(1f, dao.getKarma() / config.getKarmaMax()) * 50f;
        }
        float threshold = Math.max(0f, config.getPathLeanPercent());
        if (lean >= threshold && lean > 0f) return CultivationPath.DEVIL;
        if (-lean >= threshold && lean < 0f) return CultivationPath.RIGHTEOUS;
        return CultivationPath.UNALIGNED;
    }

    public static boolean isKarmaEnabled() {
        return config().isKarmaEnabled();
    }

    /** Fades karma by the configured amount per real hour since it was last brought up to date. */
    public static void decayKarma(@Nonnull DaoComponent dao) {
        long now = System.currentTimeMillis();
        long since = dao.getKarmaUpdatedMillis();
        dao.setKarmaUpdatedMillis(now);
        if (since <= 0L || now <= since || dao.getKarma() <= 0f) return;
        float hours = (now - since) / (float) MILLIS_PER_HOUR;
        dao.setKarma(dao.getKarma() - hours * Math.max(0f, config().getKarmaDecayPerHour()));
    }

    /** Qi a switch of element costs: the base cost times (realm number + 1). */
    public static float getSwitchQiCost(@Nonnull CultivationComponent cultivation) {
        return config().getDaoSwitchBaseQiCost() * (cultivation.getRealm().ordinal() + 1);
    }

    /**
     * Chooses {@code element}. The first pick is free; a later switch needs switching on, the
     * cooldown passed and the qi to pay for it.
     */
    @Nonnull
    public static ChooseResult choose(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation,
                                      @Nonnull DaoElement element) {
        DaoConfig config = config();
        if (!config.isDaoEnabled()) return ChooseResult.DISABLED;
        CultivationRealm unlock = CultivationRealm.fromName(config.getDaoUnlockRealm());
        if (unlock != null && cultivation.getRealm().ordinal() < unlock.ordinal()) return ChooseResult.REALM_TOO_LOW;

        DaoElement current = dao.getChosenElement();
        if (current == element) return ChooseResult.SUCCESS;
        if (current != null) {
            if (!config.isDaoSwitchEnabled()) return ChooseResult.SWITCH_DISABLED;
            long now = System.currentTimeMillis();
            long cooldown = (long) (config.getDaoSwitchCooldownHours() * MILLIS_PER_HOUR);
            if (dao.getLastSwitchMillis() > 0L && now - dao.getLastSwitchMillis() < cooldown) {
                return ChooseResult.ON_COOLDOWN;
            }
            float cost = getSwitchQiCost(cultivation);
            if (cultivation.getQi() < cost) return ChooseResult.NOT_ENOUGH_QI;
            cultivation.setQi(cultivation.getQi() - cost);
            dao.setLastSwitchMillis(now);
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        dao.setChosenElement(element);
        return ChooseResult.SUCCESS;
    }

    /**
     * Moves the balance {@code amount} points toward yin or yang, clamped to 0..100. The race's yin
     * bias (percent) slows a shift against it but never makes one larger than {@code amount}.
     */
    public static void shiftAlignment(@Nonnull DaoComponent dao, float amount, boolean towardYin, float raceYinBiasPercent) {
        if (amount <= 0f) return;
        float bias = towardYin ? raceYinBiasPercent : -raceYinBiasPercent;
        float shift = Math.max(0f, Math.min(amount, amount * (1f + bias / 100f)));
        dao.setYinPercent(dao.getYinPercent() + (towardYin ? shift : -shift));
    }
}
