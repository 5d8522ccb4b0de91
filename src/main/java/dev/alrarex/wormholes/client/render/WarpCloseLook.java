package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.client.SmoothCurve;
import dev.alrarex.wormholes.ride.RideLegend;
import dev.alrarex.wormholes.ride.WormholeType;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The warp as it is seen face on, built from camera-facing sprites - either
 * before the screen or placed in the world.
 */
public final class WarpCloseLook {

    /** Close frames used per in-game tick of warp. */
    public static final float FRAMES_PER_TICK = 1.5F;

    /** Scale of a screen draw against its distance over the zoom. */
    private static final float UNIT = 0.24F;

    /** Smallest unit a screen draw may use. */
    private static final float LEAST_UNIT = 1.6F;

    /** Largest unit a screen draw may use. */
    private static final float MOST_UNIT = 12F;

    /**
     * Each palette has six r, g, b rows in 0 to 1, read by the layer indexes ARMS to SHELL below;
     * OWN_WHITE has the same six entries, so own palettes line up with these.
     */
    private static final float[][] MOON = {
        {0.06F, 0.14F, 1.0F}, {0.62F, 0.80F, 1.0F}, {0.25F, 0.85F, 1.0F},
        {0.80F, 0.45F, 1.0F}, {1.00F, 0.10F, 0.55F}, {0.30F, 0.45F, 1.0F}
    };
    private static final float[][] SUN = {
        {1.00F, 0.26F, 0.03F}, {1.00F, 0.86F, 0.52F}, {1.00F, 0.80F, 0.20F},
        {1.00F, 0.32F, 0.12F}, {1.00F, 0.12F, 0.05F}, {1.00F, 0.50F, 0.10F}
    };

    /** Share of the given radius used as the unit in world draws. */
    private static final float WORLD_UNIT = 0.85F;

    /** How open the mouth is over the frames, for world draws. */
    private static final SmoothCurve HOLE =
        new SmoothCurve(0.0F, 1.0F, 5.0F, 0.85F, 11.0F, 0.50F, 14.0F, 0.25F);

    private static final SmoothCurve HOLE_LIGHT = new SmoothCurve(11.0F, 1.0F, 14.0F, 0.0F);

    /** How open the mouth is at that frame. */
    public static float holeScale(float frame) {
        return HOLE.at(frame);
    }

    /** How lit the mouth is at that frame, 0 to 1. */
    public static float holeLight(float frame) {
        return HOLE_LIGHT.at(frame);
    }

    private static final int ARMS = 0;
    private static final int SWIRL = 1;
    private static final int BALL = 2;
    private static final int RING = 3;
    private static final int SPIKES = 4;
    private static final int SHELL = 5;

    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    /**
     * One entry per shade of a traveller's own colour: negative deepens the
     * colour by taking out part of its lowest channel, positive blends it
     * towards white.
     */
    private static final float[] OWN_WHITE = {-0.50F, 0.60F, 0.30F, 0.15F, -0.20F, 0.10F};

    /**
     * Both draw entry points return without drawing when the frame is below 0 or above this.
     */
    private static final float LAST_FRAME = 52F;

    /** The dashes streaking in towards the heart. */
    private static final int DASHES = 11;

    /** The sparks drawn in world draws. */
    private static final int SPARKS = 9;

    private static final SmoothCurve FIRST_GLOW =
        new SmoothCurve(0.0F, 0.0F, 3.0F, 0.25F, 10.0F, 0.60F, 12.5F, 0.80F, 15.0F, 0.0F);

    private static final SmoothCurve FIRST_GLOW_SIZE =
        new SmoothCurve(0.0F, 0.5F, 10.0F, 0.75F, 13.0F, 1.4F, 15.0F, 1.3F);

    /** How far the spiral has spread, as a share of its full size. */
    private static final SmoothCurve SPREAD =
        new SmoothCurve(31.0F, 1.0F, 41.0F, 0.35F);

