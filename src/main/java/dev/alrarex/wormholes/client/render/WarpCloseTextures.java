package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.alrarex.wormholes.Wormholes;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The sprite sheet for the warp-close burst. Every shape is painted once, white with the shape
 * in the alpha channel, into a single shelf-packed atlas that is registered as a dynamic
 * texture under {@link #SHEET}.
 */
final class WarpCloseTextures {
    static final ResourceLocation SHEET = Wormholes.id("dynamic/warp_close");

    /** Radius of the ring shapes, as a fraction of a round sprite's half-width. */
    static final float RING_AT = 0.82f;
    /** Radius a spiral sprite spans, in the units its recipe is written in. */
    static final float REACH = 4.6f;

    /** Pixel size of the spiral sprites. */
    private static final int SPIRAL = 144;
    /** One spiral texel, in the same units as {@link #REACH}. */
    static final float PIXEL = REACH / (SPIRAL / 2f);

    /** Number of spiral arms. */
    static final int ARMS = 12;
    /** Seeded variants of the spike and lump outlines. */
    static final Sprite[] SPIKES = new Sprite[3];
    static final Sprite[] LUMPS = new Sprite[4];

    static Sprite arms, swirl, star, ring, disc, shell, rays, glow, dot;

    /** A sub-texture's UV corners in the sheet. */
    record Sprite(float u0, float v0, float u1, float v1) {
    }

    private static final int SIZE = 512;
    private static NativeImage sheet;
    private static int penX, penY, rowHeight;

    private WarpCloseTextures() {
    }

    static void ensureReady() {
        // dot is painted last, so a non-null dot means every sprite is painted and the sheet
        // registered. Anything added after it would be skipped on later calls.
        if (dot != null) return;
        sheet = new NativeImage(SIZE, SIZE, true);
        arms = spiral(false);
        swirl = spiral(true);
        rays = rays();
        for (int i = 0; i < SPIKES.length; i++) SPIKES[i] = spikes(new Random(61 + i));
        for (int i = 0; i < LUMPS.length; i++) LUMPS[i] = lumps(new Random(83 + i));
        star = round(64, (r, a) -> {
            float angle = (a / (2f * Mth.PI)) * 7 + 0.3f;
            // angle advances 7 per turn, so the points sit where it is a whole number. The parity
            // of that number picks the tip length.
            float to = Math.abs(angle - Math.round(angle)) * 2; // 0 at a point, 1 between two
            float tip = Math.floorMod(Math.round(angle), 2) == 0 ? 0.98f : 0.8f;
            return r < 0.52f + (tip - 0.52f) * (float) Math.pow(1f - to, 4.5) ? 1f : 0f;
        });
        ring = round(80, (r, a) -> {
            // p counts 1/40ths of radius from RING_AT. The band is solid for |p| < 0.8. It fades
            // to nothing at p = 6 outside (r ≈ 0.97) and at p = −3 inside (r ≈ 0.745).
            float p = (r - RING_AT) * 40f;
            return Math.abs(p) < 0.8f ? 1f : p > 0f ? step(0.5f * (1f - p / 6f), 4) : step(0.35f * (1f + p / 3f), 4);
        });
        disc = round(16, (r, a) -> r < 1f ? 1f : 0f);
        shell = round(64, (r, a) -> r >= 1f ? 0f : step(0.25f + 0.75f * (float) Math.pow(r, 6), 5));
        glow = round(48, (r, a) -> r >= 1f ? 0f : step((1f - r) * (1f - r) * 1.2f, 6));
        dot = sprite(4, (x, y) -> 1f);

        DynamicTexture texture = new DynamicTexture(sheet);
        Minecraft.getInstance().getTextureManager().register(SHEET, texture);
        texture.setFilter(false, false); // no blur, no mipmaps
        // The registered texture now holds the image. This reference only served painting.
        sheet = null;
    }

    // — painting ————————————————————————————————————————————————

    private static float step(float v, int steps) {
        // For example, step(0.3, 4) rounds 1.2 to 1 and gives 0.25.
        return (float) Mth.clamp(Math.round(v * steps), 0, steps) / steps;
    }

    /** Alpha of one pixel of a sprite. */
    @FunctionalInterface private interface Pixel {
        float alpha(int x, int y);
    }

    /** Paints a white {@code size}×{@code size} sub-texture with {@code pixel}'s alpha and
     *  returns its sheet corners, inset slightly so neighbouring sprites don't bleed in. */
    private static Sprite sprite(int size, Pixel pixel) {
        // No check on penY: every sprite's row must still fit within SIZE.
        if (penX + size > SIZE) { // shelf-pack along rows
            penX = 0;
            penY += rowHeight;
            rowHeight = 0;
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int a = Mth.clamp((int) (pixel.alpha(x, y) * 255f + 0.5f), 0, 255);
                sheet.setPixelRGBA(penX + x, penY + y, a << 24 | 0xFFFFFF);
            }
        }
        float in = 0.02f;
        Sprite sprite = new Sprite((penX + in) / SIZE, (penY + in) / SIZE,
                (penX + size - in) / SIZE, (penY + size - in) / SIZE);
        // The one-pixel gap plus the 0.02-texel inset keeps sampling from reaching a neighbour.
        penX += size + 1;
        rowHeight = Math.max(rowHeight, size + 1);
        return sprite;
    }

    /** Paints by radius and angle over the usual [-1, 1]² square, angle measured up-from-right
     *  the way {@code atan2} reads. */
    @FunctionalInterface private interface Polar {
        float alpha(float r, float angle);
    }

    private static Sprite round(int size, Polar shape) {
        return sprite(size, (x, y) -> {
            float u = (x + 0.5f) / size * 2f - 1f;
            // v is flipped so that up is positive and atan2 reads counter-clockwise on screen.
            float v = 1f - (y + 0.5f) / size * 2f;
            return shape.alpha(Mth.sqrt(u * u + v * v), (float) Math.atan2(v, u));
        });
    }

    // — the shapes ——————————————————————————————————————————————

    /** Logarithmic spiral arms in three alternating widths; the core variant draws the bright
     *  inner reaches instead of the outlined arms. */
    private static Sprite spiral(boolean core) {
        return round(SPIRAL, (r, ang) -> {
            float x = r * REACH;
            if (r >= 1f || x < (core ? 0.25f : 0.95f))
                return 0f;
            // Along an arm, ang − 1.45·ln x is constant, which makes the arms logarithmic spirals.
            // Rounding unwrapped picks the nearest of the ARMS arms.
            float unwrapped = (ang - 1.45f * (float) Math.log(x)) / (2f * Mth.PI) * ARMS;
            // Crossing the ±π seam shifts unwrapped by ARMS. The width cycle therefore only
            // continues across the seam while ARMS is a multiple of 3.
            int which = Math.floorMod(Math.round(unwrapped), 3); // cycles through the three arm widths
            // Distance from the nearest arm's centre line along the circle at radius x. It is the
            // fraction of an arm spacing times the spacing's arc, 2π/ARMS·x.
            float off = (unwrapped - Math.round(unwrapped)) / ARMS * 2f * Mth.PI * x;
            float grow = Math.min(1.5f, 0.3f + 0.35f * x);
            float wide = (which == 0 ? 0.3f : which == 1 ? 0.12f : 0.2f) * grow;
            float alpha;
            if (core) {
                float near = x < 1.2f ? 1f : 0.2f + 0.8f * Math.max(0f, 1f - (x - 1.2f) / 0.6f);
                alpha = Math.abs(off) > wide * 0.8f ? 0f
                        : near * (which == 2 ? 0.6f : which == 0 && x > 1.7f ? 0.75f : 0.95f);
                alpha *= Math.min(1f, (1f - r) * 2.5f); // fade out towards the rim
            } else {
                boolean edge = Math.abs(off - wide) < 0.06f * grow; // bright edge of the arm
                alpha = edge ? 0.85f
                        : Math.abs(off) < wide ? which == 0 ? 0.32f : 0.55f
                        : Math.abs(off) < wide * 2f ? 0.12f : 0f;
                // Also fades in over 0.4 units from the inner cutoff at x = 0.95.
                alpha *= Math.min(1f, (1f - r) * 1.7f) * Mth.clamp((x - 0.95f) * 2.5f, 0f, 1f);
            }
            return step(alpha, 8);
        });
    }

    /** Angle as a fraction of a turn, [0, 1) counter-clockwise from +x. */
    private static float turns(float ang) {
        return (ang < 0f ? ang / (2f * Mth.PI) + 1f : ang / (2f * Mth.PI));
    }

    /** A jagged outline from seeded spike heights, every fourth spike taller. */
    private static Sprite spikes(Random rng) {
        float[] tall = new float[26];
        for (int i = 0; i < tall.length; i++)
            tall[i] = 0.62f + 0.4f * rng.nextFloat() * rng.nextFloat() + (i % 4 == 0 ? 0.18f : 0f);
        return round(72, (r, a) -> {
            float at = turns(a) * tall.length;
            // at can come out exactly 26 when turns rounds up to 1, and the modulo folds that back
            // to spike 0. Each spike tapers from full height at its middle to 64% at its sides.
            float top = Math.min(1f, tall[(int) at % tall.length])
                    * (1f - 0.36f * Math.abs(at - (int) at - 0.5f) * 2f);
            return r < top ? r < top * 0.8f ? 1f : 0.6f : 0f;
        });
    }

    /** Seeded lumps rising just outside the ring radius, interpolated around the circle. */
    private static Sprite lumps(Random rng) {
        float[] at = new float[15];
        for (int i = 0; i < at.length; i++) at[i] = 0.02f + 0.15f * rng.nextFloat();
        return round(72, (r, a) -> {
            float t = turns(a) * at.length;
            int k = (int) t % at.length;
            // Widths are interpolated linearly between neighbouring samples, wrapping from the
            // last back to the first.
            float wide = Mth.lerp(t - (int) t, at[k], at[(k + 1) % at.length]);
            float off = r - RING_AT;
            if (off < -0.01f || r >= 1f) return 0f;
            return off < wide * 0.6f ? 0.55f : off < wide ? 0.25f : 0f;
        });
    }

    /** Thin rays of seeded length radiating from the centre, fading towards their ends. */
    private static Sprite rays() {
        final int GRID = 160, HALF = GRID / 2, COUNT = 18;
        Random rng = new Random(97);
        float[] alpha = new float[GRID * GRID];
        for (int s = 0; s < COUNT; s++) {
            // Rays are evenly spaced, each jittered by up to ±0.35 of the spacing.
            double ang = (s + 0.7 * (rng.nextDouble() - 0.5)) / COUNT * Math.PI * 2;
            // len stays below 80 = HALF and r < len, so every point floors inside the grid. The
            // 0.4 px steps leave no gaps along a ray.
            double len = 44 + 36 * rng.nextDouble(), r = 4;
            while (r < len) {
                int px = (int) Math.floor(HALF + Math.cos(ang) * r);
                int py = (int) Math.floor(HALF + Math.sin(ang) * r);
                // Where rays overlap, the brighter value is kept.
                alpha[py * GRID + px] = Math.max(alpha[py * GRID + px], step((float) (1 - r / len) * 1.2f, 5));
                r += 0.4;
            }
        }
        return sprite(GRID, (x, y) -> Math.min(1f, alpha[y * GRID + x]));
    }
}
