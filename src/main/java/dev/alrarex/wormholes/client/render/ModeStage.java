/*
 * Paints an animated two-sided stage into a rectangular panel once per frame. draw() first eases
 * its per-frame state toward the selected mode: seam push, dimming, greyscale strength and mouse
 * look. layout() then turns the push into a seam x for every panel row, and almost every helper
 * reads that row array, so layout must run before anything paints. Layers go down in a fixed
 * order: backgrounds and motes, then each side's figures drawn while the other side is masked in
 * depth, then streaks, specks, bands, the greyscale pass, shading and the bolt. Each figure's
 * FloatingState is cached by key, and the figure is measured through ModePoses with a scissored
 * trial draw before it is fitted. Callers pass frame() and bandEnds() before draw, and sideAt()
 * answers null until the first draw.
 */
package dev.alrarex.wormholes.client.render;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.gui.ProfileTransformType;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.math.QuaternionUtilsKt;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwMode;
import dev.alrarex.wormholes.ride.WormholeType;
import dev.alrarex.wormholes.zmove.BurnsSkyTimeline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Paints the mode selection screen's stage: a space side and a city side split by a crooked
 * bolt, Latias and Latios with a wormhole on the standard side, and Ultra Necrozma with its
 * light ball on the progression side.
 */
public final class ModeStage {
    /** Seconds in one full animation cycle. */
    public static final float LOOP = 12.0F;

    /**
     * A full turn in radians; wave() and the cube spins turn seconds into angles with it.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * Seam shift as a fraction of panel width, toward the side that is not selected; a 400 px
     * panel moves the seam 12 px either way.
     */
    private static final float PUSH = 0.03F;
    /**
     * Black alpha that shade() eases toward on whichever side is not selected.
     */
    private static final float DIM = 0.5F;
    /**
     * Pitch in degrees that every figure's rotation gets before its yaw is applied.
     */
    private static final float LOW_ANGLE = -6.0F;

    // The seam's shape: row fraction, then the horizontal offset as a fraction of
    // min(height, 0.6 * width)
    private static final float[][] BOLT = {
            {0.0F, 0.045F}, {0.32F, -0.045F}, {0.68F, 0.045F}, {1.0F, -0.045F},
    };

    /**
     * Aspects passed only for the progression figure; model() may add "shiny" to a copy of them.
     */
    private static final Set<String> ULTRA_NECROZMA = Set.of("ultra-fusion");
    /**
     * The tints for each side's smoke and cloud layers, multiplied into the texture colour by
     * rows().
     */
    private static final float[] SPACE_SMOKE = {0.143F, 0.143F, 0.430F};
    private static final float[] SPACE_CLOUD = {0.090F, 0.130F, 0.440F};
    private static final float[] CITY_SMOKE = {0.220F, 0.160F, 0.070F};
    private static final float[] CITY_CLOUD = {0.240F, 0.170F, 0.050F};
    // the flat base colour under each side's layers
    private static final float[] SPACE_MIDDLE = {0.008F, 0.008F, 0.026F};
    private static final float[] CITY_MIDDLE = {0.024F, 0.016F, 0.016F};

    /**
     * BLUE and GOLD colour the left and right sides' motes, specks and bolt glow; COOL and WARM
     * are the colour grades for the figures.
     */
    private static final float[] BLUE = {0.55F, 0.78F, 1.0F};
    private static final float[] GOLD = {1.0F, 0.80F, 0.34F};
    private static final float[] COOL = {0.90F, 0.96F, 1.0F};
    private static final float[] WARM = {1.0F, 0.95F, 0.86F};

    /**
     * Per-side counts; motes() and specks() loop over each count once per side.
     */
    private static final int MOTES = 14;
    private static final int SPECKS = 9;
    // streaks per side
    private static final int STREAKS = 22;
    /**
     * Light level handed to every profile draw.
     */
    private static final int BLOCK_LIGHT = 15;
    /**
     * Pixel gap kept between the depth mask and the seam; it also pads the ball's clearance and
     * the pair's top.
     */
    private static final int MARGIN = 3;
    private static final int BOLT_WIDTH = 3;
    /**
     * Chance that a figure's cached state gets the "shiny" aspect when it is created; the roll
     * happens once per key, so the look holds for as long as this object lives.
     */
    private static final float SHINY_CHANCE = 0.2F;

    /**
     * A 4x4 tile sheet; cube() picks one tile for every face of a cube.
     */
    private static final ResourceLocation BALL_CUBE =
            Wormholes.id("textures/effect/burns_sky/ball_cube.png");
    private static final ResourceLocation BALL_GLOW =
            Wormholes.id("textures/effect/burns_sky/glow.png");

    // the light ball's shells as fractions of its radius, core first
    private static final float[] BALL_SHELLS = {0.42F, 0.62F, 0.80F, 0.95F, 1.08F};
    /**
     * Alpha per shell, scaled by the pulse; the core cube ignores its entry and draws at full
     * alpha.
     */
    private static final float[] BALL_LIGHT = {1.0F, 0.9F, 0.55F, 0.3F, 0.12F};
    // turns per loop of each shell
    private static final int[] BALL_SPINS = {1, -2, 1, -1, -1};
    /**
     * Lime tints the wide glow and the outermost shell; chartreuse tints the inner glow.
     */
    private static final float[] BALL_LIME = {0.47058824F, 1.0F, 0.0F};
    private static final float[] BALL_CHARTREUSE = {0.7411765F, 1.0F, 0.0F};
    /**
     * Depth of the mask quads, so figures drawn behind them fail the depth test.
     */
    private static final float MASK_Z = 1000.0F;
    // the wormhole sits behind the figures
    private static final float WORMHOLE_Z = -300.0F;
    /**
     * Full band opacity, reached once a row is BAND_STEPS steps from both edges.
     */
    private static final float BAND_ALPHA = 0.82F;

    // how far below the pair the wormhole's centre sits, as a fraction of the art's height
    private static final float WORMHOLE_LOWER = 0.09F;

    /**
     * How many two-row steps the band's alpha climbs through at each edge.
     */
    private static final int BAND_STEPS = 3;
    /**
     * Base yaw in degrees for the progression figure; a wave adds up to 2.5 degrees either way.
     */
    private static final float NECROZMA_YAW = -21.599998F;
    // how far below the band's end Necrozma's feet sit
    private static final float FEET_BELOW = 6.0F;

    private static final float PAIR_BELOW = 0.45F;
    /**
     * Grows the pair's box past the hero width and 60% of the panel height before it is fitted.
     */
    private static final float PAIR_GROWTH = 1.18F;

    // the mouth lies this far past the head along the neck-to-head line
    private static final float MOUTH_TIP = 1.8F;

    /**
     * Alpha for each glow step, walking outward from the bolt; the pulse scales all of them.
     */
    private static final float[] GLOW = {0.50F, 0.28F, 0.12F};
    // width of each glow step beside the bolt
    private static final int GLOW_STEP = 2;
    // the cubes' fixed tilt toward the viewer
    private static final float BALL_TILT = 0.35F;

    /**
     * Filled by the shader event that registerShader() adds; greyscale() does nothing while this
     * is null.
     */
    @Nullable
    private static ShaderInstance greyShader;
    /**
     * Shared, lazily made copy of the main framebuffer; greyscale() resizes it when the window
     * size changes.
     */
    @Nullable
    private static TextureTarget copy;

