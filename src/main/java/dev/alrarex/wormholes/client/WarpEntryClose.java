package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.RideLegend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The mount is drawn into the hole it touched. The reel runs up to a hold point and waits there
 * until a white-out answers, or gives up and fades out after a while.
 */
public final class WarpEntryClose {

    /** Reel frames advanced per game tick. */
    private static final float FRAMES_PER_TICK = 1.5F;
    /** Frame at which the waiting reel starts to slow down. */
    private static final float HOLD_FROM = 8.0F;
    /** Frame the waiting reel approaches but never passes. */
    private static final float HOLD_FRAME = 11.5F;
    /** Frame the answered reel aims to reach when the white-out arrives. */
    private static final float WHITE_FRAME = 51.0F;
    /** Ticks over which the waiting rate eases into the answered rate. */
    private static final float RATE_EASE_TICKS = 3.0F;
    /** Upper bound on the speed-up factor once answered. */
    private static final float FASTEST = 1.5F;
    /** How long the hold waits before it gives up. */
    private static final int RELEASE_TICKS = 20;
    /**
     * Ticks over which strength falls from 1 to 0 after the hold gives up.
     */
    private static final float FADE_TICKS = 8.0F;

    /**
     * Rate at which the side offset is drawn onto the hole. It settles on the hole without
     * oscillating.
     */
    private static final float PULL = 0.6F;
    /**
     * Time scale of the slow-down along the ride. Speed decays as (1 + t) e^-t, so progress gains
     * 2 * speed * 1.8 = 3.6 * speed in all.
     */
    private static final float SLOW_TICKS = 1.8F;
    private static final float ROLL_EASE = 0.35F;

    /**
     * All curves are sampled at the reel frame. A frame of -1 while idle is guarded by the callers
     * that need it.
     */
    private static final SmoothCurve LEGEND = new SmoothCurve(0, 1, 8, 1, 12, 0.8F, 14, 0.4F,
            16, 0.16F, 20, 0);
    private static final SmoothCurve HOLE = new SmoothCurve(0, 1, 4, 0.95F, 10, 0.75F, 14, 0.4F);
    private static final SmoothCurve HOLE_LIGHT = new SmoothCurve(11, 1, 14, 0);
    private static final SmoothCurve TRAIL = new SmoothCurve(0, 1, 10, 0);
    /**
     * Rises just before WHITE_FRAME (51), so the screen is white when the answered reel lands
     * there. A waiting reel stops below 11.5 and never reaches it.
     */
    private static final SmoothCurve WHITE = new SmoothCurve(50, 0, 50.8F, 1);
    private static final SmoothCurve QUIET = new SmoothCurve(31, 0, 36, 0.25F, 46, 0.75F,
            51, 1);

    /**
     * -1 means idle. Every query checks this before reading the other fields.
     */
    private static int hole = -1;
    private static float touchedAt;
    /** Time at which the white-out answered. */
    private static float answeredAt;
    /**
     * Reel frame at answeredAt, so the answered reel carries on from there without a jump.
     */
    private static float answeredFrame;
    /** Waiting rate, in frames per game tick, at {@code answeredAt}. */
    private static float answeredRate;
    /** Frames per game tick once answered. */
    private static float rate;

    private static float releasedAt;
    private static boolean answered;
    private static boolean released;

    private static double fromProgress;
    private static float speed;
    private static float holeX;
    private static float holeY;
    private static float fromX;
    private static float fromY;
    private static float velX;
    private static float velY;
    private static float fromRoll;
    private static float velRoll;

    private WarpEntryClose() {
    }

    /**
     * Only the state fields and flags are cleared. touch overwrites everything else.
     */
    static void reset() {
        hole = -1;
        released = false;
        answered = false;
    }

    static void touch(int holeId, float now, float holeXAtTouch, float holeYAtTouch,
            double progressAtTouch, float speedAtTouch, float offX, float offY, float offVelX,
            float offVelY, float rollDeg, float rollVelDeg) {
        // A second touch while drawn in is ignored. A fading reel counts as not playing, so a new
        // touch restarts it.
        if (playing()) {
            return; // Already being drawn into a hole.
        }
        reset();
        hole = holeId;
        touchedAt = now;
        holeX = holeXAtTouch;
        holeY = holeYAtTouch;
        fromProgress = progressAtTouch;
        speed = speedAtTouch;
        fromX = offX;
        fromY = offY;
        velX = offVelX;
        velY = offVelY;
        fromRoll = rollDeg;
        velRoll = rollVelDeg;
    }

    static void tick(float now, float ticksLeft) {
        // Once answered, tick never changes state again; only reset returns to idle. A touch
        // stamped in the future does nothing until then.
        if (hole < 0 || answered || now < touchedAt) {
            return;
        }
        if (released) {
            // Fully faded out: back to idle.
            if (now - releasedAt > FADE_TICKS) {
                reset();
            }
            return;
        }
        // A negative ticksLeft means no answer yet. Example: answered 10 ticks after the touch,
        // the frame is about 11.03, leaving 39.97 frames. With 20 ticks left that is 39.97 / 30,
        // about 1.33, so rate = 2.0. With 10 ticks left it is capped at 1.5, so rate = 2.25.
        if (ticksLeft >= 0) {
            // Answered: pick a rate that reaches the white frame in the ticks left, never slower
            // than the reel's own pace and never faster than FASTEST times it.
            answeredFrame = waiting(now);
            answeredRate = waitingRate(now);
            float frames = WHITE_FRAME - answeredFrame;
            // Zero or fewer ticks count as one, which keeps the division finite.
            float framesLeft = Math.max(1, ticksLeft) * FRAMES_PER_TICK;
            rate = FRAMES_PER_TICK * Math.max(1, Math.min(FASTEST, frames / framesLeft));
            answeredAt = now;
            answered = true;
            return;
        }
        // Unanswered after RELEASE_TICKS, the reel gives up and starts its fade.
        if (now - touchedAt > RELEASE_TICKS) {
            released = true;
            releasedAt = now;
        }
    }