    private static final SmoothCurve ARMS_LIGHT = new SmoothCurve(
        0.0F, 0.0F, 3.0F, 0.1F, 9.0F, 1.0F, 17.0F, 1.0F,
        22.0F, 0.5F, 32.0F, 0.25F, 39.0F, 0.0F);

    private static final SmoothCurve DASH_LIGHT =
        new SmoothCurve(2.0F, 0.0F, 7.0F, 1.0F, 34.0F, 1.0F, 39.0F, 0.0F);

    private static final SmoothCurve STAR =
        new SmoothCurve(10.5F, 0.3F, 13.0F, 1.45F, 14.5F, 1.3F, 16.0F, 1.2F);

    private static final SmoothCurve STAR_LIGHT = new SmoothCurve(10.5F, 0.0F, 12.5F, 1.0F, 13.6F, 1.0F, 15.5F, 0.0F);

    private static final SmoothCurve BALL_SIZE =
        new SmoothCurve(12.5F, 0.7F, 14.0F, 1.05F, 15.0F, 1.17F, 16.0F, 1.26F, 17.0F, 1.35F, 18.5F, 1.42F);

    private static final SmoothCurve BALL_LIGHT = new SmoothCurve(12.5F, 0.0F, 14.0F, 1.0F, 17.6F, 1.0F, 19.0F, 0.0F);

    /** The two outer shells opening one after the other. */
    private static final SmoothCurve SHELL_ONE =
        new SmoothCurve(14.5F, 1.2F, 15.0F, 1.4F, 16.0F, 2.1F, 17.0F, 3.05F, 18.0F, 3.8F, 19.0F, 4.2F);

    private static final SmoothCurve SHELL_ONE_LIGHT = new SmoothCurve(14.5F, 0.0F, 15.5F, 0.5F, 18.0F, 0.35F, 19.5F, 0.0F);

    private static final SmoothCurve SHELL_TWO =
        new SmoothCurve(15.5F, 1.2F, 16.0F, 1.4F, 17.0F, 2.1F, 18.0F, 3.05F, 19.0F, 3.6F);

    private static final SmoothCurve SHELL_TWO_LIGHT = new SmoothCurve(15.5F, 0.0F, 16.5F, 0.6F, 18.0F, 0.45F, 19.5F, 0.0F);

    private static final SmoothCurve SPIKE_SIZE =
        new SmoothCurve(13.0F, 0.55F, 15.0F, 1.0F, 16.0F, 1.2F, 17.0F, 1.45F, 19.0F, 1.85F);

    private static final SmoothCurve SPIKE_LIGHT =
        new SmoothCurve(13.0F, 0.0F, 14.6F, 1.0F, 18.0F, 1.0F, 20.0F, 0.0F);

    private static final SmoothCurve RAYS =
        new SmoothCurve(18.0F, 2.0F, 20.0F, 2.6F, 24.0F, 4.8F, 30.0F, 5.4F);

    private static final SmoothCurve RAYS_LIGHT =
        new SmoothCurve(18.0F, 0.0F, 20.5F, 0.90F, 25.0F, 0.75F, 31.0F, 0.0F);

    private static final SmoothCurve SWIRL_LIGHT =
        new SmoothCurve(17.0F, 0.0F, 19.0F, 1.0F, 31.0F, 1.0F, 40.0F, 0.0F);

    /** The surge ring around the heart. */
    private static final SmoothCurve RING_SIZE =
        new SmoothCurve(18.0F, 1.26F, 23.0F, 1.33F, 26.0F, 1.47F, 29.0F, 1.65F, 32.0F, 1.72F, 40.0F, 1.80F);

    private static final SmoothCurve RING_LIGHT =
        new SmoothCurve(18.0F, 0.0F, 19.5F, 1.0F, 26.0F, 1.0F, 29.0F, 0.75F, 32.0F, 0.40F, 38.0F, 0.0F);

