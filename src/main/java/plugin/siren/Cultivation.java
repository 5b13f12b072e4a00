/*
 * Starts up and shuts down the cultivation plugin. The constructor binds every settings, data and
 * race file to a Config and reads the manifest version. setup registers component types, fills
 * static registries from config and probes three optional plugins. It then registers systems,
 * interactions, map markers, events and commands, saves the configs and restores persisted data.
 * Other classes reach this state through the static instance and static getters, which work only
 * once the constructor has run. Component types stay null until setup registers them, and systems
 * receive those types when built, so component registration must come before system registration.
 */
package plugin.siren;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandRegistration;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.Commands.CultivationCmd;
import plugin.siren.Commands.SectCmd;
import plugin.siren.Compatibility.EndlessLeveling.EndlessLevelingCompat;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Compatibility.PlaceholderAPI.PlaceholderCompat;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Systems.BeastArtSystem;
import plugin.siren.ECS.Systems.BodyTemperingProtectionSystem;
import plugin.siren.ECS.Systems.BodyTemperingXpSystem;
import plugin.siren.ECS.Systems.CultivationAuraSystem;
import plugin.siren.ECS.Systems.CultivationDamageSystem;
import plugin.siren.ECS.Systems.CultivationDeathSystem;
import plugin.siren.ECS.Systems.CultivationMeditationSystem;
import plugin.siren.ECS.Systems.CultivationMovementCancelSystem;
import plugin.siren.ECS.Systems.DaoCombatSystem;
import plugin.siren.ECS.Systems.DaoLifedrainSystem;
import plugin.siren.ECS.Systems.DuelPvpAllowanceSystem;
import plugin.siren.ECS.Systems.FormationTrapSystem;
import plugin.siren.ECS.Systems.HallBeaconSystem;
import plugin.siren.ECS.Systems.LifeBoundCombatSystem;
import plugin.siren.ECS.Systems.ProfileExpirySystem;
import plugin.siren.ECS.Systems.SiegeSystem;
import plugin.siren.ECS.Systems.SpiritBeastCombatSystem;
import plugin.siren.ECS.Systems.SpiritBeastSystem;
import plugin.siren.ECS.Systems.SpiritSenseSystem;
import plugin.siren.ECS.Systems.SwordFlightDeathSystem;
import plugin.siren.ECS.Systems.SwordFlightSystem;
import plugin.siren.ECS.Systems.TechniqueBuffSystem;
import plugin.siren.ECS.Systems.TechniqueCombatSystem;
import plugin.siren.ECS.Systems.TechniqueModifierLatchSystem;
import plugin.siren.Events.Interactions.BeastEggHatchInteraction;
import plugin.siren.Events.Interactions.BeastTameInteraction;
import plugin.siren.Events.Interactions.CodexOpenInteraction;
import plugin.siren.Events.Interactions.FormationPlaceInteraction;
import plugin.siren.Events.Interactions.ManualConsumeInteraction;
import plugin.siren.Events.Interactions.SpiritCoreConsumeInteraction;
import plugin.siren.Events.Interactions.SpiritPillConsumeInteraction;
import plugin.siren.Events.Interactions.TechniqueActivateInteraction;
import plugin.siren.Events.PlayerChatEventM;
import plugin.siren.Events.PlayerDisconnectEventM;
import plugin.siren.Events.PlayerReadyEventM;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Codex.CultivationCodex;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BodyTemperingConfig;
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
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.CultivationTitles;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Dwelling.DwellingsData;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Formation.FormationsData;
import plugin.siren.Utils.LeaderboardData;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Metrics.HStats;
import plugin.siren.Utils.Metrics.ModifoldAnalytics;
import plugin.siren.Utils.QiAbsorptionItemRegistry;
import plugin.siren.Utils.Sect.HallMarkers;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBanners;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Sect.SectTitles;
import plugin.siren.Utils.Sect.SectsData;
import plugin.siren.Utils.SpiritSenseMarkers;
import plugin.siren.Utils.TechniqueHotkeyListener;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.Admin.CultivationConfigSections;
import plugin.siren.Utils.UI.CultivationNav;
import plugin.siren.Utils.Update.BuildIntegrity;
import plugin.siren.Utils.Update.UpdateChecker;
import plugin.siren.Utils.War.WarManager;
import plugin.siren.Utils.War.WarsData;

/**
 * The single plugin object. Its constructor stores itself in the static instance field, so static
 * getters anywhere in the mod can reach the per-instance Config and ComponentType fields without
 * holding a reference to the plugin.
 */
public class Cultivation extends JavaPlugin {

    /**
     * Starts as "0.0.0" and is overwritten in the constructor with the manifest's version string,
     * so getVersion gives the real version only after construction. The same string is logged by
     * setup and shutdown and passed to the update and build checks.
     */
    private static String version = "0.0.0";

    /**
     * Compile-time switch read only through ifDebug. While it is false, the debug banner near the
     * end of setup is never logged.
     */
    private static final boolean DEBUG = false;

    /**
     * Each flag stays false until setup finds the matching plugin and resolves its API, and a
     * failed probe sets it back to false. Callers of ifMarriage, ifEndlessLeveling and
     * ifPlaceholderAPI therefore get false before setup, when the other plugin is absent, and when
     * its API could not be used.
     */
    private static boolean marriageCompat = false;
    private static boolean endlessLevelingCompat = false;
    private static boolean placeholderCompat = false;

    // HStats UUID for the mod.
    private static final String HSTATS_MOD_UUID = "00000000-0000-0000-0000-000000000000";

    // The Modifold project this plugin reports to.
    private static final String MODIFOLD_PROJECT_SLUG = "cultivation";

    // Our mod ID.
    public static final String UPDATE_MOD_ID = "Cultivation";
    // URL to check for updates or project details.
    private static final String UPDATE_MANIFEST_URL = "https://updates.example/api/get/version/cultivation.json";
    // URL to download the new version.
    private static final String UPDATE_DOWNLOAD_URL = "https://updates.example/changelog/";
    // Hash Source Endpoint
    private static final String BUILD_MANIFEST_URL = "https://updates.example/api/get/build/cultivation.json";

    /**
     * Set in the constructor and never cleared. Every static config getter dereferences it, so
     * calling one before the plugin is constructed throws a NullPointerException.
     */
    private static Cultivation instance;

