/** Stand-in for Minecraft's FogRenderer: sets the fog distances for the view; applying the level fog colour does nothing. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;

public class FogRenderer {
    public static void levelFogColor() {}

    // Under water the fog is close; thick-fog levels fog from near the eye; otherwise it fades in over the last tenth of the view distance.
    public static void setupFog(Camera camera, FogMode fogMode, float viewDistance, boolean foggy, float partialTicks) {
        // fogMode and partialTicks are ignored, and lava, powder snow and blindness fog are not
        // set as in Minecraft.
        float start, end;
        if (camera.getFluidInCamera() == FogType.WATER) {
            start = -8.0F;
            end = 96.0F;
        } else if (foggy) {
            start = viewDistance * 0.05F;
            end = Math.min(viewDistance, 192.0F) * 0.5F;
        } else {
            start = viewDistance - Mth.clamp(viewDistance / 10.0F, 4.0F, 64.0F);
            end = viewDistance;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }

    public enum FogMode { FOG_TERRAIN }
}
