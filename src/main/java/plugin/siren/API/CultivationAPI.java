package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationNav;
import plugin.siren.Utils.Update.BuildIntegrity;
import plugin.siren.Utils.Update.UpdateChecker;

/**
 * The public face of Cultivation for the mod itself and for add-ons: the registries of menu pages,
 * palettes, Codex categories and entries, titles, sect banners and admin config sections; the
 * progression provider; the update and build checks; and the limits.
 *
 * <p>Registering an id that is already registered replaces the earlier registration. Lookups of a
 * blank or unknown id return {@code null}.
 */
public final class CultivationAPI {

    private static final Registry<CultivationMenuPage> MENU_PAGES =
            new Registry<>(CultivationMenuPage::getKey, Comparator.comparingInt(CultivationMenuPage::getSortOrder));
    private static final Registry<CultivationPalette> PALETTES = new Registry<>(CultivationPalette::getId, null);
    private static final Registry<CodexCategory> CODEX_CATEGORIES =
            new Registry<>(CodexCategory::getId, Comparator.comparingInt(CodexCategory::getSortOrder));
    private static final Registry<CodexEntry> CODEX_ENTRIES =
            new Registry<>(CodexEntry::getId, Comparator.comparingInt(CodexEntry::getSortOrder));
    private static final Registry<CultivationTitle> TITLES = new Registry<>(CultivationTitle::getKey, null);
    private static final Registry<SectBanner> SECT_BANNERS = new Registry<>(SectBanner::getKey, null);
    private static final Registry<AdminConfigSection> ADMIN_SECTIONS =
            new Registry<>(AdminConfigSection::getKey, Comparator.comparingInt(AdminConfigSection::getSortOrder));

    @Nullable
    private static volatile ProgressionProvider progressionProvider;

    private CultivationAPI() {}

    // ------------------------------------------------------------------
    //  Menu pages
    // ------------------------------------------------------------------

    public static void registerMenuPage(@Nonnull CultivationMenuPage page) {
        MENU_PAGES.register(page);
    }

    /** Every menu page, in sort order. */
    @Nonnull
    public static List<CultivationMenuPage> getMenuPages() {
        return MENU_PAGES.list();
    }

    @Nullable
    public static CultivationMenuPage getMenuPage(@Nullable String key) {
        return MENU_PAGES.get(key);
    }

