/** Stand-in for Minecraft's DynamicTexture: a texture backed by an in-memory NativeImage. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    public int uploads;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean clear) { this(new NativeImage(width, height, clear)); }

    public NativeImage getPixels() { return pixels; }

    /**
     * Upload only counts calls, unlike Minecraft, which copies the pixels to the GPU.
     */
    public void upload() { uploads++; }

    @Override public void close() { pixels.close(); }
}
