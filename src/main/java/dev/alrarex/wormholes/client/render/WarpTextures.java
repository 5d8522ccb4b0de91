/*
 * Builds every warp-effect texture in memory and hands each to the client texture manager under
 * one of the ids below. The painters share one path: alpha shapes go through white and put, noise
 * textures sample the tiling Noise class, and all of them end in pixel. The ring and ring-glow
 * painters share RING_RADIUS, the funnel painter reads the FUNNEL_* constants, and the wall
 * painter takes its colours from RideOpeningRenderer.wall. Nothing is painted until ensureReady
 * runs, and later calls do nothing.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.alrarex.wormholes.Wormholes;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The warp effects' procedural textures, mostly greyscale, generated at runtime and registered
 * as dynamic textures on first use.
 */
public final class WarpTextures {

    public static final ResourceLocation GLOW = Wormholes.id("dynamic/glow");
    public static final ResourceLocation CLOUD = Wormholes.id("dynamic/cloud");
    public static final ResourceLocation STARFIELD = Wormholes.id("dynamic/starfield");
    public static final ResourceLocation FUNNEL = Wormholes.id("dynamic/funnel");
    /**
     * Frames are stacked vertically in one image, so the funnel texture is 48 by 48 × 12 = 576
     * pixels.
     */
    public static final int FUNNEL_FRAMES = 12;
    /**
     * Inner hole radius as a fraction of the frame's half-width; at size 48 that is about 2.26
     * pixels.
     */
    public static final float FUNNEL_THROAT = 0.09411764f;
    /**
     * Only the apothem cos(π/32) ≈ 0.995 is read here; it trims the painted area to the inside of
     * a 32-sided polygon.
     */
    public static final int FUNNEL_SEGMENTS = 32;
    public static final ResourceLocation RING = Wormholes.id("dynamic/ring");
    /**
     * The band radius of ring() and ringGlow().
     */
    public static final float RING_RADIUS = 0.9f;
    public static final ResourceLocation RING_GLOW = Wormholes.id("dynamic/ring_glow");
    public static final ResourceLocation THIN_RING = Wormholes.id("dynamic/thin_ring");
    public static final ResourceLocation THIN_RING_GLOW = Wormholes.id("dynamic/thin_ring_glow");
    public static final ResourceLocation STAR = Wormholes.id("dynamic/star");
    public static final ResourceLocation WALL = Wormholes.id("dynamic/wall");
    public static final ResourceLocation RUSH_WALL = Wormholes.id("dynamic/rush_wall");
    public static final ResourceLocation BANDS = Wormholes.id("dynamic/bands");
    public static final ResourceLocation CURTAINS = Wormholes.id("dynamic/curtains");
    public static final ResourceLocation SPARKLES = Wormholes.id("dynamic/sparkles");
    public static final ResourceLocation SMOKE = Wormholes.id("dynamic/smoke");
    private static boolean ready;

    public static void ensureReady() {
        if (ready) return;
        // The flag is set before painting, so any later call returns at once.
        ready = true;

        register(GLOW, glow(16));
        register(CLOUD, cloud(64));
        register(STARFIELD, starfield(64));
        register(STAR, star());
        register(FUNNEL, funnel(48, FUNNEL_FRAMES));
        register(RING, ring(48));
        register(RING_GLOW, ringGlow(48, 0.2f));

        // The same generators at double size; the ring's two bands stay one pixel apart, so they
        // are thinner relative to the sprite, and the glow width is halved to match.
        register(THIN_RING, ring(96));
        register(THIN_RING_GLOW, ringGlow(96, 0.1f));

        // near sets how strongly cracks blend in the top band of the wall; bright scales every
        // channel.
        register(WALL, wall(192, 192, 0.7f, 0.94f));
        register(RUSH_WALL, wall(192, 192, 0.25f, 1.04f));
        register(BANDS, bands(20));
        register(CURTAINS, curtains(384, 64));
        register(SPARKLES, sparkles(384));
        register(SMOKE, smoke(192, 64));
    }

