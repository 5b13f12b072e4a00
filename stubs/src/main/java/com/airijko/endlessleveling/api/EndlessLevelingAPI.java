// Stand-in for Endless Leveling's API: its attribute scales and the external bonuses other mods hand it (printed, kept in memory).
package com.airijko.endlessleveling.api;

import com.airijko.endlessleveling.enums.SkillAttributeType;
import com.hypixel.hytale.server.core.console.ConsoleOut;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EndlessLevelingAPI {

    @Nullable
    private static volatile EndlessLevelingAPI instance;

    /** Bonuses by player, then by "attribute/source" (the damage bonus under "damage/source"). */
    private final Map<UUID, Map<String, Double>> bonuses = new ConcurrentHashMap<>();

    private EndlessLevelingAPI() {
    }

    /** The mod's API; throws when Endless Leveling is not installed. */
    @Nonnull
    public static EndlessLevelingAPI get() {
        EndlessLevelingAPI api = instance;
        if (api == null) throw new IllegalStateException("Endless Leveling is not installed");
        return api;
    }

    /** Installs a fresh copy of the mod (server start), or removes it. */
    public static void resetStandIn(boolean installed) {
        instance = installed ? new EndlessLevelingAPI() : null;
    }

    /** Endless Leveling's configured scale of an attribute: HP per LIFE_FORCE point, reduction % per DEFENSE point. */
    public double getSkillAttributeConfigValue(@Nonnull SkillAttributeType type) {
        return switch (type) {
            case LIFE_FORCE -> 5.0;
            case DEFENSE -> 0.5;
        };
    }

    public void setExternalDamageBonus(@Nonnull UUID player, @Nonnull String source, double fraction, long expiresAtMillis) {
        put(player, "damage", source, fraction, expiresAtMillis);
    }

    public void setExternalAttributeBonus(@Nonnull UUID player, @Nonnull String attributeKey, @Nonnull String source,
                                          double value, long expiresAtMillis) {
        put(player, attributeKey, source, value, expiresAtMillis);
    }

    private void put(UUID player, String attribute, String source, double value, long expiresAtMillis) {
        this.bonuses.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(attribute + "/" + source, value);
        PlayerRef online = Universe.get().getPlayer(player);
        String name = online != null ? online.getUsername() : player.toString();
        ConsoleOut.println(String.format("[EndlessLeveling] %s: %s bonus from %s = %s%s", name, attribute, source, value,
                expiresAtMillis >= 0 ? " (until " + expiresAtMillis + ")" : ""));
    }
}
