package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * The built-in title catalogue. Registers the milestone titles:
 * <ul>
 *   <li>{@code cultivation:wanderer} — a title with no unlock condition;</li>
 *   <li>one title per cultivation realm, unlocked once the player has
 *       REACHED that realm;</li>
 *   <li>the capstone title for standing at the Void Refinement peak;</li>
 *   <li>the two path titles (Righteous Path / Devil's Path) for picking a side,
 *       and one DAO title per element the player has chosen;</li>
 *   <li>the two sect-position titles for leading a sect or serving as its elder.</li>
 * </ul>
 */
public final class CultivationTitles {

    /**
     * This class only holds static registration helpers and is not instantiated.
     */
    private CultivationTitles() {
    }

    /**
     * Registers every built-in title.
     */
    public static void registerBuiltins() {
        registerWandererTitle();
        registerRealmTitles();
        registerCapstoneTitle();
        registerPathTitles();
        registerElementTitles();
        registerSectTitles();
    }

    /** The default title, registered without an unlock condition. */
    private static void registerWandererTitle() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:wanderer")
                .name("server.customUI.cultivation.title.wanderer")
                .build());
    }

    /** One title per cultivation realm — earned by advancing to it. */
    private static void registerRealmTitles() {
        // Indexed by realm ordinal, so entry i must name the i-th constant of CultivationRealm, in
        // declaration order. Seven keys are listed; if the enum gains a realm without a matching
        // key, nameKeys[i] throws ArrayIndexOutOfBoundsException while registering.
        String[] nameKeys = {
                "server.customUI.cultivation.title.realm.bodyRefinement",
                "server.customUI.cultivation.title.realm.qiCondensation",
                "server.customUI.cultivation.title.realm.foundationEstablishment",
                "server.customUI.cultivation.title.realm.goldenCoreFormation",
                "server.customUI.cultivation.title.realm.nascentSoul",
                "server.customUI.cultivation.title.realm.soulFormation",
                "server.customUI.cultivation.title.realm.voidRefinement",
        };

        CultivationRealm[] realms = CultivationRealm.values();
        for (int i = 0; i < realms.length; i++) {
            // This is a per-iteration final copy, so each lambda captures its own realm rather
            // than the loop index.
            final CultivationRealm targetRealm = realms[i];
            // The id comes from the constant name, for example VOID_REFINEMENT becomes
            // "cultivation:realm:void_refinement". Locale.ROOT keeps the lowercasing the same on
            // every server locale, so ids stay stable.
            CultivationAPI.registerTitle(CultivationTitle.builder(
                            "cultivation:realm:" + targetRealm.name().toLowerCase(Locale.ROOT))
                    .name(nameKeys[i])
                    .section("server.customUI.cultivation.title.section.realm")
                    // Reaching this realm or any beyond it unlocks the
                    // title. Read live from the component so advancing grants it.
                    .unlocked((store, ref, playerRef) -> {
                        CultivationComponent cultivation = store.getComponent(ref,
                                CultivationComponent.getComponentType());
                        // This relies on CultivationRealm being declared from lowest to highest. A
                        // player without the component unlocks no realm title.
                        return cultivation != null && cultivation.getRealm().ordinal() >= targetRealm.ordinal();
                    })
                    .hint(() -> Text.of("server.customUI.cultivation.title.hint.realm")
                            .param("realm", Text.of(targetRealm.getTranslationKey())))
                    .build());
        }
    }

    /** The capstone title, earned only at the Void Refinement Peak. */
    private static void registerCapstoneTitle() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:capstone:void_peak")
                .name("server.customUI.cultivation.title.capstoneVoidPeak")
                .section("server.customUI.cultivation.title.section.legendary")
                .unlocked((store, ref, playerRef) -> {
                    CultivationComponent cultivation = store.getComponent(ref,
                            CultivationComponent.getComponentType());
                    // Both checks must hold. Void Refinement at any stage other than PEAK, or PEAK
                    // in a lower realm, stays locked.
                    return cultivation != null
                            && cultivation.getRealm() == CultivationRealm.VOID_REFINEMENT
                            && cultivation.getStage() == CultivationStage.PEAK;
                })
                .hint("server.customUI.cultivation.title.hint.capstoneVoidPeak")
                .build());
    }

    /**
     * The two mutually-exclusive path titles. At most one unlocks at a
     * time, tracking the player's live path — an Unaligned cultivator earns neither.
     */
    private static void registerPathTitles() {
        // pathOf returns a single value, so at most one of the two path predicates can be true for
        // a player.
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:path:righteous")
                .name(CultivationPath.RIGHTEOUS.getTranslationKey())
                .section("server.customUI.cultivation.title.section.dao")
                .unlocked((store, ref, playerRef) -> pathOf(store, ref) == CultivationPath.RIGHTEOUS)
                .hint("server.customUI.cultivation.title.hint.righteousPath")
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:path:devil")
                .name(CultivationPath.DEVIL.getTranslationKey())
                .section("server.customUI.cultivation.title.section.dao")
                .unlocked((store, ref, playerRef) -> pathOf(store, ref) == CultivationPath.DEVIL)
                .hint("server.customUI.cultivation.title.hint.devilPath")
                .build());
    }

    /** Resolves a player's live path, or Unaligned if either component is missing. */
    @Nonnull
    private static CultivationPath pathOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Both components are required. Missing either yields UNALIGNED, which matches neither
        // path predicate.
        return (dao != null && cultivation != null)
                ? DaoManager.getPath(dao, cultivation) : CultivationPath.UNALIGNED;
    }

    /**
     * One title per element. The unlock predicate keeps it showing only while
     * that element is the player's chosen DAO element.
     */
    private static void registerElementTitles() {
        for (DaoElement element : DaoElement.values()) {
            final DaoElement targetElement = element;
            // The id is built the same way as the realm ids, as the lowercased constant name under
            // Locale.ROOT.
            CultivationAPI.registerTitle(CultivationTitle.builder(
                            "cultivation:element:" + element.name().toLowerCase(Locale.ROOT))
                    .name(() -> Text.of("server.customUI.cultivation.title.elementDao")
                            .param("element", Text.of(targetElement.getTranslationKey())))
                    .section("server.customUI.cultivation.title.section.dao")
                    .unlocked((store, ref, playerRef) -> {
                        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
                        // The check is a live equality, so switching the chosen element moves the
                        // unlock to the other title. A missing component or no chosen element
                        // unlocks nothing.
                        return dao != null && dao.getChosenElement() == targetElement;
                    })
                    .hint(() -> Text.of("server.customUI.cultivation.title.hint.element")
                            .param("element", Text.of(targetElement.getTranslationKey())))
                    .build());
        }
    }

    /**
     * The two sect-position titles — a sect leader carries "Sect
     * Leader", a sect elder "Sect Elder". An ordinary member earns neither here.
     */
    private static void registerSectTitles() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:sect:leader")
                .name("server.customUI.cultivation.title.sectLeader")
                .section("server.customUI.cultivation.title.section.sect")
                .unlocked((store, ref, playerRef) -> {
                    // Sect membership is looked up by player UUID through SectManager, not from
                    // ECS components, so store and ref are not read. A player in no sect gets null
                    // and stays locked.
                    Sect sect = SectManager.getSectOf(playerRef.getUuid());
                    return sect != null && sect.isLeader(playerRef.getUuid());
                })
                .hint("server.customUI.cultivation.title.hint.sectLeader")
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:sect:elder")
                .name("server.customUI.cultivation.title.sectElder")
                .section("server.customUI.cultivation.title.section.sect")
                .unlocked((store, ref, playerRef) -> {
                    // Leader and elder are checked separately, so whether both can unlock depends
                    // on Sect.isLeader and Sect.isElder.
                    Sect sect = SectManager.getSectOf(playerRef.getUuid());
                    return sect != null && sect.isElder(playerRef.getUuid());
                })
                .hint("server.customUI.cultivation.title.hint.sectElder")
                .build());
    }
}
