package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Sphere tessellation for dome shields: a latitude/longitude grid emitted as
 * {@code QUADS}, using precomputed sine and cosine tables.
 */
public final class Domes {
    /**
     * Both poles are sampled, so the latitude tables hold RINGS + 1 rows. 24 rings and 48 segments
     * both step 7.5 degrees.
     */
    private static final int RINGS = 24;
    private static final int SEGMENTS = 48;

    /** Cosines/sines of latitude (-half pi..half pi) and longitude (0..2 pi). */
    private static final float[] COS_LAT = new float[RINGS + 1];
    private static final float[] SIN_LAT = new float[RINGS + 1];
    private static final float[] COS_LON = new float[SEGMENTS + 1];
    private static final float[] SIN_LON = new float[SEGMENTS + 1];

    static {
        for (int k = 0; k <= RINGS; k++) {
            double lat = Math.PI * k / RINGS - Math.PI / 2;
            COS_LAT[k] = (float) Math.cos(lat);
            SIN_LAT[k] = (float) Math.sin(lat);
        }
        // Index SEGMENTS repeats angle 0 at 2 pi, so j + 1 on the last segment needs no
        // wraparound.
        for (int k = 0; k <= SEGMENTS; k++) {
            double lon = 2 * Math.PI * k / SEGMENTS;
            COS_LON[k] = (float) Math.cos(lon);
            SIN_LON[k] = (float) Math.sin(lon);
        }
    }

    private Domes() {
    }

    /**
     * A sphere as unrolled {@code QUADS}, one quad per grid cell, centred on
     * {@code centre}. Every vertex carries the given colour.
     */
    public static void sphere(VertexConsumer out, Vector3f centre, float radius, float r, float g, float b, float a) {
        // Every cell emits four vertices in the same winding order, so 24 * 48 * 4 = 4608 vertices
        // in all.
        for (int i = 0; i < RINGS; i++) {
            for (int j = 0; j < SEGMENTS; j++) {
                point(out, centre, radius, i, j, r, g, b, a);
                point(out, centre, radius, i + 1, j, r, g, b, a);
                point(out, centre, radius, i + 1, j + 1, r, g, b, a);
                point(out, centre, radius, i, j + 1, r, g, b, a);
            }
        }
    }

    private static void point(VertexConsumer out, Vector3f centre, float radius, int lat, int lon, float r, float g, float b, float a) {
        // At both poles COS_LAT is near zero, so each pole row collapses to one point and its
        // quads degenerate to triangles.
        float ring = COS_LAT[lat] * radius;
        out.addVertex(
                centre.x + ring * COS_LON[lon],
                centre.y + SIN_LAT[lat] * radius,
                centre.z + ring * SIN_LON[lon]
        ).setColor(r, g, b, a);
    }
}
