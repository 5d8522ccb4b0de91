/** Stand-in for Blaze3D's GlStateManager: raw GL calls are not made; blend factors keep their GL values. */
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {}

    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int mask, int filter) {}

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA
    }
}