    /**
     * Shared static logger that this class and others log through; forEnclosingClass ties its name
     * to this class.
     */
    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Each settings Config is bound to its file in the constructor and read through get(). All
     * twenty-two are saved in setup, and they are saved together a second time when any of them
     * reports an update.
     */
    private final Config<CultivationConfig> cultivationConfig;
    private final Config<SpiritCoreConfig> spiritCoreConfig;
    private final Config<SpiritVeinConfig> spiritVeinConfig;
    private final Config<BreakthroughConfig> breakthroughConfig;
    private final Config<LifeBoundConfig> lifeBoundConfig;
    private final Config<RaceSystemConfig> raceSystemConfig;
    private final Config<SkillTreeConfig> skillTreeConfig;
    private final Config<AlchemyConfig> alchemyConfig;
    private final Config<SectConfig> sectConfig;
    private final Config<DaoConfig> daoConfig;
    private final Config<TechniqueConfig> techniqueConfig;
    private final Config<FormationConfig> formationConfig;
    private final Config<DuelConfig> duelConfig;
    private final Config<WarConfig> warConfig;
    private final Config<RefinementConfig> refinementConfig;
    private final Config<ManualConfig> manualConfig;
    private final Config<DwellingConfig> dwellingConfig;
    private final Config<BeastConfig> beastConfig;
    private final Config<PartnerConfig> partnerConfig;
    private final Config<EndlessLevelingConfig> endlessLevelingConfig;
    private final Config<UpdateConfig> updateConfig;
    private final Config<BodyTemperingConfig> bodyTemperingConfig;

    /**
     * Runtime state rather than settings. Each one is handed to the init method of its manager, or
     * of CultivationLeaderboard for the leaderboard, during setup, and none of them appears in
     * setup's save lists.
     */
    private final Config<SectsData> sectsData;
    private final Config<FormationsData> formationsData;
    private final Config<WarsData> warsData;
    private final Config<DwellingsData> dwellingsData;
    private final Config<LeaderboardData> leaderboardData;

    // Every race's config, keyed by race id. Built-ins (Human/Demon/Deity) are registered by default; other
    // races add their own via registerRaceConfig.
    private final Map<String, Supplier<RaceConfig>> raceConfigs;
    /**
     * Keeps the Config objects of the three built-in races so setup can save their files.
     * raceConfigs holds only Supplier values, which have no save method, so races added through
     * registerRaceConfig are never written to disk by this class.
     */
    private final List<Config<RaceConfig>> builtInRaceConfigs;

    /**
     * Every component type field stays null until setup registers it. If a registration returns
     * null, the field stays null, setup carries on, and any system built from that field receives
     * the null.
     */
    private ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
    private ComponentType<EntityStore, CultivationSettingsComponent> cultivationSettingsComponentType;
    private ComponentType<EntityStore, CultivationProfilesComponent> cultivationProfilesComponentType;
    private ComponentType<EntityStore, BodyTemperingComponent> bodyTemperingComponentType;
    private ComponentType<EntityStore, RaceComponent> raceComponentType;
    private ComponentType<EntityStore, SkillTreeComponent> skillTreeComponentType;
    private ComponentType<EntityStore, PillEffectComponent> pillEffectComponentType;
    private ComponentType<EntityStore, DaoComponent> daoComponentType;
    private ComponentType<EntityStore, TechniqueComponent> techniqueComponentType;
    private ComponentType<EntityStore, TechniqueMasteryComponent> techniqueMasteryComponentType;
    private ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType;
    private ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType;
    private ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType;
    private ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;
    /**
     * The only chunk-level component type. It comes from the chunk store registry, while every
     * other type here lives in the entity store.
     */
    private ComponentType<ChunkStore, SpiritVeinComponent> spiritVeinComponentType;

    /**
     * Runs before setup. Binds every Config to a relative file name with withConfig, builds the
     * race map, reads the manifest version, and then starts the metrics and analytics reporters
     * with that version. Neither reporter object is kept in a field.
     */
    public Cultivation(@Nonnull JavaPluginInit init) {
        super(init);

        // Assigned first so the static getters refer to this object as soon as construction
        // returns.
        instance = this;

        // The names are relative paths. The two plain names sit at the top level, and the prefixes
        // Cultivation/, Arts/, Society/, Compatibility/, Data/ and Race/ group the other files by
        // area.
        this.cultivationConfig = this.withConfig("Config", CultivationConfig.CODEC);
        this.updateConfig = this.withConfig("UpdateConfig", UpdateConfig.CODEC);
        this.spiritCoreConfig = this.withConfig("Cultivation/SpiritCoreConfig", SpiritCoreConfig.CODEC);
        this.spiritVeinConfig = this.withConfig("Cultivation/SpiritVeinConfig", SpiritVeinConfig.CODEC);
        this.breakthroughConfig = this.withConfig("Cultivation/BreakthroughConfig", BreakthroughConfig.CODEC);
        this.bodyTemperingConfig = this.withConfig("Cultivation/BodyTemperingConfig", BodyTemperingConfig.CODEC);
        this.raceSystemConfig = this.withConfig("Cultivation/RaceSystemConfig", RaceSystemConfig.CODEC);
        this.skillTreeConfig = this.withConfig("Cultivation/SkillTreeConfig", SkillTreeConfig.CODEC);
        this.daoConfig = this.withConfig("Arts/DaoConfig", DaoConfig.CODEC);
        this.techniqueConfig = this.withConfig("Arts/TechniqueConfig", TechniqueConfig.CODEC);
        this.manualConfig = this.withConfig("Arts/ManualConfig", ManualConfig.CODEC);
        this.alchemyConfig = this.withConfig("Arts/AlchemyConfig", AlchemyConfig.CODEC);
        this.refinementConfig = this.withConfig("Arts/RefinementConfig", RefinementConfig.CODEC);
        this.lifeBoundConfig = this.withConfig("Arts/LifeBoundConfig", LifeBoundConfig.CODEC);
        this.beastConfig = this.withConfig("Arts/BeastConfig", BeastConfig.CODEC);
        this.sectConfig = this.withConfig("Society/SectConfig", SectConfig.CODEC);
        this.formationConfig = this.withConfig("Society/FormationConfig", FormationConfig.CODEC);
        this.dwellingConfig = this.withConfig("Society/DwellingConfig", DwellingConfig.CODEC);
        this.warConfig = this.withConfig("Society/WarConfig", WarConfig.CODEC);
        this.duelConfig = this.withConfig("Society/DuelConfig", DuelConfig.CODEC);
        this.partnerConfig = this.withConfig("Society/PartnerConfig", PartnerConfig.CODEC);
        this.endlessLevelingConfig = this.withConfig("Compatibility/EndlessLevelingConfig", EndlessLevelingConfig.CODEC);
        // Runtime data (sects, formations) persists across restarts via its own data-only config files.
        this.sectsData = this.withConfig("Data/SectsData", SectsData.CODEC);
        this.formationsData = this.withConfig("Data/FormationsData", FormationsData.CODEC);
        this.warsData = this.withConfig("Data/WarsData", WarsData.CODEC);
        this.dwellingsData = this.withConfig("Data/DwellingsData", DwellingsData.CODEC);
        // The leaderboard standings file is handed to CultivationLeaderboard.init in setup, not to
        // a manager like the other data files.
        this.leaderboardData = this.withConfig("Data/LeaderboardData", LeaderboardData.CODEC);
        // Every race's stats + stage tables, from its own Config/Race/<Name>.json. A LinkedHashMap keeps the
        // registration order: Human → Demon → Deity, then any other races in the order they register.
        this.raceConfigs = new LinkedHashMap<>();
        // Each built-in race gets its own file and its own codec. RaceConfig.codec receives the
        // race's own factory method (human, demon or deity), so the three files share one builder
        // but differ in the factory they pass.
        Config<RaceConfig> humanConfig = this.withConfig("Race/Human", RaceConfig.codec(RaceConfig::human));
        Config<RaceConfig> demonConfig = this.withConfig("Race/Demon", RaceConfig.codec(RaceConfig::demon));
        Config<RaceConfig> deityConfig = this.withConfig("Race/Deity", RaceConfig.codec(RaceConfig::deity));
        // The map stores humanConfig::get rather than the loaded value. Each getRaceConfig call
        // therefore asks the Config for its current RaceConfig instead of returning one object
        // fixed at construction time.
        this.raceConfigs.put(PlayerRace.HUMAN.getId(), humanConfig::get);
        this.raceConfigs.put(PlayerRace.DEMON.getId(), demonConfig::get);
        this.raceConfigs.put(PlayerRace.DEITY.getId(), deityConfig::get);
        // List.of makes this list unmodifiable, which fixes the set of race files saved in setup
        // to exactly these three.
        this.builtInRaceConfigs = List.of(humanConfig, demonConfig, deityConfig);

        // Converts the manifest version to a string. This is the value later logged at load and
        // shutdown, reported by both reporters, and passed to the update and build checks.
        version = this.getManifest().getVersion().toString();

        // Start HStats Metrics. Must happen after 'version' is set.
        new HStats(HSTATS_MOD_UUID, version);

        // Usage analytics for the Modifold project.
        new ModifoldAnalytics(MODIFOLD_PROJECT_SLUG, version);
    }


