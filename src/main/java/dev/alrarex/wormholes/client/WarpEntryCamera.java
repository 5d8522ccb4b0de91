package dev.alrarex.wormholes.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Camera offset for entering a warp: pulls the camera back and down as a
 * hole approaches, steers it toward the hole after entry, and eases it back
 * once the passage is over or missed.
 */
public final class WarpEntryCamera {

    /**
     * Pull-out factor handed to RideCamera.above when sinking.
     */
    public static final float FURTHER = 1.6F;

    static final int LEAD_TICKS = 5;

    /**
     * Ticks after the expected touch at which the pull-out is complete.
     */
    private static final float PULLED_TICKS = 6.5F;

    /**
     * Rate of the spring that steers the camera toward the hole.
     */
    private static final float CENTRING = 0.45F;

    /**
     * How far the camera sinks, as a factor of RideCamera.above.
     */
    private static final float SINKING = 0.85F;

    /**
     * Ticks after entry, once the whiteout is over, before the pull-out is
     * given back.
     */
    private static final int RELEASE_TICKS = 20;

    /** Ticks past the expected touch before a missed hole is given back. */
    private static final int MISSED_TICKS = 10;

    /**
     * Upper bound on the coast's time constant.
     */
    private static final float COAST_TICKS = 0.9F;

    /** Divided by the entry speed, gives the coast's time constant. */
    private static final float COAST = 1.6F;

    /** Ticks the pull-out takes to be given back. */
    private static final float RETURN_TICKS = 8F;

    private static boolean pulling;
    private static boolean entered;
    /** Whether the pull-out is being given back. */
    private static boolean returning;
    private static float pullFrom;
    private static float pullTicks;
    private static float touchDue;
    private static float enteredAt;
    private static float returnAt;

    /** Ride progress at entry. */
    private static double entryProgress;
    /** Hole position at entry. */
    private static float holeX;
    private static float holeY;
    /** Ride offset at entry. */
    private static float entryX;
    private static float entryY;
    /** Ride speed at entry. */
    private static float entrySpeed;
    private static float entryVelX;
    private static float entryVelY;
    /** Time constant of the coast after entry. */
    private static float coastTicks;

    private WarpEntryCamera() {}

    /** Clears all state. */
    static void reset() {
        // Only the flags are cleared; the other fields are rewritten by pull() and enter() before
        // they are read again.
        pulling = entered = returning = false;
    }

    /**
     * Starts giving the pull-out back once the passage is over or missed, and
     * clears the state once that is done.
     */
    static void tick(float time, boolean whitingOut) {
        // Goes from pulling, to entered or missed, to returning, and back to reset.
        if (!pulling) return;
        if (returning) {
            if (time - returnAt > RETURN_TICKS) reset();
        } else if (entered ? !whitingOut && time - enteredAt > RELEASE_TICKS
                : time - touchDue > MISSED_TICKS) {
            returning = true;
            returnAt = time;
        }
    }

    /**
     * Starts pulling out toward an expected touch, unless already pulling.
     */
    static void approach(float time, float touch) {
        // The first expected touch is kept; later estimates during the same pull are ignored.
        if (!pulling) pull(time, touch);
    }

    /**
     * Starts the pull-out, completing PULLED_TICKS after the touch.
     */
    private static void pull(float time, float touch) {
        pulling = true;
        pullFrom = time;
        touchDue = touch;
        // For example, time 100 and touch 110 give a build of 16.5 ticks; entering without an
        // approach gives 6.5.
        pullTicks = touch + PULLED_TICKS - time;
    }

    /**
     * Records the state at the moment of entry, starting the pull-out if it
     * has not begun.
     */
    static void enter(float time, float atX, float atY, double progress, float offX, float offY, float speed,
            float velX, float velY) {
        // Only the first entry per pull is recorded.
        if (entered) return;
        if (!pulling) pull(time, time);
        entered = true;
        enteredAt = time;
        holeX = atX;
        holeY = atY;
        entryProgress = progress;
        entryX = offX;
        entryY = offY;
        entrySpeed = speed;
        entryVelX = velX;
        entryVelY = velY;
        // Speed is floored at 0.1 to avoid dividing by zero. Below about 1.78 the 0.9 cap applies;
        // speed 4 gives 0.4.
        coastTicks = Math.min(COAST_TICKS, COAST / Math.max(speed, 0.1F));
    }

    /**
     * Ticks coasted since entry at the entry speed, easing out toward twice
     * coastTicks.
     */
    private static float coast(float since) {
        float t = since / coastTicks;
        // Zero at entry with slope 1, so it starts at entry speed and levels off at twice
        // coastTicks.
        return coastTicks * (2F - (2F + t) * (float) Math.exp(-t));
    }

    /**
     * Critically damped spring moving from `from` with velocity `vel` toward
     * `to`.
     */
    private static float across(float to, float from, float vel, float since) {
        // Starts at from with velocity vel and settles on to without overshoot.
        return to + (from - to + (vel + CENTRING * (from - to)) * since) * (float) Math.exp(-CENTRING * since);
    }

    /**
     * Share of the pull-out still kept while it is given back,
     * smootherstep-eased.
     */
    private static float kept(float time) {
        if (!returning) return 1F;
        float t = Mth.clamp((time - returnAt) / RETURN_TICKS, 0F, 1F);
        // Smootherstep from 1 down to 0 over 8 ticks; halfway gives 0.5.
        return 1F - t * t * t * (10F - t * (15F - 6F * t));
    }

    /** The pull's build, clamped and smootherstep-eased. */
    private static float drawn(float time) {
        float t = Mth.clamp((time - pullFrom) / pullTicks, 0F, 1F);
        return t * t * t * (10F - t * (15F - 6F * t));
    }

    /** Distance to pull the camera back. */
    private static float drawnBack(float time) {
        return 0.6F * RideCamera.distance() * drawn(time);
    }

    /** Distance to sink the camera, on the same build. */
    private static float sunk(float time) {
        return SINKING * RideCamera.above(FURTHER) * drawn(time);
    }

    private static boolean held(float time) {
        // Frames interpolated before enteredAt are not held.
        return entered && time >= enteredAt;
    }

    /**
     * How far back the camera is pulled, positive backwards.
     */
    public static float heldBack(float partialTick) {
        if (!pulling || !RideClient.isActive()) return 0F;
        float time = RideClient.time(partialTick);
        float back = drawnBack(time);
        if (held(time)) {
            // After entry, add the progress made beyond the coast.
            back += (float) Math.max(0D,
                    RideClient.progress(partialTick) - entryProgress - entrySpeed * coast(time - enteredAt));
        }
        return kept(time) * back;
    }

    /**
     * Camera offset from the ride's view.
     */
    public static Vec3 offset(float partialTick) {
        if (!pulling || !RideClient.isActive()) return Vec3.ZERO;
        float time = RideClient.time(partialTick);
        float back = heldBack(partialTick);
        float kept = kept(time);
        float down = kept * sunk(time);
        // Before entry it only sinks and pulls back, with no sideways offset.
        if (!held(time)) return new Vec3(0D, -down, -back);
        float since = time - enteredAt;
        // Measured against the ride's current offset, so the camera springs toward the hole.
        // Scaling by kept brings the offset back to zero while it is given back.
        return new Vec3(
                kept * (across(holeX, entryX, entryVelX, since) - RideClient.offX(partialTick)),
                kept * (across(holeY, entryY, entryVelY, since) - RideClient.offY(partialTick)) - down,
                -back);
    }
}