    /** How far the ring's own colour is blended towards white. */
    private static final SmoothCurve RING_WHITE =
        new SmoothCurve(22.0F, 0.80F, 28.0F, 0.0F);

    private static final SmoothCurve RING_INSIDE =
        new SmoothCurve(22.0F, 0.80F, 30.0F, 0.0F);

    private static final SmoothCurve LUMPS_LIGHT =
        new SmoothCurve(18.0F, 0.80F, 25.0F, 0.64F, 30.0F, 0.40F, 34.0F, 0.0F);

    /** The size of the white heart in world draws. */
    private static final SmoothCurve CORE =
        new SmoothCurve(11.0F, 0.30F, 13.0F, 0.62F, 14.5F, 0.45F, 17.0F, 0.50F, 18.0F, 1.0F, 19.0F, 1.25F, 20.0F, 1.15F, 21.5F, 0.80F,
                23.0F, 0.55F, 29.0F, 0.48F, 32.0F, 0.40F, 37.0F, 0.33F, 40.0F, 0.28F, 42.0F, 0.22F, 43.0F, 0.17F, 46.0F, 0.03F);

    /** The size of the white heart in screen draws; it holds its last size past the end. */
    private static final SmoothCurve RIDE_CORE =
        new SmoothCurve(11.0F, 0.30F, 13.0F, 0.62F, 14.5F, 0.45F, 17.0F, 0.50F, 18.0F, 1.0F, 19.0F, 1.25F, 20.0F, 1.15F, 21.5F, 0.80F,
                23.0F, 0.55F, 29.0F, 0.48F, 32.0F, 0.40F, 37.5F, 0.32F);

    /** How far the screen flash has spread from the heart out to the corners. */
    private static final SmoothCurve FLASH_OUT =
        new SmoothCurve(16.0F, 0.0F, 16.8F, 0.07F, 17.5F, 0.36F, 18.1F, 1.0F, 18.9F, 1.0F, 20.0F, 0.62F, 21.5F, 0.34F,
                23.0F, 0.18F, 26.0F, 0.06F, 31.0F, 0.0F);

    private static final SmoothCurve FLASH_LIGHT =
        new SmoothCurve(16.0F, 0.0F, 16.9F, 1.0F, 20.5F, 1.0F, 21.5F, 0.9F, 23.0F, 0.6F, 26.0F, 0.26F, 31.0F, 0.0F);

    private static final SmoothCurve CORE_LIGHT =
        new SmoothCurve(11.0F, 0.00F, 13.0F, 1.00F, 43.0F, 1.00F, 46.0F, 0.00F);

    private static final SmoothCurve CORE_GLOW_SIZE = new SmoothCurve(17.0F, 1.9F, 28.0F, 2.8F);

    private static final SmoothCurve CORE_GLOW = new SmoothCurve(13.0F, 0.4F, 18.0F, 0.90F);

    private static final SmoothCurve SPARK_LIGHT =
        new SmoothCurve(40.0F, 0.0F, 43.0F, 1.0F, 47.0F, 1.0F, 51.0F, 0.0F);

    private static final SmoothCurve SPARK_SPREAD = new SmoothCurve(40.0F, 0.4F, 42.0F, 0.6F, 50.0F, 2.4F);

    /** The flash glow of world draws. */
    private static final SmoothCurve FLASH =
        new SmoothCurve(17.0F, 0.0F, 18.0F, 1.0F, 19.0F, 0.99F, 20.0F, 0.90F, 21.0F, 0.78F, 22.0F, 0.66F, 23.0F, 0.54F, 24.0F, 0.41F,
                25.0F, 0.36F, 26.0F, 0.31F, 27.0F, 0.26F, 28.0F, 0.22F, 29.0F, 0.17F, 30.0F, 0.13F, 31.0F, 0.08F, 33.0F, 0.0F);

    private final VertexConsumer out;
    private final Vector3f centre = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final float frame;
    private final float unit;

    /**
     * How much of each layer's depth offset is applied - in the world it
     * shrinks as the warp gets farther from the camera.
     */
    private final float nearer;

