package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;

import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The megalopolis sky: a starry universe with a galactic belt across it and five planets.
 * <p>
 * Painted on a sphere centred on the eye, drawn through {@link ShaderPacks#outsideSky}.
 * It culls nothing and writes no depth.
 */
public final class UltraMegalopolisSky {
    /** Distance of the stars and planets from the eye. */
    private static final float RADIUS = 100f;
    /**
     * Free stars scattered over the whole sky. They take the first STARS slots of STAR_QUADS, and
     * the belt stars take the rest.
     */
    private static final int STARS = 1500;
    /** Stars of the galactic belt; they are smaller than the free stars. */
    private static final int BAND_STARS = 1400;
    /** Rings of the background sphere; it has twice as many slices. */
    private static final int SEGMENTS = 16;

    /** The colour of the empty space between the stars. */
    private static final float[] SPACE = {0.020f, 0.024f, 0.058f};
    /** Tilt of the galactic belt against the horizon. */
    private static final float BAND_TILT = 62f; // degrees
    /** Spread of the belt stars off the galactic plane, in radians. */
    private static final float BAND_SPREAD = 0.11f;

    /** Half the side of a planet quad. */
    private static final float PLANET_SIZE = 4.8f;

    /** The background and stars in one mesh; each planet has its own mesh, since each needs its own texture. */
    @Nullable
    private static VertexBuffer space;
    /**
     * One mesh per entry of PLANETS, filled in the same order, so its length must match PLANETS.
     */
    private static final VertexBuffer[] PLANET_MESHES = new VertexBuffer[5];

    /**
     * Bearing and elevation are in degrees. See direction for the axes.
     */
    private static final Planet[] PLANETS = {
            new Planet("planet_crater", 40f, 26f),
            new Planet("planet_jungle", 165f, 30f),
            new Planet("planet_desert", 245f, 47f),
            new Planet("planet_plant", 100f, 58f),
            new Planet("planet_deep_sea", 312f, -12f)
    };

    /**
     * Built once when the class loads, from a fixed seed, so the starfield is the same on every
     * run.
     */
    private static final float[][] STAR_QUADS = stars();

    /**
     * dir is a unit vector from the eye towards the planet's centre.
     */
    private record Planet(ResourceLocation texture, Vector3f dir) {
        Planet(String name, float bearing, float elevation) {
            this(Wormholes.id("textures/environment/" + name + ".png"), direction(bearing, elevation));
        }
    }

    private UltraMegalopolisSky() {
    }

    /** Draws the sky with the given model-view matrix, building the meshes on first use. */
    public static void render(Matrix4f modelView) {
        // The meshes are built once and kept; nothing here rebuilds them.
        if (space == null) build();
        // Copies the global model-view matrix, so mul and scale leave RenderSystem's own matrix
        // unchanged.
        ShaderPacks.outsideSky(() -> draw(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(modelView)
                .scale(ShaderPacks.skyScale())));
    }

    private static void draw(Matrix4f view) {
        // Depth is neither tested nor written, so the sky never hides what is drawn after it.
        // Culling is off because the quads are seen from inside the sphere, whatever their
        // winding.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // The universe between the stars first.
        space.bind();
        space.drawWithShader(view, RenderSystem.getProjectionMatrix(), GameRenderer.getPositionColorShader());

        // Then the planets, blended over it.
        RenderSystem.enableBlend();
        // Standard alpha blending, so the transparent parts of a planet texture show the sky
        // behind.
        RenderSystem.defaultBlendFunc();
        for (int i = 0; i < PLANETS.length; i++) {
            // The texture must be bound to unit 0 before the draw that samples it.
            RenderSystem.setShaderTexture(0, PLANETS[i].texture());
            PLANET_MESHES[i].bind();
            PLANET_MESHES[i].drawWithShader(view, RenderSystem.getProjectionMatrix(),
                    GameRenderer.getPositionTexColorShader());
        }
        VertexBuffer.unbind();

        // Puts back the usual defaults for whatever renders next.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    private static void build() {
        Matrix4f pose = new Matrix4f();
        // The formats must match the shaders used in draw: position-colour for the sky,
        // position-texture-colour for the planets.
        BufferBuilder sky = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Identity pose, so vertices are stored in sky space and the view transform is applied
        // only when drawing.
        fill(sky, pose);
        space = upload(sky);
        for (int i = 0; i < PLANETS.length; i++) {
            BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            planet(quad, pose, PLANETS[i]);
            PLANET_MESHES[i] = upload(quad);
        }
    }

    private static VertexBuffer upload(BufferBuilder builder) {
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        // buildOrThrow throws on an empty builder. Each builder here always receives at least one
        // quad.
        buffer.upload(builder.buildOrThrow());
        VertexBuffer.unbind();
        return buffer;
    }

    private static void fill(VertexConsumer space, Matrix4f pose) {
        // A UV sphere around the eye; the quads at the poles collapse to triangles.
        for (int ring = 0; ring < SEGMENTS; ring++) {
            // Elevations run from -π/2 to π/2 in steps of π/16 (11.25°).
            float a0 = -(float) Math.PI / 2 + ring * (float) Math.PI / SEGMENTS;
            float a1 = -(float) Math.PI / 2 + (ring + 1) * (float) Math.PI / SEGMENTS;
            // 32 slices of 2π/32, also 11.25°, giving 16 × 32 = 512 quads.
            for (int s = 0; s < SEGMENTS * 2; s++) {
                float b0 = s * (2 * (float) Math.PI) / (SEGMENTS * 2);
                float b1 = (s + 1) * (2 * (float) Math.PI) / (SEGMENTS * 2);
                sphere(space, pose, a0, b0);
                sphere(space, pose, a0, b1);
                sphere(space, pose, a1, b1);
                sphere(space, pose, a1, b0);
            }
        }
        // Stars last, over the background.
        for (float[] q : STAR_QUADS)
            for (int v = 0; v < 4; v++)
                space.addVertex(pose, q[v * 3], q[v * 3 + 1], q[v * 3 + 2]).setColor(q[12], q[13], q[14], 1f);
    }

    private static void planet(VertexConsumer quad, Matrix4f pose, Planet planet) {
        Vector3f d = planet.dir();
        // The planet's elevation must stay off ±90°. Otherwise the cross product with the vertical
        // is zero and normalize cannot give an axis.
        Vector3f right = new Vector3f(0, 1, 0).cross(d).normalize().mul(PLANET_SIZE);
        Vector3f up = new Vector3f(d).cross(right).normalize().mul(PLANET_SIZE);
        Vector3f c = new Vector3f(d).mul(RADIUS);
        // Texture v grows downward, so the lower corners take v = 1.
        quad.addVertex(pose, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z).setUv(0, 1)
                .setColor(1f, 1f, 1f, 1f);
        quad.addVertex(pose, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z).setUv(1, 1)
                .setColor(1f, 1f, 1f, 1f);
        quad.addVertex(pose, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z).setUv(1, 0)
                .setColor(1f, 1f, 1f, 1f);
        quad.addVertex(pose, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z).setUv(0, 0)
                .setColor(1f, 1f, 1f, 1f);
    }

    /** A vertex of the background sphere, slightly outside the radius of the stars and planets. */
    private static void sphere(VertexConsumer builder, Matrix4f pose, float elevation, float bearing) {
        // With depth testing off, draw order alone decides what covers what. This radius does not.
        float flat = Mth.cos(elevation) * RADIUS * 1.2f;
        builder.addVertex(pose, flat * Mth.cos(bearing), Mth.sin(elevation) * RADIUS * 1.2f, flat * Mth.sin(bearing))
                .setColor(SPACE[0], SPACE[1], SPACE[2], 1f);
    }

    private static Vector3f direction(float bearing, float elevation) {
        // Degrees to radians. Bearing 0 and elevation 0 give +x, bearing 90 gives +z, and
        // elevation 90 gives +y.
        float b = bearing * ((float) Math.PI / 180f), e = elevation * ((float) Math.PI / 180f);
        return new Vector3f(Mth.cos(e) * Mth.cos(b), Mth.sin(e), Mth.cos(e) * Mth.sin(b));
    }

    /** A fixed starfield: stars scattered over the whole sky plus a belt clustered about the galactic plane. */
    private static float[][] stars() {
        Random random = new Random(0x2A30L);
        float[][] quads = new float[STARS + BAND_STARS][];
        // A normal at elevation 90 − 62 = 28° tilts the galactic plane 62° against the horizon.
        Vector3f bandNormal = direction(20f, 90f - BAND_TILT);
        for (int i = 0; i < quads.length; i++) {
            boolean band = i >= STARS;
            Vector3f d;
            if (!band) {
                d = new Vector3f(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1);
                // Rejection sampling inside the unit ball gives evenly spread directions.
                // Near-zero vectors are also rejected so they are never normalized. i-- retries
                // the same slot.
                if (d.lengthSquared() > 1 || d.lengthSquared() < 0.01f) { i--; continue; }
                d.normalize();
            } else {
                // A point on the galactic plane, with roughly Gaussian spread off it.
                Vector3f a = new Vector3f(0, 1, 0).cross(bandNormal).normalize();
                Vector3f b = new Vector3f(bandNormal).cross(a).normalize();
                // off is added to a unit vector before normalizing. A one-sigma 0.11 moves the
                // star about 6° off the plane.
                float t = random.nextFloat() * (float) (2 * Math.PI), off = (float) random.nextGaussian() * BAND_SPREAD;
                d = new Vector3f(a).mul(Mth.cos(t)).add(new Vector3f(b).mul(Mth.sin(t))).add(new Vector3f(bandNormal).mul(off)).normalize();
            }
            // Half-widths are 0.15–0.25 for free stars and 0.10–0.18 for belt stars.
            float size = band ? 0.10f + random.nextFloat() * 0.08f : 0.15f + random.nextFloat() * 0.10f;
            float bright = band ? 0.30f + random.nextFloat() * 0.35f : 0.55f + random.nextFloat() * 0.45f;
            float r = bright, g = bright, b = bright;
            float tint = random.nextFloat();
            // About 10% of stars are cool, 6% are warm, and the rest stay white.
            if (tint < 0.10f) { r *= 0.78f; g *= 0.88f; }       // cool
            else if (tint < 0.16f) { b *= 0.72f; g *= 0.92f; }  // warm

            Vector3f c = new Vector3f(d).mul(RADIUS);
            // Near the poles a different reference keeps the cross product away from zero.
            Vector3f ref = Math.abs(d.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            Vector3f u = new Vector3f(ref).cross(d).normalize(), v = new Vector3f(d).cross(u).normalize();
            float spin = random.nextFloat() * (float) (2 * Math.PI);
            Vector3f x = new Vector3f(u).mul(Mth.cos(spin)).add(new Vector3f(v).mul(Mth.sin(spin))).mul(size);
            Vector3f y = new Vector3f(v).mul(Mth.cos(spin)).sub(new Vector3f(u).mul(Mth.sin(spin))).mul(size);

            // Layout: four corners of x, y, z (12 floats), in the order fill emits them, followed
            // by r, g, b at 12–14.
            float[] q = new float[15];
            int k = 0;
            for (int[] corner : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                q[k++] = c.x + x.x * corner[0] + y.x * corner[1];
                q[k++] = c.y + x.y * corner[0] + y.y * corner[1];
                q[k++] = c.z + x.z * corner[0] + y.z * corner[1];
            }
            q[12] = r; q[13] = g; q[14] = b;
            quads[i] = q;
        }
        return quads;
    }

}
