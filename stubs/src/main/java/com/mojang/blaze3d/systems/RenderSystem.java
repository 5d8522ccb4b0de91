/** Stand-in for Blaze3D's RenderSystem: keeps the render state the mod sets and reads back (shader, colour, matrices, fog); draws nothing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final float[] fogColor = {0, 0, 0, 0};
    private static float fogStart, fogEnd = 1;
    private static ShaderInstance shader;
    private static final Object[] textures = new Object[12];
    private static final Matrix4fStack modelView = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f();
    public static boolean blend, depthTest, cull = true, depthMask = true;
    public static int depthFunc = 515;

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static ShaderInstance getShader() { return shader; }

    /**
     * The location is stored as given, where Blaze3D resolves it to a texture id through the
     * TextureManager.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) { textures[unit] = texture; }

    public static void setShaderTexture(int unit, int id) { textures[unit] = id; }

    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }

    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float[] getShaderFogColor() { return fogColor; }

    public static Matrix4fStack getModelViewStack() { return modelView; }

    /**
     * This returns the live stack, so pushes and pops show at once, while Blaze3D returns the
     * matrix that applyModelViewMatrix last copied from the stack.
     */
    public static Matrix4f getModelViewMatrix() { return modelView; }

    public static void applyModelViewMatrix() {}

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = new Matrix4f(matrix); }

    public static void backupProjectionMatrix() { savedProjection = projection; }

    public static void restoreProjectionMatrix() { projection = savedProjection; }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    /**
     * The blend-function calls here record nothing, so no blend factors can be read back, unlike
     * Blaze3D, which sets GL state.
     */
    public static void defaultBlendFunc() {}

    public static void blendEquation(int mode) {}

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst, GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void depthFunc(int func) { depthFunc = func; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}

    public static void clear(int mask, boolean checkError) {}

    public static void texParameter(int target, int name, int value) {}
}
