/** Stand-in for Minecraft's FogRenderer: fog set-up; applying the level fog colour does nothing. */
package net.minecraft.client.renderer;

public class FogRenderer {
    public static void levelFogColor() {}

    public enum FogMode { FOG_TERRAIN }
}
