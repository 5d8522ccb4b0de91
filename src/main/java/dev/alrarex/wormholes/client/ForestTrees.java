package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.RenderStages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The Ultra Forest's trees, drawn from {@code ultra_forest/trees.json} as cutout quads per
 * texture, lit from the world's light at each face and grouped into ground squares for culling.
 */
public final class ForestTrees {

    private static final net.minecraft.resources.ResourceLocation DATA =
            Wormholes.id("ultra_forest/trees.json");
    /**
     * Four corners of x, y, z, u, v (indices 0-19), then the face normal at 20-22.
     */
    private static final int STRIDE = 23;
    /** Side length, in blocks, of the ground squares the faces are grouped into. */
    private static final int AREA = 48;

    /** {@code -Dhyperspace_wormholes.forest_trees=off} turns these trees off. */
    private static final boolean OFF = "off".equals(System.getProperty("hyperspace_wormholes.forest_trees"));

    /** One texture's faces within one {@link #AREA} square, so frustum and distance culling can cull. */
    private static final class Square {
        final RenderType type;
        final float[] faces;
        /** The last packed light sampled for each face. */
        final int[] light;
        /** The faces' bounds, for culling. */
        final net.minecraft.world.phys.AABB box;
        VertexBuffer buffer;
        /**
         * Starts stale so the first time the square is seen its buffer is built.
         */
        boolean stale = true;
        Square(RenderType type, float[] faces, net.minecraft.world.phys.AABB box) {
            this.type = type; this.faces = faces; light = new int[faces.length / STRIDE]; this.box = box;
        }
        /**
         * Leaves the square stale, so its next draw rebuilds the buffer.
         */
        void close() { if (buffer != null) buffer.close(); buffer = null; stale = true; }
    }

    /**
     * Null after a failed read, which is not retried because loaded is already set.
     */
    private static java.util.List<Square> squares;
    private static boolean loaded;
    /** The relight pass cycles through the squares, one per frame. */
    private static int turn;
    /** Relight every square only when the copy offset or the level changes. */
    private static double litX = Double.NaN, litZ;
    private static net.minecraft.client.multiplayer.ClientLevel litLevel;

    private ForestTrees() {}

    public static void register(IEventBus modBus) {
        // The leaves are cutout, so they are drawn with the opaque geometry, after entities.
        RenderStages.afterEntities(ForestTrees::render);
    }