    /**
     * The order of registration matters. Component types come first because the systems further
     * down are constructed from them. Next come the config-driven registries and menu, codex and
     * title registrations, then the optional-plugin probes, then systems, interactions, map
     * markers, events and commands. Config saving, persisted-data restore, and the update and
     * build checks come last.
     */
    protected void setup() {
        LOGGER.atInfo().log("===---==---==---== CULTIVATION ==---==---==---===");
        LOGGER.atInfo().log("Cultivation has began to load.");

        // Register all components.
        // Used for advancement and character related data such as unique or significant events.
        this.cultivationComponentType = this.getEntityStoreRegistry().registerComponent(CultivationComponent.class, "SirensCultivation", CultivationComponent.CODEC);
        // Every registration below follows this pattern. A null result is only logged at info
        // level and setup goes on, so a missing type shows up later as null from its getter rather
        // than as a failed load.
        if(this.cultivationComponentType != null) {
            LOGGER.atInfo().log("Registered Cultivation Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Cultivation Component.");
        }

        // A runtime only data holding component. Used for short lived data like no movement timers and other temporary states.
        this.cultivationStateComponentType = this.getEntityStoreRegistry().registerComponent(CultivationStateComponent.class, CultivationStateComponent::new);
        if(this.cultivationStateComponentType != null) {
            LOGGER.atInfo().log("Registered Cultivation State Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Cultivation State Component.");
        }

        // Holding all per character toggle state and settings for the player.
        this.cultivationSettingsComponentType = this.getEntityStoreRegistry().registerComponent(CultivationSettingsComponent.class, "SirensCultivationSettings", CultivationSettingsComponent.CODEC);
        if(this.cultivationSettingsComponentType != null) {
            LOGGER.atInfo().log("Registered Cultivation Settings Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Cultivation Settings Component.");
        }

        // Holds every character slot's own cultivation profile.
        this.cultivationProfilesComponentType = this.getEntityStoreRegistry().registerComponent(CultivationProfilesComponent.class, "SirensProfiles", CultivationProfilesComponent.CODEC);
        if(this.cultivationProfilesComponentType != null) {
            LOGGER.atInfo().log("Registered Cultivation Profiles Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Cultivation Profiles Component.");
        }

        // Registers the SpiritVein Component for biomes and areas.
        this.spiritVeinComponentType = this.getChunkStoreRegistry().registerComponent(SpiritVeinComponent.class, "SirensSpiritVein", SpiritVeinComponent.CODEC);
        if(this.spiritVeinComponentType != null) {
            LOGGER.atInfo().log("Registered Spirit Vein Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Spirit Vein Component.");
        }

        // Registers the Body Tempering component.
        this.bodyTemperingComponentType = this.getEntityStoreRegistry().registerComponent(BodyTemperingComponent.class, "SirensBodyTempering", BodyTemperingComponent.CODEC);
        if(this.bodyTemperingComponentType != null) {
            LOGGER.atInfo().log("Registered Body Tempering Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Body Tempering Component.");
        }

        // Registers the Race component holding a character's race.
        this.raceComponentType = this.getEntityStoreRegistry().registerComponent(RaceComponent.class, "SirensRace", RaceComponent.CODEC);
        if(this.raceComponentType != null) {
            LOGGER.atInfo().log("Registered Race Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Race Component.");
        }

        // Registers the Skill Tree component.
        this.skillTreeComponentType = this.getEntityStoreRegistry().registerComponent(SkillTreeComponent.class, "SirensSkillTree", SkillTreeComponent.CODEC);
        if(this.skillTreeComponentType != null) {
            LOGGER.atInfo().log("Registered Skill Tree Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Skill Tree Component.");
        }

        // Registers the Pill Effect component (active effects from consumed pills).
        this.pillEffectComponentType = this.getEntityStoreRegistry().registerComponent(PillEffectComponent.class, "SirensPillEffects", PillEffectComponent.CODEC);
        if(this.pillEffectComponentType != null) {
            LOGGER.atInfo().log("Registered Pill Effect Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Pill Effect Component.");
        }

        // Registers the Dao component.
        this.daoComponentType = this.getEntityStoreRegistry().registerComponent(DaoComponent.class, "SirensDao", DaoComponent.CODEC);
        if(this.daoComponentType != null) {
            LOGGER.atInfo().log("Registered Dao Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Dao Component.");
        }

        // Registers the Technique component.
        this.techniqueComponentType = this.getEntityStoreRegistry().registerComponent(TechniqueComponent.class, "SirensTechnique", TechniqueComponent.CODEC);
        if(this.techniqueComponentType != null) {
            LOGGER.atInfo().log("Registered Technique Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Technique Component.");
        }

        // Registers the Technique Mastery component.
        this.techniqueMasteryComponentType = this.getEntityStoreRegistry().registerComponent(TechniqueMasteryComponent.class, "SirensTechniqueMastery", TechniqueMasteryComponent.CODEC);
        if(this.techniqueMasteryComponentType != null) {
            LOGGER.atInfo().log("Registered Technique Mastery Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Technique Mastery Component.");
        }

        // Sword Flight mode — runtime-only (not persisted).
        this.swordFlightComponentType = this.getEntityStoreRegistry().registerComponent(SwordFlightComponent.class, SwordFlightComponent::new);
        if(this.swordFlightComponentType != null) {
            LOGGER.atInfo().log("Registered Sword Flight Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Sword Flight Component.");
        }

        // Technique buff timers — runtime-only.
        this.techniqueBuffComponentType = this.getEntityStoreRegistry().registerComponent(TechniqueBuffComponent.class, TechniqueBuffComponent::new);
        if(this.techniqueBuffComponentType != null) {
            LOGGER.atInfo().log("Registered Technique Buff Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Technique Buff Component.");
        }

        // Registers the Spirit Beast component.
        this.spiritBeastComponentType = this.getEntityStoreRegistry().registerComponent(SpiritBeastComponent.class, "SirensSpiritBeast", SpiritBeastComponent.CODEC);
        if(this.spiritBeastComponentType != null) {
            LOGGER.atInfo().log("Registered Spirit Beast Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Spirit Beast Component.");
        }

        // Registers the Beast Owner component (runtime-only).
        this.beastOwnerComponentType = this.getEntityStoreRegistry().registerComponent(BeastOwnerComponent.class, BeastOwnerComponent::new);
        if(this.beastOwnerComponentType != null) {
            LOGGER.atInfo().log("Registered Beast Owner Component.");
        }
        else {
            LOGGER.atInfo().log("Failed to register Beast Owner Component.");
        }

        // Loads the qi absorption item modifiers from the Spirit Vein config.
        QiAbsorptionItemRegistry.loadFromConfig(this.spiritVeinConfig.get().getQiAbsorptionItemModifiers());
        LOGGER.atInfo().log("Loaded Qi Absorption Item Registry from config.");

        // Load the Technique config into the TechniqueManager.
        TechniqueManager.loadFromConfig(this.techniqueConfig.get().getTechniques());
        LOGGER.atInfo().log("Loaded Technique rules from config.");

        // Load the Manual config into the ManualRegistry.
        ManualRegistry.loadFromConfig(this.manualConfig.get().getManuals());

        // Load the Beast config into the BeastRegistry.
        BeastRegistry.loadFromConfig(this.beastConfig.get().getBeastSpecies());

        // Register the built-in menu pages of the Cultivation command.
        CultivationNav.registerBuiltinPages();
        LOGGER.atInfo().log("Registered Cultivation Menu Pages.");

        // Register the built-in sections of the Cultivation Codex (the in-game wiki).
        CultivationCodex.registerBuiltins();
        LOGGER.atInfo().log("Registered Cultivation Codex.");

        // Register the built-in titles.
        CultivationTitles.registerBuiltins();
        LOGGER.atInfo().log("Registered Cultivation Titles.");

        // Register the built-in sect hall banners and the sect join/leave titles.
        LOGGER.atInfo().log("Registered " + SectBanners.registerBuiltins() + " sect hall banners.");
        SectTitles.register();
        LOGGER.atInfo().log("Registered sect join/leave titles.");

        // Register the custom titles/notifications.
        CultivationNotices.register();
        LOGGER.atInfo().log("Registered Cultivation titles and notifications.");

        // Register the sections of the Cultivation config.
        CultivationConfigSections.registerBuiltins();
        LOGGER.atInfo().log("Registered Cultivation config sections.");

        // Marriage is an optional dependency. The try/catch turns an unresolvable API into "off" rather than a
        // crash in setup().
        if (HytaleServer.get().getPluginManager().getPlugin(PluginIdentifier.fromString("Siren:Marriage")) != null) {
            try {
                // The first call into MarriageCompat is the step that can fail. If the other
                // plugin's classes cannot be linked, the JVM throws an Error such as
                // NoClassDefFoundError, which a catch of Exception would miss; that is why
                // Throwable is caught.
                String marriageVersion = MarriageCompat.getMarriageVersion();
                // Set only after getMarriageVersion has returned, so a thrown lookup leaves the
                // flag false and the catch sets it false again explicitly.
                marriageCompat = true;
                LOGGER.atInfo().log("Marriage %s found - Partnered Cultivation is available.", marriageVersion);
            } catch (Throwable throwable) {
                marriageCompat = false;
                LOGGER.atSevere().withCause(throwable).log("Marriage is installed but its API could not be resolved - Partnered Cultivation stays off. Check that this mod's manifest lists Siren:Marriage under OptionalDependencies and that the installed Marriage is 2.0.0 or newer.");
            }
        } else if (this.partnerConfig.get().isPartneredCultivationEnabled()) {
            LOGGER.atInfo().log("Marriage is not installed - Partnered Cultivation stays off. Install Siren:Marriage to enable it, or set Partnered-Cultivation-Enabled false to silence this.");
        }

        // PlaceholderAPI is optional. The try/catch turns an unresolvable API into "off" rather than a crash in
        // setup().
        if (HytaleServer.get().getPluginManager().getPlugin(PluginIdentifier.fromString("HelpChat:PlaceholderAPI")) != null) {
            try {
                // register can return false without throwing when PlaceholderAPI declines the
                // expansion, which leaves the flag false and takes the warning branch. Only a
                // thrown Throwable reaches the catch.
                placeholderCompat = PlaceholderCompat.register();
                if (placeholderCompat) {
                    // The format string escapes its percent signs. With "cultivation" as the
                    // argument, "%%%s_...%%" is logged as "%cultivation_...%", which shows the
                    // placeholder shape.
                    LOGGER.atInfo().log("PlaceholderAPI found - %%%s_...%% placeholders are available.", "cultivation");
                } else {
                    LOGGER.atWarning().log("PlaceholderAPI is installed but refused the '%s' expansion - another mod may already claim that identifier.", "cultivation");
                }
            } catch (Throwable throwable) {
                placeholderCompat = false;
                LOGGER.atSevere().withCause(throwable).log("PlaceholderAPI is installed but its API could not be resolved - placeholders stay off. Check that this mod's manifest lists %s under OptionalDependencies.", "HelpChat:PlaceholderAPI");
            }
        }

        // Endless Leveling is optional. When present, health and damage handling can be handed over to it so the
        // two do not stack; probe() checks that its API can be resolved.
        if (HytaleServer.get().getPluginManager().getPlugin(PluginIdentifier.fromString("Airijko:EndlessLevelingCore")) != null) {
            try {
                // Nothing is kept from probe. The flag on the next line is set only if probe
                // returned without throwing.
                EndlessLevelingCompat.probe();
                endlessLevelingCompat = true;
                // The two handoff switches only shape the log text here. The compat flag has
                // already been set to true, whatever values they hold.
                EndlessLevelingConfig elConfig = this.endlessLevelingConfig.get();
                // The chained ternary picks the wording. With handoffHealth true and handoffDamage
                // false, for example, the first test fails, the second passes and "max health" is
                // logged. With both switches false, every test fails and the last branch is
                // logged.
                LOGGER.atInfo().log("Endless Leveling found - handing over %s so the two do not stack.",
                        elConfig.isHandoffHealth() && elConfig.isHandoffDamage() ? "max health and outgoing damage"
                                : elConfig.isHandoffHealth() ? "max health"
                                : elConfig.isHandoffDamage() ? "outgoing damage"
                                : "nothing (both handoffs are switched off)");
            } catch (Throwable throwable) {
                endlessLevelingCompat = false;
                LOGGER.atSevere().withCause(throwable).log("Endless Leveling is installed but its API could not be resolved - Cultivation will apply its own health and damage, which will STACK on top of Endless Leveling's. Check that this mod's manifest lists %s under OptionalDependencies.", "Airijko:EndlessLevelingCore");
            }
        }

        // Systems that take an interval run on their own timers rather than every tick.

        // Register the Systems.
        // Cultivation Meditation System. Used for applying the passive qi generation from meditation.
        this.getEntityStoreRegistry().registerSystem(new CultivationMeditationSystem(this.spiritVeinConfig.get().getMeditationTickIntervalSeconds(), this.cultivationComponentType, this.cultivationStateComponentType));
        LOGGER.atInfo().log("Registered Cultivation Meditation System.");

        // Cultivation Movement Cancel System. Used for canceling meditation if the player moves.
        this.getEntityStoreRegistry().registerSystem(new CultivationMovementCancelSystem(this.spiritVeinConfig.get().getMeditationMovementCheckIntervalSeconds(), this.cultivationStateComponentType));
        LOGGER.atInfo().log("Registered Cultivation Movement Cancel System.");

        // Spirit Sense System.
        this.getEntityStoreRegistry().registerSystem(new SpiritSenseSystem(this.spiritVeinConfig.get().getSpiritSenseTickIntervalSeconds(), this.cultivationComponentType, this.cultivationStateComponentType));
        LOGGER.atInfo().log("Registered Spirit Sense System.");

        // Cultivation Aura System, pulsing at the configured interval.
        this.getEntityStoreRegistry().registerSystem(new CultivationAuraSystem(this.cultivationConfig.get().getAuraPulseIntervalSeconds(), this.cultivationComponentType));
        LOGGER.atInfo().log("Registered Cultivation Aura System.");

        // Profile Expiry System.
        this.getEntityStoreRegistry().registerSystem(new ProfileExpirySystem(15.0f, this.cultivationProfilesComponentType));
        LOGGER.atInfo().log("Registered Profile Expiry System.");

        // Combat systems for cultivation, Dao, spirit beasts and lifedrain.
        this.getEntityStoreRegistry().registerSystem(new CultivationDamageSystem());
        this.getEntityStoreRegistry().registerSystem(new DaoCombatSystem());
        this.getEntityStoreRegistry().registerSystem(new SpiritBeastCombatSystem());
        this.getEntityStoreRegistry().registerSystem(new DaoLifedrainSystem());
        LOGGER.atInfo().log("Registered Cultivation Damage System.");

        // Body tempering: damage protection and tempering XP.
        this.getEntityStoreRegistry().registerSystem(new BodyTemperingProtectionSystem());
        this.getEntityStoreRegistry().registerSystem(new BodyTemperingXpSystem());
        LOGGER.atInfo().log("Registered Body Tempering Systems.");

        // Registered separately from the combat group and built with no arguments.
        this.getEntityStoreRegistry().registerSystem(new CultivationDeathSystem());
        LOGGER.atInfo().log("Registered Cultivation Death System.");

        this.getEntityStoreRegistry().registerSystem(new LifeBoundCombatSystem());
        LOGGER.atInfo().log("Registered Life-Bound Combat System.");

        // Sword Flight systems, including the one ending flight on death.
        this.getEntityStoreRegistry().registerSystem(new SwordFlightSystem(this.swordFlightComponentType, this.cultivationComponentType));
        this.getEntityStoreRegistry().registerSystem(new SwordFlightDeathSystem());
        LOGGER.atInfo().log("Registered Sword Flight Systems.");

        // Technique Buff System — ticks active buff timers.
        this.getEntityStoreRegistry().registerSystem(new TechniqueBuffSystem(this.techniqueBuffComponentType));
        this.getEntityStoreRegistry().registerSystem(new TechniqueCombatSystem());
        LOGGER.atInfo().log("Registered Technique Buff Systems.");

        // Latches the ALT/CTRL/SHIFT modifiers used by technique hotkeys.
        this.getEntityStoreRegistry().registerSystem(new TechniqueModifierLatchSystem());
        LOGGER.atInfo().log("Registered Technique Hotkey Latch System (ALT/CTRL/SHIFT).");

        // Spirit Beast systems.
        this.getEntityStoreRegistry().registerSystem(new SpiritBeastSystem(this.beastOwnerComponentType));
        this.getEntityStoreRegistry().registerSystem(new BeastArtSystem(this.beastOwnerComponentType));
        LOGGER.atInfo().log("Registered Spirit Beast Systems.");

        // Duel PvP Allowance System. Allows PvP between the two players of a duel.
        this.getEntityStoreRegistry().registerSystem(new DuelPvpAllowanceSystem());
        LOGGER.atInfo().log("Registered Duel PvP Allowance System.");

        // Formation Trap System — applies formation effects at the configured interval.
        this.getEntityStoreRegistry().registerSystem(new FormationTrapSystem(this.formationConfig.get().getTrappingIntervalSeconds(), this.cultivationComponentType));
        LOGGER.atInfo().log("Registered Formation Trap System.");

        // Sect Siege System.
        this.getEntityStoreRegistry().registerSystem(new SiegeSystem(2.0f, this.cultivationComponentType));
        LOGGER.atInfo().log("Registered Sect Siege System.");

        // Sect Hall Beacon System, ticking at the configured interval.
        this.getEntityStoreRegistry().registerSystem(new HallBeaconSystem(this.sectConfig.get().getSectHallBeaconIntervalSeconds()));
        LOGGER.atInfo().log("Registered Sect Hall Beacon System.");

        // Register all Custom Interactions.
        // Interaction for Spirit Cores.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumeSpiritCore", SpiritCoreConsumeInteraction.class, SpiritCoreConsumeInteraction.CODEC);
        // Interaction for Pills of all kinds.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumePill", SpiritPillConsumeInteraction.class, SpiritPillConsumeInteraction.CODEC);
        // Interaction for Techniques.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationActivateTechnique", TechniqueActivateInteraction.class, TechniqueActivateInteraction.CODEC);
        // Interaction for Formations.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceFormation", FormationPlaceInteraction.class, FormationPlaceInteraction.CODEC);
        // Interaction for Manuals.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationReadManual", ManualConsumeInteraction.class, ManualConsumeInteraction.CODEC);
        // Interactions for Spirit Beasts (taming and hatching eggs).
        this.getCodecRegistry(Interaction.CODEC).register("CultivationTameBeast", BeastTameInteraction.class, BeastTameInteraction.CODEC);
        // Eight interaction names are registered into the Interaction codec registry in this
        // block, each bound to its own class and CODEC. Interaction definitions select a class by
        // one of these names.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationHatchBeastEgg", BeastEggHatchInteraction.class, BeastEggHatchInteraction.CODEC);
        // Interaction for the Cultivation Codex.
        this.getCodecRegistry(Interaction.CODEC).register("CultivationOpenCodex", CodexOpenInteraction.class, CodexOpenInteraction.CODEC);
        LOGGER.atInfo().log("Registered Custom Interactions.");

        // Spirit vein markers on each world's map, under "cultivation_spirit_veins".
        this.getEventRegistry().registerGlobal(AddWorldEvent.class,
                event -> event.getWorld().getWorldMapManager().addMarkerProvider("cultivation_spirit_veins", SpiritSenseMarkers.INSTANCE));
        // Each of the three AddWorldEvent listeners adds one marker provider, under its own key,
        // to the world being added. The providers are shared INSTANCE objects, so every world
        // receives the same provider object for a given key.
        LOGGER.atInfo().log("Registered Spirit Sense world-map markers.");

        // Sect halls on the world map, under "cultivation_sect_halls".
        this.getEventRegistry().registerGlobal(AddWorldEvent.class,
                event -> event.getWorld().getWorldMapManager().addMarkerProvider("cultivation_sect_halls", HallMarkers.INSTANCE));
        LOGGER.atInfo().log("Registered Sect Hall world-map markers.");

        // Cultivation holdings on the world map, under "cultivation_holdings".
        this.getEventRegistry().registerGlobal(AddWorldEvent.class,
                event -> event.getWorld().getWorldMapManager().addMarkerProvider("cultivation_holdings", CultivationMarkers.INSTANCE));
        LOGGER.atInfo().log("Registered Cultivation holdings world-map markers.");

        // Register all Player Events
        // Runs when a player is ready in the world.
        EventRegistration<String, PlayerReadyEvent> playerReadyEventRegistration = this.getEventRegistry().registerGlobal(PlayerReadyEvent.class, PlayerReadyEventM::onPlayerReadyEvent);
        // A null registration and one that reports it is not registered both count as failure. The
        // failure is logged as severe, but setup continues either way.
        if(playerReadyEventRegistration != null  && playerReadyEventRegistration.isRegistered()) {
            LOGGER.atInfo().log("Registered Player Ready Event.");
        }
        else {
            LOGGER.atSevere().log("Failed to register Player Ready Event.");
        }

        // Runs on player disconnect.
        EventRegistration<Void, PlayerDisconnectEvent> playerDisconnectEventRegistration = this.getEventRegistry().register(PlayerDisconnectEvent.class, PlayerDisconnectEventM::onPlayerDisconnectEvent);
        if(playerDisconnectEventRegistration != null  && playerDisconnectEventRegistration.isRegistered()) {
            LOGGER.atInfo().log("Registered Player Disconnect Event.");
        }
        else {
            LOGGER.atSevere().log("Failed to register Player Disconnect Event.");
        }

        // Runs on player chat.
        EventRegistration<String, PlayerChatEvent> playerChatEventRegistration = this.getEventRegistry().registerGlobal(PlayerChatEvent.class, PlayerChatEventM::onPlayerChatEvent);
        if(playerChatEventRegistration != null  && playerChatEventRegistration.isRegistered()) {
            LOGGER.atInfo().log("Registered Player Chat Event.");
        }
        else {
            LOGGER.atSevere().log("Failed to register Player Chat Event.");
        }

        // Register the technique hotkey listener.
        new TechniqueHotkeyListener().register();

        // Register the Cultivation and Sect Commands.
        CommandRegistration cultivationCmdRegistration = this.getCommandRegistry().registerCommand(new CultivationCmd());
        this.getCommandRegistry().registerCommand(new SectCmd());
        if(cultivationCmdRegistration != null && cultivationCmdRegistration.isRegistered()) {
            LOGGER.atInfo().log("Registered Cultivation Command.");
        }
        else {
            LOGGER.atSevere().log("Failed to register Cultivation Command.");
        }

        // Save the config files, so servers get populated json on first run.
        this.cultivationConfig.save();
        this.spiritCoreConfig.save();
        this.spiritVeinConfig.save();
        this.breakthroughConfig.save();
        this.bodyTemperingConfig.save();
        this.lifeBoundConfig.save();
        this.raceSystemConfig.save();
        this.skillTreeConfig.save();
        this.alchemyConfig.save();
        this.sectConfig.save();
        this.daoConfig.save();
        this.techniqueConfig.save();
        this.formationConfig.save();
        this.duelConfig.save();
        this.warConfig.save();
        this.refinementConfig.save();
        this.manualConfig.save();
        this.dwellingConfig.save();
        this.beastConfig.save();
        this.partnerConfig.save();
        this.endlessLevelingConfig.save();
        this.updateConfig.save();

        // Load the persisted leaderboard standings.
        CultivationLeaderboard.init(this.leaderboardData);

        // Sect level: an advancement or breakthrough adds XP to the player's sect and announces any level gained.
        SectManager.init(this.sectsData);
        // The two listeners differ only in the flag passed to addMemberProgressXp: false for an
        // advancement and true for a breakthrough. Both skip a player ref that is null or invalid,
        // and both skip an entity whose active profile is a test profile.
        CultivationEvents.onAdvancement(event -> {
            PlayerRef player = event.player();
            if (player != null && player.isValid() && !isTestProfile(event.ref())) {
                // addMemberProgressXp returns the number of levels gained, and announceSectLevel
                // sends a message only when that number is above zero.
                announceSectLevel(player, SectManager.addMemberProgressXp(player.getUuid(), false));
            }
        });
        CultivationEvents.onBreakthrough(event -> {
            PlayerRef player = event.player();
            if (player != null && player.isValid() && !isTestProfile(event.ref())) {
                announceSectLevel(player, SectManager.addMemberProgressXp(player.getUuid(), true));
            }
        });

        // Re-establish the formations that survived a restart.
        FormationManager.init(this.formationsData);

        // Re-establish the wars that survived a restart.
        WarManager.init(this.warsData);

        // Re-establish the dwellings that survived a restart.
        DwellingManager.init(this.dwellingsData);

        // Example: if only DaoConfig reports an update, configsUpdated turns true at that call and
        // stays true. The later checks still run, because |= on booleans evaluates both sides.
        boolean configsUpdated = this.cultivationConfig.get().ifConfigUpdate();
        configsUpdated |= this.spiritCoreConfig.get().ifConfigUpdate();
        configsUpdated |= this.spiritVeinConfig.get().ifConfigUpdate();
        configsUpdated |= this.breakthroughConfig.get().ifConfigUpdate();
        configsUpdated |= this.bodyTemperingConfig.get().ifConfigUpdate();
        configsUpdated |= this.lifeBoundConfig.get().ifConfigUpdate();
        configsUpdated |= this.raceSystemConfig.get().ifConfigUpdate();
        configsUpdated |= this.skillTreeConfig.get().ifConfigUpdate();
        configsUpdated |= this.alchemyConfig.get().ifConfigUpdate();
        configsUpdated |= this.sectConfig.get().ifConfigUpdate();
        configsUpdated |= this.daoConfig.get().ifConfigUpdate();
        configsUpdated |= this.techniqueConfig.get().ifConfigUpdate();
        configsUpdated |= this.formationConfig.get().ifConfigUpdate();
        configsUpdated |= this.duelConfig.get().ifConfigUpdate();
        configsUpdated |= this.warConfig.get().ifConfigUpdate();
        configsUpdated |= this.refinementConfig.get().ifConfigUpdate();
        configsUpdated |= this.manualConfig.get().ifConfigUpdate();
        configsUpdated |= this.dwellingConfig.get().ifConfigUpdate();
        configsUpdated |= this.beastConfig.get().ifConfigUpdate();
        configsUpdated |= this.partnerConfig.get().ifConfigUpdate();
        configsUpdated |= this.endlessLevelingConfig.get().ifConfigUpdate();
        configsUpdated |= this.updateConfig.get().ifConfigUpdate();

        // Every config's update check runs (|= does not short-circuit); if any config was updated, re-save them
        // all so the files on disk pick up new fields/defaults.
        if (configsUpdated) {
            // When the flag is set, all twenty-two settings files are written a second time in
            // this setup call, after the first save earlier in setup.
            this.cultivationConfig.save();
            this.spiritCoreConfig.save();
            this.spiritVeinConfig.save();
            this.breakthroughConfig.save();
            this.bodyTemperingConfig.save();
            this.lifeBoundConfig.save();
            this.raceSystemConfig.save();
            this.skillTreeConfig.save();
            this.alchemyConfig.save();
            this.sectConfig.save();
            this.daoConfig.save();
            this.techniqueConfig.save();
            this.formationConfig.save();
            this.duelConfig.save();
            this.warConfig.save();
            this.refinementConfig.save();
            this.manualConfig.save();
            this.dwellingConfig.save();
            this.beastConfig.save();
            this.partnerConfig.save();
            this.endlessLevelingConfig.save();
            this.updateConfig.save();
            LOGGER.atInfo().log("Updated one or more Cultivation config files to their latest version.");
        }
        // Persist every built-in race config so each Config/Race/<Name>.json exists for editing. Races registered
        // through registerRaceConfig are not saved here.
        for (Config<RaceConfig> raceConfig : this.builtInRaceConfigs) {
            raceConfig.save();
        }
        LOGGER.atInfo().log("Saved Race config files.");

        // Register the update checker.
        CultivationAPI.registerUpdateCheck(
                UPDATE_MOD_ID,
                UPDATE_MOD_ID,
                version,
                UPDATE_MANIFEST_URL,
                UPDATE_DOWNLOAD_URL
        );

        // Register the build manifest for hash-pinning verification.
        CultivationAPI.registerBuildCheck(
                UPDATE_MOD_ID,
                UPDATE_MOD_ID,
                version,
                this.getFile(),
                BUILD_MANIFEST_URL
        );

        // Start the update checker.
        UpdateChecker.start();

        // Start the build-integrity verifier.
        BuildIntegrity.start();

        // Reached only if nothing above threw. The registration checks above only log, so this
        // success line is printed even when a component, event or command failed to register.
        LOGGER.atInfo().log("Version " + version + " of Cultivation has successfully loaded.");

        // ifDebug returns the DEBUG constant, which is false, so this block does not run.
        if(ifDebug()) {
            LOGGER.atInfo().log("= =- -=- -=- -=- -=- -=- -=- -=- -= =");
            LOGGER.atInfo().log("Loaded Cultivation in Debug mode.");
        }

        LOGGER.atInfo().log("===---==---==---==---==---==---==---==---===");
    }

