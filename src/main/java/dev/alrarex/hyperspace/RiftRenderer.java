package dev.alrarex.hyperspace;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a rift as textured quads built from sprite sheets: the hole, its glow, three
 * coloured bands, a point sprite, a gate ring, an expanding wave and scattered sparks.
 *
 * <p>A rift is drawn either as a distortion or as an open portal, and shows its name
 * above it while the player looks at it. Quads are batched per texture and blend.
 */
public class RiftRenderer extends EntityRenderer<Rift> {

    /**
     * One texture pixel in block units, so 16 pixels span one block; every pixel size below is
     * multiplied by this.
     */
    private static final float PX = 1.0f / 16.0f;
    /** How far the look sits out from the rift's position. */
    private static final float WALL = 0.28f;

    /**
     * Animation frames of the hole and its glow; one frame every 30 ticks, so a full loop takes
     * 480 ticks.
     */
    private static final int SPIN = 16;
    /**
     * Animation frames of the colour bands; one frame every 4 ticks.
     */
    private static final int RGB_FRAMES = 8;
    /** Animation frames of the gate ring. */
    private static final int GATE_PHASES = 4;

    /** A fully grown distortion's pixel diameter. */
    private static final float SMALL = 14.0f;
    /** The diameter scale of an open portal. */
    private static final float OPEN_SCALE = 14.4f;
    /** Animation frames of the point sprite. */
    private static final int POINT_PHASES = 24;
    /** How much of its size a locked rift keeps. */
    private static final float LOCKED_SCALE = 0.4f;

    /** Distance from the rift's face within which looking at it shows its name. */
    private static final double LABEL_RANGE = 7.0;
    /** Radius around the rift's face centre that counts as looking at it. */
    private static final double LOOK_RADIUS = 0.8125;
    /** Height of the name above the rift's position. */
    private static final float LABEL_Y = 1.0f;
    /** Steps the name out from the rift's position along its facing. */
    private static final float LABEL_OUT = -0.26f;
    /** Ticks a name takes to fade fully in or out. */
    private static final float LABEL_FADE = 4.0f;
    /** Label text wraps inside this width, in pixels of the text itself. */
    private static final int LABEL_WIDTH = 200;
    /** Plate opacity behind the name, out of 255. */
    private static final int LABEL_BACKGROUND = 64;

    private static final float[] WHITE_TINT = {1, 1, 1};
    private static final float[] MINT_TINT = {0.5f, 1.0f, 0.71f};
    private static final float[] PINK_TINT = {1.0f, 0.5f, 0.85f};

    /** Distortion grow keyframes: {spin tick, diameter fraction}. */
    private static final float[][] GROW = {{0, 0.30f}, {25, 1.00f}};
    /** Open-portal hole size keys: {spin tick, diameter fraction}. */
    private static final float[][] HOLE_KEYS = {
            {0, 1.00f}, {26, 1.00f}, {34, 1.56f}, {46, 1.10f},
            {70, 0.87f}, {74, 2.21f}, {91, 3.00f}, {122, 3.20f}};

    /** Gate-ring colour keys: {progress, r, g, b}. */
    private static final float[][] GATE_COLOURS = {
            {0.000f, 1.0f, 0.278f, 0.792f},
            {0.180f, 1.0f, 0.835f, 1.0f},
            {0.310f, 1.0f, 1.0f, 1.0f},
    };

    /** The three colour bands (red/green/blue). */
    private static final float[][] RGB_TINTS = {{1, 0, 0}, {0.02f, 1, 0}, {0, 0.04f, 1}};
    /** Spark colours: primaries plus pastel variants, rolled per spark. */
    private static final float[][] SPARKS = {
            {1, 0, 0}, {0, 0.83f, 0}, {0, 0, 1}, {1, 0.47f, 0.47f}, {0.47f, 1, 0.47f}, {0.47f, 0.55f, 1},
    };