    private static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (OFF || mc.level == null || mc.level.dimension() != Wormholes.ULTRA_FOREST) return;
        if (!loaded) {
            loaded = true;
            squares = load(mc);
        }
        if (squares == null || squares.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        // The trees are in the home zone's coordinates: shift them by the offset from the home
        // zone's centre to the nearest copy's centre.
        double copyX = 0, copyZ = 0;
        var zone = dev.alrarex.wormholes.ride.UltraZones.of(mc.level);
        if (zone != null) {
            net.minecraft.core.BlockPos home = zone.centre();
            net.minecraft.core.BlockPos near = zone.near(cam.x, cam.z).centre();
            copyX = near.getX() - home.getX();
            copyZ = near.getZ() - home.getZ();
        }

        // A new copy or level relights everything; otherwise one square per frame.
        if (copyX != litX || copyZ != litZ || mc.level != litLevel) {
            litX = copyX; litZ = copyZ; litLevel = mc.level;
            for (Square s : squares) relight(mc, s, copyX, copyZ);
        } else {
            // Round robin: with 200 squares at 60 frames a second, each square is relit about
            // every 3.3 seconds.
            relight(mc, squares.get(turn++ % squares.size()), copyX, copyZ);
        }

        // Camera-relative offset, including the copy's shift.
        float dx = (float) (copyX - cam.x), dy = (float) -cam.y, dz = (float) (copyZ - cam.z);

        // Skip squares beyond the render distance (plus one square) or outside the frustum.
        Frustum frustum = event.getFrustum();
        // Render distance in chunks times 16, plus one square. For example, 12 chunks gives 192 +
        // 48 = 240 blocks.
        double far = mc.options.getEffectiveRenderDistance() * 16.0 + AREA;
        java.util.List<Square> seen = new java.util.ArrayList<>();
        for (Square s : squares) {
            // Boxes are stored in home coordinates; the shift moves them into the world frame used
            // by the camera and the frustum.
            net.minecraft.world.phys.AABB box = s.box.move(copyX, 0, copyZ);
            // Horizontal gap between the camera and the box, 0 when inside it; height is ignored.
            double ox = Math.max(0, Math.max(box.minX - cam.x, cam.x - box.maxX));
            double oz = Math.max(0, Math.max(box.minZ - cam.z, cam.z - box.maxZ));
            if (ox * ox + oz * oz > far * far) continue;
            if (frustum != null && !frustum.isVisible(box)) continue;
            seen.add(s);
        }

        // With a shader pack every visible square is written again each frame and the cached
        // buffers are not used.
        if (ShaderPacks.inUse()) {
            ShaderPacks.inCameraView(event, () -> {
                var buffers = mc.renderBuffers().bufferSource();
                for (Square s : seen) {
                    put(buffers.getBuffer(s.type), s, dx, dy, dz);
                    buffers.endBatch(s.type);
                }
            });
            return;
        }

        // Otherwise our own buffers: only stale squares are re-uploaded, and the draw state
        // switches only when the render type changes.
        org.joml.Matrix4f view = new org.joml.Matrix4f(event.getModelViewMatrix()).translate(dx, dy, dz);
        for (Square s : seen) {
            // Only squares in view are re-uploaded; an unseen stale square waits until it is
            // visible.
            if (!s.stale && s.buffer != null) continue;
            keep(s);
        }
        RenderType current = null;
        // Squares of one texture are consecutive in load order, so the state switches at most once
        // per texture.
        for (Square s : seen) {
            // Null when keep produced no mesh.
            if (s.buffer == null) continue;
            if (s.type != current) {
                if (current != null) current.clearRenderState();
                current = s.type;
                current.setupRenderState();
            }
            s.buffer.bind();
            // The shader bound by the render type's setupRenderState.
            s.buffer.drawWithShader(view, event.getProjectionMatrix(), RenderSystem.getShader());
        }
        if (current != null) current.clearRenderState();
        VertexBuffer.unbind();
    }

    /** Writes one square's quads into any vertex consumer. */
    private static void put(VertexConsumer buffer, Square s, float dx, float dy, float dz) {
        float[] g = s.faces;
        for (int q = 0, k = 0; q < g.length; q += STRIDE, k++) {
            int lit = s.light[k];
            float nx = g[q + 20], ny = g[q + 21], nz = g[q + 22];
            // White colour, no overlay.
            for (int c = 0; c < 4; c++) {
                int at = q + c * 5;
                // -1 is 0xFFFFFFFF, opaque white. The sampled light is baked into the vertices,
                // hence the re-upload when it changes.
                buffer.addVertex(g[at] + dx, g[at + 1] + dy, g[at + 2] + dz, -1,
                        g[at + 3], g[at + 4], net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        lit, nx, ny, nz);
            }
        }
    }

    /** Bakes one square into its static vertex buffer. */
    private static void keep(Square s) {
        // Four vertices per face at the format's vertex size, plus slack. For example, 100 faces
        // need 400 vertices.
        try (com.mojang.blaze3d.vertex.ByteBufferBuilder bytes = new com.mojang.blaze3d.vertex.ByteBufferBuilder(
                s.faces.length / STRIDE * 4 * s.type.format().getVertexSize() + 256)) {
            com.mojang.blaze3d.vertex.BufferBuilder builder = new com.mojang.blaze3d.vertex.BufferBuilder(
                    bytes, s.type.mode(), s.type.format());
            // Baked without offset; the view matrix in render applies it.
            put(builder, s, 0f, 0f, 0f);
            com.mojang.blaze3d.vertex.MeshData mesh = builder.build();
            // With no mesh the square stays stale, so it is tried again the next time it is seen.
            if (mesh == null) return;
            // Created once per square and reused on later uploads.
            if (s.buffer == null) s.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            s.buffer.bind();
            s.buffer.upload(mesh);
            VertexBuffer.unbind();
            s.stale = false;
        }
    }