    /**
     * Logs the shutdown banner, flushes the leaderboard standings and stops the update checker,
     * then logs the version line.
     */
    protected void shutdown() {
        LOGGER.atInfo().log("===---==---==---== CULTIVATION ==---==---==---===");
        LOGGER.atInfo().log("Cultivation has began to shutdown.");

        LOGGER.atInfo().log("Saving any necessary data.");

        // Flush the leaderboard standings.
        CultivationLeaderboard.flush();

        // Stop the update checker.
        UpdateChecker.stop();

        LOGGER.atInfo().log("Version " + version + " of Cultivation has successfully shutdown.");
        LOGGER.atInfo().log("===---==---==---==---==---==---==---==---===");
    }

    // The plugin instance. Prefer LOGGER, the static config getters and the component type getters where possible.
    public static Cultivation get() {
        // Returns null until the constructor has run.
        return instance;
    }

    /**
     * Returns "0.0.0" until the constructor has read the manifest version.
     */
    public static String getVersion() {
        return version;
    }

    public static boolean ifDebug() {
        return DEBUG;
    }

    /**
     * True only when setup found Marriage and getMarriageVersion returned without throwing.
     */
    public static boolean ifMarriage() {
        return marriageCompat;
    }

    // True once PlaceholderCompat has registered the expansion.
    public static boolean ifPlaceholderAPI() {
        return placeholderCompat;
    }

