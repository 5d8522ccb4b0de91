package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.UltraZones;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Cloud decks for the Ultra-space skies: several stacked layers built from vanilla's cloud texture, drawn over
 * a solid floor, one deck per matching level ({@link #CLIFF} or {@link #PLANT}). Decks that flash take on
 * the flash colour while the sky flashes.
 */
public final class SkyClouds {
    /** Fog distances for the sky decks. */
    public static final float FOG_START = 80.0F;
    public static final float FOG_END = 260.0F;

    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/environment/clouds.png");
    /**
     * Blocks per texture texel horizontally. Meshes are built in cell units and scaled by this in
     * x and z only, so y stays in blocks.
     */
    private static final float CELL = 12.0F;
    /** Height of one cloud layer. */
    private static final float THICK = 1.5F;
    /** One texel in UV space; faces are inset by {@link #EDGE} so they don't overlap their neighbours. */
    private static final float TEXEL = 1 / 256F;
    private static final float EDGE = 1 / 1024F;
    /** Where each layer samples the texture, in blocks, so the layers' billows don't line up. */
    private static final double[][] SHIFTS = {{0.3, 0.3}, {1003.3, 497.3}, {351.3, 1879.3}, {2291.3, 1163.3},
        {1571.3, 2531.3}};
    /** A texture spot that is fully covered: one sample colours the whole solid floor. */
    private static final float SOLID_U = 0.23242188F;
    private static final float SOLID_V = 0.34179688F;
    /** The solid floor spans this many cells either side of the viewer. */
    private static final int SOLID_REACH = 32;

    /** How far a cloud moves towards {@link #FLASH} while the sky flashes. */
    private static final float FLASH_MIX = 0.45F;
    private static final float[] FLASH = rgb(0x8FB0D8);

    /**
     * Drift along x in blocks per game tick. At 20 ticks a second this is one block a second.
     */
    private static final float DRIFT = 0.05F;
    /** The storm colour used by {@link #PLANT}, divided by the under-face shade. */
    private static final float[] STORM = shade(rgb(0x152037), 0.7F);

    /** One cloud deck: which levels it shows in, one height per layer, the solid floor's top, and its
     *  settings; {@code null} {@code layerColour} follows vanilla's cloud colour and {@code null}
     *  {@code solidColour} the layer colour. */
    private static final class Deck {
        final Predicate<Level> in;
        final float[] bases;
        final float solidTop;
        final float alpha;
        final float drift;
        final float[] layerColour;
        final float[] solidColour;
        final boolean flashes;
        final Layer[] layers;
        /**
         * Created on first draw and rebuilt only when the colour moves. solidDrawn is the colour
         * it was last built with.
         */
        VertexBuffer solid;
        Vec3 solidDrawn = Vec3.ZERO;

        Deck(Predicate<Level> in, float[] bases, float solidTop, float[] layerColour, float[] solidColour,
                float alpha, boolean flashes, float drift) {
            this.in = in;
            this.bases = bases;
            this.solidTop = solidTop;
            this.layerColour = layerColour;
            this.solidColour = solidColour;
            this.alpha = alpha;
            this.flashes = flashes;
            this.drift = drift;
            // Filled lazily by update, one layer per height in bases, so bases and layers share
            // indices.
            this.layers = new Layer[bases.length];
        }
    }

    /**
     * Heights step down by THICK from 59.2, so the five layers touch. The floor's top sits at the
     * lowest base, 53.2, and its underside at 51.7. Null colours follow vanilla's cloud colour.
     */
    private static final Deck CLIFF = new Deck(UltraZones::isSky,
            new float[]{59.2F, 57.7F, 56.2F, 54.7F, 53.2F}, 53.2F, null, null, 0.75F, false, 0F);

    /** The plant dimension's deck, in the storm colour, drifting and flashing. */
    private static final Deck PLANT = new Deck(level -> level.dimension() == Wormholes.ULTRA_PLANT,
            new float[]{168.2F, 169.7F, 171.2F, 172.7F, 174.2F}, 177.2F, STORM, STORM, 0.8F, true, DRIFT);

    /**
     * deckFor takes the first deck whose test passes, so this order decides which deck shows if
     * both match.
     */
    private static final List<Deck> DECKS = List.of(CLIFF, PLANT);

    /**
     * One layer's cached mesh, the camera cell and colour it was built for, and the camera's
     * fractional offset within that cell.
     */
    private static final class Layer {
        VertexBuffer mesh;
        int cellX = Integer.MIN_VALUE;
        int cellY;
        int cellZ;
        Vec3 colour = Vec3.ZERO;
        float fx;
        float fy;
        float fz;
    }

    private SkyClouds() {
    }

    /**
     * Does nothing without a level or a matching deck. Afterwards blending and culling are
     * restored, the depth test is on and depth writes are enabled.
     */
    public static void render(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        var deck = deckFor(mc.level);
        if (deck == null) {
            return;
        }
        var cam = event.getCamera().getPosition();
        // The flash is all or nothing: no mix, or FLASH_MIX for as long as the sky flash timer
        // runs.
        float flash = deck.flashes && mc.level.getSkyFlashTime() > 0 ? FLASH_MIX : 0;
        var colour = colour(deck.layerColour, mc.level, event, flash);
        // Drift is in blocks, with the partial tick added for smooth motion. At game time 1000 and
        // DRIFT 0.05 the pattern has moved 50 blocks. A deck with drift 0 stays still.
        double drift = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * deck.drift;
        var solidColour = deck.solidColour == null ? colour : colour(deck.solidColour, mc.level, event, flash);
        // Boxed so the comparator sort can be used. After sorting, order holds layer indices.
        Integer[] order = new Integer[deck.bases.length];
        for (int n = 0; n < order.length; n++) {
            order[n] = n;
        }
        // Farthest layer (by height from the camera) first.
        Arrays.sort(order, Comparator.comparingDouble(n -> -Math.abs((deck.bases[n] + THICK / 2) - cam.y)));
        FogRenderer.levelFogColor();
        RenderSystem.setShader(GameRenderer::getRendertypeCloudsShader);
        RenderSystem.setShaderTexture(0, TEXTURE);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling is off so faces show from both sides as the camera passes above or below a
        // layer.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        var shader = RenderSystem.getShader();

        // The solid floor first, then the layers.
        drawSolid(deck, cam, solidColour, shader);
        for (int n : order) {
            var layer = update(deck, n, cam, drift, colour);
            // The mesh is centred on the camera's cell, and shifting by the fraction within the
            // cell moves it smoothly between rebuilds. In y the mesh already holds cellY * THICK,
            // and fy adds the rest of base minus camera height.
            var model = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .scale(CELL, 1, CELL)
                    .translate(-layer.fx, layer.fy, -layer.fz);
            layer.mesh.bind();
            // Depth-only pass first, so only each layer's nearest faces get coloured.
            RenderSystem.colorMask(false, false, false, false);
            layer.mesh.drawWithShader(model, RenderSystem.getProjectionMatrix(), shader);
            RenderSystem.colorMask(true, true, true, true);
            layer.mesh.drawWithShader(model, RenderSystem.getProjectionMatrix(), shader);
        }
        VertexBuffer.unbind();
        // The colour mask was already restored inside the loop.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    @Nullable
    private static Deck deckFor(Level level) {
        for (var deck : DECKS) {
            if (deck.in.test(level)) {
                return deck;
            }
        }
        return null;
    }

    /** A fixed deck colour, or vanilla's cloud colour, mixed towards the flash colour. */
    private static Vec3 colour(float[] fixed, ClientLevel level, RenderLevelStageEvent event, float flash) {
        var c = fixed == null ? level.getCloudColor(event.getPartialTick().getGameTimeDeltaPartialTick(false))
                : new Vec3(fixed[0], fixed[1], fixed[2]);
        // A flash of 0 keeps the colour. FLASH_MIX moves each channel 45% of the way, so 1.0 mixed
        // towards 0.2 becomes 0.64.
        return new Vec3(Mth.lerp(flash, c.x, FLASH[0]), Mth.lerp(flash, c.y, FLASH[1]), Mth.lerp(flash, c.z, FLASH[2]));
    }

    /**
     * The deck's solid floor: one quad per cell out to {@link #SOLID_REACH} on top, and a dimmer one
     * {@link #THICK} below. Rebuilt only when the colour changes.
     */
    private static void drawSolid(Deck deck, Vec3 cam, Vec3 colour, ShaderInstance shader) {
        // The squared-distance threshold of 0.0002 (about 0.014 in one channel) keeps small colour
        // changes from rebuilding every frame.
        if (deck.solid == null || deck.solidDrawn.distanceToSqr(colour) > 0.0002) {
            if (deck.solid == null) {
                deck.solid = new VertexBuffer(VertexBuffer.Usage.STATIC);
            }
            float r = (float) colour.x;
            float g = (float) colour.y;
            float b = (float) colour.z;
            var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
            // This covers 64 by 64 cells, with i from -32 to 31, so 768 blocks across. The model
            // moves only in y, so the floor stays centred on the camera horizontally.
            for (int i = -SOLID_REACH; i < SOLID_REACH; i++) {
                for (int j = -SOLID_REACH; j < SOLID_REACH; j++) {
                    tile(builder, i, 0, j, r, g, b, 1);
                    // The underside, shaded darker.
                    tile(builder, i, -THICK, j, r * 0.7F, g * 0.7F, b * 0.7F, -1);
                }
            }
            deck.solid.bind();
            deck.solid.upload(builder.buildOrThrow());
            deck.solidDrawn = colour;
        }
        var model = new Matrix4f(RenderSystem.getModelViewMatrix())
                .scale(CELL, 1, CELL)
                .translate(0, (float) (deck.solidTop - cam.y), 0);
        deck.solid.bind();
        deck.solid.drawWithShader(model, RenderSystem.getProjectionMatrix(), shader);
    }

    /**
     * One cell-sized quad. Every vertex uses the same covered texel, so the floor is a flat
     * colour. ny is +1 for the top and -1 for the underside.
     */
    private static void tile(BufferBuilder builder, float i, float y, float j, float r, float g, float b, float ny) {
        builder.addVertex(i, y, j + 1).setUv(SOLID_U, SOLID_V).setColor(r, g, b, 1).setNormal(0, ny, 0);
        builder.addVertex(i + 1, y, j + 1).setUv(SOLID_U, SOLID_V).setColor(r, g, b, 1).setNormal(0, ny, 0);
        builder.addVertex(i + 1, y, j).setUv(SOLID_U, SOLID_V).setColor(r, g, b, 1).setNormal(0, ny, 0);
        builder.addVertex(i, y, j).setUv(SOLID_U, SOLID_V).setColor(r, g, b, 1).setNormal(0, ny, 0);
    }

    /**
     * Brings the layer's offsets and mesh up to date and returns it. The mesh is rebuilt when the camera
     * moves into another cell or the colour changes.
     */
    private static Layer update(Deck deck, int n, Vec3 cam, double drift, Vec3 colour) {
        var layer = deck.layers[n] == null ? deck.layers[n] = new Layer() : deck.layers[n];
        // SHIFTS are added in blocks before dividing by CELL. Drift moves only x.
        double cloudX = (cam.x + drift + SHIFTS[n][0]) / CELL;
        double cloudZ = (cam.z + SHIFTS[n][1]) / CELL;
        // Kept in blocks, not cells, since y is never scaled.
        double cloudY = deck.bases[n] - cam.y;
        // Wrap both horizontal axes so the texture lookup stays precise far from the origin.
        cloudX -= Mth.floor(cloudX / 2048) * 2048;
        // 2048 cells is eight widths of the 256-texel texture, so the wrap changes no texel. For
        // example, 2050.5 becomes 2.5.
        cloudZ -= Mth.floor(cloudZ / 2048) * 2048;
        int cellX = Mth.floor(cloudX);
        // cellY counts whole THICK steps, so fy stays in [0, THICK), while fx and fz stay in [0,
        // 1).
        int cellY = Mth.floor(cloudY / THICK);
        int cellZ = Mth.floor(cloudZ);
        layer.fx = (float) (cloudX - cellX);
        layer.fy = (float) (cloudY - cellY * THICK);
        layer.fz = (float) (cloudZ - cellZ);
        // Rebuilt only for a new cell or a new colour. Otherwise only the offsets change.
        if (layer.mesh == null || cellX != layer.cellX || cellY != layer.cellY || cellZ != layer.cellZ
                || layer.colour.distanceToSqr(colour) > 0.0002) {
            if (layer.mesh == null) {
                layer.mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
            }
            layer.mesh.bind();
            // u0 and v0 shift the texture to the camera's cell. The mesh gets its height in whole
            // THICK steps.
            layer.mesh.upload(build(cellX * TEXEL, cellY * THICK, cellZ * TEXEL, colour, deck.alpha));
            VertexBuffer.unbind();
            layer.cellX = cellX;
            layer.cellY = cellY;
            layer.cellZ = cellZ;
            layer.colour = colour;
        }
        return layer;
    }

    /**
     * One layer's mesh: an 8x8 grid of 8-cell patches around the viewer, each with its bottom and top faces
     * when the layer is near enough in height, and its side faces, shaded like vanilla's clouds.
     */
    private static MeshData build(float u0, float y, float v0, Vec3 colour, float alpha) {
        float r = (float) colour.x;
        float g = (float) colour.y;
        float b = (float) colour.z;
        var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
        // i and j from -3 to 4 give patches spanning -24 to 40 cells, 64 cells (768 blocks) each
        // way.
        for (int i = -3; i <= 4; i++) {
            for (int j = -3; j <= 4; j++) {
                float x = i * 8;
                float z = j * 8;
                // Bottom faces are built only while the layer's base is less than 5 blocks below
                // the camera, and top faces only while it is at most 5 above. Layers near the
                // camera get both.
                if (y > -5) {
                    leaf(builder, u0, v0, r * 0.7F, g * 0.7F, b * 0.7F, alpha, 0, -1, 0,
                            x, y, z + 8, x + 8, y, z + 8, x + 8, y, z, x, y, z, 0, 0);
                }
                if (y <= 5) {
                    // Inset by EDGE so the top doesn't sit exactly on the next layer's bottom,
                    // which starts THICK higher.
                    float top = y + THICK - EDGE;
                    leaf(builder, u0, v0, r, g, b, alpha, 0, 1, 0,
                            x, top, z + 8, x + 8, top, z + 8, x + 8, top, z, x, top, z, 0, 0);
                }
                // Side faces, one per cell column; each samples the texture at its column's centre.
                for (int s = 0; s < 8; s++) {
                    // -x faces are built only for patches from i = 0 on, and +x faces only up to i
                    // = 1. The z faces follow the same rule with j.
                    if (i > -1) {
                        float face = x + s;
                        leaf(builder, u0, v0, r * 0.9F, g * 0.9F, b * 0.9F, alpha, -1, 0, 0,
                                face, y, z + 8, face, y + THICK, z + 8, face, y + THICK, z, face, y, z,
                                s + 0.5F - (face - x), 0);
                    }
                    if (i <= 1) {
                        // du makes both faces of column s sample its centre. With x = 0 and s = 3,
                        // the -x face at 3 and the +x face at 4 - EDGE both sample 3.5.
                        float face = x + s + 1 - EDGE;
                        leaf(builder, u0, v0, r * 0.9F, g * 0.9F, b * 0.9F, alpha, 1, 0, 0,
                                face, y, z + 8, face, y + THICK, z + 8, face, y + THICK, z, face, y, z,
                                s + 0.5F - (face - x), 0);
                    }
                    if (j > -1) {
                        float face = z + s;
                        leaf(builder, u0, v0, r * 0.8F, g * 0.8F, b * 0.8F, alpha, 0, 0, -1,
                                x, y + THICK, face, x + 8, y + THICK, face, x + 8, y, face, x, y, face,
                                0, s + 0.5F - (face - z));
                    }
                    if (j <= 1) {
                        float face = z + s + 1 - EDGE;
                        leaf(builder, u0, v0, r * 0.8F, g * 0.8F, b * 0.8F, alpha, 0, 0, 1,
                                x + 8, y + THICK, face, x, y + THICK, face, x, y, face, x + 8, y, face,
                                0, s + 0.5F - (face - z));
                    }
                }
            }
        }
        return builder.buildOrThrow();
    }

    /**
     * The four corners of one quad, sharing colour, normal and the texture offset du, dv.
     */
    private static void leaf(BufferBuilder builder, float u0, float v0, float r, float g, float b, float alpha,
            float nx, float ny, float nz,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4, float du, float dv) {
        vertex(builder, u0, v0, r, g, b, alpha, nx, ny, nz, x1, y1, z1, du, dv);
        vertex(builder, u0, v0, r, g, b, alpha, nx, ny, nz, x2, y2, z2, du, dv);
        vertex(builder, u0, v0, r, g, b, alpha, nx, ny, nz, x3, y3, z3, du, dv);
        vertex(builder, u0, v0, r, g, b, alpha, nx, ny, nz, x4, y4, z4, du, dv);
    }

    private static void vertex(BufferBuilder builder, float u0, float v0, float r, float g, float b, float alpha,
            float nx, float ny, float nz, float x, float y, float z, float du, float dv) {
        // UVs are offset by the layer's cell, so the pattern stays fixed in the world while the mesh follows.
        builder.addVertex(x, y, z).setUv(u0 + (x + du) * TEXEL, v0 + (z + dv) * TEXEL).setColor(r, g, b, alpha)
                .setNormal(nx, ny, nz);
    }

    /**
     * Splits 0xRRGGBB into channels from 0 to 1. Bits above the low 24 are ignored.
     */
    private static float[] rgb(int rgb) {
        return new float[]{((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F};
    }

    /**
     * Divides out a face's shade so that multiplying by that shade again gives the seen colour. A
     * channel can exceed 1 if it is above the shade.
     */
    private static float[] shade(float[] seen, float face) {
        return new float[]{seen[0] / face, seen[1] / face, seen[2] / face};
    }
}
