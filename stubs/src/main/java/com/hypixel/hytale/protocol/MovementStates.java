// Stand-in for the Hytale protocol's movement states: the flags a client reports while moving.
package com.hypixel.hytale.protocol;

public class MovementStates {

    public boolean idle;
    public boolean walking;
    public boolean running;
    public boolean sprinting;
    public boolean crouching;

    public MovementStates() {
    }

    @Override
    public String toString() {
        return "MovementStates{idle=" + idle + ", walking=" + walking + ", running=" + running
                + ", sprinting=" + sprinting + ", crouching=" + crouching + "}";
    }
}
