package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * The partner-beast bond: lookup, naming, growth on the cultivators' ladder, summoning and
 * dismissal. Arts live in {@link BeastArtManager}, evolution in {@link BeastEvolutionManager}.
 */
public final class BeastManager {

    /** XP a beast needs to climb from global level n to n+1 is this × (n + 1). */
    private static final float XP_PER_LEVEL_STEP = 100f;
    /** A summoned beast appears this many blocks off its owner on both horizontal axes. */
    private static final double SUMMON_OFFSET = 1.5;

    /** owner uuid → the last beast entity summoned for them, so a beast left behind by a rejoin is cleared. */
    private static final Map<UUID, Ref<EntityStore>> SUMMONED = new ConcurrentHashMap<>();

    private BeastManager() {}

    /** Master switch of the spirit-beast feature. */
    public static boolean isEnabled() {
        return Cultivation.getBeastConfig().get().isBeastsEnabled();
    }

    @Nonnull
    public static SpiritBeastComponent getOrCreate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        SpiritBeastComponent beast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
        if (beast == null) {
            beast = new SpiritBeastComponent();
            store.putComponent(ref, SpiritBeastComponent.getComponentType(), beast);
        }
        return beast;
    }

    /** The bonded beast's species, or null when there is no bond or the species left the config. */
    @Nullable
    public static BeastSpecies getSpecies(@Nonnull SpiritBeastComponent beast) {
        return beast.hasBeast() ? BeastRegistry.get(beast.getSpeciesRoleId()) : null;
    }

    /** The species name of the bonded beast. */
    @Nonnull
    public static Message nameOf(@Nonnull SpiritBeastComponent beast) {
        BeastSpecies species = getSpecies(beast);
        return Text.of(species != null ? species.getTranslationKey()
                : "server.cultivation.beast.species." + beast.getSpeciesRoleId());
    }

    /**
     * True when {@code BeastRealmCappedByOwner} holds the beast back: it has reached the peak of
     * its owner's realm. Never capped when the owner's cultivation is unknown.
     */
    public static boolean isAtOwnerCap(@Nonnull SpiritBeastComponent beast, @Nullable CultivationComponent ownerCultivation) {
        if (ownerCultivation == null || !Cultivation.getBeastConfig().get().isBeastRealmCappedByOwner()) return false;
        int stages = CultivationStage.values().length;
        return beast.getGlobalLevel() >= (ownerCultivation.getRealm().ordinal() + 1) * stages - 1;
    }

    /**
     * Grants growth XP and climbs the beast through stages and realms while it has enough,
     * stopping at the top of the ladder or at its owner's cap. Tells the owner when it grew.
     */
    public static void addXp(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ownerRef,
                             @Nonnull SpiritBeastComponent beast, float xp, @Nullable PlayerRef playerRef) {
        if (xp <= 0f || !beast.hasBeast()) return;
        CultivationComponent owner = store.getComponent(ownerRef, CultivationComponent.getComponentType());
        int stages = CultivationStage.values().length;
        int maxLevel = CultivationRealm.values().length * stages - 1;

        beast.addXp(xp);
        boolean grew = false;
        while (beast.getGlobalLevel() < maxLevel && !isAtOwnerCap(beast, owner)) {
            float needed = XP_PER_LEVEL_STEP * (beast.getGlobalLevel() + 1);
            if (beast.getXp() < needed) break;
            beast.setXp(beast.getXp() - needed);
            int next = beast.getGlobalLevel() + 1;
            beast.setRealm(CultivationRealm.get(next / stages));
            beast.setStage(CultivationStage.get(next % stages));
            grew = true;
        }
        if (grew && playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.grew")
                    .param("beast", nameOf(beast))
                    .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                    .param("stage", Text.of(beast.getStage().getTranslationKey())));
        }
    }

    /**
     * Spawns the bonded beast beside its owner as its species' summon role and ties the two
     * together. False when the species is gone or nothing could be spawned.
     */
    public static boolean summon(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ownerRef,
                                 @Nonnull SpiritBeastComponent beast) {
        BeastSpecies species = getSpecies(beast);
        TransformComponent transform = store.getComponent(ownerRef, TransformComponent.getComponentType());
        if (species == null || transform == null) return false;
        dismiss(beast);
        PlayerRef owner = store.getComponent(ownerRef, PlayerRef.getComponentType());
        Ref<EntityStore> stray = owner == null ? null : SUMMONED.remove(owner.getUuid());
        if (stray != null && stray.isValid()) stray.getStore().removeEntity(stray);

        Vector3d at = transform.getPosition();
        Ref<EntityStore> beastRef = NPCPlugin.get().spawnNPC(store, species.getSummonRoleId(),
                new Vector3d(at.x + SUMMON_OFFSET, at.y, at.z + SUMMON_OFFSET));
        if (beastRef == null || !beastRef.isValid()) return false;
        BeastOwnerComponent tag = new BeastOwnerComponent();
        tag.setOwnerRef(ownerRef);
        store.putComponent(beastRef, BeastOwnerComponent.getComponentType(), tag);
        beast.setBeastRef(beastRef);
        if (owner != null) SUMMONED.put(owner.getUuid(), beastRef);
        return true;
    }

    /** Despawns the summoned beast, if any; the bond itself stays. */
    public static void dismiss(@Nonnull SpiritBeastComponent beast) {
        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef != null && beastRef.isValid()) {
            beastRef.getStore().removeEntity(beastRef);
        }
        beast.setBeastRef(null);
    }
}