    /** Scale on every layer's alpha; in the world it also fades the warp when close. */
    private final float strength;

    /** In the world rather than before the screen. */
    private final boolean inWorld;

    /** {@link #MOON} or {@link #SUN}, or a traveller's own colours. */
    private final float[][] colours;

    /** The screen's basis and the centre's place on it, for screen draws. */
    private final Vector3f screenRight = new Vector3f();
    private final Vector3f screenUp = new Vector3f();
    private float screenX;
    private float screenY;
    private float halfHeight;

    public static void draw(VertexConsumer out, Matrix4f pose, Quaternionf camera,
        float zoom, float frame, float strength, boolean sun) {
        // A zero or negative strength would clamp every alpha to 0, so nothing is drawn at all.
        if (frame < 0F || frame > LAST_FRAME || strength <= 0F) {
            return;
        }
        // For screen draws the size argument is the zoom, which sets the unit from distance.
        WarpCloseLook look = new WarpCloseLook(out, pose, zoom, false, frame, strength, sun ? SUN : MOON);
        look.see(camera, zoom);
        look.draw();
    }

    /** Finds where the centre sits on the screen and sets up the white heart there. */
    private void see(Quaternionf camera, float zoom) {
        camera.transform(screenRight.set(1F, 0F, 0F));
        camera.transform(screenUp.set(0F, 1F, 0F));
        // Depth of the centre along the view axis. It is held at 0.1 or more so a centre on or
        // behind the camera plane cannot divide by zero or flip the screen offsets.
        float ahead = Math.max(0.1F, centre.dot(camera.transform(new Vector3f(0F, 0F, -1F))));
        // Screen offsets are measured in these half-heights from here on.
        halfHeight = ahead / zoom;
        screenX = centre.dot(screenRight) / halfHeight;
        screenY = centre.dot(screenUp) / halfHeight;
        // 37.5 is RIDE_CORE's last point, so the heart is set up at the size it holds past the
        // end.
        WarpWhite.at(screenX, screenY, 0.015333332F, RIDE_CORE.at(37.5F) * unit / halfHeight, colours[BALL], colours[RING]);
    }

    /** A palette built from the ship's own colour, or from a rainbow cycling with time. */
    private static float[][] own(WormholeType type, boolean rainbow, float time) {
        float[][] out = new float[OWN_WHITE.length][3];
        for (int i = 0; i < out.length; i++) {
            // i / 6 spreads the six shades evenly round the hue wheel, and time turns them all
            // together; the % 1 keeps the hue in 0 to 1 for non-negative time.
            int rgb = rainbow ? Mth.hsvToRgb((time * 0.01F + i / 6F) % 1F, 0.75F, 1F) : 0;
            float r = rainbow ? ((rgb >> 16) & 0xFF) / 255F : type.r;
            float g = rainbow ? ((rgb >> 8) & 0xFF) / 255F : type.g;
            float b = rainbow ? (rgb & 0xFF) / 255F : type.b;
            // Negative entries deepen: for -0.5, deep is 0.5, so half the lowest channel comes off
            // every channel. For (0.8, 0.4, 0.2) that gives (0.7, 0.3, 0.1).
            float deep = OWN_WHITE[i] < 0 ? 1F + OWN_WHITE[i] : 1F;
            float white = Math.max(0F, OWN_WHITE[i]);
            float least = Math.min(r, Math.min(g, b)) * (1F - deep);
            // Positive entries blend towards white: 0.6 takes 0.8 to 0.92.
            out[i][0] = Mth.lerp(white, r - least, 1F);
            out[i][1] = Mth.lerp(white, g - least, 1F);
            out[i][2] = Mth.lerp(white, b - least, 1F);
        }
        return out;
    }

