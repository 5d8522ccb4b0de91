package dev.alrarex.wormholes.client.cinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Particles, dome, streaks, flashes and the crystal burst for
 * {@link UltraBurstCinematic}.
 */
public final class UltraBurstEffects {

	private UltraBurstEffects() {}

	private static final int STREAKS = 18;
	private static final int TRAIL = 12;
	private static final int SHARDS = 70;

	private static final int[] SHARD_COLOURS =
			{0xFF6FD8, 0x6FF2FF, 0x9CFF7A, 0xFFF06A, 0xB58CFF, 0xFFFFFF};

	/**
	 * Empty until start() runs, so drawing before then loops over nothing.
	 */
	private static float[][] streaks = new float[0][];
	private static float[][] shards = new float[0][];

	static void start(final boolean dawn) {
		// Seeded, so each playback lays out identical streaks and shards; the two seeds give the
		// two callers different layouts.
		RandomSource r = RandomSource.create(dawn ? 791L : 792L);

		streaks = new float[STREAKS][];
		for (int i = 0; i < STREAKS; i++) {
			// Orbit axis, biased upward.
			Vector3f axis = new Vector3f(r.nextFloat() - 0.5f, r.nextFloat() * 0.6f + 0.2f,
					r.nextFloat() - 0.5f).normalize();
			// Layout: 0-2 orbit axis, 3 start angle, 4 radians per frame (the sign sets the
			// direction), 5 fraction of the dome radius, 6 birth frame, 7 life in frames.
			streaks[i] = new float[] {
					axis.x, axis.y, axis.z,
					r.nextFloat() * Mth.TWO_PI,                       // azimuth
					(0.07f + r.nextFloat() * 0.08f) * (r.nextBoolean() ? 1 : -1), // rate
					0.55f + r.nextFloat() * 0.45f,                    // lift
					r.nextFloat() * 170f,                             // birth
					35f + r.nextFloat() * 30f                         // life
			};
		}

		shards = new float[SHARDS][];
		for (int i = 0; i < SHARDS; i++) {
			Vector3f dir = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian() * 0.6f
					+ 0.2f, (float) r.nextGaussian()).normalize();
			int c = SHARD_COLOURS[r.nextInt(SHARD_COLOURS.length)];
			// Layout: 0-2 direction, 3 speed, 4 start frame (300-340), 5 travel frames (22-38), 6
			// size, 7-9 colour in 0..1. The latest shard ends by frame 378, inside the f < 380
			// gate in collect().
			shards[i] = new float[] {
					dir.x, dir.y, dir.z,
					0.22f + r.nextFloat() * 0.30f,                    // speed (per tick)
					300f + r.nextFloat() * 40f,                       // trigger frame
					22f + r.nextFloat() * 16f,                        // travel ticks
					0.12f + r.nextFloat() * 0.20f,                    // size
					((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f
			};
		}
	}

	static void tick(final double f, final Vec3 at, final float height) {
		Minecraft mc = Minecraft.getInstance();
		// Particles need a level, so nothing is spawned without one.
		if (mc.level == null) {
			return;
		}
		RandomSource r = mc.level.getRandom();
		Vec3 dome = UltraBurstCinematic.domeCentre();

		// Motes drifting in toward the dome centre.
		if (f < 200.0) {
			for (int i = 0; i < 3; i++) {
				// The absolute value keeps motes starting at or above the centre's height.
				Vec3 d = new Vec3(r.nextGaussian(), Math.abs(r.nextGaussian()) * 0.8, r.nextGaussian())
						.normalize();
				Vec3 from = dome.add(d.scale(11.0 + r.nextDouble() * 6.0));
				// Velocity is 7% per tick of the offset back to the centre.
				Vec3 to = dome.subtract(from).scale(0.07);
				mc.level.addParticle(ParticleTypes.END_ROD, from.x, from.y, from.z, to.x, to.y, to.z);
			}
		}

		// Sparks around the dome centre.
		if (f >= 150.0 && f < 228.0) {
			for (int i = 0; i < 4; i++) {
				mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
						dome.x + r.nextGaussian() * 1.5, dome.y + r.nextGaussian() * 1.2,
						dome.z + r.nextGaussian() * 1.5, 0.0, 0.05, 0.0);
			}
		}

		// Dust drifting outward in a ring around the boss.
		if (f >= 440.0 && f < 570.0) {
			for (int i = 0; i < 2; i++) {
				double ang = r.nextDouble() * Mth.TWO_PI;
				double rr = 2.0 + r.nextDouble() * 9.0;
				mc.level.addParticle(ParticleTypes.CLOUD,
						at.x + Math.cos(ang) * rr, at.y + 0.15, at.z + Math.sin(ang) * rr,
						Math.cos(ang) * 0.02, 0.004, Math.sin(ang) * 0.02);
			}
		}

		// Light rising off the boss's body.
		if (f >= 370.0) {
			for (int i = 0; i < 2; i++) {
				mc.level.addParticle(ParticleTypes.END_ROD,
						at.x + r.nextGaussian() * 2.5, at.y + r.nextDouble() * height,
						at.z + r.nextGaussian() * 2.5, 0.0, 0.03, 0.0);
			}
		}
	}

