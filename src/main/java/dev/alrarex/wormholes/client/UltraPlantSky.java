package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Paints the Ultra Plant sky: colour bands at fixed elevations on a dome
 * around the camera, drawn without depth testing or culling.
 */
public final class UltraPlantSky {

    /**
     * Dome radius; each vertex lies this far from the pose origin, so an elevation of 90 puts it
     * at (0, 100, 0).
     */
    private static final float RADIUS = 100F;
    /** How much the sky flash drags the sky toward its colour, [0, 1]. */
    private static final float FLASH_MIX = 0.35F;

    /**
     * Band elevations in degrees, from straight down to straight up.
     */
    private static final float[] ELEVATIONS = {-90F, 0F, 10F, 35F, 90F};
    /** Colour at each elevation; null takes the fog colour so the horizon blends into it. */
    private static final float[][] COLOURS = {
            null,
            null,
            rgb(0x22486B),
            rgb(0x173253),
            rgb(0x0E223E),
    };
    /** Where the sky flash pulls the sky toward. */
    private static final float[] FLASH = rgb(0x7090B8);
    private static final int SEGMENTS = 32;

    private UltraPlantSky() {}

    /**
     * Always leaves cull, depth mask and depth test enabled, whatever they were on entry.
     */
    public static void render(ClientLevel level, Matrix4f pose) {
        // Read once per frame; the null bands share this array, so both hemispheres meet the fog
        // exactly at the horizon.
        float[] fog = RenderSystem.getShaderFogColor();
        // All or nothing: any flash time above zero applies the full 0.35 mix, with no ramp.
        float flash = level.getSkyFlashTime() > 0 ? FLASH_MIX : 0F;

        // With no depth test and no depth writes, the dome neither hides nor is hidden by anything
        // drawn after it.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // The quads are seen from inside the dome, so culling is off and winding does not matter.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Five elevations make four rings of 32 quads: 128 quads, 512 vertices. The -90 to 0 ring
        // is fog on both edges, so the lower half is flat fog colour.
        for (int ring = 0; ring < ELEVATIONS.length - 1; ring++) {
            float[] low = colour(ring, fog, flash);
            float[] high = colour(ring + 1, fog, flash);
            // At -90 or 90 the cosine is zero, so one edge of each quad collapses to the pole and
            // the ring becomes a fan of triangles.
            float a0 = ELEVATIONS[ring] * Mth.DEG_TO_RAD;
            float a1 = ELEVATIONS[ring + 1] * Mth.DEG_TO_RAD;
            for (int s = 0; s < SEGMENTS; s++) {
                // 32 segments gives 11.25 degrees each; the last ends at two pi, which lands on
                // the first vertex.
                float b0 = Mth.TWO_PI * s / SEGMENTS;
                float b1 = Mth.TWO_PI * (s + 1) / SEGMENTS;
                // Vertices go around the quad's edge (low b0, low b1, high b1, high b0), as QUADS
                // mode needs.
                vertex(builder, pose, a0, b0, low);
                vertex(builder, pose, a0, b1, low);
                vertex(builder, pose, a1, b1, high);
                vertex(builder, pose, a1, b0, high);
            }
        }

        MeshData mesh = builder.build();
        // build() returns null when no vertex was added; nothing is drawn then.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Fog bands are returned as the fog array itself and never take the flash tint, so the horizon
     * keeps following the fog during a flash.
     */
    private static float[] colour(int ring, float[] fog, float flash) {
        float[] c = COLOURS[ring];
        if (c == null) {
            return fog;
        }
        // fixed bands are pulled toward the flash colour while the sky flashes
        return new float[]{
                Mth.lerp(flash, c[0], FLASH[0]),
                Mth.lerp(flash, c[1], FLASH[1]),
                Mth.lerp(flash, c[2], FLASH[2]),
        };
    }

    private static void vertex(
            BufferBuilder builder,
            Matrix4f pose,
            float elevation,
            float bearing,
            float[] c
    ) {
        // Spherical to Cartesian with y up; the horizontal radius shrinks with the cosine of the
        // elevation.
        float flat = RADIUS * Mth.cos(elevation);
        builder.addVertex(
                        pose,
                        flat * Mth.cos(bearing),
                        RADIUS * Mth.sin(elevation),
                        flat * Mth.sin(bearing)
                )
                .setColor(c[0], c[1], c[2], 1F);
    }

    /**
     * 0xRRGGBB to three channels in [0, 1]; bits above the low 24 are dropped. For example,
     * 0x0000FF gives {0, 0, 1}.
     */
    private static float[] rgb(int hex) {
        return new float[]{
                ((hex >> 16) & 0xFF) / 255F,
                ((hex >> 8) & 0xFF) / 255F,
                (hex & 0xFF) / 255F
        };
    }
}
