/** Stand-in for Blaze3D's NativeImage: an in-memory ABGR pixel array. */
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) { this.width = width; this.pixels = new int[width * height]; }

    /**
     * An out-of-range x wraps into another row here, where Blaze3D throws.
     */
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }

    @Override public void close() {}
}
