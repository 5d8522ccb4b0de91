package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.Window;

import dev.alrarex.wormholes.client.WarpEntryClose;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Fills the screen with a swelling white circle made of square grid cells, with two coloured rim
 * bands around it. Each row of the circle is sent as a few spans, and rows whose spans match are
 * merged, so the number of fills stays small however large the circle grows.
 */
public final class WarpWhite {

    /** Close-animation frame at which the white starts swelling. */
    static final float SWELLS_FROM = 37.5f;

    /** Close-animation frame by which the swell covers the screen. */
    static final float COVERED = 50.0f;

    /** Width in cells of each rim band; the bands grow one cell every {@link #RIM_EACH} frames,
     *  starting at {@link #RIM_FROM}. */
    private static final int RIM = 2;
    private static final float RIM_FROM = 38.3f;
    private static final float RIM_EACH = 1.3f;

    /** One grid step, in pixels. */
    private static int cell = 1;

    /** The circle's centre, in pixels from the top left. */
    private static int middleX;
    private static int middleY;

    /** Cells from the centre to each screen edge, plus one. */
    private static int left;
    private static int right;
    private static int down;
    private static int up;

    /** Colours of the first and second rim band. */
    private static float[] inner = {1, 1, 1};
    private static float[] outer = {1, 1, 1};

    private WarpWhite() {}

    /** Sets the centre, cell size and starting radius, given in half screen heights; the centre
     *  and the cell are snapped to whole pixels here so every cell below lines up. */
    static void at(float x, float y, float pixel, float point, float[] inner, float[] outer) {
        Window window = Minecraft.getInstance().getWindow();
        var wide = window.getWidth();
        var high = window.getHeight();
        // At least one pixel, so a tiny size never gives a zero cell that later divisions would
        // hit. For example, pixel 0.01 on a 1080-high window rounds 5.4 to 5 pixels.
        cell = Math.max(1, Math.round(pixel * high / 2.0f));
        // Offsets are in half screen heights on both axes, so x is scaled by the height too.
        middleX = Math.round(wide / 2.0f + x * high / 2.0f);
        // Subtracted because screen rows count down from the top while positive y moves up.
        middleY = Math.round(high / 2.0f - y * high / 2.0f);
        // The extra cell covers the partly visible cell at each edge. For example, middleX 100
        // with 7-pixel cells gives ceil(14.3) + 1 = 16.
        left = Mth.ceil((float) middleX / cell) + 1;
        right = Mth.ceil((float) (wide - middleX) / cell) + 1;
        up = Mth.ceil((float) middleY / cell) + 1;
        down = Mth.ceil((float) (high - middleY) / cell) + 1;
        // Must come after cell is set, because cells() divides by it.
        WarpWhite.point = cells(point);
        WarpWhite.inner = inner;
        WarpWhite.outer = outer;
    }

    /** The starting radius, in cells. */
    private static float point;

    /** A length in half screen heights, in cells. */
    static float cells(float systems) {
        // For example, 0.5 on a 1080-high window with 5-pixel cells is 0.5 * 540 / 5 = 54 cells.
        return systems * Minecraft.getInstance().getWindow().getHeight() / 2.0f / cell;
    }

    /** One cell, in half screen heights. */
    static float cell() {
        return cell * 2.0f / Minecraft.getInstance().getWindow().getHeight();
    }

    /** The snapped centre, back in half screen heights from the screen's middle. */
    static float snappedX() {
        Window window = Minecraft.getInstance().getWindow();
        return (middleX * 2.0f - window.getWidth()) / window.getHeight();
    }

    static float snappedY() {
        var high = Minecraft.getInstance().getWindow().getHeight();
        return (high - middleY * 2.0f) / high;
    }

    /** Distance in cells past which the circle covers the whole screen. */
    static float toCorner() {
        float x = Math.max(left, right);
        float y = Math.max(up, down);
        // The farthest corner plus one cell of margin. For example, 20 across and 8 up gives about
        // 21.5 + 1.
        return Mth.sqrt(x * x + y * y) + 1;
    }

    public static boolean swelling(float partialTick) {
        // A zero starting radius is never drawn; draw() divides by point.
        return point > 0 && WarpEntryClose.whitening() && WarpEntryClose.frame(partialTick) >= SWELLS_FROM;
    }

