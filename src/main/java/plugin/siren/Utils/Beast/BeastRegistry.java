package plugin.siren.Utils.Beast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.BeastSpecies;

/**
 * The spirit-beast species catalogue, keyed by NPC role id (case-insensitive). Loaded once from
 * the Beast config at startup.
 */
public final class BeastRegistry {

    private static final Map<String, BeastSpecies> SPECIES = new LinkedHashMap<>();

    private BeastRegistry() {}

    /** Replaces the catalogue with the configured species; entries without a role id are skipped. */
    public static synchronized void loadFromConfig(@Nullable BeastSpecies[] species) {
        SPECIES.clear();
        if (species == null) return;
        for (BeastSpecies s : species) {
            if (s != null && s.getRoleId() != null && !s.getRoleId().isBlank()) {
                SPECIES.putIfAbsent(key(s.getRoleId()), s);
            }
        }
    }

    /** The species for an NPC role id, or null when it is not a known spirit beast. */
    @Nullable
    public static synchronized BeastSpecies get(@Nonnull String roleId) {
        return SPECIES.get(key(roleId));
    }

    /**
     * Rolls the species an egg hatches into, by {@code EggWeight}, among the species whose
     * {@code MinRealm} the owner has reached. Null when no species can hatch.
     */
    @Nullable
    public static synchronized BeastSpecies rollEgg(int ownerRealm) {
        List<BeastSpecies> eligible = new ArrayList<>();
        float total = 0f;
        for (BeastSpecies s : SPECIES.values()) {
            if (s.getEggWeight() > 0f && s.getMinRealm() <= ownerRealm) {
                eligible.add(s);
                total += s.getEggWeight();
            }
        }
        if (eligible.isEmpty() || total <= 0f) return null;

        float pick = ThreadLocalRandom.current().nextFloat() * total;
        for (BeastSpecies s : eligible) {
            pick -= s.getEggWeight();
            if (pick <= 0f) return s;
        }
        return eligible.get(eligible.size() - 1);
    }

    private static String key(@Nonnull String roleId) {
        return roleId.trim().toLowerCase(Locale.ROOT);
    }
}
