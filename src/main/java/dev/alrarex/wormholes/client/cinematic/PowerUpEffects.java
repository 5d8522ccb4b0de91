package dev.alrarex.wormholes.client.cinematic;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.WarpTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Effects of the power-up scene: world particles drawn as camera facing quads through {@link GlowQuads},
 * camera shake, full-screen overlays and timed sound cues. Every particle field is generated from a fixed
 * seed, so frames are identical run to run; all world sizes are multiplied by {@code size}.
 */
final class PowerUpEffects {

    private PowerUpEffects() {}

    /** Scene frame from which the aura shows. */
    static final int AURA_ON = 266;

    private static final int BOKEH = 46;
    private static final int RAYS = 40;
    private static final int STREAMS = 10;
    private static final int SPARKLES = 40;

    /** Bokeh hues. */
    private static final int[] BOKEH_COLOURS = {0xFF58C8, 0x9CFF6A, 0xFFE45A, 0xFF9A3C, 0x8CF4FF, 0xFFFFFF};

    /** Hues of the colour-wheel ring of glows. */
    private static final int[] WHEEL_COLOURS = {0xFF4FA0, 0xFF8A2E, 0xFFE040, 0xC24FFF, 0xFF4F6A, 0xFFC040};

    private static float[][] bokeh = new float[0][];
    private static float[][] rays = new float[0][];
    private static float[][] streams = new float[0][];
    private static float[][] sparkles = new float[0][];

    /** Effect scale; the trigger sets this from the boss so its footprint stays in proportion. */
    private static float size = 1.0F;

    /** Frame of the last played cue-sound, so each plays once. */
    private static int lastSound = -1;

