package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-entity store of technique mastery: the stage, XP and manuals consumed for
 * each technique. Parallel to {@link TechniqueComponent}.
 *
 * <p>Persistence mirrors {@link TechniqueComponent}: a single {@link Codec#STRING}
 * field encoding one entry per technique.
 */
public class TechniqueMasteryComponent implements Component<EntityStore> {
    /**
     * All mastery is held in one string field. Its format is described by getMasteryString().
     */
    public static final BuilderCodec<TechniqueMasteryComponent> CODEC =
            BuilderCodec.builder(TechniqueMasteryComponent.class, TechniqueMasteryComponent::new)
                    .append(new KeyedCodec<>("Mastery", Codec.STRING),
                            (o, v) -> o.setMasteryString(v),
                            o -> o.getMasteryString()).add()
                    .build();

    /** Accumulated mastery for one technique — its stage, XP, and the manuals consumed. */
    public static final class Progress {
        private int stage;
        private float xp;
        private int manuals;

        public int getStage() {
            return stage;
        }

        public void setStage(int stage) {
            // Negative stages are clamped to 0.
            this.stage = Math.max(0, stage);
        }

        public float getXp() {
            return xp;
        }

        public void addXp(float amount) {
            // Zero, negative and NaN amounts are ignored, because NaN > 0f is false.
            if (amount > 0f) xp += amount;
        }

        public int getManuals() {
            return manuals;
        }

        public void addManual() {
            manuals++;
        }
    }

    /** Technique id → progress. LinkedHashMap keeps a stable iteration order for serialisation. */
    private final Map<String, Progress> byTechnique = new LinkedHashMap<>();

    public static ComponentType<EntityStore, TechniqueMasteryComponent> getComponentType() {
        return Cultivation.get().getTechniqueMasteryComponentType();
    }

    /** Fetch (or create) the progress slot for a technique. Ids are stored lower-case. */
    @Nonnull
    public Progress getOrCreate(@Nonnull String techniqueId) {
        // Lower-casing with Locale.ROOT gives one slot per id regardless of letter case or default
        // locale. "Fireball" and "fireball" share a slot.
        return byTechnique.computeIfAbsent(techniqueId.toLowerCase(Locale.ROOT), k -> new Progress());
    }

    /** @return the progress slot for a technique, or {@code null} if none accumulated yet. */
    @Nullable
    public Progress get(@Nonnull String techniqueId) {
        // Unlike getOrCreate, this never adds an entry.
        return byTechnique.get(techniqueId.toLowerCase(Locale.ROOT));
    }

    /** @return the mastery stage for a technique; {@code 0} if none. */
    public int getStage(@Nonnull String techniqueId) {
        Progress p = get(techniqueId);
        return p == null ? 0 : p.getStage();
    }

    /** Read-only view of every technique with accumulated mastery. */
    public Map<String, Progress> all() {
        // The map cannot be modified, but its Progress values are the live objects, so calling
        // setStage or addXp on them changes this component.
        return Collections.unmodifiableMap(byTechnique);
    }

    /** Drop all mastery. */
    public void clear() {
        byTechnique.clear();
    }

    /** Encoder: {@code "id:stage:xp:manuals;id:stage:xp:manuals;..."}. */
    private String getMasteryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Progress> e : byTechnique.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            Progress p = e.getValue();
            // Example entry: "fireball:2:15.5:1". Keys are already lower-case.
            sb.append(e.getKey()).append(':').append(p.stage).append(':').append(p.xp).append(':').append(p.manuals);
        }
        return sb.toString();
    }

    /** Decoder: tolerant of blank input and skips malformed entries. */
    private void setMasteryString(@Nullable String raw) {
        byTechnique.clear();
        if (raw == null || raw.isBlank()) return;
        for (String entry : raw.split(";")) {
            String e = entry.trim();
            if (e.isEmpty()) continue;
            String[] parts = e.split(":");
            // Entries with fewer than four fields or a blank id are skipped. Extra fields are
            // ignored.
            if (parts.length < 4 || parts[0].isBlank()) continue;
            try {
                Progress p = new Progress();
                p.stage = Math.max(0, Integer.parseInt(parts[1].trim()));
                p.xp = Math.max(0f, Float.parseFloat(parts[2].trim()));
                // Negative stage and manual counts are clamped to 0.
                p.manuals = Math.max(0, Integer.parseInt(parts[3].trim()));
                // If an id appears twice, the later entry wins.
                byTechnique.put(parts[0].trim().toLowerCase(Locale.ROOT), p);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // Each Progress is copied field by field, so the clone's mastery changes independently.
        TechniqueMasteryComponent copy = new TechniqueMasteryComponent();
        for (Map.Entry<String, Progress> e : byTechnique.entrySet()) {
            Progress src = e.getValue();
            Progress dst = new Progress();
            dst.stage = src.stage;
            dst.xp = src.xp;
            dst.manuals = src.manuals;
            copy.byTechnique.put(e.getKey(), dst);
        }
        return copy;
    }
}
