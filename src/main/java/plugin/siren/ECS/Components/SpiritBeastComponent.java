package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * A player's bond with a spirit beast. Only the six fields in CODEC are saved. The summoned entity
 * and the art cooldowns live only at runtime.
 */
public class SpiritBeastComponent implements Component<EntityStore> {

    /**
     * Realm and stage are saved as enum ordinals. Reordering the CultivationRealm or
     * CultivationStage constants would change what saved numbers mean.
     */
    public static final BuilderCodec<SpiritBeastComponent> CODEC = BuilderCodec
            .builder(SpiritBeastComponent.class, SpiritBeastComponent::new)
            .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING),
                    (c, v) -> c.speciesRoleId = v, c -> c.speciesRoleId)
            .add()
            .append(new KeyedCodec<>("Realm", Codec.INTEGER),
                    (c, v) -> c.realm = v, c -> c.realm)
            .add()
            .append(new KeyedCodec<>("Stage", Codec.INTEGER),
                    (c, v) -> c.stage = v, c -> c.stage)
            .add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (c, v) -> c.xp = v, c -> c.xp)
            .add()
            .append(new KeyedCodec<>("OriginRoleId", Codec.STRING),
                    (c, v) -> c.originRoleId = v, c -> c.originRoleId)
            .add()
            .append(new KeyedCodec<>("Evolutions", Codec.INTEGER),
                    (c, v) -> c.evolutions = v, c -> c.evolutions)
            .add()
            .build();

    // role identity of the bonded beast
    private String speciesRoleId = "";
    private int realm;
    private int stage;
    private float xp;
    // the species the pact was first made with — kept across evolutions so the
    // family line can still be read after speciesRoleId changes
    private String originRoleId = "";
    // how many times this pact has ascended above its wild origin
    private int evolutions;

    // runtime only — the spawned beast entity; not persisted.
    @Nullable
    private Ref<EntityStore> beastRef;

    // per-art cooldowns, artId -> time in millis at which the art is ready again; not persisted
    private final Map<String, Long> artReadyAt = new HashMap<>();

    public static ComponentType<EntityStore, SpiritBeastComponent> getComponentType() {
        return Cultivation.get().getSpiritBeastComponentType();
    }

    public SpiritBeastComponent() {
    }

    // --- bond ---

    public boolean hasBeast() {
        // An empty species id means there is no bond. release() and the default state both leave
        // it empty.
        return !speciesRoleId.isEmpty();
    }

    public String getSpeciesRoleId() {
        return speciesRoleId;
    }

    /**
     * Begins a fresh pact, resetting the bond to the beginner state for the species.
     * The origin is the species itself and the evolution count starts at zero.
     */
    public void bind(String speciesRoleId) {
        // Drops the summon reference and all cooldowns along with the progress. This clears the
        // reference only and does nothing to the spawned entity.
        this.speciesRoleId = speciesRoleId;
        this.originRoleId = speciesRoleId;
        this.evolutions = 0;
        this.realm = CultivationRealm.BODY_REFINEMENT.ordinal();
        this.stage = CultivationStage.EARLY.ordinal();
        this.xp = 0f;
        this.beastRef = null;
        this.artReadyAt.clear();
    }

    /**
     * Evolves the bond into a new species. Realm, stage and xp are kept, the origin
     * is recorded only if none is set yet, the evolution count rises, and the
     * per-art cooldowns are cleared.
     */
    public void evolveInto(String speciesRoleId) {
        // When no origin is recorded, the species being left is taken as the origin. A bond that
        // already has an origin keeps it through later evolutions. beastRef is not touched.
        if (originRoleId.isEmpty()) {
            originRoleId = this.speciesRoleId; // first ascension records the wild origin
        }
        this.speciesRoleId = speciesRoleId;
        this.evolutions++;
        this.artReadyAt.clear();
    }

    /** Parts with the bond — the pact ends, cultivation progress included. */
    public void release() {
        // Returns every persisted field to the same state bind() starts from, with an empty
        // species.
        this.speciesRoleId = "";
        this.originRoleId = "";
        this.evolutions = 0;
        this.realm = CultivationRealm.BODY_REFINEMENT.ordinal();
        this.stage = CultivationStage.EARLY.ordinal();
        this.xp = 0f;
        this.beastRef = null;
        this.artReadyAt.clear();
    }

    /** The species the pact was made with; falls back to the current species when none is recorded. */
    public String getOriginRoleId() {
        // Callers always get a usable id while a beast is bound, even if no origin was recorded.
        return originRoleId.isEmpty() ? speciesRoleId : originRoleId;
    }

    public int getEvolutions() {
        return evolutions;
    }

    /** True once the beast has ascended past its wild form at least once. */
    public boolean hasEvolved() {
        return evolutions > 0;
    }

    /**
     * The time the art is ready again, or 0 when there is no entry for it.
     */
    public long getArtReadyAt(String artId) {
        // A missing entry reads as 0, which is earlier than any positive millisecond timestamp, so
        // an art that was never used counts as ready.
        Long readyAt = artReadyAt.get(artId);
        return readyAt == null ? 0L : readyAt;
    }

    public void setArtReadyAt(String artId, long readyAtMillis) {
        artReadyAt.put(artId, readyAtMillis);
    }

    /**
     * Clears all art cooldowns.
     */
    public void clearArtCooldowns() {
        artReadyAt.clear();
    }

    // --- cultivation ---

    public CultivationRealm getRealm() {
        return CultivationRealm.get(realm);
    }

    public void setRealm(CultivationRealm realm) {
        this.realm = realm.ordinal();
    }

    public CultivationStage getStage() {
        return CultivationStage.get(stage);
    }

    public void setStage(CultivationStage stage) {
        this.stage = stage.ordinal();
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = xp;
    }

    public void addXp(float amount) {
        this.xp += amount;
    }

    // continuous level across realms and stages
    public int getGlobalLevel() {
        // Stage count times realm, plus stage. With N stages, realm 2 stage 1 gives 2N + 1.
        return realm * CultivationStage.values().length + stage;
    }

    // --- summon ---

    @Nullable
    public Ref<EntityStore> getBeastRef() {
        return beastRef;
    }

    public void setBeastRef(@Nullable Ref<EntityStore> beastRef) {
        this.beastRef = beastRef;
    }

    public boolean isSummoned() {
        // A stored reference can go stale once the entity is gone. In that case this returns false
        // while getBeastRef still returns it.
        return beastRef != null && beastRef.isValid();
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // The cooldown map is copied into the copy's own map, so later cooldown changes do not
        // leak between the copies. beastRef is shared as the same reference.
        SpiritBeastComponent copy = new SpiritBeastComponent();
        copy.speciesRoleId = this.speciesRoleId;
        copy.originRoleId = this.originRoleId;
        copy.evolutions = this.evolutions;
        copy.realm = this.realm;
        copy.stage = this.stage;
        copy.xp = this.xp;
        copy.beastRef = this.beastRef;
        copy.artReadyAt.putAll(this.artReadyAt);
        return copy;
    }
}
