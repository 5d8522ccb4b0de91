/** Stand-in for Minecraft's FastColor: packed colour helpers. */
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int opaque(int c) { return c | 0xFF000000; }
    }

    public static final class ABGR32 {
        private ABGR32() {}
        public static int fromArgb32(int c) { return c & 0xFF00FF00 | (c & 0xFF0000) >> 16 | (c & 0xFF) << 16; }
    }
}