    private static void register(ResourceLocation id, NativeImage image) {
        DynamicTexture texture = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        texture.setFilter(false, false); // no blur, no mipmaps
    }

    // — painting helpers ————————————————————————————————————————

    /** Snaps {@code v} onto a ladder of {@code steps} equal increments in [0, 1]. */
    private static float step(float v, int steps) {
        // Rounds to the nearest step and clamps, so out-of-range input is safe; for example v =
        // 0.6 with 4 steps gives round(2.4) = 2, which is 0.5.
        return (float) Mth.clamp(Math.round(v * steps), 0, steps) / steps;
    }

    // Grey level in RGB, coverage in alpha.
    private static void put(NativeImage img, int x, int y, float grey, float alpha) {
        // Truncates rather than rounds, so 0.5 becomes 127.
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        int g = Mth.clamp((int) (grey * 255f), 0, 255);
        pixel(img, x, y, a << 24 | g << 16 | g << 8 | g);
    }

    private static void pixel(NativeImage img, int x, int y, int abgr) {
        img.setPixelRGBA(x, y, abgr);
    }

    /** Distance from centre, 0 at the middle, 1 at the inscribed circle's edge. */
    private static float radius(int x, int y, int size) {
        // Samples pixel centres; the corners of the square reach about 1.33, so shapes cut off at
        // r ≥ 1 leave them clear.
        float u = (x + 0.5f) / size * 2f - 1f;
        float v = (y + 0.5f) / size * 2f - 1f;
        return Mth.sqrt(u * u + v * v);
    }

    /** A white square image whose alpha comes from {@code alpha}. */
    private static NativeImage white(int size, Alpha alpha) {
        // Every pixel is written by the loop below, so the image's starting contents never show.
        NativeImage img = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                put(img, x, y, 1f, alpha.at(x, y));
        return img;
    }

    private interface Alpha {
        float at(int x, int y);
    }

    /** Octave value noise on a wrapping grid: three layers at doubling frequencies, so the
     *  result tiles. */
    private static final class Noise {
        private final float[][][] octaves = new float[3][][];
        private final int base;

        Noise(long seed, int base) {
            this.base = base;
            Random rng = new Random(seed);
            for (int o = 0; o < octaves.length; o++) {
                // Grid widths double per octave: base 4 gives 4, 8 and 16 cells across.
                int w = base << o;
                octaves[o] = new float[w][w];
                for (int i = 0; i < w; i++)
                    for (int j = 0; j < w; j++)
                        octaves[o][i][j] = rng.nextFloat();
            }
        }

        float sample(float u, float v) {
            float total = 0f, weight = 0f, amp = 1f;
            for (int o = 0; o < octaves.length; o++) {
                int w = base << o;
                float fx = u * w, fy = v * w;
                int x0 = Mth.floor(fx), y0 = Mth.floor(fy);
                float tx = smooth(fx - x0), ty = smooth(fy - y0);
                float[][] g = octaves[o];
                // floorMod wraps every corner index, so u = 1 reads the same cells as u = 0 and
                // the noise tiles over [0, 1).
                float a = g[Math.floorMod(x0, w)][Math.floorMod(y0, w)];
                float b = g[Math.floorMod(x0 + 1, w)][Math.floorMod(y0, w)];
                float c = g[Math.floorMod(x0, w)][Math.floorMod(y0 + 1, w)];
                float d = g[Math.floorMod(x0 + 1, w)][Math.floorMod(y0 + 1, w)];
                total += Mth.lerp(ty, Mth.lerp(tx, a, b), Mth.lerp(tx, c, d)) * amp;
                weight += amp;
                // Weights are 1, 0.5 and 0.25; dividing by their sum of 1.75 keeps the result
                // inside the grid values' [0, 1) range.
                amp *= 0.5f;
            }
            return total / weight;
        }

        private static float smooth(float t) {
            return t * t * (3f - 2f * t); // smoothstep
        }
    }

