package dev.alrarex.wormholes.zmove;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Timing of the sky sequence: key frames of the source scene converted to ticks, and the ball's size and path over
 * time.
 */
public final class BurnsSkyTimeline {
	/** How fast the sequence runs against the scene's own clock. */
	public static final float PACE = 1.0f;
	/** The scene frame the sequence begins at. */
	public static final int START = 100;
	/** One scene unit in blocks. */
	public static final double UNIT = 0.005;
	public static final double BALL_RADIUS = 0.665;
	public static final double BALL_HALF = 0.95;
	public static final double BALL_OUTER = 1.08;
	/** The ball at key frames; {@link #ballScale} lerps between them. */
	public static final double SCALE_3 = 30.0 / 20.0;
	public static final double SCALE_5 = 50.0 / 20.0;
	public static final double SCALE_12 = 90.0 / 20.0;
	public static final double HELD_SCALE = 160.0 / 20.0;
	public static final double SWELL = 210.0 / 20.0;
	public static final double HEAD_GAP = 0.6;
	/** How far above horizontal the ball is held, in radians (55 degrees). */
	public static final double HOLD_ANGLE = 0.9599310885968813;
	public static final double THROW_ARC = 1.5;
	public static final double THROW_START = 0.35;
	public static final double RETREAT_BACK = 7.0;
	public static final double RISE_BODIES = 0.35;

	// Key frames, in ticks since START.
	public static final int CHARGE = at(100);
	public static final int LIGHT_BORN = at(110);
	public static final int STRIPES = at(120);
	public static final int BALL = at(141);
	public static final int BALL_SMALL = at(186);

	public static final int RETREAT_FROM = at(175);
	public static final int RETREAT_RISE_FROM = RETREAT_FROM;
	public static final int RETREAT_TO = at(271);
	public static final int HELICES = at(241);
	public static final int HELICES_FADE_IN = at(291);

	public static final int GROW_3_FROM = at(271);
	public static final int GROW_3_TO = at(373);
	public static final int VORTEX_END = at(374);
	public static final int GROW_5 = at(443);
	public static final int GROW_12_FROM = at(462);
	public static final int GROW_12_TO = at(467);
	public static final int GROW_20_FROM = at(495);
	public static final int GROW_20_TO = at(500);

	public static final int[] RINGS = { at(443), at(488) };
	public static final int[] RAYS = { at(457), at(490) };

	public static final int THROW = at(538);
	public static final int THROWN = at(602);
	public static final int LINES_UP_FROM = at(578);
	public static final int LINES_UP_TO = at(603);

	public static final int HIT = at(666);
	public static final int SWELL_FROM = at(684);
	public static final int SWELL_TO = at(689);
	public static final int BALL_GONE = at(697);

	public static final int CRACKS = at(686);
	public static final int CRACKS_END = at(746);
	public static final int[][] ZOOM_LINES = { { at(135), at(155) }, { at(629), at(665) }, { at(721), at(768) } };

	public static final int DOME = at(696);
	public static final int DOME_FULL = at(710);
	public static final int DOME_SHRINK_FROM = at(720);
	public static final int DOME_SHRINK_TO = at(725);
	public static final int DOME_END = at(746);

	public static final int PRE_GLOW = at(711);
	public static final int PRE_GLOW_END = at(764);
	public static final int FIREBALL = at(712);

	public static final int PILLAR = at(731);
	public static final int PILLAR_RISEN = at(758);
	public static final int PILLAR_GROW_FROM = at(760);
	public static final int SMOKE = at(732);
	public static final int WAVE = at(748);
	public static final int WARM = at(785);
	public static final int SPARKS = at(838);
	public static final int EFFECTS_END = at(883);

	// The shock wave's scale at its key frames, linear between them.
	public static final int[] WAVE_KEYS = { at(748), at(762), at(794), at(882) };
	/**
	 * WAVE_SCALES must have as many entries as WAVE_KEYS, and the keys must rise, for waveScale to
	 * pair them.
	 */
	public static final float[] WAVE_SCALES = { 0.2f, 0.7f, 1.2f, 1.8f };

	public static final int END = at(896);
	public static final int RETURN_FROM = END;
	/**
	 * at subtracts START, so at(220) is 80 ticks: the return runs from END (531) to 611.
	 */
	public static final int RETURN_TO = END + at(220);

	public static final int[][] FILLS = {
			{ at(675), at(680), at(681), at(689), 220, 255, 128, 100 },
			{ at(705), at(712), at(717), at(728), 255, 255, 255, 100 },
			{ at(868), at(875), at(882), at(896), 255, 255, 255, 100 }
	};

	public static final float[][] SHAKES = {
			{ at(667), at(685), 10f, 10f, 4f },
			{ at(682), at(710), 10f, 2f, 8f },
			{ at(727), at(745), 20f, 20f, 5f },
			{ at(750), at(880), 5f, 8f, 25f }
	};

	private BurnsSkyTimeline() {
	}

	/** A frame of the scene, as a tick since {@link #START}. */
	public static int at(float frame) {
		// Three scene frames make two ticks, scaled by PACE: at(141) = round(41 × 2/3) = 27. All
		// key frames are fixed from PACE when the class loads.
		return Math.round((frame - START) * 2.0f / 3.0f * PACE);
	}

