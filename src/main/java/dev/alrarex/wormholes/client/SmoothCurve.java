package dev.alrarex.wormholes.client;

/**
 * Monotone cubic interpolation through (x, y) key pairs: between two keys the curve never leaves their
 * range, and it is flat outside the first and last key.
 */
public final class SmoothCurve {
    private final float[] x;
    private final float[] y;
    private final float[] slope;

    /**
     * Takes x, y pairs with strictly increasing x, and an odd last value is dropped. The end
     * slopes stay 0, as does any interior slope where the data turns or goes flat.
     */
    public SmoothCurve(float... points) {
        int n = points.length / 2;
        x = new float[n];
        y = new float[n];
        slope = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = points[2 * i];
            y[i] = points[2 * i + 1];
        }
        for (int i = 1; i < n - 1; i++) {
            float before = x[i] - x[i - 1];
            float after = x[i + 1] - x[i];
            float in = (y[i] - y[i - 1]) / before;
            float out = (y[i + 1] - y[i]) / after;
            if (in * out <= 0) {
                continue;
            }
            float a = 2 * after + before;
            float b = after + 2 * before;
            // A weighted harmonic mean of the two secants. It stays between them, so the curve
            // cannot overshoot.
            slope[i] = (a + b) / (a / in + b / out);
        }
    }

    /** The curve's value at {@code v}: flat outside the keys, the hermite cubic within. */
    public float at(float v) {
        // Needs at least one key, since with none x[0] throws.
        int last = x.length - 1;
        if (v <= x[0]) {
            return y[0];
        }
        if (v >= x[last]) {
            return y[last];
        }
        int i = 0;
        while (v > x[i + 1]) {
            i++;
        }
        float wide = x[i + 1] - x[i];
        float t = (v - x[i]) / wide;
        float u = 1 - t;
        return u * u * ((1 + 2 * t) * y[i] + t * wide * slope[i])
                + t * t * ((3 - 2 * t) * y[i + 1] - u * wide * slope[i + 1]);
    }
}
