// Stand-in for the Hytale protocol's cancel-chain packet (server to client): drops a chain the client predicted.
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.Packet;

public class CancelInteractionChain implements Packet {

    private final int chainId;
    private final int forkedId;

    public CancelInteractionChain(int chainId, int forkedId) {
        this.chainId = chainId;
        this.forkedId = forkedId;
    }

    @Override
    public String toString() {
        return "CancelInteractionChain{chainId=" + chainId + ", forkedId=" + forkedId + "}";
    }
}