	public static void collect(final RenderLevelStageEvent event) {
		if (!UltraBurstCinematic.isPlaying()) {
			return;
		}
		// Uses the partial tick so effects move smoothly between ticks.
		double f = UltraBurstCinematic.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		GlowQuads q = new GlowQuads(event);

		Vec3 at = UltraBurstCinematic.boss();
		float h = UltraBurstCinematic.bossHeight();
		Vec3 chest = at.add(0.0, h * 0.45, 0.0);
		Vec3 dome = UltraBurstCinematic.domeCentre();
		double radius = UltraBurstCinematic.domeRadius();

		// The dome: grows from a small shell to its full radius, then fades out.
		float open = Fx.window(f, 0.0, 25.0, 236.0, 262.0);
		if (open > 0.0f) {
			// The radius grows from 1.5 to the full dome radius over frames 0-45.
			dome(q, dome, 1.5 + (radius - 1.5) * Fx.smooth(f, 0.0, 45.0), at.y, open);
		}

		// The streaks orbiting the dome centre.
		if (f < 200.0) {
			streaks(q, f, dome, Fx.window(f, 0.0, 10.0, 180.0, 200.0), radius);
		}

		// The growing core glow at the boss's chest.
		float point = Fx.window(f, 120.0, 280.0, 300.0, 314.0);
		if (point > 0.0f) {
			q.sprite(chest, (float) (1.5 + 3.5 * Fx.smooth(f, 150.0, 290.0)),
					1.0f, 1.0f, 0.75f, point);
			q.sprite(chest, 4.0f + 6.0f * Fx.smooth(f, 150.0, 290.0),
					0.9f, 1.0f, 0.50f, point * 0.35f);
		}

		// The crystal lozenges along the core axis, and the flash at the head.
		Vec3 crystal = UltraBurstCinematic.coreCentre();
		float split = Fx.window(f, 176.0, 182.0, 290.0, 296.0);
		// The length check stops stretched() from building a lozenge on a near-zero axis.
		if (crystal != null && split > 0.0f && UltraBurstCinematic.coreAxis().lengthSqr() > 1.0E-4) {
			Vec3 axis = UltraBurstCinematic.coreAxis();
			stretched(q, crystal, axis, 1.10, 0.5, 1.0f, 1.0f, 1.0f, 0.7f * split);
			stretched(q, crystal, axis, 1.50, 0.9, 0.85f, 0.95f, 1.0f, 0.15f * split);
		}
		float arrival = Fx.window(f, 172.0, 182.0, 192.0, 210.0);
		if (arrival > 0.0f) {
			float k = UltraBurstCinematic.sizeFactor();
			q.sprite(UltraBurstCinematic.headTop(), (0.5f + 1.3f * arrival) * k,
					1.0f, 1.0f, 0.95f, arrival);
			q.sprite(UltraBurstCinematic.headTop(), (1.2f + 2.4f * arrival) * k,
					0.75f, 1.0f, 1.0f, arrival * 0.35f);
		}

		// The burst and its glow.
		float burst = Fx.window(f, 294.0, 304.0, 355.0, 372.0);
		if (burst > 0.0f) {
			burst(q, f, chest, burst);
		}

		// The shards flying out of the burst.
		if (f >= 300.0 && f < 380.0) {
			shards(q, f, chest);
		}

		// A pulsing warm glow held on the boss afterwards.
		float warm = Fx.window(f, 370.0, 400.0, 680.0, 698.0);
		if (warm > 0.0f) {
			Vec3 glow = at.add(0.0, h * 0.55, 0.0);
			// Swings between 0.6 and 1.0 about every 42 frames (2 pi / 0.15).
			float pulse = 0.8f + 0.2f * Mth.sin((float) f * 0.15f);
			// The floor of 4 keeps the glow visible on short bosses.
			q.sprite(glow, Math.max(4.0f, h * 0.70f), 1.0f, 0.95f, 0.75f, warm * 0.18f * pulse);
		}

		q.draw();
	}