    /** Opens a page for the entity, if it is a player. */
    public static void openMenuPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CustomUIPage page) {
        CultivationNav.openCustomPage(store, ref, page);
    }

    // ------------------------------------------------------------------
    //  Palettes
    // ------------------------------------------------------------------

    public static void registerPalette(@Nonnull CultivationPalette palette) {
        PALETTES.register(palette);
    }

    /** The palette the player chose in their settings, or {@code null} for the default look. */
    @Nullable
    public static CultivationPalette getPalette(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        CultivationSettingsComponent settings =
                accessor.getComponent(ref, CultivationSettingsComponent.getComponentType());
        return settings == null ? null : PALETTES.get(settings.getPaletteId());
    }

    /** The document path to append for {@code documentPath}, resolved against the palette if any. */
    @Nonnull
    public static String document(@Nullable CultivationPalette palette, @Nonnull String documentPath) {
        return palette == null ? documentPath : palette.resolveDocument(documentPath);
    }

    // ------------------------------------------------------------------
    //  Codex
    // ------------------------------------------------------------------

    public static void registerCodexCategory(@Nonnull CodexCategory category) {
        CODEX_CATEGORIES.register(category);
    }

    public static void registerCodexEntry(@Nonnull CodexEntry entry) {
        CODEX_ENTRIES.register(entry);
    }

    /** Every Codex category, in sort order. */
    @Nonnull
    public static List<CodexCategory> getCodexCategories() {
        return CODEX_CATEGORIES.list();
    }

    /** Every Codex entry, in sort order (registration order among equal orders). */
    @Nonnull
    public static List<CodexEntry> getCodexEntries() {
        return CODEX_ENTRIES.list();
    }

    @Nullable
    public static CultivationComponent getCultivationComponent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                               @Nonnull Ref<EntityStore> ref) {
        return ref.isValid() ? accessor.getComponent(ref, CultivationComponent.getComponentType()) : null;
    }

    // ------------------------------------------------------------------
    //  Titles and sect banners
    // ------------------------------------------------------------------

    public static void registerTitle(@Nonnull CultivationTitle title) {
        TITLES.register(title);
    }

    @Nullable
    public static CultivationTitle getTitle(@Nullable String id) {
        return TITLES.get(id);
    }

    /** Every title, in registration order. */
    @Nonnull
    public static List<CultivationTitle> getTitles() {
        return TITLES.list();
    }

    public static void registerSectBanner(@Nonnull SectBanner banner) {
        SECT_BANNERS.register(banner);
    }

    /** Every sect banner, in registration order. */
    @Nonnull
    public static List<SectBanner> getSectBanners() {
        return SECT_BANNERS.list();
    }

    @Nullable
    public static SectBanner getSectBanner(@Nullable String id) {
        return SECT_BANNERS.get(id);
    }

    // ------------------------------------------------------------------
    //  Progression and limits
    // ------------------------------------------------------------------

    /** The add-on progression that replaces the built-in realms and stages, or {@code null}. */
    @Nullable
    public static ProgressionProvider getProgressionProvider() {
        return progressionProvider;
    }

    /** Hands progression over to {@code provider}; {@code null} restores the built-in realms and stages. */
    public static void setProgressionProvider(@Nullable ProgressionProvider provider) {
        progressionProvider = provider;
    }

    /**
     * Re-reads a cultivator's progression after it changed outside the mod's own flow (a title, an
     * add-on provider's state): the provider view, the HUD and the leaderboard entry are brought up
     * to date.
     */
    public static void refreshProgression(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(accessor, ref);
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
    }

    /** How many real character profiles a player may keep. */
    public static int getMaxProfiles() {
        return CultivationProfilesComponent.DEFAULT_MAX_PROFILES;
    }

    /** How many technique presets a cultivator may own. */
    public static int getMaxTechniquePresets() {
        return TechniqueComponent.DEFAULT_MAX_PRESETS;
    }

    // ------------------------------------------------------------------
    //  Update and build checks
    // ------------------------------------------------------------------

    /** Adds a mod to the update checker's sweeps (see {@link UpdateChecker#register}). */
    @Nonnull
    public static UpdateCheck registerUpdateCheck(@Nonnull String modId, @Nonnull String displayName,
                                                  @Nonnull String currentVersion, @Nonnull String manifestUrl,
                                                  @Nullable String downloadUrl) {
        return UpdateChecker.register(modId, displayName, currentVersion, manifestUrl, downloadUrl);
    }

    /** Adds a jar to the build-provenance check (see {@link BuildIntegrity#register}). */
    @Nonnull
    public static BuildCheck registerBuildCheck(@Nonnull String modId, @Nonnull String displayName,
                                                @Nonnull String version, @Nonnull Path jarPath,
                                                @Nonnull String manifestUrl) {
        return BuildIntegrity.register(modId, displayName, version, jarPath, manifestUrl);
    }

    @Nonnull
    public static List<UpdateCheck> getUpdateChecks() {
        return UpdateChecker.getChecks();
    }

    @Nonnull
    public static List<BuildCheck> getBuildChecks() {
        return BuildIntegrity.getChecks();
    }

    // ------------------------------------------------------------------
    //  Admin config
    // ------------------------------------------------------------------

    public static void registerAdminConfigSection(@Nonnull AdminConfigSection section) {
        ADMIN_SECTIONS.register(section);
    }

    /** Every admin config section, in sort order. */
    @Nonnull
    public static List<AdminConfigSection> getAdminConfigSections() {
        return ADMIN_SECTIONS.list();
    }

    /**
     * A config section whose label and hint are translation keys; {@code save} persists the edits
     * once they have been applied to its fields.
     */
    @Nonnull
    public static AdminConfigSection newAdminConfigSection(@Nonnull String key, @Nonnull String labelKey,
                                                           @Nonnull String hintKey, int sortOrder,
                                                           @Nonnull Runnable save,
                                                           @Nonnull List<AdminConfigField> fields) {
        return new Section(key, labelKey, hintKey, sortOrder, save, List.copyOf(fields));
    }

    /** A decimal number field. */
    @Nonnull
    public static AdminConfigField newAdminConfigField(@Nonnull String key, @Nonnull Message label,
                                                       @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return new NumberField(key, label, AdminConfigField.Kind.NUMBER, getter, setter);
    }

    /** A whole-number field; a typed value is rounded before it reaches the setter. */
    @Nonnull
    public static AdminConfigField newAdminIntField(@Nonnull String key, @Nonnull Message label,
                                                    @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return new NumberField(key, label, AdminConfigField.Kind.INT, getter, setter);
    }

    /** An on/off field. */
    @Nonnull
    public static AdminConfigField newAdminBooleanField(@Nonnull String key, @Nonnull Message label,
                                                        @Nonnull BooleanSupplier getter, @Nonnull Consumer<Boolean> setter) {
        return new BooleanField(key, label, getter, setter);
    }

    private record Section(String key, String labelKey, String hintKey, int sortOrder, Runnable saver,
                           List<AdminConfigField> fields) implements AdminConfigSection {
        @Nonnull @Override public String getKey() { return key; }
        @Nonnull @Override public Message getLabel() { return Text.of(labelKey); }
        @Nonnull @Override public Message getHint() { return Text.of(hintKey); }
        @Nonnull @Override public List<AdminConfigField> getFields() { return fields; }
        @Override public int getSortOrder() { return sortOrder; }
        @Override public void save() { saver.run(); }
    }

    private record NumberField(String key, Message label, Kind kind, DoubleSupplier getter,
                               DoubleConsumer setter) implements AdminConfigField {
        @Nonnull @Override public String getKey() { return key; }
        @Nonnull @Override public Message getLabel() { return label; }
        @Nonnull @Override public Kind getKind() { return kind; }
        @Override public double get() { return getter.getAsDouble(); }
        @Override public void set(double value) { setter.accept(kind == Kind.INT ? Math.round(value) : value); }
    }

    private record BooleanField(String key, Message label, BooleanSupplier getter,
                                Consumer<Boolean> setter) implements AdminConfigField {
        @Nonnull @Override public String getKey() { return key; }
        @Nonnull @Override public Message getLabel() { return label; }
        @Nonnull @Override public Kind getKind() { return Kind.BOOLEAN; }
        @Override public boolean getBoolean() { return getter.getAsBoolean(); }
        @Override public void setBoolean(boolean value) { setter.accept(value); }
    }

    /** Values by id in registration order, with a ready-made list kept sorted for readers. */
    private static final class Registry<T> {
        private final Map<String, T> byId = new LinkedHashMap<>();
        private final Function<T, String> idOf;
        @Nullable private final Comparator<T> order;
        private volatile List<T> list = List.of();

        Registry(@Nonnull Function<T, String> idOf, @Nullable Comparator<T> order) {
            this.idOf = idOf;
            this.order = order;
        }

        synchronized void register(@Nonnull T value) {
            byId.put(idOf.apply(value), value);
            List<T> sorted = new ArrayList<>(byId.values());
            if (order != null) sorted.sort(order);
            list = List.copyOf(sorted);
        }

        @Nullable
        synchronized T get(@Nullable String id) {
            return id == null || id.isBlank() ? null : byId.get(id);
        }

        @Nonnull
        List<T> list() {
            return list;
        }
    }
}
