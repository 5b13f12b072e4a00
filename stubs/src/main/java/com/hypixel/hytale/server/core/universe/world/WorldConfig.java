// Stand-in for the Hytale world config: the world's seed (kept in its config.json) and whether PvP is on.
package com.hypixel.hytale.server.core.universe.world;

public class WorldConfig {

    private final long seed;
    private final boolean pvpEnabled;

    public WorldConfig(long seed, boolean pvpEnabled) {
        this.seed = seed;
        this.pvpEnabled = pvpEnabled;
    }

    public long getSeed() {
        return this.seed;
    }

    public boolean isPvpEnabled() {
        return this.pvpEnabled;
    }
}