    private static NativeImage glow(int size) {
        return white(size, (x, y) -> {
            float r = radius(x, y, size);
            return step(Math.min(r >= 1f ? 0f : (1f - r) * (1f - r) * 1.3f, 1f), 4);
        });
    }

    private static NativeImage cloud(int size) {
        NativeImage img = new NativeImage(size, size, false);
        Noise density = new Noise(23, 4), shade = new Noise(41, 8);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                float u = (float) x / size, v = (float) y / size;
                float d = density.sample(u, v);
                // The power and offset thin the cloud out: d = 0.5 gives 0.379 × 1.7 − 0.15 ≈
                // 0.49, which steps to 0.4.
                float a = step((float) Math.pow(d, 1.4) * 1.7f - 0.15f, 5);
                put(img, x, y, 0.5f + 0.5f * step(shade.sample(u, v), 3), a);
            }
        return img;
    }

    private static NativeImage starfield(int size) {
        // Starts from a fully transparent image; stars may land on each other, and the later one
        // wins.
        NativeImage img = white(size, (x1, y1) -> 0f);
        Random rng = new Random(99);
        for (int i = 0; i < 70; i++) {
            int x = rng.nextInt(size), y = rng.nextInt(size);
            // The first 40 stars are opaque, the remaining 30 half alpha.
            put(img, x, y, 1f, i < 40 ? 1f : 0.5f);
            if (i < 6) { // a dimmer cross around the first few stars, wrapping at the edges
                put(img, (x + 1) % size, y, 1f, 0.45f);
                put(img, (x + size - 1) % size, y, 1f, 0.45f);
                put(img, x, (y + 1) % size, 1f, 0.45f);
                put(img, x, (y + size - 1) % size, 1f, 0.45f);
            }
        }
        return img;
    }

    /** {@code frames} square frames stacked vertically: log-spaced rings and twisted spokes
     *  between the throat and the rim, scrolling inward by one ring over the animation. */
    private static NativeImage funnel(int size, int frames) {
        int rings = 7, spokes = 16;
        double twist = 0.12, minGap = 3.0;
        NativeImage img = new NativeImage(size, size * frames, false);
        double half = size / 2.0;
        double edge = Math.cos(Math.PI / FUNNEL_SEGMENTS); // apothem of the unit FUNNEL_SEGMENTS-gon
        // ln(1/0.0941) ≈ 2.36, so each of the 7 rings sits about e^(2.36/7) ≈ 1.40 times farther
        // out than the one inside it.
        double logSpan = Math.log(1f / FUNNEL_THROAT);
        double ringRatio = Math.exp(logSpan / rings);
        for (int f = 0; f < frames; f++) {
            // Phase runs 0 to 11/12; adding it to ringCoord moves every ring inward, and a full
            // cycle shifts them by one ring spacing, so the last frame leads back into the first.
            double phase = (double) f / frames;
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) {
                    double cx = x + 0.5 - half, cy = y + 0.5 - half;
                    double rpx = Math.sqrt(cx * cx + cy * cy);
                    double r = rpx / half;
                    // farthest corner and nearest point of the pixel, so only whole pixels are painted
                    double far = Math.hypot(Math.abs(cx) + 0.5, Math.abs(cy) + 0.5) / half;
                    double near = Math.hypot(Math.max(0.0, Math.abs(cx) - 0.5), Math.max(0.0, Math.abs(cy) - 0.5))
                            / half;
                    float alpha = 0f;
                    // Paints only pixels lying wholly between the throat and the polygon edge,
                    // leaving partial pixels at both borders clear.
                    if (far <= edge && near >= FUNNEL_THROAT) {
                        double ringCoord = Math.log(r / FUNNEL_THROAT) / logSpan * rings + phase;
                        long k = Math.round(ringCoord);
                        double ringPx = FUNNEL_THROAT * half * Math.exp((k - phase) * logSpan / rings);
                        // Distance to the next ring out; it reaches minGap only once ringPx ≥ 3 /
                        // 0.40 ≈ 7.5 pixels, so rings near the throat become the 0.55 fill instead
                        // of lines.
                        double ringGap = ringPx * (ringRatio - 1.0);
                        boolean ring = Math.abs(rpx - ringPx) <= 0.5 && ringGap >= minGap;
                        // The ringCoord × twist term rotates spokes with log radius so they
                        // spiral, and phase turns them by one spoke spacing per cycle.
                        double spokeCoord = Math.atan2(cy, cx) / (2 * Math.PI) * spokes + ringCoord * twist + phase;
                        double offset = (spokeCoord - Math.round(spokeCoord)) / spokes * Math.PI * 2 * rpx;
                        // Spokes are drawn only where their spacing 2π·rpx/16 is at least 3
                        // pixels, which means rpx ≥ about 7.6.
                        boolean spoke = Math.abs(offset) <= 0.5 && 2 * Math.PI * rpx / spokes >= minGap;
                        // where lines would crowd closer than minGap, a flat fill stands in for them
                        alpha = ring || spoke ? 1f : ringGap < minGap ? 0.55f : 0.14f;
                    }
                    put(img, x, f * size + y, 1f, alpha);
                }
        }
        return img;
    }

    private static NativeImage curtains(int w, int h) {
        Noise strands = new Noise(5, 8), folds = new Noise(61, 4);
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // u spans two noise periods across the width, and the noise repeats at both ends,
                // so the strip tiles horizontally.
                float u = (float) x / w * 2f, v = (float) y / h;
                float strand = Mth.clamp((strands.sample(u, v * 2f) - 0.42f) * 2.4f, 0f, 1f);
                float fold = Mth.clamp((folds.sample(u * 2f, v) - 0.36f) * 3.4f, 0f, 1f);
                // Strands appear only where both noise fields clear their thresholds, quantised to
                // four alpha levels.
                put(img, x, y, 1f, step(strand * fold, 3));
            }
        return img;
    }

    /** Short vertical streaks in a few fixed colours, each at one of three alpha steps. */
    private static NativeImage sparkles(int size) {
        int[] hues = {0xFFFFFF, 0xFFD0FF, 0xB0FF60, 0xF060FF, 0x7050FF, 0xFFD050, 0xFF90A0};
        NativeImage img = white(size, (x, y) -> 0f);
        Random rng = new Random(318);
        for (int i = 0; i < 2400; i++) {
            int x = rng.nextInt(size), y = rng.nextInt(size);
            int len = 1 + rng.nextInt(3), rgb = hues[rng.nextInt(hues.length)];
            // Alpha is 85, 170 or 255, chosen at random.
            int a = 85 * (1 + rng.nextInt(3)); // three steps 85/170/255
            for (int k = 0; k < len; k++) // vertical streak, wrapping at the bottom edge
                pixel(img, x, (y + k) % size, a << 24 | rgb);
        }
        return img;
    }

    private static NativeImage smoke(int w, int h) {
        Noise density = new Noise(907, 8), shade = new Noise(13, 8);
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // As in curtains, the width covers two noise periods so the strip tiles sideways.
                float u = (float) x / w * 2f, v = (float) y / h;
                float d = density.sample(u, v);
                // Density must pass about 0.40 before anything shows, since smaller values round
                // to step 0.
                float a = step((d - 0.36f) * 4f, 3);
                put(img, x, y, 0.5f + 0.5f * step(shade.sample(u, v) * 2.2f - 0.6f, 3), a);
            }
        return img;
    }

    private static NativeImage bands(int rows) {
        // A square whose columns all match: row 0 opaque, rows 1 and 2 at half alpha, the other 17
        // rows clear.
        return white(rows, (x, y) -> y == 0 ? 1f : y <= 2 ? 0.5f : 0f);
    }

    private static NativeImage wall(int w, int h, float near, float bright) {
        Noise walls = new Noise(31, 8), fissures = new Noise(77, 16), flecks = new Noise(5, 24);
        Random grain = new Random(808);
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float u = (float) x / w, v = (float) y / h;
                // Vertical position in [0, 1) at pixel centres; it picks the gradient colour, and
                // the wall noise below shifts it by at most ±0.05.
                float deep = (y + 0.5f) / h;
                float[] c = flat(deep + (walls.sample(u, v) - 0.5f) * 0.1f);

                float crack = fissures.sample(u, v) - 0.5f;
                if (crack > 0f) { // blend towards a colour from elsewhere on the wall gradient
                    float[] behind = flat(deep >= 0.3f ? deep + 0.64f : deep < 0.06f ? 0.13f : 0f);
                    float much = (deep > 0.74f ? 0.6f : deep < 0.24f ? near : 0.2f) * (crack > 0.07f ? 1f : 0.5f);
                    for (int i = 0; i < 3; i++)
                        c[i] = Mth.lerp(much, c[i], behind[i]);
                }
                // Flecks add 0, 0.05 or 0.1 of brightness and grain ±0.015; grain is drawn in
                // pixel order, so changing the loop order changes the pattern.
                float lit = bright + 0.05f * Mth.clamp((int) (flecks.sample(u, v) * 5f) - 1, 0, 2)
                        + 0.015f * (grain.nextInt(3) - 1); // per-pixel grain
                // The int is written in ABGR order, so c[0] lands in the red byte and c[2] in
                // blue; alpha is always opaque.
                pixel(img, x, y, 0xFF000000 | ch(c[2] * lit) << 16 | ch(c[1] * lit) << 8 | ch(c[0] * lit));
            }
        return img;
    }

    /** The ride's wall colour, sampled at the centre of one of 20 bands. */
    private static float[] flat(float d) {
        // Snaps d to the centre of its twentieth: d = 0.37 gives floor(7.4) = 7, then 7.5 / 20 =
        // 0.375.
        return RideOpeningRenderer.wall((Mth.floor(d * 20f) + 0.5f) / 20f);
    }

    private static int ch(float v) {
        return Mth.clamp((int) (v * 255f), 0, 255);
    }

    private static NativeImage ringGlow(int size, float width) {
        return white(size, (x, y) -> {
            // Centred 1/size inside RING_RADIUS, which is midway between the two bands ring()
            // draws, so the glow sits under the pair.
            float d = Math.abs(radius(x, y, size) - (RING_RADIUS - 1f / size)) / width;
            return step(d >= 1f ? 0f : (1f - d) * (1f - d), 4);
        });
    }

    // — ring & star textures ————————————————————————————————————

    private static NativeImage ring(int size) {
        // The bands are 2/size apart in radius units, which is exactly one pixel.
        float[] bands = {RING_RADIUS, RING_RADIUS - 2f / size};
        return white(size, (x, y) -> {
            boolean onBand = false;
            for (float band : bands) { // a pixel whose corners straddle the band is fully on
                boolean in = false, out = false;
                for (int s = 0; s < 4; s++) {
                    // Tests the pixel's four corners at integer coordinates, not its centre, so a
                    // band draws as a connected one-pixel line.
                    double sx = x + (s & 1) - size / 2.0, sy = y + (s >> 1) - size / 2.0;
                    double sr = Math.sqrt(sx * sx + sy * sy) / (size / 2.0);
                    if (sr < band) in = true;
                    else out = true;
                }
                onBand |= in && out;
            }
            return onBand ? 1f : 0f;
        });
    }

    private static NativeImage star() {
        return white(5, (x, y) -> {
            int dx = Math.abs(x - 2), dy = Math.abs(y - 2);
            // A 5 by 5 plus sign: centre 1, the four adjacent pixels 0.6, the four pixels two
            // steps out 0.2, and the rest clear.
            return dx == 0 && dy == 0 ? 1f : (dx == 0 || dy == 0) && dx + dy == 1 ? 0.6f : dx == 0 || dy == 0 ? 0.2f : 0f;
        });
    }
}
