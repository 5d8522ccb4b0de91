/** Stand-in for Minecraft's Input: the movement input of the local player. */
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    public void tick(boolean slowDown, float slowDownFactor) {}
}
