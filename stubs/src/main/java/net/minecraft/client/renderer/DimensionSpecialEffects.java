/** Stand-in for Minecraft's DimensionSpecialEffects: a dimension's sky settings and NeoForge's custom sky/cloud/weather hooks (false = vanilla draws). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final SkyType skyType;

    /**
     * hasGround, forceBrightLightmap and constantAmbientLight are dropped here; Minecraft keeps
     * them for its getters.
     */
    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.skyType = skyType;
    }

    public float getCloudHeight() { return cloudLevel; }

    public SkyType skyType() { return skyType; }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public float[] getSunriseColor(float timeOfDay, float partialTicks) { return null; }

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) { return false; }

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) { return false; }

    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) { return false; }

    public enum SkyType { NONE, NORMAL, END }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() { super(192.0F, true, SkyType.NORMAL, false, false); }

        /**
         * A plain scale here; Minecraft's overworld keeps a floor, 0.94 times brightness plus 0.06
         * (blue 0.91 plus 0.09).
         */
        @Override public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) { return fogColor.scale(brightness); }

        @Override public boolean isFoggyAt(int x, int y) { return false; }
    }

    public static class EndEffects extends DimensionSpecialEffects {
        public EndEffects() { super(Float.NaN, false, SkyType.END, true, false); }

        /**
         * Unchanged here; Minecraft's End scales the fog colour by 0.15.
         */
        @Override public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) { return fogColor; }

        @Override public boolean isFoggyAt(int x, int y) { return false; }
    }
}
