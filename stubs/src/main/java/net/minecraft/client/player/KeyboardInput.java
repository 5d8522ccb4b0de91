/** Stand-in for Minecraft's KeyboardInput: movement input read from the option keys. */
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick(boolean slowDown, float slowDownFactor) {
        // Flags are not set from option keys, unlike Minecraft.
        forwardImpulse = up == down ? 0 : up ? 1 : -1;
        leftImpulse = left == right ? 0 : left ? 1 : -1;
        if (slowDown) {
            forwardImpulse *= slowDownFactor;
            leftImpulse *= slowDownFactor;
        }
    }
}
