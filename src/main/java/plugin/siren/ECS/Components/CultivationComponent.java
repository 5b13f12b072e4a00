/*
 * Holds an entity's cultivation progression as an ECS component saved through CODEC: realm and
 * stage as enum ordinals, a qi amount and a seclusion start time. Alongside the stored realm it
 * keeps a runtime provider view set by setProviderView. While that view is cached, getRealm
 * returns its realm; getStoredRealm always returns the saved one. The provider fields are not in
 * CODEC, so they exist only in memory and are carried over only by the copy constructor.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * Cultivation progression: {@link CultivationRealm} and {@link CultivationStage}.
 */
public class CultivationComponent implements Component<EntityStore> {
    /**
     * Realm and stage are saved as ordinals, so reordering the CultivationRealm or
     * CultivationStage constants changes what saved data decodes to.
     */
    public static final BuilderCodec<CultivationComponent> CODEC =
            BuilderCodec.builder(CultivationComponent.class, CultivationComponent::new)
                    .append(new KeyedCodec<>("Realm", Codec.INTEGER),
                            (component, value) -> component.realm = value,
                            component -> component.realm).add()
                    .append(new KeyedCodec<>("Stage", Codec.INTEGER),
                            (component, value) -> component.stage = value,
                            component -> component.stage).add()
                    .append(new KeyedCodec<>("Qi", Codec.FLOAT),
                            (component, value) -> component.qi = value,
                            component -> component.qi).add()
                    .append(new KeyedCodec<>("SeclusionStartMillis", Codec.LONG),
                            (component, value) -> component.seclusionStartMillis = value,
                            component -> component.seclusionStartMillis).add()
                    .build();

    private int realm;

    private int stage;

    private float qi;

    /** Epoch millis when the player began seclusion cultivation; 0 = not secluded. */
    private long seclusionStartMillis;

    /** Runtime-only: provider-adjusted realm view. */
    private boolean providerCached;
    /**
     * Meaningful only while providerCached is true; getRealm ignores providerRealm otherwise.
     */
    private int providerRealm;
    private int providerLevel;

    public static ComponentType<EntityStore, CultivationComponent> getComponentType() {
        return Cultivation.get().getCultivationComponentType();
    }

    public CultivationComponent() {
        // New components start at the BODY_REFINEMENT realm, EARLY stage and zero qi;
        // seclusionStartMillis keeps its default 0, meaning not secluded.
        this.realm = CultivationRealm.BODY_REFINEMENT.ordinal();
        this.stage = CultivationStage.EARLY.ordinal();
        this.qi = 0.0F;
    }

    public CultivationComponent(CultivationComponent other) {
        this.realm = other.realm;
        this.stage = other.stage;
        this.qi = other.qi;
        this.seclusionStartMillis = other.seclusionStartMillis;
        // The runtime provider view is copied too, so a clone reports the same effective realm as
        // its source.
        this.providerCached = other.providerCached;
        this.providerRealm = other.providerRealm;
        this.providerLevel = other.providerLevel;
    }

    public long getSeclusionStartMillis() {
        return seclusionStartMillis;
    }

    public void setSeclusionStartMillis(long seclusionStartMillis) {
        this.seclusionStartMillis = seclusionStartMillis;
    }

    public boolean isSecluded() {
        // Any positive start time counts as secluded; setting 0 or a negative value ends
        // seclusion.
        return this.seclusionStartMillis > 0L;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        return new CultivationComponent(this);
    }

    /** Effective realm — provider-adjusted when a provider view is present, else the stored realm. */
    public CultivationRealm getRealm() {
        // Example: stored realm 0 with a cached provider realm 2 resolves ordinal 2; after
        // setProviderView(false, ...) the same call resolves ordinal 0.
        return CultivationRealm.get(this.providerCached ? this.providerRealm : this.realm);
    }

    /** The stored realm, ignoring any provider adjustment. */
    public CultivationRealm getStoredRealm() {
        return CultivationRealm.get(this.realm);
    }

    public void setRealm(CultivationRealm realm) {
        // Writes only the stored realm; while a provider view is cached, getRealm keeps returning
        // the provider realm until the view is refreshed.
        this.realm = realm.ordinal();
    }

    /** Refresh the runtime provider-adjusted view. */
    public void setProviderView(boolean cached, int realmOrdinal, int level) {
        this.providerCached = cached;
        this.providerRealm = realmOrdinal;
        this.providerLevel = level;
    }

    public boolean hasProviderView() {
        return this.providerCached;
    }

    public int getProviderLevel() {
        return this.providerLevel;
    }

    public CultivationStage getStage() {
        return CultivationStage.get(this.stage);
    }

    public void setStage(CultivationStage stage) {
        this.stage = stage.ordinal();
    }

    public float getQi() {
        return this.qi;
    }

    public void setQi(float qi) {
        this.qi = qi;
    }

    public void addQi(float amount) {
        // No clamping is applied, so a negative amount lowers qi and can take it below zero.
        this.qi += amount;
    }
}
