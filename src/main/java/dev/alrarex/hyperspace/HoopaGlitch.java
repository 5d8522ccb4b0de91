package dev.alrarex.hyperspace;

import dev.alrarex.Packets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** A screen glitch shown when the server signals one. */
public final class HoopaGlitch {

    /** Tear colours. */
    private static final int[] COLOURS = {0xff00ff, 0x00ffff, 0x000000, 0x6a00ff, 0xffffff, 0xf3ff00};
    /** How long the breakup outlasts the hold. */
    private static final int LINGER_MS = 660;

    /** When the hold ends; -1 when none is pending. */
    private static long until = -1;
    /** When the breakup finishes. */
    private static long glitchEnd = -1;
    /**
     * Hold length in ticks, at least 1 so eaten and draw never divide by zero.
     */
    private static int length;
    /** Set once the hold has run out; cleared outside Hyperspace. */
    private static boolean hidden;

    private HoopaGlitch() {
    }

    public static void register() {
        Packets.onClient(HoopaEvent.Glitch.TYPE, payload -> {
            HyperspaceMusic.glitch(payload.ticks());
            // A new signal shows the screen again.
            hidden = false;
            length = Math.max(1, payload.ticks());
            // Zero or fewer ticks cancels the hold. At 50 ms per tick, 20 ticks give a 1000 ms
            // hold.
            until = payload.ticks() > 0 ? System.currentTimeMillis() + length * 50L : -1;
            glitchEnd = until < 0 ? -1 : until + LINGER_MS;
        });

        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            until = -1;
            glitchEnd = -1;
            hidden = false;
        });
    }

    /** Whether the hold has ended; reset once the player is no longer in Hyperspace. */
    static boolean hidden() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving Hyperspace, or having no level, clears the latch.
        if (hidden && (mc.level == null || mc.level.dimension() != Hyperspace.HYPERSPACE)) hidden = false;

        // Once the hold has passed, hidden stays true until it is reset.
        if (until >= 0 && System.currentTimeMillis() >= until) {
            until = -1;
            hidden = true;
        }

        return hidden;
    }

    /** How much of a {@code total}-wide bar has slid off, in whole {@code step}s. */
    static int eaten(int total, int step) {
        if (until < 0) return 0;
        // t is the fraction of the hold elapsed. The result rounds up to whole steps. Example:
        // total 100, step 10, t 0.34 gives 40.
        float t = 1f - (until - System.currentTimeMillis()) / (length * 50f);
        return Math.min(total, (int) Math.ceil(total * t / step) * step);
    }

    static void draw(GuiGraphics graphics, int left, int top, int w, int h) {
        long now = System.currentTimeMillis();
        // When glitchEnd is -1, now is always past it, so nothing draws.
        if (now >= glitchEnd || w <= 0 || h <= 0) return;

        // Strength rises and falls over the breakup; the pattern is reseeded every 33 ms.
        float t = 1f - (glitchEnd - now) / (length * 50f + LINGER_MS);
        float strength = (float) Math.sin(Math.PI * t);
        // The same seed for 33 ms keeps the pattern steady across frames within that window.
        RandomSource random = RandomSource.create(now / 33);

        // A faint tint over the whole area.
        graphics.fill(left, top, left + w, top + h, argb(0x1a0033, 0.25f * strength));

        int bands = 4 + (int) (14 * strength);
        for (int i = 0; i < bands; i++) {
            int y = top + random.nextInt(h);
            // The band height is cut off at the bottom edge of the area.
            int height = Math.min(1 + random.nextInt(Math.max(2, h / 14)), top + h - y);
            int shift = (int) ((random.nextFloat() - 0.5f) * w * 0.3f * strength);
            int colour = COLOURS[random.nextInt(COLOURS.length)];
            float alpha = (0.25f + 0.6f * random.nextFloat()) * strength;

            int from = left + Math.max(0, shift);
            // A positive shift moves the band's start right and a negative one moves its end left,
            // so the band stays inside the area.
            int to = left + Math.min(w, w + shift);
            graphics.fill(from, y, to, y + height, argb(colour, alpha));

            // Fringe: a one-pixel row in the complementary colour below the band, offset by three pixels.
            if (y + height < top + h) {
                graphics.fill(from + 3, y + height, Math.min(left + w, to + 3), y + height + 1,
                        argb(colour ^ 0xffffff, alpha * 0.7f));
            }
        }

        // Scattered small blocks of near-solid colour.
        for (int i = 0; i < 30 * strength; i++) {
            int x = left + random.nextInt(w);
            int y = top + random.nextInt(h);
            int size = 1 + random.nextInt(4);
            graphics.fill(x, y, Math.min(left + w, x + size * 3), Math.min(top + h, y + size),
                    argb(COLOURS[random.nextInt(COLOURS.length)], 0.8f * strength));
        }
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to [0,1] before scaling to 0..255 in the top byte.
        return (int) (Math.min(1f, Math.max(0f, alpha)) * 255) << 24 | (rgb & 0xffffff);
    }
}
