package dev.alrarex.wormholes.client.cinematic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.wormholes.Wormholes;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A cinematic camera path loaded from JSON: one sample per frame, the cuts between samples, and shots with their
 * start frame, anchor and scale.
 */
public final class CinematicScene {
    /**
     * Frame count of the scene; the last shot runs to frames + 1, exclusive.
     */
    public final int frames;
    public final float playerDistance;

    /** one row per frame; indices 3..5 and 7 are angles in degrees, index 10 is the hover offset. */
    private final float[][] samples;
    /** cut[i] marks a hard cut between samples[i - 1] and samples[i]; nothing is interpolated across it. */
    private final boolean[] cut;
    /** first frame of each shot, in play order. */
    private final int[] shotFrom;
    /** true when the shot is anchored on the player. */
    private final boolean[] shotOnPlayer;
    /** per-shot scale. */
    private final float[] shotScale;

    /**
     * A missing key or a value of the wrong JSON type throws here; load() turns that into a logged
     * error and null.
     */
    private CinematicScene(JsonObject json) {
        frames = json.get("frames").getAsInt();
        playerDistance = json.get("playerDistance").getAsFloat();
        JsonArray rows = json.getAsJsonArray("samples");
        samples = new float[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            JsonArray row = rows.get(i).getAsJsonArray();
            samples[i] = new float[row.size()];
            for (int k = 0; k < row.size(); k++) {
                samples[i][k] = row.get(k).getAsFloat();
            }
        }
        // One slot more than there are samples, so every cut[i + 1] looked up from a valid segment
        // stays in bounds. Cut frames outside 0..samples.length are dropped without notice.
        cut = new boolean[samples.length + 1];
        for (JsonElement c : json.getAsJsonArray("cuts")) {
            int f = c.getAsInt();
            if (f >= 0 && f < cut.length) cut[f] = true;
        }
        JsonArray shots = json.getAsJsonArray("shots");
        shotFrom = new int[shots.size()];
        shotOnPlayer = new boolean[shots.size()];
        shotScale = new float[shots.size()];
        for (int i = 0; i < shots.size(); i++) {
            JsonObject s = shots.get(i).getAsJsonObject();
            shotFrom[i] = s.get("from").getAsInt();
            shotOnPlayer[i] = s.get("anchor").getAsString().equals("player");
            shotScale[i] = s.get("scale").getAsFloat();
        }
    }

    @Nullable
    public static CinematicScene load(String name) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                .getResource(Wormholes.id("cinematics/" + name + ".json"));
        if (resource.isEmpty()) {
            Wormholes.LOGGER.warn("No cinematic {}", name);
            return null;
        }
        try (Reader reader = resource.get().openAsReader()) {
            return new CinematicScene(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            Wormholes.LOGGER.error("Couldn't read cinematic {}", name, e);
            return null;
        }
    }

    /** the shot a frame falls on. */
    public int shot(double frame) {
        int shot = 0;
        // The last shot whose start has been reached wins, so shotFrom is read as ascending.
        // Frames before the first start fall on shot 0. Example: starts {0, 40, 90} and frame 50
        // give shot 1.
        for (int i = 0; i < shotFrom.length; i++) if (frame >= shotFrom[i]) shot = i;
        return shot;
    }

    public int shotStart(int shot) {
        return shotFrom[shot];
    }

    /** exclusive: the frame the next shot takes over. */
    public int shotEnd(int shot) {
        // The last shot ends at frames + 1, so frame == frames still belongs to it.
        return shot + 1 < shotFrom.length ? shotFrom[shot + 1] : frames + 1;
    }

    public boolean onPlayer(double frame) {
        return shotOnPlayer[shot(frame)];
    }

    public float scale(double frame) {
        return shotScale[shot(frame)];
    }

    /** the hover offset at a frame, interpolated unless a cut follows; 0 if the samples carry none. */
    public float hover(double frame) {
        // Frames past either end hold the first or last sample.
        double f = Mth.clamp(frame, 0, samples.length - 1);
        int i = (int) Math.floor(f);
        float[] a = samples[i];
        // Rows of 10 or fewer values carry no hover offset.
        if (a.length <= 10) return 0;
        if (i >= samples.length - 1 || cut[i + 1]) return a[10];
        return Mth.lerp((float) (f - i), a[10], samples[i + 1][10]);
    }

    /**
     * the sample at a fractional frame, Catmull-Rom interpolated so the path passes through every recorded sample;
     * angles take the shortest path and cuts are not interpolated across. Returns a new array.
     */
    public float[] smoothSample(double frame) {
        double f = Mth.clamp(frame, 0, samples.length - 1);
        int i = (int) Math.floor(f);
        // On the last sample, or with a cut right after it, the sample is held as is. It is never
        // blended toward the next shot.
        if (i >= samples.length - 1 || cut[i + 1]) return samples[i].clone();
        float t = (float) (f - i);
        float t2 = t * t, t3 = t2 * t;
        float[] a = samples[i];
        float[] b = samples[i + 1];
        float[] out = new float[a.length];
        // missing neighbors repeat the segment's own endpoint.
        float[] p = i > 0 && !cut[i] ? samples[i - 1] : a;
        float[] n = i + 2 < samples.length && !cut[i + 2] ? samples[i + 2] : b;
        for (int k = 0; k < a.length; k++) {
            boolean angle = (k >= 3 && k <= 5) || k == 7;
            // Angles are unwrapped relative to a, and n relative to b, so all four control points
            // sit on one continuous branch. Example: a = 170 and b = -170 give bk = 190, so the
            // curve runs 170→190 instead of swinging back through 0.
            float pk = angle ? a[k] + Mth.wrapDegrees(p[k] - a[k]) : p[k];
            float bk = angle ? a[k] + Mth.wrapDegrees(b[k] - a[k]) : b[k];
            float nk = angle ? bk + Mth.wrapDegrees(n[k] - b[k]) : n[k];
            // Catmull-Rom form: t = 0 yields a[k] and t = 1 yields bk. Angle outputs are not
            // rewrapped and may leave -180..180.
            out[k] = 0.5f * ((2 * a[k]) + (bk - pk) * t + (2 * pk - 5 * a[k] + 4 * bk - nk) * t2
                    + (3 * a[k] - pk - 3 * bk + nk) * t3);
        }
        return out;
    }

    /**
     * the sample at a (possibly fractional) frame: straight float lerp, angles shortest-path. returns a copy; amend the result freely.
     */
    public float[] sample(double frame) {
        double f = Mth.clamp(frame, 0, samples.length - 1);
        int i = (int) Math.floor(f);
        if (i >= samples.length - 1 || cut[i + 1]) return samples[i].clone();
        float t = (float) (f - i);
        float[] a = samples[i];
        float[] b = samples[i + 1];
        float[] out = new float[a.length];
        for (int k = 0; k < a.length; k++) {
            boolean angle = (k >= 3 && k <= 5) || k == 7; // angles in degrees.
            // wrapDegrees takes the short way round. Example: a = 350, b = 10 gives a step of +20,
            // so t = 0.5 yields 360 rather than 180.
            out[k] = angle ? a[k] + Mth.wrapDegrees(b[k] - a[k]) * t : Mth.lerp(t, a[k], b[k]);
        }
        return out;
    }

}