    private WarpCloseLook(VertexConsumer out, Matrix4f pose, float size,
        boolean inWorld, float frame, float strength, float[][] colours) {
        this.out = out;
        this.frame = frame;
        this.inWorld = inWorld;
        this.colours = colours;
        // The pose brings the warp's origin into camera space, with the camera at the origin.
        pose.transformPosition(centre.zero());
        // Scaling to length -1 points it from the centre back at the camera.
        Vector3f toCamera = new Vector3f(centre).normalize(-1F);
        pose.transformDirection(up.set(0, 1, 0));
        up.cross(toCamera, right);
        // When the pose's up lies along the line of sight the cross product vanishes, so a fixed
        // axis is used instead.
        if (right.lengthSquared() < 1e-5F) {
            right.set(1, 0, 0);
        }
        right.normalize();
        // Up is rebuilt so right, up and toCamera are at right angles.
        toCamera.cross(right, up);
        float away = centre.length();
        // On screen the unit grows with distance over zoom: 50 away at zoom 2 gives 0.24 * 50 / 2
        // = 6, held between 1.6 and 12.
        this.unit = inWorld ? size : Mth.clamp(UNIT * away / size, LEAST_UNIT, MOST_UNIT);
        // In the world the depth offsets shrink with distance: unit 1 at 12 away gives 1.2 / 12 =
        // 0.1.
        this.nearer = inWorld ? Math.min(1F, 1.2F * unit / Math.max(away, 0.1F)) : 1F;
        // Fades the warp as the camera nears it: at 0.4 units away or closer alpha is scaled by
        // the floor 0.15, and from 1.8 units away it is 1.
        this.strength = inWorld ? Mth.clamp((away / unit - 0.4F) / 1.4F, 0.15F, strength) : strength;
    }

    /**
     * The warp's world draw - {@code pose} centred on it, {@code radius} its size.
     *
     * @param legend  the traveller legend, or {@link RideLegend#NONE}
     * @param type    the ship's family - its own hue when there is no legend
     * @param rainbow cycles the own colours by time instead
     */
    public static void drawInWorld(VertexConsumer out, Matrix4f pose, float radius,
        float frame, RideLegend legend, WormholeType type, boolean rainbow, float time) {
        if (frame < 0F || frame > LAST_FRAME) {
            return;
        }
        // One legend takes SUN, every other legend MOON, and no legend the traveller's own
        // palette.
        float[][] colours = legend == RideLegend.SOLGALEO ? SUN : legend != RideLegend.NONE ? MOON : own(type, rainbow, time);
        new WarpCloseLook(out, pose, radius * WORLD_UNIT, true, frame, 1F, colours).draw();
    }

    private float at(SmoothCurve curve) {
        return curve.at(frame);
    }

    /** The spiral layers' turn at that frame, in radians, speeding up as it goes. */
    static float turn(float frame) {
        // Degrees to radians, with the rate rising over time: frame 10 gives 24 + 4.5 = 28.5
        // degrees.
        return 0.017453292F * (2.4F * frame + 0.045F * frame * frame);
    }

