// Stand-in for the Hytale protocol's animation slot: which layer of a model an animation plays on.
package com.hypixel.hytale.protocol;

public enum AnimationSlot {
    Emote
}
