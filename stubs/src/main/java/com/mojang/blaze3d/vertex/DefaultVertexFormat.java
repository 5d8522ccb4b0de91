/** Stand-in for Blaze3D's DefaultVertexFormat: the vanilla vertex layouts by name. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Each format keeps only a name and a byte size, without Blaze3D's element list.
     */
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("position_tex_color_normal", 28);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("position_color_lightmap", 20);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);
    public static final VertexFormat BLOCK = new VertexFormat("block", 32);
}
