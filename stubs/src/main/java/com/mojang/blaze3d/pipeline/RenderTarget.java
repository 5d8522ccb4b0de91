/** Stand-in for Blaze3D's RenderTarget: a framebuffer with its size; GL work is not done. */
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int ids;
    public int width, height;
    /**
     * These ids come from a shared counter, not from GL as in Blaze3D.
     */
    public int frameBufferId = ++ids;
    private final int colorTexture = ++ids;

    public RenderTarget(boolean useDepth) {}

    public void resize(int width, int height, boolean clearError) { this.width = width; this.height = height; }

    public void copyDepthFrom(RenderTarget other) {}

    public void bindWrite(boolean setViewport) {}

    public int getColorTextureId() { return colorTexture; }
}
