// Stand-in for the Hytale effect overlap behaviour: what adding an effect that is already active does.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

public enum OverlapBehavior {
    /** Adds the new duration to the time left. */
    EXTEND
}
