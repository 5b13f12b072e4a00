// Stand-in for the Hytale server's name matching modes (looking a player up by name).
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE
}
