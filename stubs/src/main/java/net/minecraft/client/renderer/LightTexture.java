/** Stand-in for Minecraft's LightTexture: the light map; keeps whether its layer is on. */
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public boolean on;

    public void turnOnLightLayer() { on = true; }

    public void turnOffLightLayer() { on = false; }
}
