package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.alrarex.wormholes.network.BossTransitionPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A boss transition drawn over the screen: white flashes, then black bars that close over it,
 * hold, and open again. The battle UI stays hidden until it and a short tail after it end.
 */
public final class BossTransition {
    private static final int BARS = 16;

    @Nullable
    private static BossTransitionPayload playing;
    /**
     * Ticks since start.
     */
    private static int age;

    private BossTransition() {
    }

    public static void start(BossTransitionPayload payload) {
        // A new payload restarts the sequence even if one is already playing.
        playing = payload;
        age = 0;
    }

    public static void tick(Minecraft mc) {
        if (playing == null) return;
        // Runs for length + ui ticks. The overlay stops at length and the UI stays hidden for the
        // ui tail. Leaving the world ends it at once.
        if (mc.level == null || ++age > playing.length() + playing.ui()) playing = null;
    }

    /** Whether the battle UI should be hidden for the duration. */
    public static boolean hidesUi() {
        return playing != null;
    }

    public static void draw(GuiGraphics graphics, DeltaTracker delta) {
        BossTransitionPayload p = playing;
        if (p == null) return;
        // The partial tick keeps the animation smooth between ticks.
        float t = age + delta.getGameTimeDeltaPartialTick(false);
        if (t >= p.length()) return;

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        graphics.flush();
        // Clear the depth buffer so the overlay draws over everything already on screen.
        RenderSystem.clear(256, Minecraft.ON_OSX);

        if (t < p.flash()) {
            // Two pulses of white before the bars close in.
            float phase = t / p.flash() * 4.0F;
            if ((int) phase % 2 == 0) {
                float a = 1.0F - Math.abs((phase % 1.0F) * 2.0F - 1.0F);
                graphics.fill(0, 0, w, h, ((int) (a * 255.0F)) << 24 | 0xFFFFFF);
            }
            return;
        }

        float cover;
        if (t < p.black()) {
            // max(1, ...) guards against a zero-length close or open.
            cover = ease((t - p.flash()) / Math.max(1, p.close()));
        } else if (t < p.black() + p.hold()) {
            cover = 1.0F;
        } else {
            cover = 1.0F - ease((t - p.black() - p.hold()) / Math.max(1, p.open()));
        }
        if (cover <= 0.0F) return;

        int across = p.vertical() ? h : w;
        int along = p.vertical() ? w : h;
        int length = Mth.ceil(across * Mth.clamp(cover, 0.0F, 1.0F));
        for (int i = 0; i < BARS; i++) {
            // Integer division spreads the remainder, so the strips tile the edge with no gaps.
            int from = along * i / BARS;
            int to = along * (i + 1) / BARS;
            // Even strips grow from one edge and odd strips from the other, so they interlock.
            int start = (i % 2 == 0) ? 0 : across - length;
            if (p.vertical()) {
                graphics.fill(from, start, to, start + length, 0xFF000000);
            } else {
                graphics.fill(start, from, start + length, to, 0xFF000000);
            }
        }
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        // Smoothstep: 0.25 maps to 0.15625, and 0.5 to 0.5.
        return x * x * (3.0F - 2.0F * x);
    }
}