    // True once Endless Leveling was found and its API could be resolved.
    public static boolean ifEndlessLeveling() {
        return endlessLevelingCompat;
    }

    /**
     * Like every static config getter, this one dereferences instance, so it throws if called
     * before the plugin is constructed.
     */
    public static Config<EndlessLevelingConfig> getEndlessLevelingConfig() { return instance.endlessLevelingConfig; }

    public static Config<PartnerConfig> getPartnerConfig() { return instance.partnerConfig; }

    public static Config<UpdateConfig> getUpdateConfig() { return instance.updateConfig; }

    /**
     * The component type getters are instance methods, reached as Cultivation.get() followed by
     * the getter. Each one returns null until setup has registered its type.
     */
    public ComponentType<EntityStore, CultivationComponent> getCultivationComponentType() {
        return this.cultivationComponentType;
    }

    public ComponentType<EntityStore, CultivationStateComponent> getCultivationStateComponentType() {
        return this.cultivationStateComponentType;
    }

    public  ComponentType<EntityStore, CultivationProfilesComponent> getCultivationProfilesComponentType() {
        return this.cultivationProfilesComponentType;
    }

    public ComponentType<EntityStore, CultivationSettingsComponent> getCultivationSettingsComponentType() {
        return this.cultivationSettingsComponentType;
    }

