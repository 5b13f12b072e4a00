package plugin.siren.ECS.Races;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * Race definitions for cultivation players.
 */
public class PlayerRace {
    /**
     * Insertion order is kept, so all() lists races in registration order and fromName() returns
     * the earliest match.
     */
    private static final Map<String, PlayerRace> REGISTRY = new LinkedHashMap<>();

    public static final PlayerRace HUMAN = register("Human", "Human", "server.cultivation.race.human");
    public static final PlayerRace DEMON = register("Demon", "Demon", "server.cultivation.race.demon");
    public static final PlayerRace DEITY = register("Deity", "Deity", "server.cultivation.race.deity");

    private final String id;
    private final String displayName;
    @Nullable
    private final String translationKey;

    private PlayerRace(String id, String displayName, @Nullable String translationKey) {
        this.id = id;
        this.displayName = displayName;
        this.translationKey = translationKey;
    }

    /**
     * Registers a custom race and returns the registered definition.
     */
    public static PlayerRace register(String id, String displayName, @Nullable String translationKey) {
        // A duplicate id returns the existing definition unchanged, and the new display name and
        // translation key are dropped.
        return REGISTRY.computeIfAbsent(id, key -> new PlayerRace(id, displayName, translationKey));
    }

    /**
     * Returns the immutable identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the fallback display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the translation key, if one is configured.
     */
    @Nullable
    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Builds a translated message for UI use.
     */
    @Nonnull
    public Message toMessage() {
        return translationKey != null ? Text.of(translationKey) : Message.raw(displayName);
    }

    /**
     * Returns all registered races in registration order.
     */
    public static Collection<PlayerRace> all() {
        // This is a view backed by the registry, so races registered later show up in it.
        return REGISTRY.values();
    }

    /**
     * Returns the race for the stored id, defaulting to Human for invalid data.
     */
    public static PlayerRace get(@Nullable String id) {
        // Null and unknown ids both fall back to HUMAN, so callers never receive null.
        if (id == null) {
            return HUMAN;
        }
        PlayerRace race = REGISTRY.get(id);
        return race == null ? HUMAN : race;
    }

    /**
     * Resolves a command argument or stored name to a registered race.
     */
    @Nullable
    public static PlayerRace fromName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String normalized = normalize(name);
        for (PlayerRace race : REGISTRY.values()) {
            // Either the id or the display name may match. If two races normalize to the same
            // text, the one registered first wins.
            if (normalize(race.id).equals(normalized) || normalize(race.displayName).equals(normalized)) {
                return race;
            }
        }
        return null;
    }

    private static String normalize(String value) {
        // Only ASCII A-Z and 0-9 survive, e.g. " qi-human " becomes "QIHUMAN". Locale.ROOT keeps
        // case mapping independent of the server locale.
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
