/*
 * Gives add-ons and the admin panel static accessors for every config holder of the mod, each
 * forwarding to the matching getter on Cultivation. Nothing is cached here: each call asks
 * Cultivation again, so a holder replaced there is seen on the next call.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.util.Config;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.EndlessLevelingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;

/**
 * The live config holders, for add-ons and the admin panel. Each is the same {@link Config} the
 * mod itself reads, so {@code holder.get().setX(..)} followed by {@code holder.save()} takes effect
 * at once and persists.
 */
public final class CultivationConfigs {

    /**
     * Static accessors only; the private constructor prevents instances.
     */
    private CultivationConfigs() {}

    /**
     * Each accessor is a one-line delegation. Adding a config means adding a getter on Cultivation
     * and a line here with the matching type parameter.
     */
    @Nonnull public static Config<CultivationConfig> cultivation() { return Cultivation.getCultivationConfig(); }
    @Nonnull public static Config<SpiritCoreConfig> spiritCores() { return Cultivation.getSpiritCoreConfig(); }
    @Nonnull public static Config<SpiritVeinConfig> spiritVein() { return Cultivation.getSpiritVeinConfig(); }
    @Nonnull public static Config<BreakthroughConfig> breakthrough() { return Cultivation.getBreakthroughConfig(); }
    @Nonnull public static Config<SkillTreeConfig> skillTree() { return Cultivation.getSkillTreeConfig(); }
    @Nonnull public static Config<DaoConfig> dao() { return Cultivation.getDaoConfig(); }
    @Nonnull public static Config<TechniqueConfig> technique() { return Cultivation.getTechniqueConfig(); }
    @Nonnull public static Config<AlchemyConfig> alchemy() { return Cultivation.getAlchemyConfig(); }
    @Nonnull public static Config<RefinementConfig> refinement() { return Cultivation.getRefinementConfig(); }
    @Nonnull public static Config<ManualConfig> manual() { return Cultivation.getManualConfig(); }
    @Nonnull public static Config<LifeBoundConfig> lifeBound() { return Cultivation.getLifeBoundConfig(); }
    @Nonnull public static Config<BeastConfig> beast() { return Cultivation.getBeastConfig(); }
    @Nonnull public static Config<SectConfig> sect() { return Cultivation.getSectConfig(); }
    @Nonnull public static Config<FormationConfig> formation() { return Cultivation.getFormationConfig(); }
    @Nonnull public static Config<DwellingConfig> dwelling() { return Cultivation.getDwellingConfig(); }
    @Nonnull public static Config<DuelConfig> duel() { return Cultivation.getDuelConfig(); }
    @Nonnull public static Config<WarConfig> war() { return Cultivation.getWarConfig(); }
    @Nonnull public static Config<PartnerConfig> partner() { return Cultivation.getPartnerConfig(); }
    @Nonnull public static Config<RaceSystemConfig> raceSystem() { return Cultivation.getRaceSystemConfig(); }
    @Nonnull public static Config<EndlessLevelingConfig> endlessLeveling() { return Cultivation.getEndlessLevelingConfig(); }
    @Nonnull public static Config<UpdateConfig> update() { return Cultivation.getUpdateConfig(); }
}