    public ComponentType<ChunkStore, SpiritVeinComponent> getSpiritVeinComponentType() {
        return this.spiritVeinComponentType;
    }

    public ComponentType<EntityStore, RaceComponent> getRaceComponentType() {
        return this.raceComponentType;
    }

    public ComponentType<EntityStore, SkillTreeComponent> getSkillTreeComponentType() {
        return this.skillTreeComponentType;
    }

    public ComponentType<EntityStore, PillEffectComponent> getPillEffectComponentType() {
        return this.pillEffectComponentType;
    }

    public ComponentType<EntityStore, DaoComponent> getDaoComponentType() {
        return this.daoComponentType;
    }

    public ComponentType<EntityStore, TechniqueComponent> getTechniqueComponentType() {
        return this.techniqueComponentType;
    }

    public ComponentType<EntityStore, TechniqueMasteryComponent> getTechniqueMasteryComponentType() {
        return this.techniqueMasteryComponentType;
    }

    public ComponentType<EntityStore, SwordFlightComponent> getSwordFlightComponentType() {
        return this.swordFlightComponentType;
    }

    public ComponentType<EntityStore, TechniqueBuffComponent> getTechniqueBuffComponentType() {
        return this.techniqueBuffComponentType;
    }

    public ComponentType<EntityStore, SpiritBeastComponent> getSpiritBeastComponentType() {
        return this.spiritBeastComponentType;
    }

