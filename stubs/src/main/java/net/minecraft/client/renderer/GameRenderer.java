/** Stand-in for Minecraft's GameRenderer: holds the main camera, light texture and the vanilla core shaders (by name); a level frame sets up the camera and the projection, and draws nothing. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import java.util.HashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;

public class GameRenderer {
    /**
     * These programs are built from empty resource maps rather than loaded from the game's shader
     * files as in Minecraft.
     */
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

    // The level part of a frame: the camera follows the viewing entity, then the projection is set from the field of view.
    public void renderLevel(DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity viewer = minecraft.getCameraEntity();
        if (minecraft.level == null || viewer == null) return;
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        // The stand-in has no front third-person view, so the camera is never mirrored.
        mainCamera.setup(minecraft.level, viewer, minecraft.options.getCameraType() != CameraType.FIRST_PERSON, false, partialTick);
        renderDistance = minecraft.options.getEffectiveRenderDistance() * 16;
        Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partialTick, true));
        PoseStack pose = new PoseStack();
        bobHurt(pose, partialTick);
        bobView(pose, partialTick);
        RenderSystem.setProjectionMatrix(projection.mul(pose.last().pose()), VertexSorting.DISTANCE_TO_ORIGIN);
    }

    // The stand-in has no FOV option, so every view gets the default 70 degrees.
    private double getFov(Camera camera, float partialTick, boolean useFovSetting) { return 70.0; }

    public Matrix4f getProjectionMatrix(double fov) {
        int width = Minecraft.getInstance().getWindow().getWidth(), height = Minecraft.getInstance().getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) width / height, 0.05F, getDepthFar());
    }

    // A hurt viewer's view rolls, fading over the ten ticks of its hurt time.
    private void bobHurt(PoseStack poseStack, float partialTick) {
        // Divides by 10 rather than the entity's hurtDuration, and skips Minecraft's hurtDir turn,
        // death tilt and damage-tilt option.
        if (!(Minecraft.getInstance().getCameraEntity() instanceof LivingEntity living)) return;
        float hurt = living.hurtTime - partialTick;
        if (hurt <= 0) return;
        poseStack.mulPose(Axis.ZP.rotationDegrees(-Mth.sin(hurt / 10.0F * (float) Math.PI) * 14.0F));
    }

    // The stand-in keeps no walked distance, so the view does not bob.
    private void bobView(PoseStack poseStack, float partialTick) {}
}