	/** The ball's scale at {@code age} ticks, in linear pieces between the key frames. */
	public static double ballScale(double age) {
		// lerp clamps, so each ramp holds its end value until the next branch starts. From
		// BALL_GONE on the scale is 0.
		if (age < BALL) {
			return 0.0;
		} else if (age < BALL_SMALL) {
			return lerp(age, BALL, BALL_SMALL, 0.05, 0.5);
		} else if (age < GROW_3_FROM) {
			return 0.5;
		} else if (age < GROW_3_TO) {
			return lerp(age, GROW_3_FROM, GROW_3_TO, 0.5, SCALE_3);
		} else if (age < GROW_5) {
			return SCALE_3;
		} else if (age < GROW_12_FROM) {
			// This ramp spans only 3 ticks after GROW_5 (229 to 232), then holds SCALE_5 until
			// GROW_12_FROM (241).
			return lerp(age, GROW_5, GROW_5 + 3, SCALE_3, SCALE_5);
		} else if (age < GROW_20_FROM) {
			return lerp(age, GROW_12_FROM, GROW_12_TO, SCALE_5, SCALE_12);
		} else if (age < SWELL_FROM) {
			return lerp(age, GROW_20_FROM, GROW_20_TO, SCALE_12, HELD_SCALE);
		} else if (age < BALL_GONE) {
			return lerp(age, SWELL_FROM, SWELL_TO, HELD_SCALE, SWELL);
		}

		return 0.0;
	}

	public static double ballRadius(double age) {
		return ballScale(age) * BALL_RADIUS;
	}

	/** The direction {@code dir} lifted by {@link #HOLD_ANGLE}. */
	public static Vec3 holdDirection(Vec3 dir) {
		// The result has length 1 only when dir is a horizontal unit vector.
		return dir.scale(Math.cos(HOLD_ANGLE)).add(0.0, Math.sin(HOLD_ANGLE), 0.0);
	}

	/** How far the ball has come out, 0 to 1, eased over the first growth. */
	public static double outOfMouth(double age) {
		// 0 before GROW_3_FROM (tick 114) and 1 after GROW_3_TO (tick 182), since smooth clamps.
		return smooth((age - GROW_3_FROM) / (GROW_3_TO - GROW_3_FROM));
	}

	/** Where the held ball sits: out from the mouth along the hold direction, clear of the head. */
	public static Vec3 held(double age, Vec3 mouth, Vec3 dir) {
		double half = ballRadius(age) * BALL_OUTER;
		// The factor is about 0.819 + 1.414 × 0.574 ≈ 1.63 times the ball's outer half-size.
		double reach = half * (Math.sin(HOLD_ANGLE) + Math.sqrt(2.0) * Math.cos(HOLD_ANGLE));

		return mouth.add(holdDirection(dir).scale((reach + HEAD_GAP) * outOfMouth(age)));
	}

	/** The thrown ball: an arc from the release point onto the target, then sinking as it swells. */
	public static Vec3 thrown(double age, Vec3 release, Vec3 targetFeet) {
		double radius = ballRadius(age);
		// Recomputed from the current radius, so the landing point rises as the ball grows.
		Vec3 landed = targetFeet.add(0.0, radius * BALL_OUTER, 0.0);

		if (age < HIT) {
			double s = Mth.clamp((age - THROW) / (HIT - THROW), 0.0, 1.0);

			// The path fraction s(0.35 + 0.65s) is 0 at s = 0 and 1 at s = 1. The arc adds up to
			// 1.5 blocks at s = 0.5, where the ball has covered about 0.34 of the way.
			return release.lerp(landed, s * (THROW_START + 0.65 * s)).add(0.0, THROW_ARC * Math.sin(Math.PI * s), 0.0);
		}

		// After HIT (377) the ball sinks until SWELL_TO (393), down to 0.3 radii above the
		// target's feet.
		double s = Math.min(1.0, (age - HIT) / (SWELL_TO - HIT));

		return landed.lerp(targetFeet.add(0.0, radius * 0.3, 0.0), smooth(s));
	}

	public static double retreatRise(double bodyHeight) {
		return bodyHeight * RISE_BODIES;
	}

	/** Offset that steps back along {@code dir} and up, and returns once the sequence ends. */
	public static Vec3 retreat(double age, Vec3 dir, double back, double rise) {
		// away rises from 0 to 1 over ticks 50 to 114, and home falls from 1 to 0 after END. The
		// offset is full between and zero at both ends.
		double away = smooth((age - RETREAT_FROM) / (RETREAT_TO - RETREAT_FROM));
		double home = 1.0 - smooth((age - RETURN_FROM) / (RETURN_TO - RETURN_FROM));

		return dir.scale(-back * away * home).add(0.0, rise * away * home, 0.0);
	}

	public static double waveScale(double age) {
		// Scale is 0 before the first key, then jumps to 0.2. After the last key it holds at 1.8.
		if (age < WAVE_KEYS[0]) {
			return 0.0;
		}

		for (int i = 1; i < WAVE_KEYS.length; i++) {
			if (age < WAVE_KEYS[i]) {
				return lerp(age, WAVE_KEYS[i - 1], WAVE_KEYS[i], WAVE_SCALES[i - 1], WAVE_SCALES[i]);
			}
		}

		return WAVE_SCALES[WAVE_SCALES.length - 1];
	}

	public static double lerp(double age, double from, double to, double a, double b) {
		// A zero or negative span becomes a step at from, avoiding a division by zero.
		if (to <= from) {
			return age < from ? a : b;
		}

		return Mth.lerp(Mth.clamp((age - from) / (to - from), 0.0, 1.0), a, b);
	}

	public static double smooth(double t) {
		t = Mth.clamp(t, 0.0, 1.0);

		// Smoothstep 3t² − 2t³ on the clamped t: smooth(0.5) = 0.5, with zero slope at 0 and 1.
		return t * t * (3.0 - 2.0 * t);
	}
}
