/** Stand-in for Blaze3D's GlConst: the GL constants the mod names. */
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_READ_FRAMEBUFFER = 36008;
    public static final int GL_DRAW_FRAMEBUFFER = 36009;
}