    public ComponentType<EntityStore, BeastOwnerComponent> getBeastOwnerComponentType() {
        return this.beastOwnerComponentType;
    }

    /**
     * The static config getters return the Config wrapper rather than the loaded settings, so
     * callers call get() on it to read the current values.
     */
    public static Config<CultivationConfig> getCultivationConfig() {
        return instance.cultivationConfig;
    }

    public static Config<SpiritCoreConfig> getSpiritCoreConfig() {
        return instance.spiritCoreConfig;
    }

    public static Config<SpiritVeinConfig> getSpiritVeinConfig() {
        return instance.spiritVeinConfig;
    }

    public static Config<BodyTemperingConfig> getBodyTemperingConfig() {
        return instance.bodyTemperingConfig;
    }

    public ComponentType<EntityStore, BodyTemperingComponent> getBodyTemperingComponentType() {
        return this.bodyTemperingComponentType;
    }

    public static Config<BreakthroughConfig> getBreakthroughConfig() {
        return instance.breakthroughConfig;
    }

    public static Config<LifeBoundConfig> getLifeBoundConfig() {
        return instance.lifeBoundConfig;
    }

    public static Config<RaceSystemConfig> getRaceSystemConfig() {
        return instance.raceSystemConfig;
    }

    public static Config<SkillTreeConfig> getSkillTreeConfig() {
        return instance.skillTreeConfig;
    }