    /** Samples each face's light from the world and marks the square stale if any changed. */
    private static void relight(Minecraft mc, Square s, double copyX, double copyZ) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        float[] g = s.faces;
        for (int q = 0, k = 0; q < g.length; q += STRIDE, k++) {
            // The block at the face's centre, nudged 0.3 along its normal and shifted by the
            // copy's offset.
            double x = 0, y = 0, z = 0;
            for (int c = 0; c < 4; c++) {
                // The sum of the four corners; dividing by 4 gives the centre.
                x += g[q + c * 5]; y += g[q + c * 5 + 1]; z += g[q + c * 5 + 2];
            }
            // Copies are shifted only horizontally, so y gets no offset.
            pos.set(Math.floor(x / 4 + g[q + 20] * 0.3 + copyX),
                    Math.floor(y / 4 + g[q + 21] * 0.3),
                    Math.floor(z / 4 + g[q + 22] * 0.3 + copyZ));
            int lit = net.minecraft.client.renderer.LevelRenderer.getLightColor(mc.level, pos);
            // Unchanged light leaves the square as is, so no re-upload happens.
            if (lit != s.light[k]) {
                s.light[k] = lit;
                s.stale = true;
            }
        }
    }

    /** Reads the faces and groups each texture's faces into ground squares. */
    private static java.util.List<Square> load(Minecraft mc) {
        try (java.io.Reader reader = mc.getResourceManager().openAsReader(DATA)) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            com.google.gson.JsonArray textures = json.getAsJsonArray("textures");
            // groups[i] holds the faces for textures[i].
            com.google.gson.JsonArray lists = json.getAsJsonArray("groups");
            java.util.List<Square> out = new java.util.ArrayList<>();
            for (int i = 0; i < textures.size(); i++) {
                // No culling, so faces show from both sides.
                net.minecraft.client.renderer.RenderType type =
                        net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                                net.minecraft.resources.ResourceLocation.parse(textures.get(i).getAsString()));
                // Bucket by ground square and keep each square's bounds, to cull it as a whole.
                java.util.Map<Long, java.util.List<float[]>> byArea = new java.util.HashMap<>();
                for (var element : lists.get(i).getAsJsonArray()) {
                    com.google.gson.JsonArray v = element.getAsJsonArray();
                    float[] face = new float[STRIDE];
                    for (int k = 0; k < STRIDE; k++) face[k] = v.get(k).getAsFloat();
                    // Square index of the midpoint of corners 0 and 2; floorDiv sends x = -1 to
                    // square -1 and x = 47 to square 0.
                    int ax = Math.floorDiv((int) Math.floor((face[0] + face[10]) / 2), AREA);
                    int az = Math.floorDiv((int) Math.floor((face[2] + face[12]) / 2), AREA);
                    // ax in the high 32 bits and az in the low 32; the mask keeps a negative az
                    // from flipping the high bits. For example, (1, -1) becomes
                    // 0x00000001FFFFFFFF.
                    byArea.computeIfAbsent((long) ax << 32 ^ (az & 0xffffffffL), k -> new java.util.ArrayList<>())
                            .add(face);
                }
                for (var faces : byArea.values()) {
                    float[] all = new float[faces.size() * STRIDE];
                    // Bounds over every corner of the square's faces, in home coordinates.
                    double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
                    double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
                    for (int f = 0; f < faces.size(); f++) {
                        float[] face = faces.get(f);
                        System.arraycopy(face, 0, all, f * STRIDE, STRIDE);
                        for (int c = 0; c < 4; c++) {
                            x0 = Math.min(x0, face[c * 5]); y0 = Math.min(y0, face[c * 5 + 1]); z0 = Math.min(z0, face[c * 5 + 2]);
                            x1 = Math.max(x1, face[c * 5]); y1 = Math.max(y1, face[c * 5 + 1]); z1 = Math.max(z1, face[c * 5 + 2]);
                        }
                    }
                    out.add(new Square(type, all, new net.minecraft.world.phys.AABB(x0, y0, z0, x1, y1, z1)));
                }
            }
            return out;
        } catch (java.io.IOException | RuntimeException e) {
            Wormholes.LOGGER.warn("Couldn't read the Ultra Forest's trees from {}", DATA, e);
            return null;
        }
    }
}