    /**
     * One FloatingState per figure key, created on first use and kept so aspects and animation
     * carry over from frame to frame.
     */
    private final Map<String, FloatingState> states = new HashMap<>();
    /**
     * Zero means no frame has been drawn yet, so the first frame's dt is zero.
     */
    private long lastNanos;
    /**
     * Time since the last frame in game ticks (20 per second); the real profile draw uses it to
     * advance the animation.
     */
    private float frameTicks;
    /**
     * The current eased seam offset in pixels; its sign picks the side that gets wider.
     */
    private float push;
    // darkening per side (0 = drawn normally) and greyscale strength per side
    private float dimLeft;
    private float dimRight;
    private float greyLeft;
    private float greyRight;
    // where the mouse points, eased, as -1..1 per axis across the panel
    private float lookX;
    private float lookY;
    /**
     * The panel rectangle that layout() copies down, read by every row loop.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    // the art's vertical span, or -1 for the panel's own
    private int artTop = -1;
    private int artBottom = -1;
    // the figures band's end row per side, or -1 for the panel's bottom
    private int bandEndLeft = -1;
    private int bandEndRight = -1;
    // the bolt's x per panel row
    private int[] seam = new int[0];
    // where the light ball is drawn this frame: x, y, radius
    private float @Nullable [] ballDraw;

    /**
     * Paints the whole stage inside the panel; leaves the depth test enabled and the depth
     * buffer cleared.
     */
    public void draw(GuiGraphics g, int x, int y, int w, int h, HwMode selected, float t,
                     int mouseX, int mouseY) {
        // dt is clamped to at most 0.15 s so a stall does not jump the easing; at 60 fps dt is
        // about 0.0167, which gives frameTicks of about 0.33.
        long now = System.nanoTime();
        float dt = lastNanos == 0L ? 0.0F : Mth.clamp((now - lastNanos) / 1.0E9F, 0.0F, 0.15F);
        frameTicks = dt * 20.0F;
        lastNanos = now;

        // Until the seam exists (the first draw), follow is 1 and every value snaps straight to
        // its target; after that it eases at a rate of 6 per second, so follow is about 0.1 at 60
        // fps.
        float follow = seam.length == 0 ? 1.0F : Math.min(1.0F, dt * 6.0F);
        // The target is +w*PUSH with standard selected and -w*PUSH otherwise, so the seam slides
        // toward the other side and widens the selected one.
        push += ((selected == HwMode.STANDARD ? 1 : -1) * w * PUSH - push) * follow;
        dimLeft += ((selected == HwMode.STANDARD ? 0.0F : DIM) - dimLeft) * follow;
        dimRight += ((selected == HwMode.PROGRESSION ? 0.0F : DIM) - dimRight) * follow;
        // Grey targets are 0 for the selected side and 1 for the other; dim targets are 0 and DIM.
        greyLeft += ((selected == HwMode.STANDARD ? 0.0F : 1.0F) - greyLeft) * follow;
        greyRight += ((selected == HwMode.PROGRESSION ? 0.0F : 1.0F) - greyRight) * follow;
        // The mouse offset from the panel centre, scaled to -1..1 per axis and clamped, so a
        // pointer outside the panel counts as an edge.
        lookX += (Mth.clamp((mouseX - (x + w / 2.0F)) / (w / 2.0F), -1.0F, 1.0F) - lookX) * follow;
        lookY += (Mth.clamp((mouseY - (y + h / 2.0F)) / (h / 2.0F), -1.0F, 1.0F) - lookY) * follow;

        // Runs after the push update, so the seam rows match this frame's push.
        layout(x, y, w, h);
        // Prepares the texture sets that background() and motes() bind.
        WarpTextures.ensureReady();
        UltraTunnelTextures.ensureReady();

        // flush the caller's queue first so its batches and these gl calls stay in order
        g.flush();
        // Clips every layer to the panel, including the figures' overhang.
        g.enableScissor(x, y, x + w, y + h);
        // Clears depth that other GUI drawing left behind, so it cannot hide the figures.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // Turned off so quads show whatever their winding, including the y-flipped wormhole and
        // the projected cube faces.
        RenderSystem.disableCull();
        Matrix4f m = g.pose().last().pose();

        // Base colour, stars, smoke and clouds for each side; begin() turns the depth test off
        // while these draw.
        background(m, true, t, SPACE_MIDDLE, SPACE_SMOKE, SPACE_CLOUD, 0.5F);
        background(m, false, t, CITY_MIDDLE, CITY_SMOKE, CITY_CLOUD, 0.35F);
        motes(m, true, t);
        motes(m, false, t);

        // each side's figures are drawn with the other side masked off in depth
        frameMatrix = m;
        // Records the matrix and masked side so freshDepth() can rebuild the mask after each depth
        // clear; false masks the right side while the left side's figures draw.
        coverLeft = false;
        mask(m, false);
        standard(g, t);
        // Flushes the left side's figures and clears their depth along with the mask before the
        // right side is masked.
        g.flush();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        coverLeft = true;
        mask(m, true);
        progression(g, t);
        g.flush();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // Everything after this is flat 2D and must not be depth-tested against the figures.
        RenderSystem.disableDepthTest();
        streaks(m, t);
        specks(m, t);

        // Bands go down before greyscale so they grey with the rest of their side.
        band(m, true);
        band(m, false);

        // greyscale() copies what is already drawn, so it runs after the figures and bands;
        // shade() and the bolt come later, which keeps the bolt in colour and undimmed.
        greyscale(m);
        shade(m, true, dimLeft);
        shade(m, false, dimRight);
        bolt(m, t);

        // Restores the depth test and culling, drops the panel scissor and clears depth as the
        // method's contract says.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        g.disableScissor();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /** Registers the greyscale shader on the mod bus. */
    public static void registerShader(IEventBus modBus) {
        // Loads the shader with POSITION_TEX_COLOR to match the quads greyscale() builds; the
        // callback stores it once it is ready.
        modBus.addListener((RegisterShadersEvent e) -> {
            try {
                e.registerShader(
                        new ShaderInstance(e.getResourceProvider(), Wormholes.id("mode_grey"),
                                DefaultVertexFormat.POSITION_TEX_COLOR),
                        shader -> ModeStage.greyShader = shader);
            } catch (IOException ex) {
                // The lambda cannot throw a checked exception, so a load failure is rethrown
                // unchecked.
                throw new UncheckedIOException(ex);
            }
        });
    }

    /** The figures band's end row per side, or -1 for the panel's bottom; call before {@link #draw}. */
    public void bandEnds(int left, int right) {
        // Stored as given; -1 keeps the panel's bottom, and band() clamps other values to at least
        // 8 rows below bandTop.
        bandEndLeft = left;
        bandEndRight = right;
    }

    /** The dark band starts two thirds down the panel. */
    public static int bandTop(int py, int ph) {
        // For example py = 20 and ph = 300 give row 220.
        return py + Math.round(ph * 2 / 3.0F);
    }

    /** The art's vertical span this frame, or -1 for the panel's own. */
    public void frame(int top, int bottom) {
        // -1 selects the panel's own edges; top() and bottom() also clamp these to the panel.
        artTop = top;
        artBottom = bottom;
    }

    /** Which side a point sits on right now, or null outside the stage or before the first draw. */
    @Nullable
    public HwMode sideAt(double mx, double my) {
        // An empty seam means draw() has not run yet.
        if (seam.length == 0 || mx < px || mx >= px + pw || my < py || my >= py + ph) {
            return null;
        }
        // The clamp keeps the row index inside the seam array when my has a fractional part.
        int row = Mth.clamp((int) (my - py), 0, ph - 1);
        // A point exactly on the seam column counts as progression, the same split that from() and
        // to() use.
        return mx < seam[row] ? HwMode.STANDARD : HwMode.PROGRESSION;
    }

    /**
     * Stores the panel and fills the seam; the array is reallocated only when the height changes.
     */
    private void layout(int x, int y, int w, int h) {
        px = x;
        py = y;
        pw = w;
        ph = h;
        if (seam.length != h) {
            seam = new int[h];
        }
        for (int row = 0; row < h; row++) {
            // Uses the live push, so the seam eases along with the selection.
            seam[row] = boltX(x, w, h, row, push);
        }
    }

    /** The seam's x at a row: BOLT's piecewise-linear table, shifted by the push. */
    public static int boltX(int x, int w, int h, int row, float push) {
        // Samples the centre of the row; with h = 100, row 50 gives f = 0.505.
        float f = (row + 0.5F) / h;
        int k = 1;
        // Finds the first breakpoint at or past f, capped at the last one; f = 0.505 stops at k =
        // 2, the 0.32 to 0.68 segment.
        while (k < BOLT.length - 1 && f > BOLT[k][0]) {
            k++;
        }
        // a is the position inside that segment: (0.505 - 0.32) / 0.36 ≈ 0.514.
        float a = Mth.clamp((f - BOLT[k - 1][0]) / (BOLT[k][0] - BOLT[k - 1][0]), 0.0F, 1.0F);
        // The lerp gives -0.045 + 0.09 * 0.514 ≈ 0.00125; times min(100, 0.6 * 400) = 100 that is
        // about 0.125 px, added to the panel centre plus the push.
        return Math.round(x + w / 2.0F + push + Mth.lerp(a, BOLT[k - 1][1], BOLT[k][1])
                * Math.min(h, w * 0.6F));
    }

    /** How far the push moves the seam at full strength. */
    public static float pushReach(int w) {
        // progression() passes the negative of this to place the seam where it sits with
        // progression selected.
        return w * PUSH;
    }

    /**
     * A sine that runs through `cycles` full periods every LOOP seconds; cycles = 2 repeats every
     * 6 s.
     */
    private static float wave(float t, int cycles, float phase) {
        return Mth.sin(t * TAU * cycles / LOOP + phase);
    }

    /**
     * The fractional part in [0, 1), negatives included: frac(-0.25) is 0.75.
     */
    private static float frac(float v) {
        return v - Mth.floor(v);
    }

    /**
     * Mixes two ints into a repeatable value in [0, 1) taken from the low 24 bits; the same pair
     * gives the same value every frame, which keeps motes, specks and streaks in place from frame
     * to frame.
     */
    private static float hash(int a, int b) {
        int n = a * 73856093 ^ b * 19349663;
        n = (n ^ (n >>> 13)) * 1540483477;
        n ^= n >>> 15;
        return (n & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * artTop, never above the panel top; -1 falls back to py.
     */
    private float top() {
        return artTop < 0 ? py : Math.max((float) py, artTop);
    }

    /**
     * artBottom, kept at least 20 px below top() and never past the panel bottom; with py = 0, ph
     * = 300, artTop = 50 and artBottom = 60 it returns 70.
     */
    private float bottom() {
        return artBottom < 0 ? py + ph : Math.min((float) (py + ph), Math.max(artBottom,
                top() + 20));
    }

    private float heroWidth() {
        return pw * 0.45F;
    }

    /**
     * Used only to size the wormhole; it stays 10 px short of the art span.
     */
    private float heroHeight() {
        return Math.min(ph * 0.60F, bottom() - top() - 10);
    }

    private void standard(GuiGraphics g, float t) {
        // Parallax runs opposite the mouse: up to 4 px across and 3 px down.
        float shiftX = -lookX * 4.0F;
        float shiftY = -lookY * 3.0F;
        float top = top();
        float bottom = bottom();
        float boxW = heroWidth() * PAIR_GROWTH;
        // Height starts from 60% of the panel, not from heroHeight(); the fit below shrinks it.
        float boxH = ph * 0.60F * PAIR_GROWTH;
        // The pair's bounds in box-local pixels, null until both figures have been measured once.
        float[] union = pairUnion(boxW, boxH);
        float left;
        float up;
        if (union != null) {
            // fit the measured pair between the art's top and the band, left of the bolt
            int bandTop = bandTop(py, ph);
            float ceiling = top + MARGIN;
            // The pair's lowest point sits 45% of the way from the band's top down to its deepest
            // end.
            float floor = bandTop + (bandEnd() - bandTop) * 0.45F;
            // The leftmost seam x between ceiling and floor, taken at zero push so the pair's fit
            // does not follow the easing.
            int bolt = px + pw;
            for (int row = Math.max(0, Math.round(ceiling) - py);
                 row < Math.min(ph, Math.round(floor) - py); row++) {
                bolt = Math.min(bolt, boltX(px, pw, ph, row, 0.0F));
            }
            // The smaller of the two ratios keeps the union inside both limits; with 150 px of
            // height for a 200 px union (0.75) and 180 px of width for a 300 px union (0.6), fit
            // is 0.6.
            float fit = Math.min((floor - ceiling) / (union[3] - union[1]),
                    (bolt - px - 8) / (union[2] - union[0]));
            boxW *= fit;
            boxH *= fit;
            // Centres the scaled union between the panel's left edge and the bolt.
            left = (px + bolt) / 2.0F - fit * (union[0] + union[2]) / 2.0F;
            // Puts the union's bottom on the floor.
            up = floor - fit * union[3];
        } else {
            // Until the pair is measured, the box is kept inside the left half and the art span
            // and centred a quarter of the way across.
            boxW = Math.min(boxW, pw / 2.0F - 10);
            boxH = Math.min(boxH, bottom - top - 6);
            left = px + pw * 0.25F - boxW / 2.0F;
            up = (top + bottom) / 2.0F - boxH / 2.0F;
        }
        // The wormhole draws before the figures, with a radius of the smaller of 24% of hero
        // height and 16% of hero width.
        wormhole(g, t, left, up, boxW, boxH, Math.min(heroHeight() * 0.24F, heroWidth() * 0.16F),
                shiftX, shiftY);
        // A gentle size swing of ±1.2%, two cycles per loop; each figure has its own phase.
        float breath = 1.0F + 0.012F * wave(t, 2, 0.0F);
        // Clears depth and rebuilds the mask before each figure, so one figure's depth cannot clip
        // the other.
        freshDepth(g);
        // The "latias" figure moves 0.8 times as far with the mouse and sits at z 0, behind
        // "latios" at z 70.
        model(g, t, "latias", "latias", Set.of(), PoseType.FLY,
                left + boxW * LATIAS_AT[0] + shiftX * 0.8F,
                up + boxH * LATIAS_AT[1] + shiftY * 0.8F + ph * 0.008F * wave(t, 2, 1.3F),
                boxW * LATIAS_AT[2] * breath, boxH * LATIAS_AT[3] * breath,
                0.0F, 312.0F + 2.5F * wave(t, 1, 0.8F), COOL);
        breath = 1.0F + 0.012F * wave(t, 2, 0.9F);
        freshDepth(g);
        model(g, t, "latios", "latios", Set.of(), PoseType.FLY,
                left + boxW * LATIOS_AT[0] + shiftX, up + boxH * LATIOS_AT[1] + shiftY
                        + ph * 0.008F * wave(t, 2, 2.2F),
                boxW * LATIOS_AT[2] * breath, boxH * LATIOS_AT[3] * breath,
                70.0F, 316.0F + 2.5F * wave(t, 1, 0.0F), COOL);
    }

    /** Latias's centre and size as fractions of the pair's box (x, y, width, height). */
    private static final float[] LATIAS_AT = {0.38F, 0.33F, 0.60F, 0.60F};
    /** Latios's centre and size as fractions of the pair's box. */
    private static final float[] LATIOS_AT = {0.64F, 0.67F, 0.64F, 0.60F};

    /** The pair's combined bounds within the box, or null while either is unmeasured. */
    private float @Nullable [] pairUnion(float boxW, float boxH) {
        // Both rectangles are in box-local pixels; the union is min x, min y, max x, max y.
        float[] a = fitted("latias", LATIAS_AT, boxW, boxH);
        float[] b = fitted("latios", LATIOS_AT, boxW, boxH);
        return a == null || b == null ? null : new float[]{Math.min(a[0], b[0]),
                Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /** One figure's measured bounds fitted into its part of the box, or null unmeasured. */
    private float @Nullable [] fitted(String key, float[] at, float boxW, float boxH) {
        // Bounds exist only after model() has drawn this key at least once.
        FloatingState state = states.get(key);
        float[] b = state == null ? null : ModePoses.bounds(state);
        if (b == null) {
            return null;
        }
        // Width and height are in model units; model() draws at 20 px per unit at scale 1, hence
        // the 20 below.
        float w = b[2] - b[0];
        float h = b[3] - b[1];
        // The largest scale that fits the figure into its share of the box; boxW 200 with at[2]
        // 0.6 and a width of 1.5 gives 120 / 30 = 4.
        float k = Math.min(boxW * at[2] / (20 * w), boxH * at[3] / (20 * h));
        float cx = boxW * at[0];
        float cy = boxH * at[1];
        // Returns the half extents k*10*w and k*10*h around the figure's centre in the box.
        return new float[]{cx - k * 10 * w, cy - k * 10 * h, cx + k * 10 * w, cy + k * 10 * h};
    }

    private float bandEnd() {
        // The deeper of the two band ends, or the panel bottom when both are -1.
        int end = Math.max(bandEndLeft, bandEndRight);
        return end < 0 ? py + ph : end;
    }

    /** Ends the pending batches, clears depth and redraws the current side's mask. */
    private void freshDepth(GuiGraphics g) {
        // Flushes the GUI buffers and the game's shared buffer source so every queued figure is
        // drawn before depth is cleared.
        g.flush();
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // The clear also erases the mask, so it is drawn again for the same side.
        mask(frameMatrix, coverLeft);
    }

    private void wormhole(GuiGraphics g, float t, float left, float up, float boxW, float boxH,
                          float radius, float shiftX, float shiftY) {
        // Keeps the hole at least 1.1 radii inside the panel's left edge, otherwise 12% into the
        // box, with 0.6 of the parallax.
        float cx = Math.max(px + radius * 1.1F, left + boxW * 0.12F) + shiftX * 0.6F;
        // Starts from the mean of the two figures' centre rows, then drops by a share of the art's
        // height.
        float cy = up + boxH * (LATIAS_AT[1] + LATIOS_AT[1]) / 2.0F
                + (bottom() - top()) * WORMHOLE_LOWER + shiftY * 0.6F;
        // A fixed facing: 30 degrees of yaw and a 6 degree tilt (pi/30 radians).
        Quaternionf facing = new Quaternionf()
                .rotateY((float) (Math.PI / 6)).rotateX(-0.10471976F);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, WORMHOLE_Z);
        // screen y points down, so the hole is flipped upright
        pose.scale(radius, -radius, radius);
        // Time goes in as ticks, t * 20.
        WormholeVisual.draw(g.bufferSource(), pose.last().pose(), facing, new Quaternionf(),
                t * 20.0F, 1.0F, 0, WormholeType.WATER, false, 1.0F);
        // Flushes the hole's batch before the rings are queued into the same buffers.
        g.flush();
        // Ring brightness pulses between 0.82 and 1.0, three times per loop.
        WormholeVisual.rings(g.bufferSource(), pose.last().pose(), facing, 1.0F, 3,
                0.82F + 0.18F * wave(t, 3, 0.0F));
        g.flush();
        pose.popPose();
    }

    private void progression(GuiGraphics g, float t) {
        float shiftX = -lookX * 4.0F;
        float shiftY = -lookY * 3.0F;
        float top = top();
        float artH = bottom() - top;
        float half = pw / 2.0F;
        // Centred three quarters of the way across, 4 px right, plus parallax.
        float centre = px + pw * 0.75F + 4 + shiftX;
        // Feet sit FEET_BELOW the band's deepest end and bob slightly.
        float feet = bandEnd() + FEET_BELOW + shiftY + ph * 0.006F * wave(t, 2, 2.1F);
        // Reset so that a frame where the framer finds no ball draws none.
        ballDraw = null;
        freshDepth(g);
        // A box half the panel wide and the art's height; the framer below overrides the default
        // fit whenever bounds exist.
        model(g, t, "ultra_necrozma", "necrozma", ULTRA_NECROZMA, PoseType.PROFILE,
                centre, feet, half, artH, 80.0F, NECROZMA_YAW + 2.5F * wave(t, 1, 1.6F), WARM,
                bounds -> {
                    float[] ball = ballAt(bounds);
                    float w = bounds[2] - bounds[0];
                    float h = bounds[3] - bounds[1];
                    // with a ball, scale so figure and ball fit between the art's top and the feet
                    float ext = ball == null ? 0.0F
                            : ball[2] * BALL_SHELLS[4] * 1.3F;
                    // The top of whichever is higher, the figure or the ball's reach.
                    float highest = ball == null ? bounds[1]
                            : Math.min(bounds[1], ball[1] - ext);
                    // With no ball the figure is scaled to 1.3 times the art height; with one, the
                    // span from the highest point to the feet fills the gap between art top plus
                    // MARGIN and the feet.
                    float k = ball == null ? artH * 1.3F / (20 * h)
                            : (feet - (top + MARGIN)) / (20 * (bounds[3] - highest));
                    // ox centres the bounds on `centre`, and oy puts bounds[3], the feet, on
                    // `feet`.
                    float ox = centre - k * 10 * (bounds[0] + bounds[2]);
                    float oy = feet - k * 20 * bounds[3];
                    if (ball != null) {
                        // The ball's centre, radius and reach converted to screen pixels with the
                        // same scale and origin.
                        float bx = ox + k * 20 * ball[0];
                        float by = oy + k * 20 * ball[1];
                        float br = k * 20 * ball[2];
                        float reach = k * 20 * ext;
                        // shift the figure so the ball clears the bolt and the panel's right edge
                        int bolt = px; // the bolt's rightmost x across the ball's rows
                        for (int row = Math.max(0, Math.round(by - reach) - py);
                             row < Math.min(ph, Math.round(by + reach) - py); row++) {
                            bolt = Math.max(bolt, boltX(px, pw, ph, row, -pushReach(pw)));
                        }
                        // Pushes right until the ball clears the seam by MARGIN + 2 px; only when
                        // no push is needed does it move left far enough to stay 2 px inside the
                        // right edge.
                        float shove = Math.max(0, bolt + MARGIN + 2 - (bx - reach));
                        if (shove == 0) {
                            shove = Math.min(0, px + pw - 2 - (bx + reach));
                        }
                        // The figure moves with the ball so the two stay together.
                        ox += shove;
                        ballDraw = new float[]{bx + shove, by, br};
                    }
                    // Returned as scale, origin x and origin y, which model() reads in that order.
                    return new float[]{k, ox, oy};
                });
        // Set only inside the framer, and only when a ball was found.
        float[] at = ballDraw;
        if (at == null) {
            return;
        }
        // Logs the first placement once; the logged set's "ball" key keeps it from repeating.
        if (logged.add("ball")) {
            Wormholes.LOGGER.debug("Mode screen: light ball at {},{} radius {} px ({} blocks, at {}"
                            + " s of Light That Burns the Sky)", Math.round(at[0]),
                    Math.round(at[1]), Math.round(at[2]), BurnsSkyTimeline.ballRadius(240.0),
                    LOOP);
        }
        // Drawn after the figure with the depth test off, so the ball lies over it.
        ball(g.pose().last().pose(), at[0], at[1], at[2], t);
    }

    /**
     * Where the light ball sits in the figure's model units, derived from the measured head
     * and mouth direction: x, y and radius, or null while those points are unmeasured.
     */
    private static float @Nullable [] ballAt(float[] b) {
        // Needs 13 values, with points 5 and 7 measured (not NaN).
        if (b.length < 13 || Float.isNaN(b[5]) || Float.isNaN(b[7])) {
            return null;
        }
        // A single fixed timeline age, so the ball's size and offset do not animate.
        double age = 240.0;
        float scale = b[4];
        // The mouth is MOUTH_TIP past the head, along the direction from point 5,6 to point 7,8.
        float frontX = b[7] + MOUTH_TIP * (b[7] - b[5]);
        float frontY = b[8] + MOUTH_TIP * (b[8] - b[6]);
        double half = BurnsSkyTimeline.ballRadius(age) * 1.08;
        // 55 degrees
        double angle = 0.9599310885968813;
        // The reach is about 1.63 times half: sin 55° ≈ 0.819 plus √2·cos 55° ≈ 0.811.
        double reach = half * (Math.sin(angle) + Math.sqrt(2.0) * Math.cos(angle));
        // That reach plus 0.6, times the timeline's out-of-mouth factor, times the measured scale
        // b[4].
        float front = (float) ((reach + 0.6) * BurnsSkyTimeline.outOfMouth(age)) * scale;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // The offset direction is 55 degrees from the vector at b[9..10] toward the one at
        // b[11..12]; the radius uses the same scale, so it is in the same units as the bounds.
        return new float[]{frontX + (b[9] * c + b[11] * s) * front,
                frontY + (b[10] * c + b[12] * s) * front,
                (float) BurnsSkyTimeline.ballRadius(age) * scale};
    }

    /** Draws the light ball: an additive glow, an opaque core cube and additive shell cubes. */
    private void ball(Matrix4f m, float cx, float cy, float radius, float t) {
        // Between 0.70 and 1.00, three times per loop.
        float pulse = 0.85F + 0.15F * wave(t, 3, 0.5F);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending (source alpha, one) for the glow, and the depth test off so nothing
        // hides it.
        RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, BALL_GLOW);
        BufferBuilder glow = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // A wide faint lime sprite and a tighter, brighter chartreuse one, both sized from the
        // outer shell.
        float outer = radius * BALL_SHELLS[4];
        sprite(glow, m, cx, cy, outer * 1.9F, BALL_LIME, 0.22F * pulse);
        sprite(glow, m, cx, cy, outer * 1.25F, BALL_CHARTREUSE, 0.55F * pulse);
        MeshData built = glow.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        RenderSystem.setShaderTexture(0, BALL_CUBE);
        // Animation column 0..3 moves on every 3 ticks; floorMod keeps it non-negative.
        int frame = Math.floorMod(Mth.floor(t * 20.0F / 3.0F), 4);
        // The core uses normal alpha blending and tile 0 at full alpha.
        RenderSystem.defaultBlendFunc();
        BufferBuilder core = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        cube(core, m, cx, cy, radius * BALL_SHELLS[0], TAU * BALL_SPINS[0] * t / LOOP,
                0, new float[]{1, 1, 1}, 1.0F);
        built = core.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        // The shells go back to additive blending.
        RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        // the outer shells, inner first; the last one uses a fixed tile tinted lime
        BufferBuilder shells = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Shell s uses row s of the sheet at the current column (tile 4*s + frame), so each shell
        // steps through its own row; the last shell keeps tile 1.
        for (int s = 1; s < BALL_SHELLS.length; s++) {
            boolean last = s == BALL_SHELLS.length - 1;
            cube(shells, m, cx, cy, radius * BALL_SHELLS[s],
                    TAU * BALL_SPINS[s] * t / LOOP, last ? 1 : 4 * s + frame,
                    last ? BALL_LIME : new float[]{1, 1, 1}, BALL_LIGHT[s] * pulse);
        }
        built = shells.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        // Restores the blend, depth and cull state that draw() expects.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    private static void sprite(BufferBuilder buffer, Matrix4f m, float cx, float cy, float half,
                               float[] c, float a) {
        // A square of half-size `half` around the centre that maps the whole texture.
        buffer.addVertex(m, cx - half, cy - half, 0.0F).setUv(0.0F, 0.0F)
                .setColor(c[0], c[1], c[2], a);
        buffer.addVertex(m, cx - half, cy + half, 0.0F).setUv(0.0F, 1.0F)
                .setColor(c[0], c[1], c[2], a);
        buffer.addVertex(m, cx + half, cy + half, 0.0F).setUv(1.0F, 1.0F)
                .setColor(c[0], c[1], c[2], a);
        buffer.addVertex(m, cx + half, cy - half, 0.0F).setUv(1.0F, 0.0F)
                .setColor(c[0], c[1], c[2], a);
    }

    /**
     * One cube projected flat onto the screen, every face showing one tile of the 4x4 sheet.
     * The cube spins about its vertical axis, then is tilted by BALL_TILT.
     */
    private static void cube(BufferBuilder buffer, Matrix4f m, float cx, float cy, float half,
                             float spin, int tile, float[] c, float a) {
        // Tile index to sheet coordinates: tile 6 gives u0 = 0.5 and v0 = 0.25.
        float u0 = (tile % 4) / 4.0F;
        float v0 = (tile / 4) / 4.0F;
        float u1 = u0 + 0.25F;
        float v1 = v0 + 0.25F;
        float cos = Mth.cos(spin);
        float sin = Mth.sin(spin);
        float tc = Mth.cos(BALL_TILT);
        float ts = Mth.sin(BALL_TILT);
        // eight corners: the spin about y, then the tilt about x
        float[][] corners = new float[8][2];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, covering all eight corners.
            float x = (i & 1) == 0 ? -half : half;
            float y = (i & 2) == 0 ? -half : half;
            float z = (i & 4) == 0 ? -half : half;
            float rx = x * cos + z * sin;
            float rz = -x * sin + z * cos;
            // After the tilt only the screen y is kept; depth is dropped, so the projection is
            // flat.
            float ry = y * tc - rz * ts;
            corners[i][0] = cx + rx;
            // Screen y grows downward, hence the minus.
            corners[i][1] = cy - ry;
        }
        // Each face lists the four corners that share one bit value; all six are drawn, so back
        // faces show through the additive shells.
        int[][] faces = {
                {0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4},
                {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5},
        };
        for (int[] f : faces) {
            buffer.addVertex(m, corners[f[0]][0], corners[f[0]][1], 0.0F).setUv(u0, v1)
                    .setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, corners[f[1]][0], corners[f[1]][1], 0.0F).setUv(u1, v1)
                    .setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, corners[f[2]][0], corners[f[2]][1], 0.0F).setUv(u1, v0)
                    .setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, corners[f[3]][0], corners[f[3]][1], 0.0F).setUv(u0, v0)
                    .setColor(c[0], c[1], c[2], a);
        }
    }

    @Nullable
    private static Species species(String name) {
        // Unknown or unimplemented species give null, and model() skips them.
        Species s = PokemonSpecies.getByName(name);
        return s == null || !s.getImplemented() ? null : s;
    }

    /**
     * Takes measured bounds and returns scale, origin x and origin y for the draw.
     */
    private interface Framer {
        float[] frame(float[] bounds);
    }

    /** Keys already logged, so each message appears once. */
    private final Set<String> logged = new HashSet<>();

    /**
     * Draws one figure fitted into the box around (cx, cy); returns its drawn bounds, or null
     * when the species is missing, the box is too small or the figure could not be measured.
     */
    private float @Nullable [] model(GuiGraphics g, float t, String key, String name,
                                     Set<String> aspects, PoseType poseType, float cx, float cy,
                                     float boxW, float boxH, float z, float yaw, float[] grade) {
        return model(g, t, key, name, aspects, poseType, cx, cy, boxW, boxH, z, yaw, grade, null);
    }

    /** As above, with an optional framer that picks scale and origin from the measured bounds. */
    private float @Nullable [] model(GuiGraphics g, float t, String key, String name,
                                     Set<String> aspects, PoseType poseType, float cx, float cy,
                                     float boxW, float boxH, float z, float yaw, float[] grade,
                                     @Nullable Framer framer) {
        Species species = species(name);
        // Skips missing species and boxes smaller than 4 px.
        if (species == null || boxW < 4 || boxH < 4) {
            return null;
        }

        // Runs once per key, so aspects and the shiny roll are fixed on first use; the aspects set
        // is copied before "shiny" is added.
        FloatingState state = states.computeIfAbsent(key, k -> {
            FloatingState made = new FloatingState();
            Set<String> all = new HashSet<>(aspects);
            if (Math.random() < SHINY_CHANCE) {
                all.add("shiny");
            }
            made.setCurrentAspects(all);
            return made;
        });

        // Euler angles in degrees: LOW_ANGLE pitch, then the given yaw.
        Quaternionf rotation = QuaternionUtilsKt.fromEulerXYZDegrees(
                new Quaternionf(), new Vector3f(LOW_ANGLE, yaw, 0.0F));
        PoseStack pose = g.pose();
        // hold() here is paired with release() after the real draw.
        ModePoses.hold(state, name, t, rotation);
        // Non-null once an earlier frame has measured this state.
        float[] bounds = ModePoses.bounds(state);
        if (bounds == null) {
            // a fully scissored trial draw, only so ModePoses can measure the figure
            g.enableScissor(0, 0, 0, 0);
            pose.pushPose();
            pose.translate(cx, cy, z);
            // The trial draw uses scale 1 and zero elapsed ticks, so it does not advance the
            // animation.
            PokemonGuiUtilsKt.drawProfilePokemon(species.getResourceIdentifier(), pose,
                    new Quaternionf(rotation), poseType, state, 0.0F, 20.0F,
                    ProfileTransformType.SUMMARY, false, true,
                    1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, BLOCK_LIGHT);
            pose.popPose();
            // Ends the shared batch so the trial geometry is submitted before the bounds are read
            // again.
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            buffers.endBatch();
            g.disableScissor();
            bounds = ModePoses.bounds(state);
        }
        float[] drawn = null;
        float k;
        float ox;
        float oy;
        float kz;
        if (bounds != null) {
            if (framer != null) {
                float[] f = framer.frame(bounds);
                k = f[0];
                ox = f[1];
                oy = f[2];
            } else {
                // Screen size is k * 20 * model units; a width of 1.5 units in a 120 px box allows
                // k = 4, and the smaller of the two axes wins.
                k = Math.min(boxW / (20 * (bounds[2] - bounds[0])),
                        boxH / (20 * (bounds[3] - bounds[1])));
                // Chosen so the centre of the bounds lands on (cx, cy).
                ox = cx - k * 10 * (bounds[0] + bounds[2]);
                oy = cy - k * 10 * (bounds[1] + bounds[3]);
            }
            // Depth scale for the pose, derived from bounds[4].
            kz = k * bounds[4] * bounds[4];
            // The drawn rectangle in screen pixels, followed by point 5,6 mapped the same way.
            drawn = new float[]{ox + k * 20 * bounds[0], oy + k * 20 * bounds[1],
                    ox + k * 20 * bounds[2], oy + k * 20 * bounds[3],
                    ox + k * 20 * bounds[5], oy + k * 20 * bounds[6]};
            // Logs each key's first fit once.
            if (logged.add(key)) {
                Wormholes.LOGGER.debug("Mode screen: {} fitted into {}x{} at {},{}: drawn {},{} to"
                                + " {},{} (scale {})", key, Math.round(boxW), Math.round(boxH),
                        Math.round(cx), Math.round(cy),
                        Math.round(drawn[0]), Math.round(drawn[1]), Math.round(drawn[2]),
                        Math.round(drawn[3]), bounds[4]);
            }
        } else {
            if (logged.add(key)) {
                Wormholes.LOGGER.warn("Mode screen: {} could not be measured; drawn at a guessed"
                        + " size", key);
            }
            // Guessed size: k = 60% of the smaller box side divided by 33, with a thin depth
            // scale.
            float box = Math.min(boxW, boxH) * 0.6F;
            k = box / 33.0F;
            kz = k * 0.1F;
            ox = cx;
            oy = cy - box / 2.0F - 5 * k;
        }
        pose.pushPose();
        pose.translate(ox, oy, z);
        pose.scale(k, k, kz);
        // The real draw uses frameTicks so the animation advances by the elapsed time, and the
        // grade tints the figure.
        PokemonGuiUtilsKt.drawProfilePokemon(species.getResourceIdentifier(), pose,
                new Quaternionf(rotation), poseType, state, frameTicks, 20.0F,
                ProfileTransformType.SUMMARY, false, true,
                grade[0], grade[1], grade[2], 1.0F, 0.0F, 0.0F, BLOCK_LIGHT);
        pose.popPose();
        ModePoses.release();
        return drawn;
    }

    private int from(boolean left, int row) {
        // Row span per side: left runs from the panel's left edge up to the seam, right from the
        // seam column to the panel's right edge.
        return left ? px : seam[row];
    }

    private int to(boolean left, int row) {
        return left ? seam[row] : px + pw;
    }

    /** One side's background: a flat base, stars, smoke and two cloud layers with parallax. */
    private void background(Matrix4f m, boolean left, float t, float[] middle, float[] smoke,
                            float[] cloud, float stars) {
        // On-screen size of one texture pixel, growing with panel height; ph = 270 gives 3.
        int texel = Math.max(1, Math.round(ph / 90.0F));
        // The opaque base colour goes under each side first.
        rows(m, UltraTunnelTextures.PLAIN, false, left, 0.0F, 0.0F, 1.0F, 1.0F,
                middle[0], middle[1], middle[2], 1.0F);
        // the two sides drift in opposite directions
        float drift = t / LOOP;
        float sx = -lookX * 2.0F;
        float sy = -lookY * 1.5F;
        float side = left ? 1.0F : -1.0F;
        // Each layer's parallax in pixels is divided by its tile size to become UV; the
        // multipliers 1, 2, 3 and 6 move the nearer layers farther.
        rows(m, WarpTextures.STARFIELD, true, left, side * drift + sx / (64.0F * texel),
                sy / (64.0F * texel), 64.0F * texel, 64.0F * texel,
                0.80F, 0.88F, 1.0F, stars);
        rows(m, UltraTunnelTextures.SMOKE, false, left,
                side * drift + 2 * sx / (192.0F * texel), 2 * sy / (128.0F * texel),
                192.0F * texel, 128.0F * texel, smoke[0], smoke[1], smoke[2], 0.85F);
        rows(m, WarpTextures.CLOUD, true, left, side * 2 * drift + 3 * sx / (128.0F * texel),
                drift + 3 * sy / (128.0F * texel), 128.0F * texel, 128.0F * texel,
                cloud[0], cloud[1], cloud[2], 0.80F);
        rows(m, WarpTextures.CLOUD, true, left,
                side * 3 * drift + 6 * sx / (256.0F * texel) + 0.5F,
                -drift + 6 * sy / (256.0F * texel), 256.0F * texel, 256.0F * texel,
                cloud[0] * 1.6F, cloud[1] * 1.6F, cloud[2] * 1.6F, 0.35F);
    }

    /** One textured layer over one side, clipped to the seam row by row; the texture repeats. */
    private void rows(Matrix4f m, ResourceLocation texture, boolean additive, boolean left,
                      float u0, float v0, float tileW, float tileH,
                      float r, float g, float b, float a) {
        // begin() binds the texture with repeat wrap, so UVs past 1 tile the texture.
        begin(texture, additive);
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // One quad per pixel row, clipped to the seam at that row.
        for (int row = 0; row < ph; row++) {
            int x0 = from(left, row);
            int x1 = to(left, row);
            int y0 = py + row;
            // Skips rows where the side has no width.
            if (x1 <= x0) {
                continue;
            }
            // UVs come from panel-relative x, so the pattern lines up across both sides and does
            // not slide when the seam moves.
            float ua = u0 + (x0 - px) / tileW;
            float ub = u0 + (x1 - px) / tileW;
            float va = v0 + row / tileH;
            float vb = v0 + (row + 1) / tileH;
            buffer.addVertex(m, x0, y0, 0.0F).setUv(ua, va).setColor(r, g, b, a);
            buffer.addVertex(m, x0, y0 + 1, 0.0F).setUv(ua, vb).setColor(r, g, b, a);
            buffer.addVertex(m, x1, y0 + 1, 0.0F).setUv(ub, vb).setColor(r, g, b, a);
            buffer.addVertex(m, x1, y0, 0.0F).setUv(ub, va).setColor(r, g, b, a);
        }
        end(buffer);
    }

    private static void begin(ResourceLocation texture, boolean additive) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // Nearest filtering with no mipmaps, which keeps the texels sharp.
        tex.setFilter(false, false);
        tex.bind();
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Layers draw with no depth test; end() turns it back on.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(
                    com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Submits the quads and resets blend and depth for the next layer.
     */
    private static void end(BufferBuilder buffer) {
        MeshData built = buffer.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    private void motes(Matrix4f m, boolean left, float t) {
        begin(WarpTextures.STAR, true);
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float[] c = left ? BLUE : GOLD;
        for (int i = 0; i < MOTES; i++) {
            // Right-side seeds are offset by 100 so the two sides differ.
            int seed = left ? i : i + 100;
            // Travels 1 or 2 half-widths per loop, wrapping with frac().
            float along = frac(hash(seed, 1) + (1 + (i & 1)) * t / LOOP);
            float across = frac(hash(seed, 2)
                    + 0.03F * wave(t, 1 + i % 3, hash(seed, 3) * TAU));
            // Left motes move from the left edge toward the centre, right motes from the right
            // edge toward it, so both travel toward the seam.
            float fx = left ? along : 1.0F - along;
            int x = Math.round(px + fx * pw * 0.5F + (left ? 0.0F : pw * 0.5F)) - 2;
            int y = Math.round(py + across * (ph - 5));
            // The row at the mote's middle decides which seam x it fades against.
            int row = Mth.clamp(y + 2 - py, 0, ph - 1);
            // fade out as the mote nears the seam
            float gap = left ? (seam[row] - (x + 5)) : (x - seam[row]);
            // The sine fades each mote in and out over its trip, and the hash gives a base
            // brightness of 0.35 to 0.60.
            float a = Mth.sin(along * 3.1415927F) * Mth.clamp(gap / 10.0F, 0.0F, 1.0F)
                    * (0.35F + 0.25F * hash(seed, 4));
            // Nearly invisible motes add no quad.
            if (a <= 0.01F) {
                continue;
            }
            buffer.addVertex(m, x, y, 0.0F).setUv(0.0F, 0.0F).setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, x, y + 5, 0.0F).setUv(0.0F, 1.0F).setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, x + 5, y + 5, 0.0F).setUv(1.0F, 1.0F).setColor(c[0], c[1], c[2], a);
            buffer.addVertex(m, x + 5, y, 0.0F).setUv(1.0F, 0.0F).setColor(c[0], c[1], c[2], a);
        }
        end(buffer);
    }

    // the matrix and side of the current figures pass, so freshDepth() can redraw the mask
    private Matrix4f frameMatrix = new Matrix4f();
    /**
     * True while the progression figures draw and the left side is masked.
     */
    private boolean coverLeft;

    /**
     * Writes near depth over one side of the seam (with a MARGIN px gap) without touching
     * colour, so figures drawn afterwards only show on the other side.
     */
    private void mask(Matrix4f m, boolean coverLeft) {
        // Depth writes only, with no colour, and ALWAYS so every mask quad lands whatever depth is
        // already there.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionShader);
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        for (int row = 0; row < ph; row++) {
            // Leaves a MARGIN px gap beside the seam so the figures can reach slightly past it.
            int x0 = coverLeft ? px : seam[row] + MARGIN;
            int x1 = coverLeft ? seam[row] - MARGIN : px + pw;
            int y0 = py + row;
            if (x1 > x0) {
                buffer.addVertex(m, x0, y0, MASK_Z);
                buffer.addVertex(m, x0, y0 + 1, MASK_Z);
                buffer.addVertex(m, x1, y0 + 1, MASK_Z);
                buffer.addVertex(m, x1, y0, MASK_Z);
            }
        }
        MeshData built = buffer.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        // Restores the default depth function and colour writes; the depth test stays on for the
        // figures.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }

    /** Light streaks on both sides, speeding up toward the seam and stopping short of it. */
    private void streaks(Matrix4f m, float t) {
        fills(buffer -> {
            for (int i = 0; i < STREAKS * 2; i++) {
                // The first STREAKS entries are left-side streaks and the rest are right-side
                // ones.
                boolean left = i < STREAKS;
                // Two to four trips per loop.
                float along = frac(hash(i, 81) + (2 + i % 3) * t / LOOP);
                // Row between 10% and 85% of the panel height.
                int row = Mth.clamp((int) ((0.10F + 0.75F * hash(i, 82)) * ph), 0, ph - 1);
                int edge = seam[row];
                float startX = left ? px + pw * 0.22F : px + pw * 0.78F;
                // Squaring the progress makes the streak speed up as it nears the seam.
                int x = Math.round(Mth.lerp(along * along, startX, edge));
                // Length grows with progress, from 6 px up to about 42 px.
                int length = 6 + Math.round(hash(i, 83) * 26.0F * (0.4F + along));
                float a = Mth.sin(along * 3.1415927F) * (0.25F + 0.30F * hash(i, 84));
                float[] c = left ? new float[]{0.78F, 0.90F, 1.0F} : prism(i);
                int y = py + row;
                if (left) {
                    // Left streaks end at least 2 px before the seam and reach back to the left;
                    // right streaks start at least 3 px past it.
                    int x1 = Math.min(x, edge - 2);
                    rect(buffer, m, x1 - length, y, length, 1, c[0], c[1], c[2], a);
                } else {
                    int x0 = Math.max(x, edge + 3);
                    rect(buffer, m, x0, y, length, 1, c[0], c[1], c[2], a);
                }
            }
        }, true);
    }

    /** Gold for most streaks; every fifth gets a hashed hue. */
    private static float[] prism(int i) {
        // Indices 0, 5, 10 and so on get a hashed hue.
        if (i % 5 != 0) {
            return GOLD;
        }
        int rgb = Mth.hsvToRgb(hash(i, 85), 0.55F, 1.0F);
        // Unpacks the packed RGB int into 0..1 channels.
        return new float[]{(rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F};
    }

    /** Small square specks drifting across each half, fading near the seam. */
    private void specks(Matrix4f m, float t) {
        fills(buffer -> {
            for (int i = 0; i < SPECKS * 2; i++) {
                boolean left = i < SPECKS;
                float along = frac(hash(i, 91) + (2 + i % 2) * t / LOOP);
                // Left specks move from the left edge to the middle, right specks from the right
                // edge to the middle.
                float fx = left ? along * 0.5F : 1.0F - along * 0.5F;
                int size = 2 + (int) (hash(i, 92) * 2.0F);
                // Parallax of up to 8 px across and 6 px down, plus a vertical wobble of 6 px.
                int x = Math.round(px + fx * pw - lookX * 8.0F);
                int y = Math.round(py + (0.05F + 0.9F * hash(i, 93)) * ph - lookY * 6.0F
                        + 6.0F * wave(t, 1 + i % 2, hash(i, 94) * TAU));
                int row = Mth.clamp(y - py, 0, ph - 1);
                // Fades to 0 over the last 12 px before the seam; rect() drops quads that are
                // nearly invisible.
                float gap = left ? (seam[row] - (x + size)) : (x - seam[row]);
                float a = Mth.sin(along * 3.1415927F) * Mth.clamp(gap / 12.0F, 0.0F, 1.0F) * 0.45F;
                float[] c = left ? BLUE : GOLD;
                rect(buffer, m, x, y, size, size, c[0], c[1], c[2], a);
            }
        }, true);
    }

    /** The dark band under the figures on one side, with softened top and bottom edges. */
    private void band(Matrix4f m, boolean left) {
        // The band's top as a panel-relative row.
        int top = bandTop(py, ph) - py;
        // -1 runs the band to the panel bottom; any other end is clamped to at least 8 rows below
        // the top and no farther than the panel.
        int end = (left ? bandEndLeft : bandEndRight) < 0 ? ph
                : Mth.clamp((left ? bandEndLeft : bandEndRight) - py, top + 8, ph);
        fills(buffer -> {
            for (int row = Math.max(0, top); row < end; row++) {
                // alpha ramps up over BAND_STEPS steps of two rows from either edge
                int step = Math.min(row - top, end - 1 - row) / 2;
                float alpha = step >= BAND_STEPS ? BAND_ALPHA
                        : BAND_ALPHA * (step + 1) / (float) (BAND_STEPS + 1);
                int x0 = from(left, row);
                int x1 = to(left, row);
                rect(buffer, m, x0, py + row, x1 - x0, 1, 0.02F, 0.02F, 0.035F, alpha);
            }
        }, false);
    }

    /**
     * Copies the main framebuffer and draws it back through the grey shader over each side,
     * with the side's grey amount as alpha.
     */
    private void greyscale(Matrix4f m) {
        ShaderInstance shader = greyShader;
        // Does nothing until the shader has loaded, or when both sides are almost fully coloured.
        if (shader == null || (greyLeft <= 0.004F && greyRight <= 0.004F)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // A copy without depth, sized to the window framebuffer and resized when that changes.
        if (copy == null) {
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        } else if (copy.width != main.width || copy.height != main.height) {
            copy.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        // the blit must not be clipped by the panel's scissor
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
        // Copies the whole main colour buffer into the copy so the shader can sample the frame
        // drawn so far.
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                com.mojang.blaze3d.platform.GlConst.GL_READ_FRAMEBUFFER, main.frameBufferId);
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                com.mojang.blaze3d.platform.GlConst.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        com.mojang.blaze3d.platform.GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0,
                copy.width, copy.height, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT,
                org.lwjgl.opengl.GL11.GL_NEAREST);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
        // Binds the main target again for drawing.
        main.bindWrite(true);
        // gui coordinates to copy texture coordinates
        float su = (float) (mc.getWindow().getGuiScale() / main.width);
        float sv = (float) (mc.getWindow().getGuiScale() / main.height);
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        // Blending is off; the grey amount is passed only as the vertex colour's alpha.
        RenderSystem.disableBlend();
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (boolean left : new boolean[]{true, false}) {
            float amount = left ? greyLeft : greyRight;
            if (amount <= 0.004F) {
                continue;
            }
            for (int row = 0; row < ph; row++) {
                int x0 = from(left, row);
                int x1 = to(left, row);
                int y0 = py + row;
                if (x1 <= x0) {
                    continue;
                }
                // v is flipped because framebuffer rows run bottom-up; with a GUI scale of 2 and a
                // 1080-row buffer, y0 = 100 samples v ≈ 0.815.
                buffer.addVertex(m, x0, y0, 0.0F).setUv(x0 * su, 1.0F - y0 * sv)
                        .setColor(1, 1, 1, amount);
                buffer.addVertex(m, x0, y0 + 1, 0.0F).setUv(x0 * su, 1.0F - (y0 + 1) * sv)
                        .setColor(1, 1, 1, amount);
                buffer.addVertex(m, x1, y0 + 1, 0.0F).setUv(x1 * su, 1.0F - (y0 + 1) * sv)
                        .setColor(1, 1, 1, amount);
                buffer.addVertex(m, x1, y0, 0.0F).setUv(x1 * su, 1.0F - y0 * sv)
                        .setColor(1, 1, 1, amount);
            }
        }
        MeshData built = buffer.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
    }

    /** Darkens one side with black at the given alpha. */
    private void shade(Matrix4f m, boolean left, float alpha) {
        // Skips the pass when the darkening is close to nothing.
        if (alpha <= 0.004F) {
            return;
        }
        fills(buffer -> {
            for (int row = 0; row < ph; row++) {
                int x0 = from(left, row);
                int x1 = to(left, row);
                rect(buffer, m, x0, py + row, x1 - x0, 1, 0.0F, 0.0F, 0.0F, alpha);
            }
        }, false);
    }

    /** The bolt along the seam: a pulsing blue glow on the left, gold on the right, white core. */
    private void bolt(Matrix4f m, float t) {
        // Between 0.60 and 1.00, three times per loop.
        float pulse = 0.80F + 0.20F * wave(t, 3, 0.0F);
        fills(buffer -> {
            for (int row = 0; row < ph; row++) {
                int a = seam[row];
                // Takes in the next row's seam x so the core covers the sideways step between
                // rows; the last row pairs with itself.
                int b = seam[Math.min(ph - 1, row + 1)];
                // Widens the core by 1 px on each side.
                int lo = Math.min(a, b) - 1;
                int hi = Math.max(a, b) + 1;
                for (int i = 0; i < GLOW.length; i++) {
                    float light = GLOW[i] * pulse;
                    // Blue steps walk left from the core's left edge and gold steps walk right
                    // from just past its right edge, each GLOW_STEP px wide and fading outward.
                    rect(buffer, m, lo - (i + 1) * GLOW_STEP, py + row, GLOW_STEP, 1,
                            BLUE[0], BLUE[1], BLUE[2], light);
                    rect(buffer, m, hi + 1 + i * GLOW_STEP, py + row, GLOW_STEP, 1,
                            GOLD[0], GOLD[1], GOLD[2], light);
                }
            }
        }, true);
        // The opaque white core goes over the glow with normal blending.
        fills(buffer -> {
            for (int row = 0; row < ph; row++) {
                int a = seam[row];
                int b = seam[Math.min(ph - 1, row + 1)];
                int lo = Math.min(a, b) - 1;
                int hi = Math.max(a, b) + 1;
                rect(buffer, m, lo, py + row, hi - lo + 1, 1, 1.0F, 1.0F, 1.0F, 1.0F);
            }
        }, false);
    }

    /**
     * Sets a position-and-colour shader and picks additive or normal blending, then draws whatever
     * `fill` writes; depth state is left alone.
     */
    private static void fills(Fill fill, boolean additive) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(
                    com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        fill.into(buffer);
        MeshData built = buffer.build();
        if (built != null) {
            BufferUploader.drawWithShader(built);
        }
        // Resets blending so the next layer starts from the default.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void rect(BufferBuilder buffer, Matrix4f m, int x, int y, int w, int h,
                             float r, float g, float b, float a) {
        // Skips quads that are nearly invisible or have no area.
        if (a <= 0.004F || w <= 0 || h <= 0) {
            return;
        }
        buffer.addVertex(m, x, y, 0.0F).setColor(r, g, b, a);
        buffer.addVertex(m, x, y + h, 0.0F).setColor(r, g, b, a);
        buffer.addVertex(m, x + w, y + h, 0.0F).setColor(r, g, b, a);
        buffer.addVertex(m, x + w, y, 0.0F).setColor(r, g, b, a);
    }

    /**
     * Callback that writes quads into the buffer fills() has already opened.
     */
    private interface Fill {
        void into(BufferBuilder buffer);
    }
}