    public static Config<AlchemyConfig> getAlchemyConfig() { return instance.alchemyConfig; }

    public static Config<SectConfig> getSectConfig() { return instance.sectConfig; }

    public static Config<DaoConfig> getDaoConfig() { return instance.daoConfig; }

    public static Config<TechniqueConfig> getTechniqueConfig() { return instance.techniqueConfig; }

    public static Config<FormationConfig> getFormationConfig() { return instance.formationConfig; }

    public static Config<DuelConfig> getDuelConfig() { return instance.duelConfig; }

    public static Config<WarConfig> getWarConfig() { return instance.warConfig; }

    public static Config<RefinementConfig> getRefinementConfig() { return instance.refinementConfig; }

    public static Config<ManualConfig> getManualConfig() { return instance.manualConfig; }

    public static Config<DwellingConfig> getDwellingConfig() { return instance.dwellingConfig; }

    public static Config<BeastConfig> getBeastConfig() { return instance.beastConfig; }

    // The stage tables + stats for a race, looked up by the race's id. A race id with no registered config
    // gets the default Human config.
    public static RaceConfig getRaceConfig(PlayerRace race) {
        // Looks the race up by getId, so a null race throws. An id with no registered supplier
        // falls back to the RaceConfig.human() factory, not to the loaded Race/Human config, so
        // edits to the Human file do not apply to such races.
        Supplier<RaceConfig> supplier = instance.raceConfigs.get(race.getId());
        return supplier == null ? RaceConfig.human() : supplier.get();
    }

    // Registers a RaceConfig supplier under a race id. Re-registering an id replaces it.
    public static void registerRaceConfig(String raceId, Supplier<RaceConfig> statsSupplier) {
        // LinkedHashMap.put on an existing key replaces the value but keeps the key's original
        // position. Registering the Human id again therefore overrides Human lookups, while the
        // Human file is still saved from builtInRaceConfigs during setup.
        instance.raceConfigs.put(raceId, statsSupplier);
    }

    // A sandbox test profile's progress counts for no sect, as for no leaderboard.
    private static boolean isTestProfile(@Nonnull Ref<EntityStore> ref) {
        // Gets the type through CultivationProfilesComponent.getComponentType rather than the
        // field. An entity without the component counts as not being a test profile.
        CultivationProfilesComponent profiles = ref.getStore().getComponent(ref, CultivationProfilesComponent.getComponentType());
        return profiles != null && profiles.isTestActive();
    }

    private static void announceSectLevel(@Nonnull PlayerRef player, int levelsGained) {
        // Zero or negative levels gained send nothing.
        if (levelsGained <= 0) return;
        Sect sect = SectManager.getSectOf(player.getUuid());
        // A player with no sect gets no message, even when levels were gained.
        if (sect == null) return;
        // The level parameter is the sect's current level after the gain, not levelsGained. For
        // example, gaining 2 levels from level 4 sends a single message showing 6.
        player.sendMessage(Text.of("server.cultivation.sect.playerMsg.levelUp")
                .param("sect", Message.raw(sect.getName()))
                .param("level", String.valueOf(sect.getLevel())));
    }
}