    private void draw() {
        float turn = turn(frame);
        float spread = 4.6F * at(SPREAD);

        // Layers are drawn back to front. A smaller near value pulls a layer closer to the camera,
        // so later layers sit in front.
        face(WarpCloseTextures.glow, at(FIRST_GLOW_SIZE), 0.805F, 0F, colours[1], at(FIRST_GLOW));
        face(WarpCloseTextures.arms, spread, 0.8F, turn, colours[ARMS], at(ARMS_LIGHT));
        dashes();
        face(WarpCloseTextures.star, at(STAR), 0.745F, 0.020F * frame, WHITE, at(STAR_LIGHT));
        float ball = at(BALL_SIZE);
        float ballLight = at(BALL_LIGHT);
        face(WarpCloseTextures.ring, ball / WarpCloseTextures.RING_AT, 0.77F, 0F, colours[BALL], ballLight);
        // The disc shares the ball's size and light but is drawn at 30% alpha under its rim.
        face(WarpCloseTextures.disc, ball, 0.77F, 0F, colours[BALL], ballLight * 0.3F);

        face(WarpCloseTextures.shell, at(SHELL_ONE), 0.76F, 0F, colours[SHELL], at(SHELL_ONE_LIGHT));
        face(WarpCloseTextures.shell, at(SHELL_TWO), 0.76F, 0F, colours[SHELL], at(SHELL_TWO_LIGHT));

        spikes();

        face(WarpCloseTextures.rays, at(RAYS), 0.765F, 0.012F * frame, colours[SWIRL], at(RAYS_LIGHT));
        face(WarpCloseTextures.swirl, spread, 0.77F, turn, colours[SWIRL], at(SWIRL_LIGHT));

        ring();
        float core = at(inWorld ? CORE : RIDE_CORE);
        // Before the screen the heart stays fully lit once its curve has ended.
        float lit = !inWorld && !(frame < 37.5F) ? 1F : at(CORE_LIGHT);
        if (inWorld) {
            face(WarpCloseTextures.disc, core, 0.75F, 0F, WHITE, lit);
        } else {
            white(WarpWhite.cells(core * unit / halfHeight), 0, 0.75F, lit);
        }
        face(WarpCloseTextures.glow, core * at(CORE_GLOW_SIZE), 0.745F, 0F, colours[SWIRL], lit * at(CORE_GLOW));

        if (inWorld) {
            sparks();
        }

        if (inWorld) {
            face(WarpCloseTextures.glow, 3.2F, 0.74F, 0F, colours[1], at(FLASH));
        } else {
            flash();
        }
    }

    /** The screen flash, spreading from the heart out to the screen's corners. */
    private void flash() {
        float light = at(FLASH_LIGHT);
        float out = at(FLASH_OUT);
        if (light <= 0F) {
            return;
        }
        // The disc spreads from a small heart out to the corners. The rim gets one band while out
        // is below about 0.094 and two after that.
        white(Mth.lerp(out, WarpWhite.cells(0.4F * unit / halfHeight), WarpWhite.toCorner()),
                Math.min(2, Math.round(out * 16F)), 0.12F, light);
    }

    /** A white disc of screen cells around the heart, with coloured bands at its rim. */
    private void white(float radius, int bands, float near, float a) {
        if (a <= 0F) {
            return;
        }
        // WarpWhite works in half-heights; multiplying by halfHeight brings cells back to
        // view-space lengths.
        float cell = WarpWhite.cell() * halfHeight;
        // The cell grid is snapped, so the disc is drawn at the snapped point relative to the true
        // centre.
        float x = (WarpWhite.snappedX() - screenX) * halfHeight;
        float y = (WarpWhite.snappedY() - screenY) * halfHeight;
        WarpCloseTextures.Sprite s = WarpCloseTextures.dot;
        WarpWhite.circle((x0, y0, x1, y1, part) -> {
            // Part 0 is the white inside; part 1 takes the ball colour and any other part the ring
            // colour.
            float[] c = part == 0 ? WHITE : colours[part == 1 ? BALL : RING];
            flat(x + x0 * cell, y + y0 * cell, near, s.u0(), s.v1(), c, a);
            flat(x + x1 * cell, y + y0 * cell, near, s.u1(), s.v1(), c, a);
            flat(x + x1 * cell, y + y1 * cell, near, s.u1(), s.v0(), c, a);
            flat(x + x0 * cell, y + y1 * cell, near, s.u0(), s.v0(), c, a);
        }, radius, bands, bands);
    }

    /** A corner laid out along the screen's own basis. */
    private void flat(float x, float y, float near, float u, float v, float[] c, float a) {
        // Unlike corner, this lies on the camera's own axes, not the basis facing the centre. The
        // depth factor is applied as given.
        out.addVertex((centre.x + screenRight.x * x + screenUp.x * y) * near,
                (centre.y + screenRight.y * x + screenUp.y * y) * near,
                (centre.z + screenRight.z * x + screenUp.z * y) * near).setUv(u, v)
            .setColor(c[0], c[1], c[2], Mth.clamp(a * strength, 0F, 1F));
    }

