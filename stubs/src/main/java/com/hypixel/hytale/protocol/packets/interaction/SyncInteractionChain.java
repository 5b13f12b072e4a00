// Stand-in for the Hytale protocol's interaction chain: one chain a client runs (e.g. a hotbar slot swap).
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;

public class SyncInteractionChain {

    public InteractionType interactionType;
    public InteractionChainData data;
    public int chainId;
    public int forkedId;
    public int activeHotbarSlot;

    public SyncInteractionChain() {
    }

    @Override
    public String toString() {
        return "SyncInteractionChain{type=" + interactionType + ", data=" + data + ", chainId=" + chainId
                + ", forkedId=" + forkedId + ", activeHotbarSlot=" + activeHotbarSlot + "}";
    }
}
