// Stand-in for the Hytale protocol's interaction types (the hotbar slot-swap chains).
package com.hypixel.hytale.protocol;

public enum InteractionType {
    SwapFrom,
    SwapTo
}
