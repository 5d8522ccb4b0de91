/*
 * Gives the Hyperspace dimension an End-style effects object whose sky hook draws a textured
 * sphere around the camera in place of the usual sky. The sphere is built each frame from COLUMNS
 * by ROWS quads whose corners come from vertex, and it turns about the vertical axis by angle of
 * the game time plus the partial tick. render pushes the model-view stack and changes depth, cull
 * and shader state, draws, then puts depth writes, culling and the matrix back for later
 * rendering.
 */
package dev.alrarex.hyperspace;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class HyperspaceSky {
    public static final ResourceLocation TEXTURE = Hyperspace.id("textures/environment/hyperspace_sky.png");

    // the sky sphere's grid and size
    private static final int COLUMNS = 48;
    private static final int ROWS = 24;
    private static final float RADIUS = 100f;

    // the sky's turn, in radians, after the given ticks
    public static float angle(float ticks) {
        // The sky turns 0.004 degrees per tick, converted to radians, so a 24000-tick day turns it
        // 96 degrees.
        return (float) Math.toRadians(ticks * 0.004f);
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterDimensionSpecialEffectsEvent event) -> event.register(Hyperspace.HYPERSPACE.location(), new DimensionSpecialEffects.EndEffects() {
            @Override
            public boolean renderSky(ClientLevel level, int ticks, float delta, Matrix4f pose,
                                     Camera camera, Matrix4f projection, boolean isFoggy, Runnable setupFog) {
                setupFog.run();
                HyperspaceSky.render(level, delta, pose);
                // Returning true tells the game the sky has been drawn, so its own sky rendering
                // is skipped.
                return true;
            }
        }));
    }

    private static void render(ClientLevel level, float delta, Matrix4f pose) {
        // Adding the partial tick keeps the turn smooth between ticks.
        float t = level.getGameTime() + delta;
        // the whole sky sphere turns slowly with game time
        Matrix4f spun = new Matrix4f(pose).rotateY(angle(t));
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(spun);
        RenderSystem.applyModelViewMatrix();
        // With depth writes off, the sphere, only 100 blocks out, never hides terrain or entities
        // drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull(); // from inside the shell
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, TEXTURE);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        for (int c = 0; c < COLUMNS; c++) {
            float u0 = c / (float) COLUMNS, u1 = (c + 1) / (float) COLUMNS;
            for (int r = 0; r < ROWS; r++) {
                float v0 = r / (float) ROWS, v1 = (r + 1) / (float) ROWS;
                vertex(buffer, u0, v0);
                vertex(buffer, u0, v1);
                vertex(buffer, u1, v1);
                vertex(buffer, u1, v0);
            }
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        // Popping and then applying again leaves the shared model-view matrix as it was before the
        // sky.
        mv.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void vertex(BufferBuilder buffer, float u, float v) {
        // u wraps once around the vertical axis and v runs from the top pole at 0 to the bottom
        // pole at 1; for example u 0.25 and v 0.5 give theta 0 and phi a quarter turn, placing the
        // point at (0, 0, 100).
        double phi = u * Math.PI * 2, theta = Math.PI / 2 - v * Math.PI;
        float x = RADIUS * (float) (Math.cos(theta) * Math.cos(phi));
        float y = RADIUS * (float) Math.sin(theta);
        float z = RADIUS * (float) (Math.cos(theta) * Math.sin(phi));
        buffer.addVertex(x, y, z).setUv(u, v);
    }
}
