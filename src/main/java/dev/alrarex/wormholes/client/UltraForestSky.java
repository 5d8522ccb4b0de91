package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.platform.GlStateManager;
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
import org.joml.Vector3f;

/**
 * Sky of the Ultra forest: a dome graded from the fog colour at the horizon up to the zenith, a sun
 * with a soft glow, and drifting cloud wisps.
 *
 * <p>The stops at the nadir and the horizon take the current fog colour, so the dome blends into
 * the fog below it.
 */
public final class UltraForestSky {
    private UltraForestSky() {}

    /** Radius of the dome, in blocks. */
    private static final float RADIUS = 100f;

    /**
     * The number of quads around each ring of the dome.
     */
    private static final int SEGMENTS = 48;

    /** Elevations of the colour stops, in degrees, from the nadir up to the zenith. */
    private static final float[] ELEVATIONS = {-90f, 0f, 8f, 28f, 55f, 78f, 90f};

    /** Colour of each stop; {@code null} takes the current fog colour. */
    private static final float[][] COLOURS = {
        null,
        null,
        rgb(0x3E6B5E),
        rgb(0x4F93A8),
        rgb(0x6FB6D8),
        rgb(0x9ACFEA),
        rgb(0xB4DDF0),
    };

    /** The sun stands almost overhead. */
    private static final float SUN_ELEVATION = 84f * Mth.DEG_TO_RAD;

    /**
     * Bearing π makes direction() point along negative X.
     */
    private static final float SUN_BEARING = Mth.PI;
    private static final float[] SUN = rgb(0xFFF9E8);
    private static final float[] GLOW = rgb(0xFFE9B8);
    private static final float[] CLOUD = rgb(0xFFFFFF);
    private static final int CLOUDS = 14;

