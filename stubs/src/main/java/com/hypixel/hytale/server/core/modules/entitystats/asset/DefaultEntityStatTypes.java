// Stand-in for the Hytale default entity stat types: the index of each built-in stat.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {

    /** How many built-in stats there are. */
    public static final int COUNT = 1;

    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return 0;
    }
}