    private void spikes() {
        float size = at(SPIKE_SIZE);
        float light = at(SPIKE_LIGHT);
        if (light <= 0F) {
            return;
        }
        int count = WarpCloseTextures.SPIKES.length;
        for (int i = 0; i < count; i++) {
            // The light walks round the spikes once every 2.4 frames per spike. The white set
            // trails the pink by 1.5 spikes.
            float pink = fadingOver(frame / 2.4F, i, count);
            float white = fadingOver(frame / 2.4F + 1.5F, i, count);
            // Each spike starts i radians round; the pink set turns one way and the smaller white
            // set the other.
            face(WarpCloseTextures.SPIKES[i], size, 0.75F, 0.03F * frame + i, colours[SPIKES], light * pink);
            face(WarpCloseTextures.SPIKES[i], size * 0.55F, 0.745F, -0.03F * frame + i, WHITE, light * white);
        }
    }

    private void ring() {
        float size = at(RING_SIZE);
        float light = at(RING_LIGHT);
        float white = at(RING_WHITE);
        float[] c = colours[RING];
        float[] blend = {Mth.lerp(white, c[0], 1F), Mth.lerp(white, c[1], 1F), Mth.lerp(white, c[2], 1F)};
        int count = WarpCloseTextures.LUMPS.length;
        for (int i = 0; i < count; i++) {
            // Lumps are drawn 1.06 times the ring's size and lit in turn, one step every 4 frames.
            face(WarpCloseTextures.LUMPS[i], size * 1.06F / WarpCloseTextures.RING_AT, 0.76F, 0.025F * frame + i, colours[RING],
                    light * at(LUMPS_LIGHT) * fadingOver(frame / 4F, i, count));
        }
        face(WarpCloseTextures.ring, size / WarpCloseTextures.RING_AT, 0.755F, 0F, blend, light);
        // An inner ring at 93% of the size, in the ball colour, fading out by frame 30.
        face(WarpCloseTextures.ring, size * 0.93F / WarpCloseTextures.RING_AT, 0.755F, 0F, colours[BALL], light * at(RING_INSIDE));
    }

    /**
     * How lit sprite {@code i} of {@code count} is while the light walks round
     * them - smoothly 1 where {@code at} meets it, 0 one step away, wrapping.
     */
    private static float fadingOver(float at, int i, int count) {
        float off = at - i;
        // Wraps the distance into -count / 2 to count / 2. With count 4 and at 3.9, sprite 0 gets
        // off -0.1, so it lights as the walk comes round again.
        off -= (float) (count * Math.round(off / count));
        float t = Math.max(0F, 1F - Math.abs(off));
        // Smoothstep, so each sprite eases in and out instead of ramping linearly.
        return t * t * (3F - 2F * t);
    }

