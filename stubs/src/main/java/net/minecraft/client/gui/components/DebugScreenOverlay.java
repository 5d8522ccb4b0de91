/** Stand-in for Minecraft's DebugScreenOverlay: whether the F3 screen is shown. */
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean shown;

    public boolean showDebugScreen() { return shown; }
}
