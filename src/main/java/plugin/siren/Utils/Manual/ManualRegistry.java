package plugin.siren.Utils.Manual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.ManualRule;

/** The manual items from the config: what each teaches, and weighted manual drops. */
public final class ManualRegistry {

    /** One manual: its item id, and the technique or skill node it teaches (empty when none). */
    public record Manual(String itemId, String techniqueId, String skillNodeId, float dropWeight) {
        public boolean teachesTechnique() {
            return !techniqueId.isBlank();
        }
    }

    /** Manuals by lower-cased item id, in config order. */
    private static final Map<String, Manual> MANUALS = new LinkedHashMap<>();

    private ManualRegistry() {}

    /** Replaces the registry; entries without an item id, or teaching nothing, are skipped. */
    public static synchronized void loadFromConfig(@Nullable ManualRule[] manuals) {
        MANUALS.clear();
        if (manuals == null) return;
        for (ManualRule rule : manuals) {
            if (rule == null || rule.getItemId().isBlank()) continue;
            String technique = rule.getTechniqueId().trim();
            String node = rule.getSkillNodeId().trim();
            if (technique.isEmpty() && node.isEmpty()) continue;
            String itemId = rule.getItemId().trim();
            MANUALS.put(itemId.toLowerCase(Locale.ROOT), new Manual(itemId, technique, node, Math.max(0f, rule.getDropWeight())));
        }
    }

    @Nullable
    public static synchronized Manual byItemId(@Nullable String itemId) {
        return itemId == null ? null : MANUALS.get(itemId.trim().toLowerCase(Locale.ROOT));
    }

    /** The item id of a random manual, by drop weight; null when none can drop. */
    @Nullable
    public static String rollDrop() {
        return roll(manual -> true);
    }

    /** The item id of a random manual teaching one of the given techniques or skill nodes; null when none. */
    @Nullable
    public static String rollDropFromKnowledge(@Nonnull Set<String> learnedTechniqueIds, @Nonnull Set<String> unlockedNodeIds) {
        Set<String> techniques = lowerCased(learnedTechniqueIds);
        Set<String> nodes = lowerCased(unlockedNodeIds);
        return roll(manual -> techniques.contains(manual.techniqueId().toLowerCase(Locale.ROOT))
                || nodes.contains(manual.skillNodeId().toLowerCase(Locale.ROOT)));
    }

    @Nullable
    private static synchronized String roll(@Nonnull Predicate<Manual> filter) {
        List<Manual> pool = new ArrayList<>();
        float total = 0f;
        for (Manual manual : MANUALS.values()) {
            if (manual.dropWeight() > 0f && filter.test(manual)) {
                pool.add(manual);
                total += manual.dropWeight();
            }
        }
        if (pool.isEmpty()) return null;
        float pick = ThreadLocalRandom.current().nextFloat() * total;
        for (Manual manual : pool) {
            pick -= manual.dropWeight();
            if (pick <= 0f) return manual.itemId();
        }
        return pool.get(pool.size() - 1).itemId();
    }

    @Nonnull
    private static Set<String> lowerCased(@Nonnull Set<String> ids) {
        Set<String> out = new HashSet<>();
        for (String id : ids) {
            if (id != null && !id.isBlank()) out.add(id.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