    /** Seeds every deterministic particle field fresh, at the start of each session. */
    static void start(float sizeFactor) {
        // The trigger's scale must be set before any frame is drawn, since every world size and
        // the shake read it.
        size = sizeFactor;
        // Without this reset, cues from an earlier session would count as already played and stay
        // silent.
        lastSound = -1;
        // A fixed seed gives the same fields every session. The fields draw from one stream in
        // order, so adding or reordering a draw shifts every later value.
        RandomSource random = RandomSource.create(1221L);

        // --- Bokeh: glowing dots drifting out from the chest. ---
        bokeh = new float[BOKEH][];
        for (int i = 0; i < BOKEH; i++) {
            // Full-circle angle; the y term biases height from -0.4 to 1.0.
            double a = random.nextDouble() * ((float) Math.PI * 2.0F);
            int c = BOKEH_COLOURS[random.nextInt(BOKEH_COLOURS.length)];
            bokeh[i] = new float[] {
                (float) Math.cos(a), (float) (random.nextDouble() * 1.4 - 0.4), (float) Math.sin(a), // 0-2 ring direction + height bias
                215 + random.nextFloat() * 38,                                 // 3 spawn
                14 + random.nextFloat() * 16,                                  // 4 life
                0.25F + random.nextFloat() * 0.55F,                            // 5 reach
                ((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F, // 6-8 colour
                2 + random.nextFloat() * 5                                     // 9 base radius
            };
        }
        // --- Radial rays around the chest: angle, length, width, rotation offset. ---
        rays = new float[RAYS][];
        for (int i = 0; i < RAYS; i++) {
            double a = (float) Math.PI * 2.0F * i / RAYS + random.nextDouble() * 0.12;
            rays[i] = new float[] {(float) a, 0.6F + random.nextFloat() * 0.8F, 0.04F + random.nextFloat() * 0.08F,
                random.nextFloat() * 6};
        }
        // --- Vortex streams: ribbons circling the body. ---
        streams = new float[STREAMS][];
        for (int i = 0; i < STREAMS; i++) {
            streams[i] = new float[] {random.nextFloat() * (float) Math.PI * 2,
                (random.nextFloat() - 0.5F) * 1.2F, 0.05F + random.nextFloat() * 0.05F,         // angle, height and direction, speed
                0.7F + random.nextFloat() * 0.6F, random.nextFloat() * 0.8F + 0.2F};            // 3 radius mul, 4 width mul
        }
        // --- Sparkles: gaussian scatter around the body. ---
        sparkles = new float[SPARKLES][];
        for (int i = 0; i < SPARKLES; i++) {
            sparkles[i] = new float[] {(float) random.nextGaussian(), (float) random.nextGaussian(),
                (float) random.nextGaussian(),                                  // offset
                269 + random.nextFloat() * 120, 10 + random.nextFloat() * 14};  // spawn, life
        }
    }

    /** Camera shake: a light tremor, then a stronger decaying one. */
    static Vec3 shake(double f) {
        double amp = 0;
        // A light tremor from 220 to 260 that fades out over its last 20 frames.
        if (f >= 220 && f < 260)
            amp = 0.06 * (1.0F - Fx.ramp(f, 240, 260));
        // A stronger tremor from 280 to 350. Math.max keeps the larger one if the two windows ever
        // overlap.
        if (f >= 280 && f < 350)
            amp = Math.max(amp, 0.16 * (1.0F - Fx.ramp(f, 300, 350)));
        if (amp <= 0)
            return Vec3.ZERO;
        // The x, y and z axes use different frequencies so the motion does not repeat along a
        // line; y is damped to 70%.
        return new Vec3(Math.sin(f * 2.1) * amp, Math.sin(f * 2.9 + 1.0) * amp * 0.7, Math.cos(f * 2.4) * amp)
            .scale(size);
    }

    /** Fires each cue-sound once, at its own frame. */
    static void tick(double f) {
        // Truncating means a cue fires on the first frame at or past its mark, even if the exact
        // frame was skipped.
        int frame = (int) f;
        // Cues must stay in ascending frame order. One listed after a higher cue that has already
        // fired is suppressed.
        cue(frame, 222, "c03a5", 1.0F, 1.0F);
        cue(frame, 239, "c0396", 1.0F, 1.0F);
        cue(frame, 269, "c03b6", 1.0F, 1.0F);
        cue(frame, 279, "c03e1", 1.0F, 1.0F);
        cue(frame, 284, "c0278.28fc6770", 0.4724F, 1.0F);
        cue(frame, 295, "c0277.2a1d088b", 0.5512F, 1.0F);
    }

    private static void cue(int frame, int at, String sound, float volume, float pitch) {
        // Skips cues that have already fired and cues not yet reached. A jump past several marks
        // fires them all in one tick. Going back in time replays nothing until start().
        if (lastSound >= at || frame < at)
            return;
        lastSound = at;
        // No attenuation and a relative position of 0,0,0 play the cue at full volume wherever the
        // listener is.
        Minecraft.getInstance().getSoundManager()
            .play(new SimpleSoundInstance(Wormholes.id("usum.se." + sound), SoundSource.NEUTRAL,
                volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /** Queues every particle for the glow pass. */
    static void collect(RenderLevelStageEvent event, double f) {
        GlowQuads q = new GlowQuads(event);
        Vec3 body = NecrozmaSceneCinematic.body(f);
        // The chest sits 1.6 size-units above the body.
        Vec3 chest = body.add(0, 1.6 * size, 0);

        // --- The chest flares warm-white. ---
        float hot = Fx.window(f, 205, 250, 262, 272);
        if (hot > 0) {
            q.billboard(chest, 4.5 * size, 1.0F, 0.98F, 0.9F, 0.55F * hot);
            q.billboard(chest, 9 * size, 1.0F, 0.9F, 0.7F, 0.25F * hot);
        }

        // --- Bokeh. ---
        for (float[] b : bokeh) {
            // Normalised age. For example, spawn 220, life 20 and f 230 give 0.5. Dots outside
            // 0..1 are not yet born or already gone.
            double life = (f - b[3]) / b[4];
            if (life < 0 || life > 1)
                continue;
            // Distance from the chest grows from 1.5 to 1.5 + 9 * reach. For example, reach 0.5 at
            // the end of life gives 6.0 * size.
            double out = (1.5 + life * 9 * b[5]) * size;
            Vec3 at = chest.add(b[0] * out, (b[1] * 3.0F + life * 2.0) * size, b[2] * out);
            // Fades in and out, peaking at 0.8 at mid-life.
            float a = (float) Math.sin(life * Math.PI) * 0.8F;
            // A base radius of 2..7 gives a world radius of 0.18..0.63 * size.
            q.billboard(at, b[9] * 0.09 * size, b[6], b[7], b[8], a);
        }

        // --- Thin spokes around the chest. ---
        float streak = Fx.window(f, 222, 236, 255, 266);
        if (streak > 0) {
            for (float[] r : rays) {
                // Rays lie in the plane of right() and up(), so they stay face-on.
                Vec3 dir = q.right().scale(Math.cos(r[0])).add(q.up().scale(Math.sin(r[0])));
                // Spokes run from 2 to 7 + 8 * length. Length 0.6..1.4 puts the outer end at
                // 11.8..18.2 * size.
                q.ray(chest.add(dir.scale(2 * size)), chest.add(dir.scale((7 + r[1] * 8) * size)),
                    r[2] * 3 * size, 1.0F, 0.86F, 0.35F, 0.6F * streak, 0);
            }
        }

        // --- Burst: the rays grow outward from the chest. ---
        float burst = Fx.window(f, 275, 278, 296, 312);
        if (burst > 0) {
            double grow = Fx.smooth(f, 275, 296);
            for (float[] r : rays) {
                // A rotation offset of 0..6 turns each ray by up to 0.12 rad.
                double a = r[0] + r[3] * 0.02;
                Vec3 dir = q.right().scale(Math.cos(a)).add(q.up().scale(Math.sin(a)));
                // Rays start at 30% of full length. For example, r[1] = 1 grows from 9 to 30 *
                // size.
                double len = (8 + r[1] * 22) * (0.3 + 0.7 * grow) * size;
                q.ray(chest, chest.add(dir.scale(len)), r[2] * 4 * size,
                    0.9F, 1.0F, 0.92F, 0.85F * burst, 0);
            }
            q.billboard(chest, 7 * size, 0.6F, 1.0F, 0.85F, 0.6F * burst);
        }

        // --- Vortex streams and sparkles. ---
        float swirl = Fx.window(f, 282, 300, 395, 409);
        if (swirl > 0) {
            // 14 trail points, each 1.3 frames further back in time.
            Vec3[] trail = new Vec3[14];
            for (float[] s : streams) {
                for (int t = 0; t < trail.length; t++) {
                    // The sign of the height term sets the spin direction; speed is radians per
                    // frame.
                    double a = s[0] + (f - t * 1.3) * s[2] * (s[1] > 0 ? 1 : -1);
                    // A radius multiplier of 0.7..1.3 gives a ring of 4.18..5.02 * size.
                    double r = (3.2 + 1.4 * s[3]) * size;
                    double h = (s[1] * 3.0F + Math.sin((f - t * 1.3) * 0.05 + s[0]) * 1.5) * size;
                    trail[t] = body.add(Math.cos(a) * r, 1.5 * size + h, Math.sin(a) * r);
                }
                q.ribbon(trail, 0.35 * s[4] * size, 1.0F, 0.84F, 0.36F, 0.55F * swirl);
            }
            for (float[] s : sparkles) {
                double life = (f - s[3]) / s[4];
                if (life < 0 || life > 1)
                    continue;
                // Each sparkle rises one size-unit over its life. Sparkles only show inside the
                // swirl window, so late ones are cut at 409.
                Vec3 at = body.add(s[0] * 3.5 * size, (1.5 + s[1] * 2.5 + life) * size, s[2] * 3.5 * size);
                q.billboard(at, 0.18 * size, 1.0F, 0.95F, 0.6F, (float) Math.sin(life * Math.PI));
            }
        }
        q.draw();
    }

    // ------------------------------------------------------------------------------------------
    // Screen effects.
    // ------------------------------------------------------------------------------------------

    /** Full-screen overlays drawn above the world. */
    static void screen(GuiGraphics g, double f, int w, int h) {
        int cx = w / 2;
        int cy = h / 2;

        // --- Fade in from black, a brief dim and two warm flashes. ---
        Fx.tint(g, w, h, 1.0F - Fx.ramp(f, 0, 8), 0x000000);
        Fx.tint(g, w, h, 0.25F * Fx.window(f, 181, 190, 200, 206), 0x000000);
        Fx.tint(g, w, h, 0.18F * Fx.window(f, 220, 222, 224, 230)
            + 0.22F * Fx.window(f, 237, 239, 241, 248), 0xFFF4D0);

        // --- Colour wheel: a rotating ring of coloured glows. ---
        float wheel = Fx.window(f, 254, 258, 264, 268);
        if (wheel > 0) {
            for (int i = 0; i < WHEEL_COLOURS.length; i++) {
                // The ring turns 0.05 rad per frame. Its radius uses h on both axes so it stays
                // round on wide screens.
                double a = (float) Math.PI * 2 * i / WHEEL_COLOURS.length + f * 0.05;
                int x = cx + (int) (Math.cos(a) * h * 0.45);
                int y = cy + (int) (Math.sin(a) * h * 0.45);
                glow(g, x, y, h * 0.7F, WHEEL_COLOURS[i], 0.7F * wheel);
            }
        }

        // --- Bright warm flash. ---
        Fx.tint(g, w, h, 0.9F * Fx.window(f, 246, 252, 256, 262), 0xFFF6B8);

        // --- Dark frame with four bright diagonal streaks from the centre, then teal and cyan flashes. ---
        float dark = Fx.window(f, 265, 266, 269, 270);
        if (dark > 0) {
            Fx.tint(g, w, h, 0.92F * dark, 0x05060A);
            for (int k = 0; k < 4; k++) {
                // k = 0..3 picks the diagonals (+,+), (-,+), (+,-) and (-,-).
                int dx = k % 2 == 0 ? 1 : -1, dy = k < 2 ? 1 : -1;
                for (int i = 0; i < 48; i++) {
                    float t = i / 48.0F;
                    // Both extents scale with w, reaching 0.42w across and 0.24w down.
                    int px = cx + (int) (dx * t * w * 0.42);
                    int py = cy + (int) (dy * t * w * 0.24);
                    // Streaks taper from 1.2% of h at the centre, but never below a 2-pixel
                    // square.
                    int half = Math.max(1, (int) ((1.0F - t) * h * 0.012));
                    g.fill(px - half, py - half, px + half, py + half, Fx.argb(dark * (1.0F - t), 0xFFF8E8));
                }
            }
            glow(g, cx, cy, h * 0.25F, 0xFFFFFF, dark);
        }
        float teal = Fx.window(f, 268, 269, 271, 273);
        if (teal > 0) { // teal tint with a growing central glow
            Fx.tint(g, w, h, 0.85F * teal, 0x0E3A36);
            glow(g, cx, cy, (float) (h * (0.15 + 0.35 * Fx.ramp(f, 268, 273))), 0xEAFFFF, teal);
        }
        float cyan = Fx.window(f, 271, 272, 276, 278);
        if (cyan > 0) { // cyan tint with two bright central glows
            Fx.tint(g, w, h, 0.85F * cyan, 0x1EB8F0);
            glow(g, cx, cy, h * 0.75F, 0xFFF080, cyan);
            glow(g, cx, cy, h * 0.42F, 0xFFFDE0, cyan);
        }
        Fx.tint(g, w, h, 0.35F * Fx.window(f, 276, 277, 282, 292), 0xC8FFE8);

        // --- Exit fade to black. ---
        Fx.tint(g, w, h, 1.0F * Fx.ramp(f, 401, 409), 0x000000);
    }

    private static void glow(GuiGraphics g, int cx, int cy, float size, int rgb, float alpha) {
        // Also avoids blend and colour state changes for invisible glows.
        if (alpha <= 0.002F) // skip glows too faint to see
            return;
        int s = Math.max(2, (int) size);
        WarpTextures.ensureReady();
        RenderSystem.enableBlend();
        // The colour must be reset after the blit, or everything drawn later is tinted.
        g.setColor(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F,
            Mth.clamp(alpha, 0, 1));
        // The whole 16x16 texture is stretched to s pixels, centred on cx, cy.
        g.blit(WarpTextures.GLOW, cx - s / 2, cy - s / 2, s, s, 0, 0, 16, 16, 16, 16);
        g.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }
}