    /**
     * Sheets are {width, height, cell} in pixels, with square cells. Columns are animation frames
     * and rows are sizes. Here 768/48 gives 16 columns (SPIN) and 1104/48 gives 23 rows, for
     * diameters 2..46.
     */
    private static final Tex HOLE = new Tex("hole", 768, 1104, 48);
    private static final Tex HOLE_GLOW = new Tex("hole_glow", 768, 1104, 48);
    /**
     * 1152/48 gives 24 columns, matching POINT_PHASES.
     */
    private static final Tex POINT = new Tex("point", 1152, 1104, 48);
    /**
     * 448/56 gives 8 columns (RGB_FRAMES) and 672/56 gives 12 rows, matching the 0..11 clamp in
     * rgb().
     */
    private static final Tex RGB = new Tex("rgb", 448, 672, 56);
    /**
     * One row of 16 columns; the column is the wave's size, not a frame.
     */
    private static final Tex WAVE = new Tex("wave", 1024, 64, 64);
    /**
     * 320/80 gives 4 columns (GATE_PHASES) and 960/80 gives 12 rows, matching the 2..24 clamp in
     * rift().
     */
    private static final Tex GATE = new Tex("gate", 320, 960, 80);
    /** A solid white texture for plain squares (the sparks). */
    private static final Tex WHITE = new Tex("white", 4, 4, 4);

    /**
     * Position-texture-colour shader, matching the vertex format of the render types.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

    /** Additive render types, one per texture. */
    private static final Function<ResourceLocation, RenderType> LIGHT_TYPES =
            Util.memoize(texture -> type("hyperspace_rift_light", RenderStateShard.LIGHTNING_TRANSPARENCY, texture));
    /** Alpha-blended render types, one per texture. */
    private static final Function<ResourceLocation, RenderType> SHADE_TYPES =
            Util.memoize(texture -> type("hyperspace_rift_shade", RenderStateShard.TRANSLUCENT_TRANSPARENCY, texture));

