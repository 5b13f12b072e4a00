// Stand-in for the Hytale protocol's interaction chain data: what a chain targets (the hotbar slot of a swap).
package com.hypixel.hytale.protocol;

public class InteractionChainData {

    public int targetSlot;

    public InteractionChainData() {
    }

    @Override
    public String toString() {
        return "{targetSlot=" + targetSlot + "}";
    }
}
