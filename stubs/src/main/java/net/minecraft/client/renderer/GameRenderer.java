/** Stand-in for Minecraft's GameRenderer: holds the main camera, light texture and the vanilla core shaders (by name). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION = vanilla("position", DefaultVertexFormat.POSITION);
    private static final ShaderInstance POSITION_COLOR = vanilla("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX = vanilla("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = vanilla("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance RENDERTYPE_CLOUDS = vanilla("rendertype_clouds", DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    public float renderDistance = 192;

    private static ShaderInstance vanilla(String name, VertexFormat format) { return new ShaderInstance("minecraft:" + name, format, new HashMap<>()); }

    public static ShaderInstance getPositionShader() { return POSITION; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }

    public static ShaderInstance getRendertypeCloudsShader() { return RENDERTYPE_CLOUDS; }

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    public float getDepthFar() { return renderDistance * 4.0F; }
}
