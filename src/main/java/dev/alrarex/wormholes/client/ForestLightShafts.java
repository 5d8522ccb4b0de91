/*
 * Draws the Ultra Forest's light only while the client is in that dimension, after translucent
 * geometry, using a shader that the mod-bus listener registers. The first frame that finds the
 * shader ready calls load, which returns the flat triangle array kept in mesh and fills glows and
 * shafts as a side effect. If that read fails, mesh stays null and the effect stays off, because
 * loaded is never cleared. Each frame the data is shifted by the offset to the nearest zone copy
 * and by the camera position. The triangles, the camera-facing glow discs and the two-pass shafts
 * then all go into one BEAMS batch, which is ended at once.
 */
package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.RenderStages;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The Ultra Forest's light: a baked mesh of light triangles, soft camera-facing glow discs and
 * camera-facing light shafts, all drawn as flat vertex colours with the {@code forest_light} shader.
 */
public final class ForestLightShafts {
    /**
     * The single resource that load reads for the triangles, glows and shafts alike.
     */
    private static final ResourceLocation DATA = Wormholes.id("ultra_forest/light_shafts.json");

    /** Overall strength applied to the mesh's vertex colours. */
    private static final float DUST = 108f / 255f;

    /** x, y, z, r, g, b, a per vertex of the baked mesh. */
    private static final int STRIDE = 7;
    // Flat vertex colours need no light, overlay or normal - blended additively, depth-tested,
    // without writing depth.
    private static ShaderInstance shader;
    /**
     * The shader state takes a supplier, so the ShaderInstance assigned later by the registration
     * callback is read when the state is set up, not when this constant is built.
     */
    private static final RenderType BEAMS = RenderType.create("hyperspace_wormholes_forest_light",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));
    /** Segments around each glow disc. */
    private static final int GLOW_SIDES = 20;
    /**
     * STRIDE floats per vertex and three vertices per triangle; null until loaded or after a
     * failed read, which render treats as nothing to draw.
     */
    private static float[] mesh;
    /**
     * Per glow: x, y, z, r, g, b, ring count, then one (radius, alpha) pair per ring; starts empty
     * so the draw loop is harmless without data.
     */
    private static float[][] glows = new float[0][];
    /**
     * Per shaft, 13 floats: from xyz, to xyz, radius, rgb, then three station alphas.
     */
    private static float[][] shafts = new float[0][];

    /** A shaft's cross-section positions and their alpha profile, and its stations along the axis. */
    private static final float[] ACROSS = {-1f, -0.55f, 0f, 0.55f, 1f};
    /**
     * Matched index by index with ACROSS, so a ribbon has alpha 0 at both edges and is full in the
     * middle.
     */
    private static final float[] PROFILE = {0f, 0.6f, 1f, 0.6f, 0f};
    /**
     * Fractions of the way from the shaft's "from" point (0) to its "to" point (1); four stations
     * give three rows of quads.
     */
    private static final float[] ALONG = {0f, 0.08f, 0.75f, 1f};

    /**
     * Set before load runs, so a failed read is not retried every frame.
     */
    private static boolean loaded;

    private ForestLightShafts() {
    }

    public static void register(IEventBus modBus) {
        // Nothing renders until the shader has been registered.
        modBus.addListener((RegisterShadersEvent event) -> {
            try {
                // Built with POSITION_COLOR to match BEAMS; the callback stores the instance in
                // the static field that render and BEAMS read.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        Wormholes.id("forest_light"), DefaultVertexFormat.POSITION_COLOR), shader -> ForestLightShafts.shader = shader);
            } catch (java.io.IOException e) {
                // The listener lambda can't throw the checked exception, so it is rethrown
                // unchecked.
                throw new java.io.UncheckedIOException(e);
            }
        });
        RenderStages.afterTranslucent(ForestLightShafts::render);
    }

    private static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The shader check also keeps load from running before registration, since loaded is only
        // set after this line.
        if (mc.level == null || mc.level.dimension() != Wormholes.ULTRA_FOREST || shader == null) return;
        if (!loaded) {
            loaded = true;
            // load replaces glows and shafts too, before it returns the mesh.
            mesh = load(mc);
        }
        if (mesh == null) return;

        // The data is in the home zone's coordinates: shift it by the offset from the home
        // zone's centre to the nearest copy's centre.
        Vec3 cam = event.getCamera().getPosition();
        // Example: home centre x 0 and nearest copy centre x 2048 give copyX 2048, so every point
        // is drawn 2048 blocks further east; with no zone the data stays where it is.
        double copyX = 0, copyZ = 0;
        var zone = dev.alrarex.wormholes.ride.UltraZones.of(mc.level);
        if (zone != null) {
            net.minecraft.core.BlockPos home = zone.centre();
            net.minecraft.core.BlockPos near = zone.near(cam.x, cam.z).centre();
            copyX = near.getX() - home.getX();
            copyZ = near.getZ() - home.getZ();
        }
        // A point x becomes x + copyX - cam.x; the subtraction is done in doubles before the float
        // cast, so precision holds far from the origin.
        float dx = (float) (copyX - cam.x), dy = (float) -cam.y, dz = (float) (copyZ - cam.z);

        ShaderPacks.inCameraView(event, () -> {
            var buffers = mc.renderBuffers().bufferSource();
            VertexConsumer buffer = buffers.getBuffer(BEAMS);
            // One vertex per pass; TRIANGLES mode groups every three, so the mesh length is always
            // a multiple of 21.
            for (int i = 0; i < mesh.length; i += STRIDE) {
                buffer.addVertex(mesh[i] + dx, mesh[i + 1] + dy, mesh[i + 2] + dz)
                        .setColor(mesh[i + 3], mesh[i + 4], mesh[i + 5], mesh[i + 6]);
            }
            // Glow discs: radial gradients from their rings, facing the camera.
            org.joml.Vector3f left = event.getCamera().getLeftVector(), up = event.getCamera().getUpVector();
            // The disc centre arrives already camera-relative; corner only adds offsets along the
            // camera's left and up vectors.
            for (float[] g : glows) glow(buffer, g, g[0] + dx, g[1] + dy, g[2] + dz, left, up);
            // Shafts: camera-facing ribbons along the axis, drawn at the real radius, then once
            // wider and fainter as a halo.
            for (float[] s : shafts) {
                // With additive blending the halo pass adds to the core: 1.8 times the radius at
                // 0.30 brightness.
                shaft(buffer, s, dx, dy, dz, 1f, 1f);
                shaft(buffer, s, dx, dy, dz, 1.8f, 0.30f);
            }
            // Ending the batch here draws the vertices inside the camera-view callback instead of
            // leaving them in the shared buffer source.
            buffers.endBatch(BEAMS);
        });
    }

    /** A soft disc built from its rings of (radius, alpha) pairs. */
    private static void glow(VertexConsumer buffer, float[] g, float x, float y, float z,
                             org.joml.Vector3f left, org.joml.Vector3f up) {
        // With fewer than two rings there is no band between rings, so nothing is drawn.
        int rings = (int) g[6];
        for (int r = 0; r + 1 < rings; r++) {
            // Each band joins ring r to ring r + 1. Example rings [[0, 1], [2, 0]]: one band from
            // radius 0 at alpha 1 out to radius 2 at alpha 0, so the inner corners meet at the
            // centre.
            float r0 = g[7 + 2 * r], a0 = g[8 + 2 * r], r1 = g[9 + 2 * r], a1 = g[10 + 2 * r];
            for (int s = 0; s < GLOW_SIDES; s++) {
                double t0 = 2 * Math.PI * s / GLOW_SIDES, t1 = 2 * Math.PI * (s + 1) / GLOW_SIDES;
                float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
                float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
                // Two triangles per segment of the band: (inner t0, outer t0, outer t1) and (inner
                // t0, outer t1, inner t1); culling is off, so winding order doesn't matter.
                corner(buffer, g, x, y, z, left, up, r0 * c0, r0 * s0, a0);
                corner(buffer, g, x, y, z, left, up, r1 * c0, r1 * s0, a1);
                corner(buffer, g, x, y, z, left, up, r1 * c1, r1 * s1, a1);
                corner(buffer, g, x, y, z, left, up, r0 * c0, r0 * s0, a0);
                corner(buffer, g, x, y, z, left, up, r1 * c1, r1 * s1, a1);
                corner(buffer, g, x, y, z, left, up, r0 * c1, r0 * s1, a0);
            }
        }
    }

    /**
     * A light shaft as a ribbon along its axis, turned towards the camera at each station of
     * {@link #ALONG}, with the cross-section from {@link #ACROSS}/{@link #PROFILE}.
     */
    private static void shaft(VertexConsumer buffer, float[] s, float dx, float dy, float dz, float widen, float bright) {
        // The endpoints are camera-relative, which puts the camera at the origin.
        float ax = s[0] + dx, ay = s[1] + dy, az = s[2] + dz;
        float bx = s[3] + dx, by = s[4] + dy, bz = s[5] + dz;
        // Each station's side vector is perpendicular to both the axis and the view direction;
        // skip the shaft when seen end-on.
        org.joml.Vector3f axis = new org.joml.Vector3f(bx - ax, by - ay, bz - az);
        org.joml.Vector3f[] sides = new org.joml.Vector3f[ALONG.length];
        for (int r = 0; r < ALONG.length; r++) {
            float t = ALONG[r];
            // With the camera at the origin, the negated station point is the vector to the
            // camera.
            org.joml.Vector3f toCam = new org.joml.Vector3f(
                    -(ax + (bx - ax) * t), -(ay + (by - ay) * t), -(az + (bz - az) * t));
            org.joml.Vector3f side = new org.joml.Vector3f(axis).cross(toCam);
            // A zero cross product at any station skips the whole ribbon for this pass, and the
            // halo pass then skips too.
            if (side.lengthSquared() < 1.0e-8f) return;
            // The side vector's length is radius times widen, so ACROSS values of ±1 reach the
            // full width.
            sides[r] = side.normalize().mul(s[6] * widen);
        }
        // Alpha per station: 0 at the start, then the shaft's three alpha values.
        float[] rowAlpha = {0f, s[10], s[11], s[12]};
        // Three rows by four columns: 12 quads, or 24 triangles, per pass.
        for (int r = 0; r + 1 < ALONG.length; r++) {
            for (int c = 0; c + 1 < ACROSS.length; c++) {
                float[][] q = new float[4][];
                for (int k = 0, i = 0; i < 4; i++) {
                    // i = 0..3 gives (r, c), (r+1, c), (r+1, c+1), (r, c+1), a loop around the
                    // quad.
                    int row = r + (i == 1 || i == 2 ? 1 : 0), col = c + (i >= 2 ? 1 : 0);
                    float t = ALONG[row], u = ACROSS[col];
                    org.joml.Vector3f side = sides[row];
                    // Alpha is the row alpha times the column profile times bright; for example
                    // the middle column at the second station on the halo pass gives s[10] × 1 ×
                    // 0.30.
                    q[k++] = new float[]{ax + (bx - ax) * t + side.x * u,
                            ay + (by - ay) * t + side.y * u,
                            az + (bz - az) * t + side.z * u,
                            rowAlpha[row] * PROFILE[col] * bright};
                }
                // The quad is split into two triangles that share corners 0 and 2.
                for (int i : new int[]{0, 1, 2, 0, 2, 3}) {
                    buffer.addVertex(q[i][0], q[i][1], q[i][2]).setColor(s[7], s[8], s[9], q[i][3]);
                }
            }
        }
    }

    /**
     * across runs along the camera's left vector and high along its up vector, so the disc always
     * faces the camera.
     */
    private static void corner(VertexConsumer buffer, float[] g, float x, float y, float z,
                               org.joml.Vector3f left, org.joml.Vector3f up, float across, float high, float alpha) {
        buffer.addVertex(x + left.x() * across + up.x() * high,
                       y + left.y() * across + up.y() * high,
                       z + left.z() * across + up.z() * high)
                .setColor(g[3], g[4], g[5], alpha);
    }

    private static float[] load(Minecraft mc) {
        try (Reader reader = mc.getResourceManager().openAsReader(DATA)) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            com.google.gson.JsonArray texture = json.getAsJsonArray("texture_colour");
            com.google.gson.JsonArray vertices = json.getAsJsonArray("vertices");
            com.google.gson.JsonArray triangles = json.getAsJsonArray("triangles");
            // triangles is a flat list of vertex indices, three per triangle, and each index
            // becomes one output vertex.
            float[] out = new float[triangles.size() * STRIDE];
            for (int i = 0; i < triangles.size(); i++) {
                // Vertex layout: position at 0 to 2, colour at 5 to 7, alpha at 8; slots 3 and 4
                // are not read.
                com.google.gson.JsonArray vertex = vertices.get(triangles.get(i).getAsInt()).getAsJsonArray();
                int at = i * STRIDE;
                for (int k = 0; k < 3; k++) {
                    out[at + k] = vertex.get(k).getAsFloat();
                    // Example: texture and vertex colour both 255 give 1 × 1 × DUST, about 0.42.
                    out[at + 3 + k] = texture.get(k).getAsFloat() / 255f * vertex.get(5 + k).getAsFloat() / 255f * DUST;
                }
                out[at + 6] = vertex.get(8).getAsFloat() / 255f;
            }
            // "glows" and "shafts" are optional; a missing key yields an empty array.
            com.google.gson.JsonArray glowList = json.has("glows") ? json.getAsJsonArray("glows") : new com.google.gson.JsonArray();
            float[][] read = new float[glowList.size()][];
            for (int i = 0; i < read.length; i++) {
                com.google.gson.JsonObject glow = glowList.get(i).getAsJsonObject();
                com.google.gson.JsonArray at = glow.getAsJsonArray("at"), rgb = glow.getAsJsonArray("rgb"), rings = glow.getAsJsonArray("rings");
                // Seven header floats, then two per ring.
                float[] g = new float[7 + 2 * rings.size()];
                for (int k = 0; k < 3; k++) {
                    g[k] = at.get(k).getAsFloat();
                    g[3 + k] = rgb.get(k).getAsFloat();
                }
                g[6] = rings.size();
                for (int k = 0; k < rings.size(); k++) {
                    g[7 + 2 * k] = rings.get(k).getAsJsonArray().get(0).getAsFloat();
                    g[8 + 2 * k] = rings.get(k).getAsJsonArray().get(1).getAsFloat();
                }
                read[i] = g;
            }
            glows = read;
            com.google.gson.JsonArray shaftList = json.has("shafts") ? json.getAsJsonArray("shafts") : new com.google.gson.JsonArray();
            float[][] lines = new float[shaftList.size()][];
            for (int i = 0; i < lines.length; i++) {
                com.google.gson.JsonObject o = shaftList.get(i).getAsJsonObject();
                float[] f = new float[13];
                for (int k = 0; k < 3; k++) {
                    f[k] = o.getAsJsonArray("from").get(k).getAsFloat();
                    f[3 + k] = o.getAsJsonArray("to").get(k).getAsFloat();
                    f[7 + k] = o.getAsJsonArray("rgb").get(k).getAsFloat();
                    f[10 + k] = o.getAsJsonArray("alpha").get(k).getAsFloat();
                }
                // The radius sits at index 6, between the "to" point and the colour.
                f[6] = o.get("radius").getAsFloat();
                lines[i] = f;
            }
            shafts = lines;
            return out;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so missing keys, bad indices or malformed JSON are
            // logged the same way and leave mesh null.
            Wormholes.LOGGER.warn("Couldn't read the Ultra Forest's light shafts from {}", DATA, e);
            return null;
        }
    }
}