    public RiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    private static RenderType type(String name, RenderStateShard.TransparencyStateShard blend, ResourceLocation texture) {
        // No culling, so quads show from both sides. Only colour is written, not depth, so stacked
        // layers never hide one another but are still hidden by the world.
        return RenderType.create(name, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536,
                false, true, RenderType.CompositeState.builder()
                        .setShaderState(SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(blend)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    @Override
    public boolean shouldRender(Rift rift, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The frustum is ignored; visibility depends only on the rift and the camera position.
        return rift.shouldRender(camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(Rift rift) {
        return HOLE.id();
    }

    /** Whether the camera entity is looking at this rift's face (honours line of sight). */
    private static boolean lookedAt(Rift rift, float partialTick) {
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        // Portals and rifts that are ending never show a name.
        if (viewer == null || rift.portal() || rift.ends() != 0) return false;
        Vec3 normal = Vec3.directionFromRotation(0, rift.getYRot());
        // The face sits WALL out from the rift's position.
        Vec3 middle = rift.position().subtract(normal.scale(WALL));
        Vec3 eye = viewer.getEyePosition(partialTick);
        if (eye.distanceToSqr(middle) > LABEL_RANGE * LABEL_RANGE) return false;
        Vec3 look = viewer.getViewVector(partialTick);
        double facing = look.dot(normal);
        // Distance along the look ray to the face's plane.
        double distance = middle.subtract(eye).dot(normal) / facing;
        // When facing is 0 the division above gives an infinite or NaN distance, but this test
        // returns first because facing >= 0.
        if (facing >= 0 || distance <= 0) return false; // facing away from, or behind, the face
        Vec3 hit = eye.add(look.scale(distance));
        // A block between the eye and the face blocks the view.
        return hit.distanceToSqr(middle) < (LOOK_RADIUS * LOOK_RADIUS)
                && rift.level().clip(new ClipContext(eye, hit, ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, viewer)).getType() == HitResult.Type.MISS;
    }

    @Override
    public void render(Rift rift, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float tick = rift.level().getGameTime() + partialTick;
        float time = rift.steady(tick - rift.since());
        // Wrapped every 24000 ticks so the float stays small enough to keep partialTick. Frame
        // choices jump once per wrap.
        float now = rift.level().getGameTime() % 24000 + partialTick;
        // -1 means the rift is not ending.
        float ended = rift.ends() == 0 ? -1 : tick - rift.ends();
        boolean stirred = rift.stirred() != 0 && tick - rift.stirred() < Rift.STIR;
        int seed = rift.getUUID().hashCode();
        boolean unstable = rift.unstable();
        // Locking shrinks the look over 20 ticks; unlocking grows it back.
        float ago = rift.lockedAt() == 0 ? Float.MAX_VALUE : tick - rift.lockedAt();
        float p = Mth.clamp(ago / Rift.LOCK_TIME, 0f, 1f);
        float size = rift.locked() ? Mth.lerp(p, 1f, LOCKED_SCALE) : Mth.lerp(p, LOCKED_SCALE, 1f);

        pose.pushPose();
        // Rotating by -yaw and then stepping -WALL along z lands on the same point as middle in
        // lookedAt.
        pose.mulPose(Axis.YP.rotationDegrees(-rift.getYRot()));
        pose.translate(0, 0, -WALL);
        drawLook(pose, buffers, rift.portal(), time, now, ended, stirred, unstable, seed, size);
        pose.popPose();

        // The label fade steps by the ticks passed since this rift last drew.
        double frames = (double) rift.level().getGameTime() + partialTick;
        // The step scales with the time since the last draw, so the fade speed does not depend on
        // frame rate. At one tick apart it moves by 0.25. After a long gap it jumps straight to 0
        // or 1.
        rift.labelFade = Mth.clamp(rift.labelFade
                + (lookedAt(rift, partialTick) ? 1 : -1) * (float) (frames - rift.labelAt) / LABEL_FADE,
                0f, 1f);
        rift.labelAt = frames;
        if (rift.labelFade > 0) {
            List<FormattedCharSequence> lines = getFont().split(rift.label(), LABEL_WIDTH);
            if (!lines.isEmpty()) label(lines, rift.labelFade, rift.getYRot(), pose, buffers);
        }
        super.render(rift, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The visual recipe: a portal when the rift is a portal, a distortion otherwise,
     * with a one-pixel jitter when unstable.
     */
    private static void drawLook(PoseStack pose, MultiBufferSource buffers, boolean portal, float time,
            float now, float ended, boolean stirred, boolean unstable, int seed, float size) {
        Layers into = new Layers();
        if (portal) {
            portal(into, time, now, ended, seed, unstable, size);
        } else {
            // left counts down from 100 once the rift ends. At 60 ticks after the end, left is 40:
            // alpha 0.4 and full diameter. At 100 ticks, d reaches 0 and nothing is drawn.
            distortion(into, time, now, ended < 0 ? Float.MAX_VALUE : Rift.FADE - ended, stirred, seed);
        }
        // On some beats (every 2 ticks) a random one-pixel nudge per axis.
        int jx = 0, jy = 0;
        // The same seed and beat give the same nudge, so every frame within a 2-tick beat agrees.
        // About 30% of beats move.
        int beat = (int) (now / 2.0f);
        if (unstable && hash(seed, beat, 8, 0) < 0.3f) {
            jx = hash(seed, beat, 9, 0) < 0.5f ? -1 : 1;
            jy = hash(seed, beat, 10, 0) < 0.5f ? -1 : 1;
        }
        pose.pushPose();
        pose.translate(jx * PX, jy * PX, 0);
        into.draw(pose, buffers);
        pose.popPose();
    }

    /**
     * The rift's name on a dark plate, centred above the rift and turned with it.
     *
     * <p>Faded through the alpha of the plate and the text colour.
     */
    private void label(List<FormattedCharSequence> lines, float fade, float riftYaw,
                       PoseStack pose, MultiBufferSource buffers) {
        Font font = getFont();
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        // One pixel between lines and none after the last.
        int height = lines.size() * (font.lineHeight + 1) - 1;

        float yaw = riftYaw * Mth.DEG_TO_RAD;
        pose.pushPose();
        // Stepped out along the rift's facing, then turned with the rift.
        pose.translate(-Mth.sin(yaw) * LABEL_OUT, LABEL_Y, Mth.cos(yaw) * LABEL_OUT);
        pose.mulPose(Axis.YP.rotationDegrees(-riftYaw));
        // 40 text pixels per block, so the 200-pixel wrap is 5 blocks wide. y is negated because
        // text y runs downward.
        pose.scale(0.025f, -0.025f, 0.025f);
        // Centred horizontally, with the bottom of the text at LABEL_Y.
        pose.translate(1 - width / 2.0f, -height, 0);

        Matrix4f matrix = pose.last().pose();
        // Alpha goes in the top byte and RGB stays 0, so the plate is black. At fade 0.5 the alpha
        // is 32.
        int background = Math.round(fade * LABEL_BACKGROUND) << 24;
        VertexConsumer vertices = buffers.getBuffer(RenderType.textBackground());
        // The plate reaches one pixel past the text on the left and top, drawn at full brightness.
        vertices.addVertex(matrix, -1, -1, 0).setColor(background).setLight(0xF000F0);
        vertices.addVertex(matrix, -1, height, 0).setColor(background).setLight(0xF000F0);
        vertices.addVertex(matrix, width, height, 0).setColor(background).setLight(0xF000F0);
        vertices.addVertex(matrix, width, -1, 0).setColor(background).setLight(0xF000F0);

        // Font draws an alpha below 4 as fully opaque, so the fade stops at 4.
        int colour = (Math.max(4, Math.round(fade * 255)) << 24) | 0xFFFFFF;
        float y = 0;
        for (FormattedCharSequence line : lines) {
            font.drawInBatch(line, (width - font.width(line)) / 2.0f, y, colour, false,
                    matrix, buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
            y += font.lineHeight + 1;
        }
        pose.popPose();
    }

    /**
     * Accumulates one frame's worth of look and draws it: quads are batched per texture
     * and blend, in insertion order, alpha-blended ones before additive ones.
     */
    private static final class Layers {
        /**
         * Insertion order is draw order, so the first quad of a texture fixes where all of that
         * texture's quads go.
         */
        final Map<ResourceLocation, List<Quad>> shade = new LinkedHashMap<>();
        final Map<ResourceLocation, List<Quad>> light = new LinkedHashMap<>();

        /**
         * A frame of a sprite sheet, centred at (dx, dy) pixels. The 0.01 texel inset keeps
         * neighbouring frames from bleeding in at the seam.
         */
        void cell(boolean additive, Tex tex, int col, int row, int dx, int dy, float z,
                         float r, float g, float b, float a) {
            // Anything this faint is at most about 1/255 opaque.
            if (a <= 0.004f) return;
            float half = tex.cell() / 2.0f;
            // For example, HOLE column 3 spans u = 144.01/768 to 191.99/768.
            float u0 = (col * tex.cell() + 0.01f) / tex.width();
            float u1 = (col * tex.cell() + tex.cell() - 0.01f) / tex.width();
            float v0 = (row * tex.cell() + 0.01f) / tex.height();
            float v1 = (row * tex.cell() + tex.cell() - 0.01f) / tex.height();
            // The v values are swapped because y runs up here and v runs down, so the bottom edge
            // takes the bottom of the cell and the sprite stays upright.
            add(additive, tex, new Quad((dx - half) * PX, (dy - half) * PX, (dx + half) * PX, (dy + half) * PX,
                    u0, v1, u1, v0, z, colour(r, g, b, a)));
        }

        /** A plain additive rectangle of one tint (the sparks). */
        void rect(int x, int y, int w, int h, float z, float r, float g, float b, float a) {
            if (a <= 0.004f) return;
            add(true, WHITE, new Quad(x * PX, y * PX, (x + w) * PX, (y + h) * PX,
                    0, 1, 1, 0, z, colour(r, g, b, a)));
        }

        void add(boolean additive, Tex tex, Quad quad) {
            Map<ResourceLocation, List<Quad>> bucket = additive ? light : shade;
            bucket.computeIfAbsent(tex.id(), id -> new ArrayList<>()).add(quad);
        }

        void draw(PoseStack pose, MultiBufferSource buffers) {
            var matrix = pose.last().pose();
            shade.forEach((texture, quads) -> {
                VertexConsumer vertices = buffers.getBuffer(SHADE_TYPES.apply(texture));
                for (Quad q : quads) put(matrix, vertices, q);
            });
            light.forEach((texture, quads) -> {
                VertexConsumer vertices = buffers.getBuffer(LIGHT_TYPES.apply(texture));
                for (Quad q : quads) put(matrix, vertices, q);
            });
        }

        private static void put(Matrix4f matrix, VertexConsumer vertices, Quad q) {
            vertices.addVertex(matrix, q.x0(), q.y0(), q.z()).setUv(q.u0(), q.v0()).setColor(q.colour());
            vertices.addVertex(matrix, q.x1(), q.y0(), q.z()).setUv(q.u1(), q.v0()).setColor(q.colour());
            vertices.addVertex(matrix, q.x1(), q.y1(), q.z()).setUv(q.u1(), q.v1()).setColor(q.colour());
            vertices.addVertex(matrix, q.x0(), q.y1(), q.z()).setUv(q.u0(), q.v1()).setColor(q.colour());
        }
    }

    private record Tex(ResourceLocation id, int width, int height, int cell) {
        Tex(String name, int width, int height, int cell) {
            this(Hyperspace.id("textures/effect/rift/" + name + ".png"), width, height, cell);
        }
    }

    private record Quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, float z,
                        int colour) {}

    /**
     * A distortion: a hole growing to full size, with a mint wave and sparks once it is
     * grown, shrinking and fading out as its remaining time runs down.
     */
    private static void distortion(Layers into, float time, float now, float left, boolean stirred, int seed) {
        // Keyframes are in spin ticks, 1.5 per tick. At time 20, t is 30 and GROW is at full size.
        float t = time * 1.5f;
        float alpha = Mth.clamp(left / Rift.FADE, 0, 1);
        // Kept even so that r = d / 2 and the row d / 2 - 1 are exact. At t 0 this gives 14 * 0.30
        // = 4.2, which becomes 4. The last 40 ticks of left shrink it to 0.
        int d = even(SMALL * keys(GROW, t) * Mth.clamp(left / 40.0f, 0, 1));
        // Stirred rifts pulse 2 px larger in alternate 4-tick windows.
        if (stirred && (int) (time / 4.0f) % 2 == 0) d += 2;
        int r = d / 2;
        float core = 0.85f * Mth.clamp(t / 30.0f, 0, 1) * alpha;
        float edge = 0.30f * Mth.clamp(t / 60.0f, 0, 1) * alpha;
        // By rift()'s parameter order, core becomes the gate ring's alpha and edge the bands'
        // alpha.
        rift(into, d, now, alpha, core, WHITE_TINT, edge, 1);

        // The expanding wave runs from spin tick 50 to 110.
        if (t >= 50 && t < 110) {
            float q = (t - 50) / 60.0f;
            wave(into, q, 0.60f * (1 - q) * alpha, MINT_TINT);
        }
        // Sparks ramp in over 20 spin ticks from tick 50, and swarm while stirred.
        sparks(into, time, stirred ? 14 : 8, Math.max(r + 3f, 8), seed, alpha * Mth.clamp((t - 50) / 20f, 0, 1), 4);
    }

    /**
     * An open portal: the hole growing through its keyframes, the colour bands, the gate
     * ring (white, then coloured), a pink wave and sparks; collapsing when closing.
     */
    private static void portal(Layers into, float time, float now, float closing, int seed, boolean unstable, float size) {
        float t = time * 1.5f;
        // Capped at 46, the largest row the sheets hold. At t 122, 3.20 * 14.4 = 46.08 becomes 46.
        // Locked, 46.08 * 0.4 = 18.4 becomes 18.
        int d = Math.min(46, even(OPEN_SCALE * keys(HOLE_KEYS, t) * size));
        float alpha = 1.0f;
        if (closing >= 0) {
            // Collapsing over 20 ticks.
            float q = Mth.clamp(closing / Rift.CLOSING, 0, 1);
            // Collapses slowly at first, then fast. At 10 ticks, q is 0.5 and d keeps 75%.
            d = even(d * (1 - q * q));
            alpha = 1 - q;
        }
        int r = d / 2;

        // The gate ring stays white until spin tick 67, then takes on the gate colours.
        float[] tint = WHITE_TINT;
        float edge = 0.85f * alpha;
        if (t >= 67) {
            // The colour reaches white at q 0.31, which is spin tick 122.8, and stays there.
            float q = (t - 67) / 180.0f;
            tint = new float[]{keys(GATE_COLOURS, q, 1), keys(GATE_COLOURS, q, 2), keys(GATE_COLOURS, q, 3)};
            edge = alpha;
        }
        float bands = 0.45f * alpha;
        // At r 23 the bands circle 3 px from the centre.
        int depth = Math.max(1, Math.round(r / 8.0f));
        if (unstable) {
            // Unstable portals flicker dim now and then, with brighter, wider-swinging bands.
            int flicker = (int) (now / 3.0f);
            // About 20% of 3-tick windows are dimmed.
            if (hash(seed, flicker, 11, 0) < 0.2f) { alpha *= 0.5f; edge *= 0.5f; }
            bands = Math.min(1, 0.85f * alpha);
            depth = Math.max(2, Math.round(r / 4.0f));
        }

        rift(into, d, now, alpha, edge, tint, bands, depth);

        // The expanding wave runs from spin tick 26 to 86.
        if (t >= 26 && t < 86) {
            float q = (t - 26) / 60.0f;
            wave(into, q, 0.7f * (1 - q) * alpha, PINK_TINT);
        }
        // A few sparks outside the rim while opening, many inside it once open.
        if (t < 67) sparks(into, time, 8, Math.max(r + 3f, 8), seed, alpha, 4);
        else sparks(into, time, 40, Math.max(r - 2f, 12), seed, alpha, 2);
    }

    /** The shared look for both: hole, colour bands, glow, point sprite and gate ring. */
    private static void rift(Layers into, int d, float now, float alpha, float edge, float[] tint,
                                    float bands, int depth) {
        // Below 2 px the size row d / 2 - 1 would be negative.
        if (d < 2) return;
        hole(into, d, now, alpha);
        rgb(into, d, now, bands, depth);
        glow(into, d, now, alpha);
        // The row maps diameter 2 to row 0 and 46 to row 22. The column advances every 5 ticks.
        into.cell(true, POINT, Math.floorMod((int) (now / 5.0f), POINT_PHASES),
                Math.min(46, d) / 2 - 1, 0, 0, 0.030f, 1, 1, 1, alpha);
        // The gate ring sits just outside the hole's radius.
        int r = d / 2;
        // Always even: an odd r adds 1 and an even r adds 2. For example, r 7 gives 8 (row 3) and
        // r 8 gives 10 (row 4).
        int in = Mth.clamp(r + (r % 2 == 1 ? 1 : 2), 2, 24);
        into.cell(true, GATE, Math.floorMod((int) (now / 6.0f), GATE_PHASES),
                in / 2 - 1, 0, 0, 0.020f, tint[0], tint[1], tint[2], edge);
    }

    /** The hole itself, alpha-blended. */
    private static void hole(Layers into, int d, float now, float alpha) {
        if (d < 2) return;
        into.cell(false, HOLE, Math.floorMod((int) (now / 30.0f), SPIN),
                Math.min(46, d) / 2 - 1, 0, 0, 0.000f, 1, 1, 1, alpha);
    }

    /** The additive glow over the hole. */
    private static void glow(Layers into, int d, float now, float alpha) {
        if (d < 2) return;
        into.cell(true, HOLE_GLOW, Math.floorMod((int) (now / 30.0f), SPIN),
                Math.min(46, d) / 2 - 1, 0, 0, 0.015f, 1, 1, 1, alpha);
    }

    /** Three additive colour bands, each circling the centre by {@code depth} pixels, a third of a turn apart. */
    private static void rgb(Layers into, int d, float now, float alpha, int depth) {
        // Row 0 up to d 9, then one row per 4 px. For example, d 14 gives row 2 and d 46 gives row
        // 10.
        int row = Mth.clamp(Math.round((d + 2 - 8) / 4.0f), 0, 11);
        for (int layer = 0; layer < 3; layer++) {
            // 2.094 is about a third of a turn. At 0.05 rad per tick, a full turn takes about 126
            // ticks.
            float angle = now * 0.05f + layer * 2.094f;
            int dx = Math.round(Mth.cos(angle) * depth);
            int dy = Math.round(Mth.sin(angle) * depth);
            float[] tint = RGB_TINTS[layer];
            // The bands run 3 frames apart.
            into.cell(true, RGB, Math.floorMod((int) (now / 4.0f) + layer * 3, RGB_FRAMES),
                    row, dx, dy, 0.010f, tint[0], tint[1], tint[2], alpha);
        }
    }

    /** The expanding wave, 2 px -> 32 px over its pass. */
    private static void wave(Layers into, float q, float edge, float[] tint) {
        // q 0 gives 2 px and q 1 gives 32 px, so the column d / 2 - 1 covers 0..15.
        int d = Mth.clamp(even(2 + 30 * q), 2, 32);
        into.cell(true, WAVE, d / 2 - 1, 0, 0, 0, 0.020f, tint[0], tint[1], tint[2], edge);
    }

    /**
     * Scattered 1-3 px sparks drifting outward from the rift.
     *
     * <p>Each spark lives 20-70 ticks on its own staggered cycle and is shown only while
     * its fade curve is high enough. {@code bigEvery} sets how often a spark may be big.
     */
    private static void sparks(Layers into, float time, int count, float radius, int seed, float alpha, int bigEvery) {
        if (alpha <= 0) return;
        for (int i = 0; i < count; i++) {
            // The lifespan is fixed per spark index, 20..70 ticks.
            float life = 20 + 50 * hash(seed, i, 1, 0);
            float cycle = time + hash(seed, i, 2, 0) * life; // staggered, born any time
            // A new instance every cycle re-rolls the angle, distance and colour.
            int instance = Mth.floor(cycle / life);
            float q = (cycle - instance * life) / life;
            // The curve: fade in fast (0->0.2), ease out slow (0.2->1).
            float curve = q < 0.2f ? q / 0.2f : (1 - q) / 0.8f;
            // Hidden while q is under 0.06 or over 0.76.
            if (curve < 0.3f) continue;
            float angle = hash(seed, i, instance, 3) * Mth.TWO_PI;
            // Every third spark reaches further past the rim.
            float reach = i % 3 == 0 ? radius + 12 : radius;
            // The square root spreads sparks evenly over the disc's area. They drift up to 35%
            // further over their life.
            float travel = Mth.sqrt(hash(seed, i, instance, 4)) * reach * (1 + 0.35f * q);
            float x = Mth.cos(angle) * travel;
            float y = Mth.sin(angle) * travel;
            float[] tint = SPARKS[(int) (hash(seed, i, instance, 5) * SPARKS.length) % SPARKS.length];
            // Only near peak brightness (curve above 0.45) can every bigEvery-th spark be big: 3
            // px when its index is also a multiple of 3, otherwise 2 px.
            int size = i % bigEvery == 0 && curve > 0.45f ? (i % 3 == 0 ? 3 : 2) : 1;
            into.rect(Math.round(x) - size / 2, Math.round(y) - size / 2, size, size,
                    0.025f, tint[0], tint[1], tint[2], alpha);
        }
    }

    /** Rounds to the nearest even number. */
    private static int even(float value) {
        // Halves round up: 4.2 gives 4 and 13.0 gives 14.
        return Math.round(value / 2.0f) * 2;
    }

    private static float keys(float[][] keys, float t) {
        return keys(keys, t, 1);
    }

    /** Linear sample between keyframes; column 0 is the key, column {@code which} the value. */
    private static float keys(float[][] keys, float t, int which) {
        // Keys must ascend; t is held at the first or last value outside them. For example,
        // HOLE_KEYS at t 30 gives 1 + 0.56 * 4/8 = 1.28.
        if (t <= keys[0][0]) return keys[0][which];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float[] a = keys[i - 1], b = keys[i];
                return a[which] + (b[which] - a[which]) * (t - a[0]) / (b[0] - a[0]);
            }
        }
        return keys[keys.length - 1][which];
    }

    /** A small deterministic mixer returning a value in [0, 1) for the given inputs. */
    private static float hash(int a, int b, int c, int d) {
        long value = 0;
        for (int x : new int[]{a, b, c, d}) {
            // All steps stay within 32 bits.
            value = (value * 31L + x * 2654435761L + 1663821227L) & 0xFFFFFFFFL;
            value ^= value >>> 15;
            value = (value * 739982445L) & 0xFFFFFFFFL;
            value ^= value >>> 12;
        }
        // The low 24 bits over 2^24, exact in a float and always below 1.
        return (value & 0xFFFFFF) / (float) 0x1000000;
    }

    private static int colour(float r, float g, float b, float a) {
        // Only alpha is clamped; r, g and b must already be in 0..1.
        int alpha = Mth.clamp(Math.round(a * 255), 0, 255);
        return (alpha << 24) | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }
}