    public static void render(ClientLevel level, Matrix4f pose, float partialTick) {
        // Read before drawing, so the null stops match the fog of this frame.
        float[] fog = RenderSystem.getShaderFogColor();
        // The sky neither writes nor tests depth, so it never hides the world. Culling is off, so
        // quads show whatever their winding.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // The dome: a ring of quads between each pair of neighbouring colour stops.
        BufferBuilder dome =
                Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // ELEVATIONS and COLOURS must have the same length, which gives six rings. The ring from
        // -90° to 0° is fog at both ends.
        for (int ring = 0; ring < ELEVATIONS.length - 1; ring++) {
            float[] low = COLOURS[ring] == null ? fog : COLOURS[ring];
            float[] high = COLOURS[ring + 1] == null ? fog : COLOURS[ring + 1];
            float a0 = ELEVATIONS[ring] * Mth.DEG_TO_RAD;
            float a1 = ELEVATIONS[ring + 1] * Mth.DEG_TO_RAD;
            for (int s = 0; s < SEGMENTS; s++) {
                float b0 = s * Mth.TWO_PI / SEGMENTS;
                float b1 = (s + 1) * Mth.TWO_PI / SEGMENTS;
                vertex(dome, pose, a0, b0, low, 1f);
                vertex(dome, pose, a0, b1, low, 1f);
                vertex(dome, pose, a1, b1, high, 1f);
                vertex(dome, pose, a1, b0, high, 1f);
            }
        }
        draw(dome);

        // Additive blending for the sun and the clouds.
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds light, with alpha scaling the brightness. The result does not
        // depend on the draw order.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        Vector3f sun = direction(SUN_ELEVATION, SUN_BEARING);
        BufferBuilder light = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Two faint glow discs around the bright core of the sun.
        disc(light, pose, sun, 30 * Mth.DEG_TO_RAD, GLOW, 0.07f, 0f);
        disc(light, pose, sun, 9 * Mth.DEG_TO_RAD, GLOW, 0.16f, 0f);
        disc(light, pose, sun, 3.2f * Mth.DEG_TO_RAD, SUN, 1f, 0.85f);

        // Clouds drifting around the sky with the game time.
        float t = ((level.getGameTime() % 240_000L) + partialTick) / 24_000f;
        for (int i = 0; i < CLOUDS; i++) {
            // Multiples of this constant give each cloud spread-out fractions. Speed is 0.6–1.0,
            // elevation 48–86°, size 5–12°, and alpha 0.16–0.28.
            float seed = i * 0.6180339f;
            float speed = 0.6f + 0.4f * frac(seed * 7.1f);
            float bearing = (seed * Mth.TWO_PI + t * Mth.TWO_PI * speed) % Mth.TWO_PI;
            float elevation = (48f + 38f * frac(seed * 3.7f)) * Mth.DEG_TO_RAD;
            float size = (5f + 7f * frac(seed * 5.3f)) * Mth.DEG_TO_RAD;
            wisp(light, pose, direction(elevation, bearing), size, 0.16f + 0.12f * frac(seed * 9.1f));
        }
        draw(light);

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Draws the built mesh; an empty builder yields no mesh and draws nothing. */
    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * A disc around {@code dir} as a triangle fan: alpha {@code centre} in the middle, {@code edge}
     * at the rim.
     */
    private static void disc(
            BufferBuilder b,
            Matrix4f pose,
            Vector3f dir,
            float radius,
            float[] c,
            float centre,
            float edge) {
        Vector3f[] frame = frame(dir);
        int n = 32;
        for (int s = 0; s < n; s++) {
            float a0 = s * Mth.TWO_PI / n;
            float a1 = (s + 1) * Mth.TWO_PI / n;
            // The mode is TRIANGLES, so every segment repeats the centre vertex.
            put(b, pose, dir, c, centre);
            put(b, pose, offset(dir, frame, radius, a0, 1f), c, edge);
            put(b, pose, offset(dir, frame, radius, a1, 1f), c, edge);
        }
    }

    /** A cloud: a fan stretched three times along one axis, fading out towards the rim. */
    private static void wisp(BufferBuilder b, Matrix4f pose, Vector3f dir, float radius, float alpha) {
        Vector3f[] frame = frame(dir);
        int n = 24;
        for (int s = 0; s < n; s++) {
            float a0 = s * Mth.TWO_PI / n;
            float a1 = (s + 1) * Mth.TWO_PI / n;
            put(b, pose, dir, CLOUD, alpha);
            // The rim alpha is 0 so the wisp fades into the sky.
            put(b, pose, offset(dir, frame, radius, a0, 3f), CLOUD, 0f);
            put(b, pose, offset(dir, frame, radius, a1, 3f), CLOUD, 0f);
        }
    }

    /** Two unit vectors spanning the plane perpendicular to {@code dir}. */
    private static Vector3f[] frame(Vector3f dir) {
        // The cross product with an axis nearly parallel to dir degenerates, so near the poles X
        // is used instead. The sun at 84° has y ≈ 0.9945, so it takes X.
        Vector3f up = Math.abs(dir.y) > 0.99f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f across = new Vector3f(dir).cross(up).normalize();
        Vector3f around = new Vector3f(across).cross(dir).normalize();
        return new Vector3f[] {across, around};
    }

    /** Tangent-plane offset by {@code angle} from {@code dir}, projected back onto the unit sphere. */
    private static Vector3f offset(Vector3f dir, Vector3f[] frame, float radius, float angle, float stretch) {
        // tan turns the angular radius into a tangent-plane distance. After normalizing, an
        // unstretched rim sits exactly that angle from dir.
        float r = (float) Math.tan(radius);
        return new Vector3f(dir)
                .add(new Vector3f(frame[0]).mul(Mth.cos(angle) * r * stretch))
                .add(new Vector3f(frame[1]).mul(Mth.sin(angle) * r))
                .normalize();
    }

    private static Vector3f direction(float elevation, float bearing) {
        float h = Mth.cos(elevation);
        return new Vector3f(h * Mth.cos(bearing), Mth.sin(elevation), h * Mth.sin(bearing));
    }

    private static void put(BufferBuilder b, Matrix4f pose, Vector3f d, float[] c, float alpha) {
        // Unit directions are scaled onto the dome's sphere.
        b.addVertex(pose, d.x * RADIUS, d.y * RADIUS, d.z * RADIUS).setColor(c[0], c[1], c[2], alpha);
    }

    /** A point on the dome at the given elevation and bearing. */
    private static void vertex(BufferBuilder builder, Matrix4f pose, float elevation, float bearing, float[] c, float alpha) {
        float h = Mth.cos(elevation) * RADIUS;
        builder.addVertex(pose, h * Mth.cos(bearing), Mth.sin(elevation) * RADIUS, h * Mth.sin(bearing))
                .setColor(c[0], c[1], c[2], alpha);
    }

    private static float frac(float v) {
        return v - Mth.floor(v);
    }

    private static float[] rgb(int hex) {
        // Unpacks 0xRRGGBB into channels from 0 to 1.
        return new float[] {((hex >> 16) & 0xFF) / 255f, ((hex >> 8) & 0xFF) / 255f, (hex & 0xFF) / 255f};
    }
}