    /** Reel frame while waiting: linear up to HOLD_FROM, then easing toward HOLD_FRAME. */
    private static float waiting(float now) {
        // Joins the linear part at HOLD_FROM with the same slope, so there is no kink. Example: 10
        // ticks gives 15 raw frames and 8 + 3.5 * (1 - e^-2), about 11.03.
        float frames = Math.max(0, now - touchedAt) * FRAMES_PER_TICK;
        float over = frames - HOLD_FROM;
        if (over <= 0) {
            return frames;
        }
        float room = HOLD_FRAME - HOLD_FROM;
        return HOLD_FROM + room * (1 - exp(-over / room));
    }

    /**
     * Derivative of waiting, so the answered reel can start at the same speed.
     */
    private static float waitingRate(float now) {
        float over = Math.max(0, now - touchedAt) * FRAMES_PER_TICK - HOLD_FROM;
        return FRAMES_PER_TICK * (over <= 0 ? 1 : exp(-over / (HOLD_FRAME - HOLD_FROM)));
    }

    private static float exp(float value) {
        return (float) Math.exp(value);
    }

    public static boolean playing() {
        return hole >= 0 && !released;
    }

    static boolean flying(float now) {
        return playing() && now >= touchedAt;
    }

    public static boolean of(int holeId) {
        return hole >= 0 && hole == holeId;
    }

    public static boolean before(double entering) {
        return hole >= 0 && entering < fromProgress;
    }

    /**
     * Starts at fromProgress with rate speed, and its derivative is speed(now).
     */
    static double progress(float now) {
        float t = since(now) / SLOW_TICKS;
        return fromProgress + speed * SLOW_TICKS * (2 - (2 + t) * exp(-t));
    }

    static float speed(float now) {
        float t = since(now) / SLOW_TICKS;
        return speed * (1 + t) * exp(-t);
    }

    static float offX(float now) {
        return drawn(holeX, fromX - holeX, velX, PULL, since(now));
    }

    static float offY(float now) {
        return drawn(holeY, fromY - holeY, velY, PULL, since(now));
    }

    static float roll(float now) {
        return drawn(0, fromRoll, velRoll, ROLL_EASE, since(now));
    }

    private static float since(float now) {
        return Math.max(0, now - touchedAt);
    }

    /**
     * Starts at target + offset moving at velocity, then decays to target at rate pull.
     */
    private static float drawn(float target, float offset, float velocity, float pull,
            float elapsed) {
        return target + (offset + (velocity + pull * offset) * elapsed) * exp(-pull * elapsed);
    }

    public static float frame(float partial) {
        return hole < 0 ? -1 : frameAt(RideClient.time(partial));
    }

    /**
     * Starts at answeredFrame with slope answeredRate and bends to slope rate. Frame and speed
     * stay continuous at the hand-over.
     */
    private static float frameAt(float now) {
        if (!answered || now <= answeredAt) {
            return waiting(now);
        }
        // Continues at the waiting rate and eases into the answered rate over RATE_EASE_TICKS.
        float elapsed = now - answeredAt;
        return answeredFrame + rate * elapsed
                + (answeredRate - rate) * RATE_EASE_TICKS * (1 - exp(-elapsed / RATE_EASE_TICKS));
    }

    public static float strength(float partial) {
        if (hole < 0) {
            return 0;
        }
        if (!released) {
            return 1;
        }
        // Smoothstep from 1 to 0 over FADE_TICKS. Halfway through it gives 0.5.
        float t = Math.max(0, Math.min(1, (RideClient.time(partial) - releasedAt) / FADE_TICKS));
        return 1 - t * t * (3 - 2 * t);
    }

    /** Whether the mount is Solgaleo, or a ridden Pokémon with the dusk-fusion aspect. */
    public static boolean sun() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (RideClient.mount() == RideLegend.SOLGALEO) {
            return true;
        }
        return me != null && me.getVehicle() instanceof PokemonEntity mount
                && mount.getPokemon().getAspects().contains("dusk-fusion");
    }

    public static float legendScale(float partial) {
        // Blends the curve toward 1 by strength, so a faded reel leaves full size.
        return hole < 0 ? 1 : 1 - strength(partial) * (1 - LEGEND.at(frame(partial)));
    }

    public static float trail(float partial) {
        return hole < 0 ? 1 : 1 - strength(partial) * (1 - TRAIL.at(frame(partial)));
    }

    public static float holeScale(float partial) {
        return HOLE.at(frame(partial));
    }

    public static float holeLight(float partial) {
        return strength(partial) * HOLE_LIGHT.at(frame(partial));
    }

    /** Whether the white-out has answered the hold. */
    public static boolean whitening() {
        return hole >= 0 && answered;
    }

    /**
     * Zero until answered, whatever frame the reel is on.
     */
    static float quiet(float partial) {
        return answered ? QUIET.at(frame(partial)) : 0;
    }

    static float white(float partial) {
        return answered ? WHITE.at(frame(partial)) : 0;
    }

}