    /** The dashes, each streaking in from the rim and fading over its life. */
    private void dashes() {
        float light = at(DASH_LIGHT);
        if (light <= 0F) {
            return;
        }
        for (int i = 0; i < DASHES; i++) {
            // Each dash lives DASHES frames. The 0.618 step staggers the dashes so their births
            // don't bunch.
            float at = frame / DASHES + i * 0.618F;
            float life = at - Mth.floor(at);
            // The inward pull speeds up over the life: life 0.5 gives 0.4, life 1 gives 1.
            float in = life * (0.60F + 0.40F * life);
            // Each new life jumps the angle by 1.7 radians so dashes don't repeat their path. Over
            // the life the dash also swings 0.5 radians.
            float angle = (i * 2.399F + Mth.floor(at) * 1.7F) % 6.2831855F + 0.5F * life;
            // Dashes run from 4.2 units out in to 0.9.
            float r = Mth.lerp(in, 4.2F, 0.9F);
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);
            float lean = 0.35F;
            // The streak direction is the radial one turned by the lean, so dashes slant as they
            // fall in.
            float dx = cos * Mth.cos(lean) - sin * Mth.sin(lean);
            float dy = sin * Mth.cos(lean) + cos * Mth.sin(lean);
            // 0 at birth and death and 1 mid-life; smoothstepped on the next line.
            float shown = Math.min(1F, 4F * life * (1F - life));
            // Dashes shorten as they near the heart: 0.392 at the rim, 0.194 at the inner end.
            strip(cos * r, sin * r, dx, dy,
                    0.14F + 0.06F * r, 0.045F, 0.79F, colours[SHELL], 0.8F * light * shown * shown * (3F - 2F * shown));
        }
    }

    /** Twinkling sparks spreading from the heart and drifting down. */
    private void sparks() {
        float light = at(SPARK_LIGHT);
        if (light <= 0F) {
            return;
        }
        for (int i = 0; i < SPARKS; i++) {
            float angle = i * 2.399F;
            // Sparks sit on four radii, 0.12 to 0.30, scaled by the spread.
            float r = (0.12F + 0.06F * (i % 4)) * at(SPARK_SPREAD);
            float twinkle = 0.55F + 0.45F * Mth.sin(frame * 1.5F + i * 2.1F);
            // Sparks sink 0.02 units a frame from frame 42, sitting higher before that.
            strip(Mth.cos(angle) * r, Mth.sin(angle) * r - 0.02F * (frame - 42F), 1, 0, 0.035F, 0.035F, 0.74F,
                    colours[SWIRL], light * twinkle);
        }
    }

    private void face(WarpCloseTextures.Sprite s, float half, float near, float turn,
        float[] c, float a) {
        if (a <= 0F) {
            return;
        }
        // half is the sprite's half-size in units.
        float h = half * unit;
        float cos = h * Mth.cos(turn);
        float sin = h * Mth.sin(turn);
        // Corners of a square turned by turn; at turn 0 they are (-h, -h), (h, -h), (h, h), (-h,
        // h), matching the sprite's u and v corners.
        corner(-cos + sin, -sin - cos, near, s.u0(), s.v1(), c, a);
        corner(cos + sin, sin - cos, near, s.u1(), s.v1(), c, a);
        corner(cos - sin, sin + cos, near, s.u1(), s.v0(), c, a);
        corner(-cos - sin, -sin + cos, near, s.u0(), s.v0(), c, a);
    }

    /** A thin quad centred on (x, y) and lying along (dx, dy), all in units. */
    private void strip(float x, float y, float dx, float dy, float length, float width, float near,
        float[] c, float a) {
        WarpCloseTextures.Sprite s = WarpCloseTextures.dot;
        // length and width are half extents; the width runs at right angles, along (-dy, dx).
        float lx = dx * length * unit;
        float ly = dy * length * unit;
        float wx = -dy * width * unit;
        float wy = dx * width * unit;
        x *= unit;
        y *= unit;
        corner(x - lx - wx, y - ly - wy, near, s.u0(), s.v1(), c, a);
        corner(x + lx - wx, y + ly - wy, near, s.u1(), s.v1(), c, a);
        corner(x + lx + wx, y + ly + wy, near, s.u1(), s.v0(), c, a);
        corner(x - lx + wx, y - ly + wy, near, s.u0(), s.v0(), c, a);
    }

    /** A corner along the camera-facing basis, pulled towards the camera by its depth. */
    private void corner(float x, float y, float near, float u, float v, float[] c, float a) {
        // Only part of the depth pull is applied, per nearer: near 0.75 with nearer 0.1 gives
        // 0.975.
        near = 1F - (1F - near) * nearer;
        out.addVertex((centre.x + right.x * x + up.x * y) * near, (centre.y + right.y * x + up.y * y) * near,
                (centre.z + right.z * x + up.z * y) * near).setUv(u, v)
            .setColor(c[0], c[1], c[2], Mth.clamp(a * strength, 0F, 1F));
    }
}
