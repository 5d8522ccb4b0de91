package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.alrarex.wormholes.Wormholes;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Procedural tileable textures for the warp ride.
 *
 * <p>Three maps, all seamless and all single-channel (the colour comes from vertex
 * tinting):</p>
 *
 * <ul>
 *   <li>{@link #SMOKE}: mottled wisps with finer strands bending through them.</li>
 *   <li>{@link #ARCS}: faint, short light arcs.</li>
 *   <li>{@link #PLAIN}: solid white.</li>
 * </ul>
 */
final class UltraTunnelTextures {

    static final ResourceLocation SMOKE = Wormholes.id("dynamic/tunnel_smoke");
    static final ResourceLocation ARCS  = Wormholes.id("dynamic/tunnel_arcs");
    static final ResourceLocation PLAIN = Wormholes.id("dynamic/tunnel_plain");

    /** Set once the textures are registered. */
    private static final boolean[] ready = {false};

    private UltraTunnelTextures() {}

    /** Generates and registers all dynamic tunnel textures. Idempotent. */
    static void ensureReady() {
        // Flagged before generating, so each texture is generated and registered at most once per
        // run.
        if (ready[0]) return;
        ready[0] = true;

        register(SMOKE, smoke());
        register(ARCS, arcs());

        NativeImage plain = new NativeImage(1, 1, false);
        put(plain, 0, 0, 1f, 1f);
        register(PLAIN, plain);
    }

    private static void register(ResourceLocation id, NativeImage image) {
        DynamicTexture tex = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        tex.setFilter(false, false);    // no blur, no mipmaps
    }

    /** Writes one pixel from a 0..1 brightness and an alpha. */
    private static void put(NativeImage img, int x, int y, float v, float a) {
        // Adding 0.5 rounds to nearest: 0.5 gives 128.
        int ia = Mth.clamp((int) (a * 255f + 0.5f), 0, 255);
        int iv = Mth.clamp((int) (v * 255f + 0.5f), 0, 255);
        // R, G and B are equal, so the order of the three lower bytes does not matter; alpha sits
        // in the top byte.
        img.setPixelRGBA(x, y, (ia << 24) | (iv << 16) | (iv << 8) | iv);
    }

    private static float step(float v, int n) {
        // Rounds to the nearest of n + 1 steps 0, 1/n ... 1; with n = 14, 0.5 gives 7/14.
        return (float) Mth.clamp(Math.round(v * n), 0, n) / n;
    }

    // --- Smoke ---------------------------------------------------------------------------

    /**
     * Mottled wisps: a soft cloud mass, wispy strands twisting through it, and sparse holes,
     * stepped to 14 brightness levels.
     */
    private static NativeImage smoke() {
        // Whole-cell lattices and wrapped sampling make any size tile seamlessly.
        final int w = 192, h = 128;
        NativeImage img = new NativeImage(w, h, false);
        Field cloud = new Field(11L, 3, 3);
        Field strand = new Field(29L, 3, 14);
        Field tear = new Field(53L, 10, 4);

        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float u = x / (float) w, v = y / (float) h;
                // The broad field bends the strands, the mass and the holes alike.
                float bend = 0.20f * (cloud.sample(u, v) - 0.5f);
                // The 0.3 offset samples the same field away from where the bend was read.
                float c = cloud.sample(u + 0.3f, v + bend);
                float s = strand.sample(u, v + bend);
                float val = 0.20f + 0.70f * c * c + 1.1f * Math.max(0f, s - 0.46f) * (0.3f + c)
                        - 0.35f * Math.max(0f, tear.sample(u, v + bend * 2f) - 0.55f);
                // The 0.10 floor keeps every pixel above black.
                put(img, x, y, Mth.clamp(step(val, 14), 0.10f, 1f), 1f);
            }
        return img;
    }

    // --- Arcs ----------------------------------------------------------------------------

    /** Faint, short light arcs scattered over an empty field. */
    private static NativeImage arcs() {
        final int w = 96, h = 64;
        NativeImage img = new NativeImage(w, h, false);
        // Fixed seed: the same arcs every run.
        Random rng = new Random(19L);
        float[] alpha = new float[w * h];

        for (int n = 0; n < 58; n++) {
            int x0 = rng.nextInt(w), y0 = rng.nextInt(h);
            int len = 8 + rng.nextInt(26);          // wrapping both axes keeps the texture seamless
            int weight = 1 + rng.nextInt(2);
            // Alpha is one of 0.2, 0.4, 0.6 or 0.8.
            float a = 0.20f + 0.20f * rng.nextInt(4);
            int rise = 5 + rng.nextInt(8);          // horizontal pixels per vertical step
            for (int t = 0; t < len; t++) {
                // Pixels within 2 of either end are dimmed and within 3 are one pixel wide, so
                // arcs taper.
                int edge = Math.min(t, len - 1 - t);
                for (int wv = 0; wv < (edge < 3 ? 1 : weight); wv++) {
                    int px = Math.floorMod(x0 + t, w);
                    int py = Math.floorMod(y0 + t / rise + wv, h);
                    // Max instead of sum, so crossing arcs never exceed the brighter one.
                    alpha[py * w + px] = Math.max(alpha[py * w + px], edge < 2 ? a * 0.5f : a);
                }
            }
        }
        for (int i = 0; i < alpha.length; i++)
            put(img, i % w, i / w, 1f, alpha[i]);
        return img;
    }

    // --- 2D fractal value noise ----------------------------------------------------------

    /** 3 octaves of smoothly interpolated random lattice. */
    private static final class Field {
        private final float[][][] octaves = new float[3][][];

        Field(long seed, int cellsU, int cellsV) {
            Random rnd = new Random(seed);
            for (int o = 0; o < octaves.length; o++) {
                // Each octave doubles the cell count on both axes.
                int cu = cellsU << o, cv = cellsV << o;
                octaves[o] = new float[cv][cu];
                for (float[] row : octaves[o])
                    for (int i = 0; i < row.length; i++) row[i] = rnd.nextFloat();
            }
        }

        /** Samples at UV in 0..1, wrapping. */
        float sample(float u, float v) {
            float sum = 0, amp = 1, norm = 0;
            for (float[][] grid : octaves) {
                int cv = grid.length, cu = grid[0].length;
                float fu = u * cu, fv = v * cv;
                int iu = Mth.floor(fu), iv = Mth.floor(fv);
                float du = fu - iu, dv = fv - iv;
                // Hermite easing hides the lattice's grid lines.
                du = du * du * (3f - 2f * du);
                dv = dv * dv * (3f - 2f * dv);
                // floorMod wraps the lattice, so sample repeats every 1 in u and v.
                float a = grid[Math.floorMod(iv, cv)][Math.floorMod(iu, cu)];
                float b = grid[Math.floorMod(iv, cv)][Math.floorMod(iu + 1, cu)];
                float cc = grid[Math.floorMod(iv + 1, cv)][Math.floorMod(iu, cu)];
                float d = grid[Math.floorMod(iv + 1, cv)][Math.floorMod(iu + 1, cu)];
                sum += Mth.lerp(dv, Mth.lerp(du, a, b), Mth.lerp(du, cc, d)) * amp;
                norm += amp;
                // Octave weights 1, 0.5, 0.25 sum to 1.75; dividing by norm keeps the result in
                // 0..1.
                amp *= 0.5f;
            }
            return sum / norm;
        }
    }
}