	/**
	 * The shell itself: a sphere cut off at the ground plane, drawn as rings.
	 * The rim is bright and the face facing the camera faint; from inside the
	 * shell the glow evens out and the colour shifts.
	 */
	private static void dome(final GlowQuads q, final Vec3 centre, final double radius,
			final double ground, final float strength) {
		final int LON = 40;
		final int LAT = 14;
		Vec3 cam = q.cam();
		// The latitude where the shell meets the floor; rings are drawn from there up.
		double edge = Math.asin(Mth.clamp((ground - centre.y) / radius, -1.0, 1.0));
		double span = Math.PI / 2 - edge;
		// 0 outside the shell, rising to 1 once the camera is 1.5 blocks inside it.
		float inside = (float) Mth.clamp((radius - cam.distanceTo(centre)) / 1.5, 0.0, 1.0);

		// One extra column so j = LON repeats the seam at 2 pi and the quad loop can read j + 1
		// without wrapping.
		Vec3[][] grid = new Vec3[LAT + 1][LON + 1];
		float[][] alpha = new float[LAT + 1][LON + 1];
		for (int i = 0; i <= LAT; i++) {
			double lat = edge + span * i / LAT;
			for (int j = 0; j <= LON; j++) {
				double lon = Mth.TWO_PI * j / LON;
				Vec3 n = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat),
						Math.cos(lat) * Math.sin(lon));
				Vec3 p = centre.add(n.scale(radius));
				// Fresnel: edge-on reads 1, head-on 0. Cubed, so the face falls
				// away quickly.
				Vec3 view = p.subtract(cam).normalize();
				double fresnel = 1.0 - Math.abs(n.dot(view));
				// Brightest low down against the floor.
				double low = 0.05 + 0.75 * Math.pow(fresnel, 3.0)
						+ 0.25 * Math.pow(1.0 - (lat - edge) / span, 6.0);
				alpha[i][j] = (float) Mth.lerp(inside, low, 0.7 + 0.3 * fresnel) * strength;
				grid[i][j] = p;
			}
		}
		// Colour shifts as the camera moves inside the shell.
		float cr = Mth.lerp(inside, 0.85f, 1.0f);
		float cg = Mth.lerp(inside, 1.0f, 0.96f);
		float cb = Mth.lerp(inside, 0.55f, 0.78f);
		for (int i = 0; i < LAT; i++) {
			for (int j = 0; j < LON; j++) {
				q.quad(grid[i][j], grid[i][j + 1], grid[i + 1][j + 1], grid[i + 1][j],
						cr, cg, cb, alpha[i][j], alpha[i][j + 1], alpha[i + 1][j + 1], alpha[i + 1][j]);
			}
		}
	}

	/**
	 * The streaks: tapered trails orbiting the centre, each tightening its
	 * radius over its life and fading in and out.
	 */
	private static void streaks(final GlowQuads q, final double f, final Vec3 centre,
			final float strength, final double radius) {
		Vec3[] points = new Vec3[TRAIL];
		for (float[] s : streaks) {
			double age = f - s[6];
			double through = age / s[7];
			if (through < 0.0 || through > 1.0) {
				continue;
			}
			Vec3 axis = new Vec3(s[0], s[1], s[2]);
			// Two perpendiculars to spin around; falls back to the x axis when
			// the axis is vertical.
			Vec3 u = axis.cross(new Vec3(0, 1, 0));
			if (u.lengthSqr() < 1.0E-4) {
				u = new Vec3(1, 0, 0);
			}
			u = u.normalize();
			Vec3 v = axis.cross(u).normalize();

			// Zero at birth and death and full at mid-life.
			float fade = strength * Mth.sin((float) (through * Math.PI));
			for (int i = 0; i < TRAIL; i++) {
				// Each trail point is 1.2 frames further back. On a young streak this goes
				// negative; the clamp keeps reach at its full value, while theta still winds back
				// along the orbit.
				double back = f - s[6] - i * 1.2;
				double theta = s[3] + s[4] * back;
				// Over its life the orbit shrinks to 45% of its starting reach (1 - 0.55).
				double reach = s[5] * radius * (1.0 - 0.55 * Mth.clamp(back / s[7], 0.0, 1.0));
				points[i] = centre.add(u.scale(Math.cos(theta) * reach)).add(v.scale(Math.sin(theta) * reach));
			}
			taper(q, points, 0.12f, 1.0f, 1.0f, 0.85f, fade);
		}
	}

	/** A camera-facing ribbon that thins and fades toward the tail. */
	private static void taper(final GlowQuads q, final Vec3[] points, final float width,
			final float r, final float g, final float b, final float alpha) {
		Vec3 cam = q.cam();
		for (int i = 0; i < points.length - 1; i++) {
			Vec3 a = points[i];
			Vec3 b2 = points[i + 1];
			// The side vector is perpendicular to both the segment and the view ray. It is zero
			// when the segment has no length or points at the camera, and that segment is skipped.
			Vec3 side = b2.subtract(a).cross(a.subtract(cam));
			if (side.lengthSqr() < 1.0E-8) {
				continue;
			}
			side = side.normalize();
			// Width and alpha fall linearly from full at the head to zero at the last point.
			float wa = 1.0f - (float) i / (points.length - 1);
			float wb = 1.0f - (float) (i + 1) / (points.length - 1);
			Vec3 sa = side.scale(width * wa);
			Vec3 sb = side.scale(width * wb);
			q.quad(a.add(sa), a.subtract(sa), b2.subtract(sb), b2.add(sb),
					r, g, b, alpha * wa, alpha * wa, alpha * wb, alpha * wb);
		}
	}

	/** A textured lozenge stretched along an arbitrary axis, facing the camera. */
	private static void stretched(final GlowQuads q, final Vec3 at, final Vec3 axis,
			final double along, final double across, final float r, final float g,
			final float b, final float alpha) {
		double len = axis.length();
		Vec3 side = axis.cross(at.subtract(q.cam()));
		// Falls back to the camera's right when the axis points at the camera.
		side = side.lengthSqr() < 1.0E-8 ? q.right() : side.normalize();
		Vec3 ua = axis.scale(along);
		// The width scales with the axis length, so the axis length sets the lozenge's size in
		// both directions.
		Vec3 ub = side.scale(across * len);
		q.textured(at.subtract(ua).subtract(ub), at.subtract(ua).add(ub),
				at.add(ua).add(ub), at.add(ua).subtract(ub), r, g, b, alpha);
	}

	private static void shards(final GlowQuads q, final double f, final Vec3 at) {
		for (float[] s : shards) {
			double age = f - s[4];
			if (age < 0.0 || age > s[5]) {
				continue;
			}
			double t = age / s[5];
			// By the end a shard has covered 0.65 * speed * travel. With speed 0.3 and travel 30,
			// that is 5.85 blocks.
			Vec3 p = at.add(new Vec3(s[0], s[1], s[2]).scale(s[3] * age * (1.0 - t * 0.35)));
			// Fades in over the first 3 frames and reaches zero at the end of travel.
			float a = (float) (Math.min(1.0, age / 3.0) * (1.0 - t));
			q.sprite(p, s[6], s[7], s[8], s[9], a);
			q.sprite(p, s[6] * 0.45f, 1.0f, 1.0f, 1.0f, a * 0.8f);
		}
	}

	/** Two glow sprites and a fan of rays, laid out from a fixed seed. */
	private static void burst(final GlowQuads q, final double f, final Vec3 at, final float strength) {
		float realise = Fx.smooth(f, 294.0, 330.0);
		q.sprite(at, 6.0f + 10.0f * realise, 1.0f, 0.85f, 0.55f, strength);
		q.sprite(at, 3.0f + 4.0f * realise, 1.0f, 1.0f, 0.95f, strength);

		Vec3 right = q.right();
		Vec3 up = q.up();
		// The seed is fixed and the generator is rebuilt every frame, so each ray keeps the same
		// length, width and offset from frame to frame and only the f * 0.004 term turns the fan.
		// The four draws per ray must stay in this order, or the whole layout changes.
		RandomSource r = RandomSource.create(800L);
		final int N = 30;
		for (int i = 0; i < N; i++) {
			double around = (Mth.TWO_PI * i / N) + r.nextDouble() * 0.15 + f * 0.004;
			double len = (10.0 + r.nextDouble() * 22.0) * (0.4 + 0.6 * realise);
			double wide = 0.25 + r.nextDouble() * 0.45;
			Vec3 dir = right.scale(Math.cos(around)).add(up.scale(Math.sin(around)));
			Vec3 perp = right.scale(-Math.sin(around)).add(up.scale(Math.cos(around))).scale(wide);
			Vec3 tip = at.add(dir.scale(len));
			float wa = r.nextFloat() * 0.25f;

			// A camera-facing triangle fading out toward its tip.
			q.quad(at.add(perp), at.subtract(perp), tip, tip,
					1.0f, 1.0f - wa, 0.8f - wa, strength * 0.8f, strength * 0.8f, 0.0f, 0.0f);
		}
	}

	static void screen(final GuiGraphics g, final double f, final int w, final int h) {
		// Fade in from black.
		Fx.tint(g, w, h, 1.0f - Fx.ramp(f, 0.0, 6.0), 0x000000);

		// Faint warm-white wash.
		Fx.tint(g, w, h, 0.20f * Fx.window(f, 172.0, 178.0, 226.0, 240.0), 0xFFF2C8);

		// Whiteout.
		Fx.tint(g, w, h, 0.85f * Fx.window(f, 284.0, 290.0, 310.0, 315.0), 0xFFFFFF);

		// Warm wash that thickens toward f362.
		if (f >= 315.0 && f < 370.0) {
			float clear = Mth.lerp(Fx.smooth(f, 315.0, 362.0), 0.35f, 0.92f);
			Fx.tint(g, w, h, clear, 0xFFC27A);
		}

		// White rising over it.
		if (f >= 358.0 && f < 370.0) {
			Fx.tint(g, w, h, Fx.smooth(f, 358.0, 366.0), 0xFFFFFF);
		}

		// Warm tint easing off and shifting colour, then clearing.
		if (f >= 370.0 && f < 400.0) {
			float t = Fx.ramp(f, 370.0, 394.0);
			float warm = Mth.lerp(t, 0.95f, 0.55f);
			Fx.tint(g, w, h, warm * (1.0f - Fx.smooth(f, 393.0, 400.0)), mix(0xFFF4C0, 0xF2D266, t));
		}

		// Short tinted pulses.
		Fx.tint(g, w, h, 0.20f * Fx.window(f, 396.0, 400.0, 404.0, 408.0), 0x50306E);
		Fx.tint(g, w, h, 0.85f * Fx.window(f, 408.0, 410.0, 412.0, 436.0), 0xE6FF8C);
		Fx.tint(g, w, h, 0.15f * Fx.window(f, 454.0, 470.0, 540.0, 562.0), 0xD8E0F0);

		// Fade out to black.
		Fx.tint(g, w, h, Fx.ramp(f, 690.0, 698.0), 0x000000);
	}

	private static int mix(final int a, final int b, final float t) {
		int r = Math.round(Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255));
		int g = Math.round(Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255));
		int bl = Math.round(Mth.lerp(t, a & 255, b & 255));
		// Each channel is blended separately, and the result carries no alpha byte.
		return (r << 16) | (g << 8) | bl;
	}
}