    /** Sends the circle for this frame: the radius grows from the starting point to past the
     *  screen's corner, while the rim bands step outward. */
    public static void draw(Cells out, float partialTick) {
        var frame = WarpEntryClose.frame(partialTick);
        var t = Mth.clamp((frame - SWELLS_FROM) / (COVERED - SWELLS_FROM), 0.0f, 1.0f);
        // Grows geometrically from point at t = 0 to toCorner() at t = 1; max(1, ...) keeps it
        // from shrinking when it already starts past the corner. For example, point 2 and corner
        // 32 at t = 0.5 give 2 * 16^0.33, about 5 cells.
        var radius = point * (float) Math.pow(Math.max(1.0f, toCorner() / point), Math.pow(t, 1.6));
        // Before RIM_FROM this is zero or less, so no bands show. At frame 38.3 it is 1 and at
        // 40.9 it is 3.
        var rim = Mth.floor((frame - RIM_FROM) / RIM_EACH) + 1;
        // The second band only starts growing once the first is RIM wide.
        circle(out, radius, Mth.clamp(rim, 0, RIM), Mth.clamp(rim - RIM, 0, RIM));
    }

    /**
     * The filled circle as part 0, then a band {@code wall} cells wide as part 1 and a band
     * {@code rim} cells wide as part 2, row by row.
     */
    static void circle(Cells out, float radius, int wall, int rim) {
        var wallRadius = radius + wall;
        var reach = wallRadius + rim;
        // Rows stop at the screen edge or just past the outer band, whichever is nearer; negative
        // rows lie on the down side.
        var top = Math.min(up, Mth.ceil(reach));
        var y = -Math.min(down, Mth.ceil(reach));
        while (y < top) {
            // Following rows with the same spans are filled together.
            var inside = reach(radius, y);
            // The max keeps each band from starting inside the span it surrounds.
            var awning = Math.max(inside, reach(wallRadius, y));
            var outside = Math.max(awning, reach(reach, y));
            var n = y + 1;
            while (n < top
                    && reach(radius, n) == inside
                    && Math.max(inside, reach(wallRadius, n)) == awning
                    && Math.max(awning, reach(reach, n)) == outside) {
                n++;
            }
            // Spans of zero width are dropped in span(), so empty bands send no fills.
            span(out, -inside, inside, y, n, 0);
            span(out, -awning, -inside, y, n, 1);
            span(out, inside, awning, y, n, 1);
            span(out, -outside, -awning, y, n, 2);
            span(out, awning, outside, y, n, 2);
            y = n;
        }
    }

    private static void span(Cells out, int start, int end, int y0, int y1, int part) {
        var x0 = Math.max(-left, start);
        var x1 = Math.min(right, end);
        if (x0 < x1) {
            out.fill(x0, y0, x1, y1, part);
        }
    }

    /** How many cells a circle of this radius reaches to each side along a row. Circles larger
     *  than three cells are flattened at the top and bottom and drop spans under two cells. */
    private static int reach(float radius, int row) {
        var storm = radius > 3.0f;
        // Rows are measured at their centres. For larger circles, d is at least 1.5, so the four
        // middle rows all get the width of rows 1 and -2.
        var d = Math.max(Math.abs(row + 0.5f), storm ? 1.5f : 0.0f);
        var span = radius * radius - d * d;
        // The + 0.5 rounds to the nearest cell. For example, radius 10 with d 1.5 gives
        // sqrt(97.75) = 9.9, which rounds to 10.
        var cells = span <= 0f ? 0 : Mth.floor(Mth.sqrt(span) + 0.5f);
        return storm && cells < 2 ? 0 : cells;
    }

    /** One cell, in pixels. */
    public static int cellPixels() {
        return cell;
    }

    public static int middleX() {
        return middleX;
    }

    public static int middleY() {
        return middleY;
    }

    public interface Cells {
        /** Fills the cells from {@code x0, y0} up to but not including {@code x1, y1}, relative to
         *  the centre, with the given part. */
        void fill(int x0, int y0, int x1, int y1, int part);
    }

    /** The colour of a part as ARGB: white for the circle, otherwise its band's colour. */
    public static int colour(int part) {
        if (part == 0) {
            return -1;
        }
        var c = part == 1 ? inner : outer;
        // Channels in 0..1 are scaled to 0..255 and truncated; -1 above is opaque white.
        return 0xFF_000000 | ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }
}
