/*
 * Builds one frame of a timed sky effect around a ball and a target's feet, as textured quads
 * relative to the camera. draw() compares the age with BurnsSkyTimeline windows and calls each
 * effect method whose window holds that age. Each of those methods opens vertex streams through
 * OwnPass and feeds them through a small set of shared shape helpers. All scatter comes from one
 * seed run through mix and unit, so each frame rebuilds its particles with no stored state.
 * ballCore and ballShells add screen washes to a shared list that screen() empties, so they must
 * run before screen(); the static reach() bounds how far the effects extend.
 */
package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.OwnPass;
import dev.alrarex.wormholes.client.render.WarpRenderTypes;
import dev.alrarex.wormholes.zmove.BurnsSkyTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class BurnsSkyEffects {

	/**
	 * Colours are 0–255 RGB triples; light, paint and haze divide them by 255 and scale them by a
	 * strength before they reach a vertex.
	 */
	private static final int[] GOLD = {255, 225, 70};
	private static final int[] PALE = {255, 255, 153};
	private static final int[] LIME = {120, 255, 0};
	private static final int[] WHITE = {255, 255, 255};
	private static final int[] BIRTH = {50, 255, 0};
	private static final int[] DASHED_GOLD = {255, 240, 120};
	private static final int[] TAKE_AWAY = {152, 0, 255};
	private static final int[] PRE_GLOW_GOLD = {255, 200, 60};
	private static final int[] PRE_GLOW_ORANGE = {255, 120, 20};
	private static final int[] PRE_GLOW_BLUE = {80, 160, 255};
	/**
	 * Picked per ray as unit(h) times the length; unit stays below 1, so the index never reaches
	 * the length and each of the four entries can come up.
	 */
	private static final int[][] RAY_COLOURS = {
			{255, 220, 60}, {120, 255, 60}, {80, 160, 255}, {255, 90, 30}};
	private static final int[][] MOTE_COLOURS = {
			{200, 255, 255}, {130, 120, 255}, {255, 240, 170}};
	private static final int[][] TRAIL_COLOURS = {
			{255, 227, 0}, {255, 140, 0}, {0, 255, 170}};
	private static final int[][] FIRE_COLOURS = {
			{255, 255, 255}, {255, 245, 200}, {200, 200, 90}, {255, 200, 40}, {140, 80, 30}};
	/**
	 * The eight explosion rings pick from these with i % 5, so rings 5 to 7 reuse the first three
	 * colours.
	 */
	private static final int[][] RAINBOW = {
			{254, 233, 65}, {0, 136, 254}, {243, 87, 148}, {120, 255, 200}, {255, 250, 90}};
	private static final int[][] SMOKE_COLOURS = {
			{255, 200, 110}, {250, 160, 80}, {190, 165, 150}, {150, 145, 140}};
	private static final int[] CLOUD_TOP = {255, 250, 190};
	private static final int[] CLOUD = {255, 230, 110};
	private static final int[] CLOUD_FRONT = {240, 228, 200};
	private static final int[] CLOUD_BACK = {225, 195, 140};
	private static final int[][] WAVE_DUST = {{255, 240, 190}, {230, 205, 150}, {185, 165, 135}};
	/**
	 * pillar reads index redden + 1, where redden is life times two rounded to 0, 1 or 2, so its
	 * floor glow goes through indexes 1 to 3 as it ages.
	 */
	private static final int[][] PILLAR_COLOURS = {
			{255, 250, 190}, {255, 215, 60}, {255, 140, 30}, {235, 70, 25}};
	/**
	 * Halves the pillar's half-width before the 0.75-block floor is applied.
	 */
	private static final double PILLAR_WIDTH = 0.5;
	/**
	 * DOME_TEX_HEIGHT goes to stepped as the texture's row count; stepVertex gives each row half a
	 * block, so the dome texture spans 4 blocks of height.
	 */
	private static final int DOME_TEX_WIDTH = 16, DOME_TEX_HEIGHT = 8;
	/** A sprite sheet of equally sized frames. */
	private record Atlas(ResourceLocation texture, int cols, int rows, int frames) {
		/** {u0, v0, u1, v1} of one frame. */
		float[] uv(int frame) {
			// Out-of-range frames clamp to the first or last frame. Frames run row by row: frame 5
			// of a 4×4 sheet is column 1, row 1, which gives {0.25, 0.25, 0.5, 0.5}.
			int f = Mth.clamp(frame, 0, frames - 1);
			float w = 1f / cols, h = 1f / rows;
			return new float[]{(f % cols) * w, (f / cols) * h, ((f % cols) + 1) * w, ((f / cols) + 1) * h};
		}
	}

	/** One camera-facing particle: where, how big, which frame and its colour. */
	private record Sprite(Vec3 at, float half, int frame, float[] colour) {}

	/**
	 * Height of one layer in stepped, and the grid that each layer's radius is rounded to.
	 */
	private static final double PIXEL = 0.5;
	/**
	 * Fractions of the wave height: WAVE_WIDTH sets the band thickness, which is never under one
	 * block, and WAVE_LEAN sets how far the top sits outside the foot.
	 */
	private static final double WAVE_WIDTH = 0.35, WAVE_LEAN = 0.18;
	private static final float WAVE_BODY = 0.45f, WAVE_NEAR = 0.30f;
	/** Segments around every ring. */
	private static final int WAVE_SEGMENTS = 64;
	/**
	 * How many times a texture wraps around one full ring in u: 8 times for the cloud walls, 48
	 * for the bright edge.
	 */
	private static final int WAVE_REPEATS = 8;
	private static final int EDGE_REPEATS = 48;
	/**
	 * Dust puffs at the wave's foot; each one owns an equal slice of the circle.
	 */
	private static final int WAVE_PUFFS = 32;
	/**
	 * Filled by the static block with WAVE_SEGMENTS + 1 entries, the last at angle 2π, so segment
	 * i can read entry i + 1 without wrapping the index.
	 */
	private static final float[] WAVE_COS = new float[WAVE_SEGMENTS + 1];
	private static final float[] WAVE_SIN = new float[WAVE_SEGMENTS + 1];

	/** The flame ring. */
	private static final int[] FLAME_GLOW = {255, 150, 40};
	private static final int[] DOME_TINT = {255, 255, 235};
	/**
	 * FLAME_HEIGHT is the wall height at full rise, FLAME_LEAN the fraction of that height the top
	 * leans outward, and FLAME_TILE the length of wall one texture copy covers.
	 */
	private static final double FLAME_HEIGHT = 2.5, FLAME_LEAN = 0.3, FLAME_TILE = 2.0;
	/**
	 * Half-width of the floor glow band on each side of a flame ring.
	 */
	private static final double FLAME_GLOW_WIDTH = 0.9;
	private static final double RING_WIDTH = 0.6;
	private static final int RING_REPEATS = 24;
	/**
	 * Passed to stepped as topBoost: dome surfaces seen face-on keep 80% of the brightness that
	 * surfaces seen edge-on get.
	 */
	private static final float DOME_CORE = 0.8f;
	
	/**
	 * NDC corners in winding order; wash scales them by 1.1 so the quad overfills the screen.
	 */
	private static final float[][] SCREEN_CORNERS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
	/**
	 * Read as {inner glow scale, its strength, outer glow scale, its strength}, relative to the
	 * 1.08-radius outer shell. The outer scale also sets how near the eye may come before halo
	 * drops both glows.
	 */
	private static final double[] HALO = {1.25, 0.55, 1.9, 0.22};
	private static final double RING_SCALE = 2.2;
	/**
	 * WAVE_RADIUS and WAVE_HEIGHT hold at a wave scale of 1.8, since reach and shockWave both
	 * divide the scale by 1.8. BALL_REACH multiplies the ball radius in reach.
	 */
	private static final double WAVE_RADIUS = 44.00, WAVE_HEIGHT = 13.00, BALL_REACH = RING_SCALE;
	/**
	 * Extra margin when testing whether the eye is inside a cube.
	 */
	private static final double INSIDE_MARGIN = 0.3;
	/** Ball layers, innermost first. */
	private static final double[] SHELL_SIZES = {0.42, 0.62, 0.80, 0.95, 1.08};
	/**
	 * Radians of turn per tick of age for each shell; the sign sets each layer's direction.
	 */
	private static final double[] SHELL_SPINS = {0.010, -0.018, 0.012, -0.007, -0.007};
	/**
	 * Brightness per shell, innermost first; also used, halved, for the wash when the eye is
	 * inside that shell.
	 */
	private static final float[] SHELL_LIGHT = {1.0f, 0.9f, 0.55f, 0.30f, 0.12f};
	private static final int[][] SHELL_COLOURS = {
			{255, 255, 255}, {189, 255, 0}, {112, 240, 19}, {0, 220, 170}, {120, 255, 0}};
	/**
	 * Ages at which ballShells flashes an unspun cube around the ball.
	 */
	private static final int[] GROWTH_STEPS = {
			BurnsSkyTimeline.GROW_5, BurnsSkyTimeline.GROW_12_FROM, BurnsSkyTimeline.GROW_20_FROM};
	private static final double PUFF_TICKS = 16.0;
	private static final int FIRE_WALL_TICKS = 21;

	/**
	 * In each sheet the frame count equals cols × rows.
	 */
	private static final Atlas CUBE = atlas("ball_cube", 4, 4, 16);
	private static final Atlas VORTEX = atlas("vortex", 4, 2, 8);
	private static final Atlas CRACK_FRAMES = atlas("cracks", 2, 2, 4);
	private static final Atlas SMOKE_RING = atlas("ring", 2, 2, 4);
	private static final Atlas WAVE_CLOUD = atlas("wave", 1, 4, 4);
	private static final Atlas FLAME_WALL = atlas("flame_wall", 1, 4, 4);
	private static final Atlas DOME_LIGHT = atlas("dome_light", 1, 4, 4);
	private static final Atlas PILLAR_FLAME = atlas("pillar_flame", 1, 8, 8);
	private static final ResourceLocation GLOW = sprite("glow");
	private static final ResourceLocation GLOW_BANDS = sprite("glow_bands");
	private static final ResourceLocation STRIP = sprite("strip");
	private static final ResourceLocation STRIP_DASHED = sprite("strip_dashed");
	private static final ResourceLocation WAVE_EDGE = sprite("wave_edge");
	private static final ResourceLocation RING_BAND = sprite("ring_band");
	/**
	 * Numbered textures in the default namespace, for example big_smoke_0 to big_smoke_11; sprites
	 * picks one texture per frame index.
	 */
	private static final ResourceLocation[] SMOKE_PUFFS = particles("big_smoke_", 12);
	private static final ResourceLocation[] EXPLOSION = particles("explosion_", 16);
	private static final ResourceLocation[] SPARK = particles("spark_", 8);
	private static final ResourceLocation[] GLITTER = particles("glitter_", 8);

	static {
		for (int k = 0; k <= WAVE_SEGMENTS; k++) {
			double angle = 2 * Math.PI * k / WAVE_SEGMENTS;
			WAVE_COS[k] = (float) Math.cos(angle);
			WAVE_SIN[k] = (float) Math.sin(angle);
		}
	}

	private static Atlas atlas(String name, int cols, int rows, int frames) {
		return new Atlas(sprite(name), cols, rows, frames);
	}

	/**
	 * Every effect texture sits under the mod's burns_sky effect folder.
	 */
	private static ResourceLocation sprite(String name) {
		return Wormholes.id("textures/effect/burns_sky/" + name + ".png");
	}

	/** Particle art that shipped with the game. */
	private static ResourceLocation[] particles(String prefix, int count) {
		// Builds names prefix0 to prefix(count − 1).
		ResourceLocation[] out = new ResourceLocation[count];
		for (int i = 0; i < count; i++)
			out[i] = ResourceLocation.withDefaultNamespace("textures/particle/" + prefix + i + ".png");
		return out;
	}

	/**
	 * How far from {@code centre} the furthest part of any effect can reach.
	 */
	static double reach(Minecraft mc, BurnsSkyClient.Run run, double age, float partialTick,
	                    Vec3 centre) {
		// Starts at zero, so the result is 0 when no window is active. Each active effect adds its
		// anchor's distance from centre (ball or target feet) to its own extent, and the largest
		// sum wins.
		double furthest = 0;

		double radius = BurnsSkyTimeline.ballRadius(age);
		// The ball's position is fetched only when one of the two ball terms below will use it.
		double ballAlong = radius > 0 || (age >= BurnsSkyTimeline.HELICES && age < BurnsSkyTimeline.VORTEX_END)
				            ? run.ball(mc, age, partialTick).distanceTo(centre) : 0;
		if (radius > 0) furthest = ballAlong + radius * BALL_REACH;
		if (age >= BurnsSkyTimeline.HELICES && age < BurnsSkyTimeline.VORTEX_END)
			furthest = Math.max(furthest, ballAlong + 13.25);

		Vec3 feet = run.targetFeet();
		if (age >= BurnsSkyTimeline.CRACKS && age < BurnsSkyTimeline.CRACKS_END)
			furthest = Math.max(furthest, feet.distanceTo(centre) + 16.5);
		if (age >= BurnsSkyTimeline.WAVE) {
			// Mirrors shockWave's sizes: radius, plus lean, plus 0.35 widths for the bright edge,
			// plus a 3-block margin. At kx = 1: 44 + 2.34 + 4.55 × 0.35 + 3 ≈ 50.93.
			double kx = BurnsSkyTimeline.waveScale(age) / 1.8;
			double height = WAVE_HEIGHT * kx;
			furthest = Math.max(furthest, feet.distanceTo(centre)
					+ WAVE_RADIUS * kx + height * WAVE_LEAN + Math.max(1, height * WAVE_WIDTH) * 0.35 + 3);
		}
		return furthest;
	}

	private final OwnPass pass;
	private final Matrix4f view;
	private final Matrix4f projection;
	private final Vec3 camera;
	/** The view's right/up, taken from the matrix -- billboards reuse it. */
	private final Vector3f right, up;
	/**
	 * Flat colours laid over the whole screen this frame.
	 */
	private final List<float[]> washes = new ArrayList<>();
	BurnsSkyEffects(OwnPass pass, Matrix4f view, Matrix4f projection, Vec3 camera) {
		this.pass = pass;
		this.view = view;
		this.projection = projection;
		this.camera = camera;
		// The view matrix's first and second rows are the camera's right and up axes in world
		// space; billboard and glow build their quads from these.
		this.right = new Vector3f(view.m00(), view.m10(), view.m20()).normalize();
		this.up = new Vector3f(view.m01(), view.m11(), view.m21()).normalize();
	}

	void draw(Minecraft mc, BurnsSkyClient.Run run, double age, float partialTick) {
		// The seed depends only on the user id, and every scatter below mixes it with fixed
		// offsets, so the same age always yields the same particles.
		long seed = run.payload.userId() * 0x9E3779B97F4A7C15L;
		// Cleared each frame so washes don't pile up; ballCore and ballShells fill the list and
		// screen empties it at the end of draw.
		washes.clear();
		Vec3 ball = run.ball(mc, age, partialTick);
		Vec3 feet = run.targetFeet();

		// The cube and its shells draw while the ball has size and either the throw has begun, the
		// ball is still coming out of the mouth, or its 1.08-radius shell doesn't touch the user's
		// body.
		boolean cube = BurnsSkyTimeline.ballScale(age) > 0
				       && (age >= BurnsSkyTimeline.THROW || BurnsSkyTimeline.outOfMouth(age) < 1
						          || !run.touchesBody(ball, BurnsSkyTimeline.ballRadius(age) * 1.08, run.userAt(mc, partialTick)));
		if (cube) ballCore(ball, age);

		// Each effect runs only while age lies in its half-open window, start inclusive, end
		// exclusive.
		if (age >= BurnsSkyTimeline.WAVE && age < BurnsSkyTimeline.EFFECTS_END) shockWave(feet, age, seed);
		if (age >= BurnsSkyTimeline.CRACKS && age < BurnsSkyTimeline.CRACKS_END) ground(feet, age);
		if (age >= BurnsSkyTimeline.SMOKE && age < BurnsSkyTimeline.EFFECTS_END) smoke(feet, age, seed);
		if (age >= BurnsSkyTimeline.PILLAR && age < BurnsSkyTimeline.EFFECTS_END) pillar(feet, age);
		if (age >= BurnsSkyTimeline.DOME && age < BurnsSkyTimeline.DOME_END) dome(feet, age);
		if (age >= BurnsSkyTimeline.PRE_GLOW && age < BurnsSkyTimeline.EFFECTS_END) explosion(feet, age, seed);

		if (age >= BurnsSkyTimeline.LIGHT_BORN && age < BurnsSkyTimeline.BALL_SMALL) birthLight(run.mouth(mc, partialTick), age, seed);
		if (age >= BurnsSkyTimeline.BALL && age < BurnsSkyTimeline.VORTEX_END) charge(ball, age, seed);
		if (age >= BurnsSkyTimeline.HELICES && age < BurnsSkyTimeline.VORTEX_END) helices(ball, age);
		if (age >= BurnsSkyTimeline.GROW_5 && age < BurnsSkyTimeline.THROW) ballBursts(ball, age, seed);
		// Runs to HIT + 2 though trail stops spawning at HIT, so the last glows get two more ticks
		// to fade.
		if (age >= BurnsSkyTimeline.THROW && age < BurnsSkyTimeline.HIT + 2) trail(mc, run, age, partialTick, seed);
		// Shells and halo come after the other ball effects, and screen comes last because it
		// draws the washes that ballCore and ballShells collected.
		if (cube) ballShells(ball, age);
		if (cube) halo(ball, age);
		screen(mc, run, age, partialTick, seed, ball);
	}

	/**
	 * Light at the mouth: a flash that shrinks and dims over 8 ticks, a steady pale glow, and
	 * after STRIPES a spray of short streaks. Four ticks in, flash is 0.5 and the flash glow's
	 * half-size is 0.6 + 1.25 = 1.85.
	 */
	private void birthLight(Vec3 at, double age, long seed) {
		double live = BurnsSkyTimeline.BALL_SMALL - BurnsSkyTimeline.LIGHT_BORN;
		double t = (age - BurnsSkyTimeline.LIGHT_BORN) / live;
		float flash = (float) Math.max(0, 1 - (age - BurnsSkyTimeline.LIGHT_BORN) / 8.0);

		VertexConsumer glow = begin(GLOW);
		glow(glow, at, (float) (0.6 + 2.5 * flash), light(BIRTH, flash));
		// Ramps up over the first 4 ticks and fades over the last third of the window: at t = 0.9
		// the second factor is 0.3.
		float steady = (float) Math.min(1, (age - BurnsSkyTimeline.LIGHT_BORN) / 4.0) * (float) Math.min(1, (1 - t) * 3);
		glow(glow, at, 0.8f, light(PALE, steady));

		if (age < BurnsSkyTimeline.STRIPES) return;
		VertexConsumer streaks = begin(STRIP);
		for (int i = 0; i < 14; i++) {
			long h = mix(seed ^ (long) i * 104729L);
			// Birth times stop 6 ticks short of BALL_SMALL, so every 6-tick streak ends before the
			// window closes.
			double born = BurnsSkyTimeline.STRIPES
					+ unit(h) * (BurnsSkyTimeline.BALL_SMALL - BurnsSkyTimeline.STRIPES - 6);
			double life = (age - born) / 6.0;
			if (life < 0 || life >= 1) continue;
			Vector3f dir = randomDirection(h);
			// Taking |dir.y| keeps every streak tip at or above the mouth.
			Vec3 tip = at.add(dir.x * 2.5, Math.abs(dir.y) * 2.5, dir.z * 2.5);
			ribbon(streaks, at, tip, (float) (0.12 * (1 - life)), 0, 1,
					light(PALE, (float) (1 - life)));
		}
	}

	private void charge(Vec3 centre, double age, long seed) {
		double radius = BurnsSkyTimeline.ballRadius(age);
		// Vortex growth goes from 0.05 to 0.1 before BALL_SMALL, then from 0.1 to 2.0 across the
		// GROW_3 window.
		double grow = age < BurnsSkyTimeline.BALL_SMALL
				              ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.BALL, BurnsSkyTimeline.BALL_SMALL, 0.05, 0.1)
				              : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.GROW_3_FROM, BurnsSkyTimeline.GROW_3_TO, 0.1, 2.0);
		// Fades in over 4 ticks after BALL and out over the last 4 before VORTEX_END.
		float b = (float) (Math.min(1, (age - BurnsSkyTimeline.BALL) / 4.0)
				           * Math.min(1, (BurnsSkyTimeline.VORTEX_END - age) / 4.0));

		// At grow 2.0 the vortex's half-size is 410 × 2 × 0.005 = 4.1 blocks.
		float half = (float) (410 * grow * 0.005);
		VertexConsumer vortex = begin(VORTEX.texture());
		// A new frame every 3 ticks; floorMod wraps it through the 8 frames.
		float[] uv = VORTEX.uv(Math.floorMod(
				(int) ((age - BurnsSkyTimeline.BALL) / 3), VORTEX.frames()));
		billboard(vortex, centre, half, half, 0, uv[0], uv[1], uv[2], uv[3], light(WHITE, b));

		VertexConsumer glow = begin(GLOW);
		// The lime glow pulses between 0.6 and 1.0 of 0.18 × b.
		float lime = (float) (0.18 * b * (0.8 + 0.2 * Math.sin(age * 0.2)));
		glow(glow, centre, (float) (radius * 4 + 1), light(LIME, lime));

		VertexConsumer motes = begin(STRIP);
		double drift = age < BurnsSkyTimeline.at(205)
				               ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.BALL, BurnsSkyTimeline.at(205), 0.2, 2.0)
				               : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.at(275), BurnsSkyTimeline.at(322), 2.0, 5.0);
		// Three motes are born per tick of the window, each living 12 to 22 ticks.
		for (int i = 0; i < (BurnsSkyTimeline.VORTEX_END - BurnsSkyTimeline.BALL) * 3; i++) {
			long h = mix(seed + i * 31L);
			double born = BurnsSkyTimeline.BALL + i / 3.0;
			double life = 12 + unit(h) * 10;
			double t = (age - born) / life;
			if (t < 0 || t >= 1) continue;
			Vector3f dir = randomDirection(h = mix(h));
			// A mote starts 1 to 3 drift units outside the surface and eases in with t² to 0.7 of
			// the radius.
			double from = radius + (1 + unit(h = mix(h)) * 2) * drift;
			double along = Mth.lerp(t * t, from, radius * 0.7);
			// The tail grows from 0.3 to 1.1 times half the drift as the mote ages.
			double tail = (0.3 + 0.8 * t) * drift * 0.5;
			int[] c = MOTE_COLOURS[(int) (unit(mix(h)) * MOTE_COLOURS.length)];
			ribbon(motes, along(centre, dir, along), along(centre, dir, along + tail),
					(float) (0.04 * drift + 0.03), 0, 1, light(c, (float) (b * Math.min(1, t * 4) * 0.9)));
		}
	}

	/** The two golden helices winding in toward the ball. */
	private void helices(Vec3 ball, double age) {
		// wind widens the arms from 0.5 to 5.0 and rise deepens them from 0.5 to 10.0 across the
		// helices window.
		double wind = BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.HELICES, BurnsSkyTimeline.GROW_3_TO, 0.5, 5.0);
		double rise = BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.HELICES, BurnsSkyTimeline.GROW_3_TO, 0.5, 10.0);
		float b = (float) (BurnsSkyTimeline.smooth((age - BurnsSkyTimeline.HELICES)
				                   / (BurnsSkyTimeline.HELICES_FADE_IN - BurnsSkyTimeline.HELICES))
				           * Math.min(1, (BurnsSkyTimeline.VORTEX_END - age) / 4.0));
		if (b <= 0) return;

		// far is the arms' outer radius (13.25 at wind 5); near sits just inside the ball.
		double far = 530 * wind * 0.005;
		double near = BurnsSkyTimeline.ballRadius(age) * 0.8;
		// Both heights lie below the ball once rise passes about 0.35. At rise 10, top is −6.8 and
		// bottom −19.25 blocks.
		double top = (-141 * rise + 50) * 0.005;
		double bottom = (-390 * rise + 50) * 0.005;
		// Segments per arm.
		int bands = 64;
		for (int strand = 0; strand < 2; strand++) {
			// Strand 0 is solid and narrow; strand 1 is dashed, wider, dimmer and scrolls at half
			// speed.
			VertexConsumer out = begin(strand == 0 ? STRIP : STRIP_DASHED);
			float[] c = strand == 0 ? light(GOLD, b * 0.9f) : light(DASHED_GOLD, b * 0.7f);
			float width = strand == 0 ? 0.6f : 1.0f;
			float ribbonScroll = strand == 0 ? 1.0f : 0.5f;
			for (int arm = 0; arm < 2; arm++) {
				// The two arms of a strand wind in opposite directions and start half a turn
				// apart.
				double twine = arm == 0 ? 1 : -1;
				Vec3 prev = null;
				for (int i = 0; i <= bands; i++) {
					double s = (double) i / bands;
					// 1.75 turns from the outer end to the ball, spinning further as age grows.
					double ang = twine * (s * Math.PI * 3.5 + age * 0.09) + arm * Math.PI;
					double r = Mth.lerp(Math.pow(s, 0.7), far, near);
					// Climbs from bottom to top over the first 80% of the arm, then rises from top
					// to the ball's height over the last 20%.
					double y = s < 0.8 ? Mth.lerp(s / 0.8, bottom, top) : Mth.lerp((s - 0.8) / 0.2, top, 0);
					Vec3 p = ball.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
					if (prev != null) {
						double ps = (double) (i - 1) / bands;
						// The ribbon narrows toward the ball, and its width grows with wind.
						float w = (float) (Mth.lerp(s, 1.2, 0.3) * wind / 5 + 0.1);
						// v moves with age, so the texture slides along the arm.
						float v0 = (float) (ps * 6 - age * 0.06), v1 = (float) (s * 6 - age * 0.06);
						ribbon(out, prev, p, w * width, v0 * ribbonScroll, v1 * ribbonScroll, c);
					}
					prev = p;
				}
			}
		}
	}

	/** The flat smoke rings, the radial bursts, the glitter. */
	private void ballBursts(Vec3 ball, double age, long seed) {
		double radius = BurnsSkyTimeline.ballRadius(age);
		for (int ringAt : BurnsSkyTimeline.RINGS) {
			// Each smoke ring lives 32.67 ticks from its start age in RINGS.
			double t = (age - ringAt) / 32.666666666666664;
			if (t < 0 || t >= 1) continue;
			// The ring's size follows ballScale.
			float half = (float) (2.75 * 0.3 * BurnsSkyTimeline.ballScale(age) * RING_SCALE);
			VertexConsumer ring = begin(SMOKE_RING.texture());
			// Full brightness until the last third of the ring's life, then a linear fade.
			float b = (float) Math.min(1, (1 - t) * 3);
			// t below 1 keeps the frame index inside the 4 frames.
			flat(ring, SMOKE_RING, (int) (t * SMOKE_RING.frames()),
					ball.subtract(0, radius * 0.2, 0), half, light(WHITE, b * 0.8f));
		}

		for (int r = 0; r < BurnsSkyTimeline.RAYS.length; r++) {
			double t = (age - BurnsSkyTimeline.RAYS[r]) / BurnsSkyTimeline.at(30);
			if (t < 0 || t >= 1) continue;
			// Burst 0 drifts from 3 to 10 and later bursts from 10 to 15.
			double drift = r == 0
					               ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.RAYS[0], BurnsSkyTimeline.at(462), 3.0, 10.0)
					               : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.RAYS[1], BurnsSkyTimeline.at(494), 10.0, 15.0);
			VertexConsumer rays = begin(STRIP);
			for (int i = 0; i < 28; i++) {
				long h = mix(seed + r * 7777L + i * 0x83L);
				Vector3f dir = randomDirection(h);
				double length = radius * 0.4 + drift * 0.35 * (0.5 + unit(h = mix(h)));
				// Each ray starts at 0.6 of the radius, inside the ball, and ends at radius +
				// length along the same direction.
				Vec3 from = ball.add(dir.x * radius * 0.6, dir.y * radius * 0.6, dir.z * radius * 0.6);
				int[] c = RAY_COLOURS[(int) (unit(h = mix(h)) * RAY_COLOURS.length)];
				ribbon(rays, from, along(ball, dir, radius + length), (float) (0.08 * drift),
						0, 1, light(c, (float) ((1 - t) * Math.min(1, t * 6))));
			}
		}

		List<Sprite> glitter = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			long h = mix(seed + 99991L + i);
			// Each glitter point loops every 18 ticks, with its own phase from unit(h).
			double t = ((age - BurnsSkyTimeline.GROW_5) / 18.0 + unit(h)) % 1.0;
			Vector3f dir = randomDirection(mix(h));
			// The frame rises then falls: t = 0 gives frame 0, and t = 0.5 gives 7.99, cut to 7.
			int frame = (int) (Math.sin(t * Math.PI) * (GLITTER.length - 0.01));
			// Sparkles fall inward from 1.6 to 1.0 of the radius over each loop.
			glitter.add(new Sprite(along(ball, dir, radius * (1.6 - 0.6 * t)),
					(float) (radius * 0.06 + 0.15), frame, light(PALE, 1f)));
		}
		sprites(GLITTER, glitter);
	}

	private void trail(Minecraft mc, BurnsSkyClient.Run run, double age, float partialTick, long seed) {
		VertexConsumer glow = begin(GLOW);
		// Replays the ball's whole-tick positions from the last 14 ticks, stopping before HIT, so
		// the trail follows the flight path.
		for (int spawn = (int) Math.max(BurnsSkyTimeline.THROW, age - 14); spawn <= (int) age && spawn < BurnsSkyTimeline.HIT; spawn++) {
			double life = (age - spawn) / 14.0;
			if (life < 0 || life >= 1) continue;
			// Uses the ball's position at that past tick, not the current one.
			Vec3 at = run.ball(mc, spawn, partialTick);
			double radius = BurnsSkyTimeline.ballRadius(spawn);
			for (int k = 0; k < 3; k++) {
				Vector3f dir = randomDirection(mix(seed + spawn * 3L + k));
				Vec3 p = along(at, dir, radius * 0.5 + radius * 0.4 * life);
				// Gold until THROWN, then the three trail colours, one per glow.
				int[] c = spawn < BurnsSkyTimeline.THROWN ? GOLD : TRAIL_COLOURS[k];
				float size = (float) (radius * 0.45 * (1 - life) + 0.2);
				// near dims glows that come within a few blocks of the eye.
				glow(glow, p, size, light(c, (float) (0.8 * (1 - life)) * near(p, size)));
			}
		}
	}

	/**
	 * Ball opacity: fades in after it appears and out before it is gone.
	 */
	private static float ballAlpha(double age) {
		// Example: one tick after BALL, in = 0.5 and out = 1, so alpha is 0.5.
		double in = Mth.clamp((age - BurnsSkyTimeline.BALL) / 2.0, 0, 1);
		double out = Mth.clamp((BurnsSkyTimeline.BALL_GONE - age) / 6.0, 0, 1);
		return (float) Math.min(in, out);
	}

	/**
	 * Fade for things close to the eye: 0 within two blocks of the surface,
	 * 1 from six blocks on.
	 */
	private float near(Vec3 at, double radius) {
		// Example: surface 4 blocks away gives (4 − 2) / 4 = 0.5.
		double gap = rel(at).length() - radius;
		return (float) Mth.clamp((gap - 2.0) / 4.0, 0, 1);
	}

	/**
	 * The solid inner cube: a screen wash when the viewer is inside it.
	 */
	private void ballCore(Vec3 centre, double age) {
		float b = ballAlpha(age);
		if (b <= 0) return;
		double radius = BurnsSkyTimeline.ballRadius(age);
		double half = radius * SHELL_SIZES[0];
		double spin = age * SHELL_SPINS[0];
		// From inside, the cube is replaced by a white wash at the ball's alpha.
		if (inside(centre, half, spin)) {
			washes.add(paint(WHITE, b));
			return;
		}
		// Uses the solid render type with premultiplied paint, unlike the additive shells.
		cube(begin(CUBE.texture(), WarpRenderTypes.BURNS_SKY_SOLID), centre, half, spin,
				CUBE.uv(0), paint(WHITE, b));
	}

	/** The glowing outer shells and the flash at each growth step. */
	private void ballShells(Vec3 centre, double age) {
		float b = ballAlpha(age);
		if (b <= 0) return;
		double radius = BurnsSkyTimeline.ballRadius(age);
		// Animates every 3 ticks through 4 frames.
		int frame = Math.floorMod((int) (age / 3), 4);
		VertexConsumer out = begin(CUBE.texture());
		int glow = SHELL_SIZES.length - 1;
		for (int s = 1; s < SHELL_SIZES.length; s++) {
			double half = radius * SHELL_SIZES[s];
			double spin = age * SHELL_SPINS[s];
			if (inside(centre, half, spin)) {
				// The viewer is inside this shell: tint the screen instead.
				washes.add(light(SHELL_COLOURS[s], SHELL_LIGHT[s] * b * 0.5f));
				continue;
			}
			// Shells 1 to 3 use row s of the sheet, tiles 4s to 4s + 3 (s = 2 at frame 3 gives
			// tile 11); the outermost uses tile 1, tinted with its own colour.
			int tile = s == glow ? 1 : 4 * s + frame;
			cube(out, centre, half, spin, CUBE.uv(tile),
					light(s == glow ? SHELL_COLOURS[s] : WHITE, SHELL_LIGHT[s] * b));
		}

		float flash = 0;
		// Each growth step flashes for 8 ticks, fading from 1; when flashes overlap, the brighter
		// one wins.
		for (int step : GROWTH_STEPS) {
			double t = (age - step) / 8.0;
			if (t >= 0 && t < 1) flash = Math.max(flash, (float) (1 - t));
		}
		double half = radius * 1.08;
		// The flash cube doesn't spin and is skipped when the eye is inside it.
		if (flash > 0 && !inside(centre, half, 0))
			cube(out, centre, half, 0, CUBE.uv(1), light(WHITE, flash * b));
	}

	/** The glows around the ball. */
	private void halo(Vec3 centre, double age) {
		float b = ballAlpha(age);
		double half = BurnsSkyTimeline.ballRadius(age) * 1.08;
		// Skipped when the eye is inside the outer glow: a radius of 1 gives 1.08 × 1.9 ≈ 2.05
		// blocks.
		if (b <= 0 || rel(centre).length() < half * HALO[2]) return;
		VertexConsumer glow = begin(GLOW);
		glow(glow, centre, (float) (half * HALO[2]), light(LIME, (float) HALO[3] * b));
		glow(glow, centre, (float) (half * HALO[0]), light(SHELL_COLOURS[1], (float) HALO[1] * b));
	}

	/** Whether the eye is within a cube -- its back faces are never rasterised. */
	private boolean inside(Vec3 centre, double half, double spin) {
		// d points from the cube's centre to the eye.
		Vector3f d = rel(centre).negate();
		float cos = (float) Math.cos(spin), sin = (float) Math.sin(spin);
		// Projects d onto the spun cube's x and z axes, the same (cos, 0, sin) and (−sin, 0, cos)
		// that cube uses.
		double x = d.x * cos + d.z * sin, z = -d.x * sin + d.z * cos;
		double reach = half + INSIDE_MARGIN;
		return Math.abs(x) < reach && Math.abs(d.y) < reach && Math.abs(z) < reach;
	}

	/**
	 * Six faces of a cube spinning about the vertical axis.
	 */
	private void cube(VertexConsumer out, Vec3 centre, double half, double spin, float[] uv, float[] c) {
		Vector3f o = rel(centre);
		float h = (float) half;
		float cos = (float) Math.cos(spin), sin = (float) Math.sin(spin);
		Vector3f x = new Vector3f(cos * h, 0, sin * h), y = new Vector3f(0, h, 0), z = new Vector3f(-sin * h, 0, cos * h);
		// Each entry is {offset from the centre to a face, first edge axis, second edge axis};
		// quad spans ± both axes, and all six faces use the same uv.
		Vector3f[][] faces = {
				{x, z, y}, {new Vector3f(x).negate(), z, y},
				{y, x, z}, {new Vector3f(y).negate(), x, z},
				{z, x, y}, {new Vector3f(z).negate(), x, y}
		};
		for (Vector3f[] f : faces)
			quad(out, new Vector3f(o).add(f[0]), f[1], f[2], uv[0], uv[1], uv[2], uv[3], c);
	}

	/** The cracks spreading out, then two rings of flame across the ground. */
	private void ground(Vec3 feet, double age) {
		// Cracks and rings run on a clock 1.5 times faster than age.
		double local = (age - BurnsSkyTimeline.CRACKS) * 1.5;
		// Everything here fades over the last 6 ticks before CRACKS_END.
		float out = (float) Mth.clamp((BurnsSkyTimeline.CRACKS_END - age) / 6.0, 0, 1);
		// Cracks start at local 4 and change frame every 6 local ticks (4 ticks of age).
		double crack = (local - 4) / 6.0;
		if (crack >= 0) {
			float k = (float) Math.min(1, local / 4) * out;
			VertexConsumer cracks = begin(CRACK_FRAMES.texture());
			// Holds on the last crack frame once the frames run out.
			flat(cracks, CRACK_FRAMES, Math.min((int) crack, CRACK_FRAMES.frames() - 1),
					feet.add(0, 0.04, 0), 2.5f, light(WHITE, k));
		}
		// Flame rings start at local 6 and last 31.5 local ticks, which is 21 ticks of age.
		double band = (local - 6) / 31.5;
		if (band < 0 || band >= 1) return;

		float k = (float) Math.min(1, (1 - band) * 4);
		// Rises over the first sixth of the band and sinks over its last 40%.
		double rise = Math.min(1, band * 6) * Math.min(1, (1 - band) * 2.5);
		int frame = (int) (age / 2.0);
		// The outer ring is lower and dimmer, two frames ahead, and its texture is turned by 0.37
		// so the two rings don't line up.
		flameRing(feet, 11.290000000000001, rise, frame, k, 0f);
		flameRing(feet, 14.700000000000001, rise * 0.8, frame + 2, k * 0.8f, 0.37f);
	}

	/** One wall of flame around a point, with its glow on the floor. */
	private void flameRing(Vec3 feet, double radius, double rise, int frame, float k, float turn) {
		// Height never drops below 0.2 of full, which is 0.5 blocks.
		double height = FLAME_HEIGHT * Math.max(0.2, rise);
		// One texture copy per FLAME_TILE blocks of circumference: radius 11.29 gives 70.9 / 2 ≈
		// 35 copies.
		int repeats = Math.max(1, (int) Math.round(radius * Math.PI * 2 / FLAME_TILE));
		float[] uv = FLAME_WALL.uv(Math.floorMod(frame, FLAME_WALL.frames()));
		// Body alpha 0 keeps the wall purely additive; the top leans out by 0.3 of the height.
		wall(begin(FLAME_WALL.texture()), feet, radius, height * FLAME_LEAN, height,
				uv[1], uv[3], turn, repeats, WHITE, k, 0f);
		floorRing(begin(RING_BAND), feet, radius - FLAME_GLOW_WIDTH,
				radius + FLAME_GLOW_WIDTH, turn, repeats, light(FLAME_GLOW, k * 0.45f));
	}

	/** The stepped dome of light over the target, with its glow on the floor. */
	private void dome(Vec3 feet, double age) {
		// Grows from 0.5 to 8 until DOME_FULL, then shrinks from 8 to 2 over the shrink window.
		double scale = age < BurnsSkyTimeline.DOME_FULL
				               ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.DOME, BurnsSkyTimeline.DOME_FULL, 0.5, 8.0)
				               : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.DOME_SHRINK_FROM, BurnsSkyTimeline.DOME_SHRINK_TO, 8.0, 2.0);
		float b = (float) Mth.clamp((BurnsSkyTimeline.DOME_END - age) / 8.0, 0, 1);
		// At scale 8: radius 4.6 blocks and height 3.5 blocks.
		double radius = 115 * scale * 0.005;
		double height = 57.5 * scale * 0.005 + 30 * scale * 0.005;
		float[] uv = DOME_LIGHT.uv(Math.floorMod(
				(int) ((age - BurnsSkyTimeline.DOME) / 2.0), DOME_LIGHT.frames()));
		float x = (float) (feet.x - camera.x), y = (float) (feet.y - camera.y), z = (float) (feet.z - camera.z);
		// One texture copy per 8 blocks of circumference: radius 4.6 gives 4 copies.
		int repeats = Math.max(1, (int) Math.round(Math.PI * 2 * radius / 8.0));
		// sqrt(1 − p²) gives a quarter-circle profile, so the dome is a stepped half-ellipsoid
		// that closes at the top.
		stepped(begin(DOME_LIGHT.texture()), x, y, z, radius, height, p -> Math.sqrt(1 - p * p), 0,
				repeats, uv, DOME_TEX_HEIGHT, DOME_TINT, b, DOME_CORE);

		// Floor glow 2.3 times the dome radius, lifted 0.05 over the feet.
		float spread = (float) (radius * 2.3);
		quad(begin(GLOW_BANDS), rel(feet.add(0, 0.05, 0)),
				new Vector3f(spread, 0, 0), new Vector3f(0, 0, -spread), 0, 0, 1, 1, light(WHITE, b * 0.9f));
	}

	/** The pillar of flame and its floor glow, turning redder with age. */
	private void pillar(Vec3 feet, double age) {
		// Widens from 0.05 to 1 while rising, then from 1 to 6 until EFFECTS_END.
		double sx = age < BurnsSkyTimeline.PILLAR_RISEN
				            ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.PILLAR, BurnsSkyTimeline.PILLAR_RISEN, 0.05, 1.0)
				            : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.PILLAR_GROW_FROM, BurnsSkyTimeline.EFFECTS_END, 1.0, 6.0);
		// Height scale goes from 0.05 to 0.5, then from 0.5 to 3.
		double sy = age < BurnsSkyTimeline.PILLAR_RISEN
				            ? BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.PILLAR, BurnsSkyTimeline.PILLAR_RISEN, 0.05, 0.5)
				            : BurnsSkyTimeline.lerp(age, BurnsSkyTimeline.PILLAR_GROW_FROM, BurnsSkyTimeline.EFFECTS_END, 0.5, 3.0);
		float b = (float) Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 6.0, 0, 1)
				          * (float) Math.min(1, (age - BurnsSkyTimeline.PILLAR) / 3.0);
		double life = (age - BurnsSkyTimeline.PILLAR) / (BurnsSkyTimeline.EFFECTS_END - BurnsSkyTimeline.PILLAR);
		// At sx 1 the half-width is 330 × 0.005 × 0.5 = 0.825 blocks; never under 0.75.
		double radius = Math.max(0.75, 330 * sx * 0.005 * PILLAR_WIDTH);
		// At sy 0.5 the height is (547.5 + 75) × 0.005 ≈ 3.11 blocks; never under 1.
		double height = Math.max(1, (1095 * sy + 75) * 0.005);

		// Frames 0 to 3 in the first half of the pillar's life, frames 4 to 7 after.
		float[] uv = PILLAR_FLAME.uv(Math.floorMod((int) (age / 2), 4) + (life < 0.5 ? 0 : 4));
		Vec3 side = new Vec3(camera.x - feet.x, 0, camera.z - feet.z);
		// across is horizontal and at right angles to the feet-to-camera direction, so the quad
		// turns to face the eye about the vertical axis; with the camera straight overhead it
		// falls back to the x axis.
		Vec3 across = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
				              : new Vec3(side.z, 0, -side.x).normalize();
		Vector3f wide = new Vector3f((float) (across.x * radius), 0, (float) (across.z * radius));
		// Centred at half height, so the quad spans from the feet to the top.
		quad(begin(PILLAR_FLAME.texture()), rel(feet.add(0, height / 2, 0)), wide,
				new Vector3f(0, (float) (height / 2), 0), uv[0], uv[1], uv[2], uv[3], light(WHITE, b));

		int redden = (int) Math.round(life * 2);
		float spread = (float) (radius * 1.6);
		quad(begin(GLOW_BANDS), rel(feet.add(0, 0.05, 0)),
				new Vector3f(spread, 0, 0), new Vector3f(0, 0, -spread), 0, 0, 1, 1,
				light(PILLAR_COLOURS[Math.min(PILLAR_COLOURS.length - 1, redden + 1)], b * 0.45f));
	}

	/**
	 * A stair-stepped solid of revolution: {@code across} gives the radius
	 * fraction at each height fraction.
	 */
	private static void stepped(VertexConsumer out, float x, float y, float z, double radius, double height,
	                            DoubleUnaryOperator across, float turn, int repeats, float[] uv, int texRows, int[] c, float b,
	                            float topBoost) {
		double step = PIXEL;
		int layers = Math.max(1, (int) (height / step));
		double[] r = new double[layers + 1];
		for (int k = 0; k < layers; k++)
			r[k] = Math.round(radius * across.applyAsDouble((k + 0.5) / layers) / step) * step;
		for (int k = 0; k < layers; k++) {
			// Layers rounded to zero radius draw nothing.
			if (r[k] <= 0) continue;
			float low = (float) (k * step);
			float high = (float) ((k + 1) * step);
			float wide = (float) r[k];
			float next = (float) r[k + 1];
			// Each segment gets a side quad, then a ledge quad where the next layer is narrower.
			for (int i = 0; i < WAVE_SEGMENTS; i++) {
				stepVertex(out, x, y, z, i, wide, low, false, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i + 1, wide, low, false, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i + 1, wide, high, false, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i, wide, high, false, turn, repeats, uv, texRows, c, b, topBoost);
				// r[layers] is never written and stays 0, so the top layer always gets a ledge
				// that closes it.
				if (next >= wide) continue;
				stepVertex(out, x, y, z, i, next, high, true, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i + 1, next, high, true, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i + 1, wide, high, true, turn, repeats, uv, texRows, c, b, topBoost);
				stepVertex(out, x, y, z, i, wide, high, true, turn, repeats, uv, texRows, c, b, topBoost);
			}
		}
	}

	private static void stepVertex(VertexConsumer out, float x, float y, float z, int i, float radius, float up,
	                               boolean onLedge, float turn, int repeats, float[] uv, int texRows, int[] c, float b,
	                               float topBoost) {
		// Adds the ring offset to x, y and z, which are relative to the camera, so the vertex is
		// too.
		float px = x + WAVE_COS[i] * radius, py = y + up, pz = z + WAVE_SIN[i] * radius;
		Vector3f outward = onLedge ? new Vector3f(0, 1, 0) : new Vector3f(WAVE_COS[i], 0, WAVE_SIN[i]);
		Vector3f toward = new Vector3f(px, py, pz);
		// head is the |cosine| between the surface direction and the ray from the eye; it is 1
		// when a face is seen head-on.
		float head = toward.lengthSquared() > 0 ? Math.abs(outward.dot(toward.normalize())) : 1;
		// With topBoost 0.8, a face seen head-on gets 0.8b and one seen edge-on gets b, so the
		// outline glows brighter.
		float k = b * (topBoost + (1 - topBoost) * (1 - head));
		// u wraps repeats times around the ring, shifted by turn.
		float u = i * repeats / (float) WAVE_SEGMENTS + turn;
		// Caps v half a row short of the top (0.9375 for 8 rows).
		float stepIn = 1 - 0.5f / texRows;
		float v = Mth.lerp(Math.min(stepIn, up / (float) (0.5 * texRows)), uv[3], uv[1]);
		// Alpha 0: only the colour is added.
		out.addVertex(px, py, pz).setUv(u, v).setColor(c[0] / 255f * k, c[1] / 255f * k, c[2] / 255f * k, 0);
	}

	/** Smoke puffs rising in a ring around the target. */
	private void smoke(Vec3 feet, double age, long seed) {
		float b = (float) Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 10.0, 0, 1);
		List<Sprite> puffs = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			long h = mix(seed + 555L + i * 0x11L);
			// 60 puffs, one born every 1.6 ticks, each living 34 ticks.
			double born = BurnsSkyTimeline.SMOKE + i * 1.6;
			double t = (age - born) / 34.0;
			if (t < 0 || t >= 1) continue;
			double ang = unit(h) * Math.PI * 2;
			double r = 1.5 + 3 * unit(h = mix(h));
			Vec3 at = feet.add(Math.cos(ang) * r, 0.8 + t * 2.5 + unit(h = mix(h)), Math.sin(ang) * r);
			// Opacity swells and fades as sin(πt), peaking at 0.4 halfway.
			float a = (float) (0.4 * Math.sin(Math.PI * t)) * b;
			// Steps through 0.75, 1.5 and 2.25 as t passes each third.
			float size = (float) (0.75 + 0.75 * Math.floor(t * 3));
			puffs.add(new Sprite(at, size,
					Math.min(SMOKE_PUFFS.length - 1, (int) (t * SMOKE_PUFFS.length)),
					paint(step(SMOKE_COLOURS, t), a)));
		}
		sprites(SMOKE_PUFFS, puffs);
	}

	/** The glow before the blast, the fireball with its rainbow rings, and the sparks. */
	private void explosion(Vec3 feet, double age, long seed) {
		if (age < BurnsSkyTimeline.PRE_GLOW_END) {
			Vec3 core = feet.add(0, 1, 0);
			double t = (age - BurnsSkyTimeline.PRE_GLOW) / (BurnsSkyTimeline.PRE_GLOW_END - BurnsSkyTimeline.PRE_GLOW);
			// Ramps in over 3 ticks while fading linearly toward PRE_GLOW_END.
			float k = (float) (Math.min(1, (age - BurnsSkyTimeline.PRE_GLOW) / 3) * (1 - t));
			VertexConsumer glow = begin(GLOW_BANDS);
			glow(glow, core, 3, light(WHITE, k));
			glow(glow, core, 5, light(PRE_GLOW_GOLD, k * 0.7f));
			glow(glow, core, 7, light(PRE_GLOW_ORANGE, k * 0.4f));
			glow(glow, core, 2, light(PRE_GLOW_BLUE, k * 0.5f));
			// Two crossed streaks, spinning slowly
			VertexConsumer shine = begin(STRIP);
			float spin = (float) (age * 0.05);
			// Two streaks a quarter-turn apart, each half-length 9k + 1, so they shrink as the
			// glow fades.
			billboard(shine, core, 0.5f, 9 * k + 1, spin, 0, 0, 1, 1, light(PALE, k));
			billboard(shine, core, 0.5f, 9 * k + 1, spin + 1.5707964f, 0, 0, 1, 1, light(PALE, k));
		}

		if (age >= BurnsSkyTimeline.FIREBALL) {
			// life runs 0 to 1 across the fireball window; it enlarges the bursts and picks the
			// heat colour.
			double life = (age - BurnsSkyTimeline.FIREBALL) / (BurnsSkyTimeline.EFFECTS_END - BurnsSkyTimeline.FIREBALL);
			float b = (float) Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 10.0, 0, 1);
			int[] heat = step(FIRE_COLOURS, life);
			List<Sprite> bursts = new ArrayList<>();
			for (int i = 0; i < 14; i++) {
				long h = mix(seed + 4242L + i);
				// Each burst loops every 16 ticks, with its own phase offset.
				double cycle = (age - BurnsSkyTimeline.FIREBALL) / 16.0 + unit(h);
				long rep = (long) Math.floor(cycle);
				// A new gene for each completed cycle, so every loop starts the burst in a new
				// spot.
				long gene = mix(h + rep * 7919L);
				double ang = unit(gene) * Math.PI * 2;
				double r = (0.5 + 1.5 * unit(gene = mix(gene))) * (1 + life);
				Vec3 at = feet.add(Math.cos(ang) * r, 0.6 + 2.0 * unit(gene = mix(gene)) * (1 + life),
						Math.sin(ang) * r);
				// Sizes come in half-block steps.
				float size = (float) (0.5 * Math.ceil((1 + unit(mix(gene))) * (1 + life)));
				bursts.add(new Sprite(at, size,
						(int) ((cycle - rep) * EXPLOSION.length), light(heat, 0.3f * b)));
			}
			sprites(EXPLOSION, bursts);

			VertexConsumer rings = begin(RING_BAND);
			for (int i = 0; i < 8; i++) {
				// Eight rings, one every 13 ticks, each expanding from radius 1 to 10 over 30
				// ticks.
				double t = (age - BurnsSkyTimeline.FIREBALL - i * 13) / 30.0;
				if (t < 0 || t >= 1) continue;
				double radius = 1 + t * 9;
				float k = (float) ((1 - t) * 0.8) * b;
				// Each band is 1.2 blocks wide and given a different texture turn.
				floorRing(rings, feet, radius - 0.6, radius + 0.6, i * 0.31f, 24,
						light(RAINBOW[i % RAINBOW.length], k));
			}
		}

		if (age >= BurnsSkyTimeline.SPARKS) {
			float b = (float) Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 6.0, 0, 1);
			List<Sprite> sparks = new ArrayList<>();
			for (int i = 0; i < 40; i++) {
				long h = mix(seed + 8080L + i);
				// Births stop 10 ticks before EFFECTS_END; a spark may still be alive at the end,
				// but b has faded it by then.
				double born = BurnsSkyTimeline.SPARKS
						+ unit(h) * (BurnsSkyTimeline.EFFECTS_END - BurnsSkyTimeline.SPARKS - 10);
				double t = (age - born) / 16.0;
				if (t < 0 || t >= 1) continue;
				double ang = unit(h = mix(h)) * Math.PI * 2, r = 4 * unit(h = mix(h));
				// Rises from 2 to 12 blocks above the feet over 16 ticks.
				Vec3 at = feet.add(Math.cos(ang) * r, 2 + t * 10, Math.sin(ang) * r);
				// The frame counts down from the last spark texture to the first.
				int frame = Math.min(SPARK.length - 1, (int) ((1 - t) * SPARK.length));
				sparks.add(new Sprite(at, 0.35f, frame, light(WHITE, b)));
			}
			sprites(SPARK, sparks);
		}
	}

	/** The shock wave: two cloud walls, a bright edge with a floor ring, and dust. */
	private void shockWave(Vec3 feet, double age, long seed) {
		double scale = BurnsSkyTimeline.waveScale(age);
		// At scale 1.8 this is radius 44 and height 13.
		double radius = WAVE_RADIUS * scale / 1.8, height = WAVE_HEIGHT * scale / 1.8;
		// The band is at least one block thick.
		double width = Math.max(1, height * WAVE_WIDTH);
		double lean = height * WAVE_LEAN;

		float b = (float) Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 14.0, 0, 1)
				          * (float) Math.min(1, (age - BurnsSkyTimeline.WAVE) / 3.0);
		// A fixed texture turn per run, taken from the seed.
		float turn = (float) unit(seed);
		int frame = Math.floorMod((int) ((age - BurnsSkyTimeline.WAVE) / 3), WAVE_CLOUD.frames());

		VertexConsumer cloud = begin(WAVE_CLOUD.texture());
		// The back wall sits 0.7 widths inside, is 80% as tall, leans half as much, runs two
		// frames ahead and is turned half a repeat.
		float[] behind = WAVE_CLOUD.uv((frame + 2) % WAVE_CLOUD.frames());
		wall(cloud, feet, radius - width * 0.7, lean * 0.5, height * 0.8,
				behind[1], behind[3], turn + 0.5f, WAVE_REPEATS, CLOUD_BACK, b, WAVE_BODY);
		float[] forward = WAVE_CLOUD.uv(frame);
		wall(cloud, feet, radius, lean, height, forward[1], forward[3], turn, WAVE_REPEATS,
				CLOUD_FRONT, b, WAVE_BODY);

		VertexConsumer edge = begin(WAVE_EDGE);
		// The bright edge stands 0.35 widths outside the front wall, is 30% of its height, doesn't
		// lean, and has body 0 so it is purely additive.
		wall(edge, feet, radius + width * 0.35, 0, height * 0.3, 0, 1, turn, EDGE_REPEATS, CLOUD_TOP, b, 0f);
		// The floor ring spans from one width inside to the edge wall's foot.
		floorRing(edge, feet, radius - width, radius + width * 0.35, turn, EDGE_REPEATS,
				light(CLOUD, b * 0.6f));

		List<Sprite> dust = new ArrayList<>(WAVE_PUFFS);
		for (int i = 0; i < WAVE_PUFFS; i++) {
			long h = mix(seed + 7483L + i * 0xDL);
			double t = ((age - BurnsSkyTimeline.WAVE) / 14.0 + unit(h)) % 1.0;
			// Each puff has its own slice of the circle, with a random offset inside it.
			double ang = (i + unit(h = mix(h))) * Math.PI * 2 / WAVE_PUFFS;
			// Drifts outward by half a width over its 14-tick loop.
			double r = radius - width * 0.4 + width * 0.5 * t;
			Vec3 at = feet.add(Math.cos(ang) * r, height * (0.05 + 0.12 * t), Math.sin(ang) * r);
			// Snapped to half-block steps, never below 0.5.
			float half = (float) Math.max(0.5, 0.5 * Math.ceil(
					height * (0.12 + 0.08 * unit(mix(h))) * (1.2 + 0.8 * t)));
			// Peaks at 0.5 mid-loop and is dimmed further by near when close to the eye.
			float a = (float) (0.5 * Math.sin(Math.PI * t)) * b * near(at, half);
			dust.add(new Sprite(at, half,
					Math.min(SMOKE_PUFFS.length - 1, (int) (t * SMOKE_PUFFS.length)),
					haze(step(WAVE_DUST, t), a)));
		}
		sprites(SMOKE_PUFFS, dust);
	}

	/**
	 * A ring-shaped wall around {@code feet}, leaning outward by {@code lean}.
	 * {@code body} is the alpha it keeps; both light and alpha dim close to the eye.
	 */
	private void wall(VertexConsumer out, Vec3 feet, double foot, double lean, double height, float v0, float v1,
	                  float turn, int repeats, int[] c, float b, float body) {
		// Works relative to the camera; the eye is the origin.
		float x = (float) (feet.x - camera.x), y = (float) (feet.y - camera.y), z = (float) (feet.z - camera.z);
		float top = y + (float) height, r0 = (float) Math.max(0, foot), r1 = r0 + (float) lean;
		// rise is the eye's vertical gap to the wall's span, or 0 when the eye is level with some
		// part of it.
		float rise = y > 0 ? y : (top < 0 ? -top : 0);
		float du = repeats / (float) WAVE_SEGMENTS;
		float r = c[0] / 255f * b, g = c[1] / 255f * b, bl = c[2] / 255f * b, a = body * b;
		// Dimming is worked out per column and shared by adjacent segments.
		float prev = closeness(x + WAVE_COS[0] * r0, z + WAVE_SIN[0] * r0, rise);
		for (int i = 0; i < WAVE_SEGMENTS; i++) {
			float next = closeness(x + WAVE_COS[i + 1] * r0, z + WAVE_SIN[i + 1] * r0, rise);
			float u0 = turn + i * du, u1 = u0 + du;
			// Bottom i, bottom i + 1, top i + 1, top i; v1 sits at the foot and v0 at the top.
			out.addVertex(x + WAVE_COS[i] * r0, y, z + WAVE_SIN[i] * r0).setUv(u0, v1)
					.setColor(r * prev, g * prev, bl * prev, a * prev);
			out.addVertex(x + WAVE_COS[i + 1] * r0, y, z + WAVE_SIN[i + 1] * r0).setUv(u1, v1)
					.setColor(r * next, g * next, bl * next, a * next);
			out.addVertex(x + WAVE_COS[i + 1] * r1, top, z + WAVE_SIN[i + 1] * r1).setUv(u1, v0)
					.setColor(r * next, g * next, bl * next, a * next);
			out.addVertex(x + WAVE_COS[i] * r1, top, z + WAVE_SIN[i] * r1).setUv(u0, v0)
					.setColor(r * prev, g * prev, bl * prev, a * prev);
			prev = next;
		}
	}

	/**
	 * A column 4 blocks from the eye gives (4 − 1) / 6 = 0.5; never below 0.3, even right at the
	 * eye.
	 */
	private static float closeness(float x, float z, float rise) {
		return Mth.clamp((Mth.sqrt(x * x + z * z + rise * rise) - 1) / 6, 0.3f, 1);
	}

	/** A flat ring on the floor, lifted a hair over the ground. */
	private void floorRing(VertexConsumer out, Vec3 feet, double inner, double outer, float turn, int repeats, float[] c) {
		// Lifted 0.05 over the feet.
		float x = (float) (feet.x - camera.x), y = (float) (feet.y + 0.05 - camera.y), z = (float) (feet.z - camera.z);
		// A negative inner radius is clamped to 0, making a disc.
		float r0 = (float) Math.max(0, inner), r1 = (float) outer;
		float du = repeats / (float) WAVE_SEGMENTS;
		for (int i = 0; i < WAVE_SEGMENTS; i++) {
			float u0 = turn + i * du, u1 = u0 + du;
			// v is 0 on the inner edge and 1 on the outer.
			out.addVertex(x + WAVE_COS[i] * r0, y, z + WAVE_SIN[i] * r0).setUv(u0, 0)
					.setColor(c[0], c[1], c[2], c[3]);
			out.addVertex(x + WAVE_COS[i + 1] * r0, y, z + WAVE_SIN[i + 1] * r0).setUv(u1, 0)
					.setColor(c[0], c[1], c[2], c[3]);
			out.addVertex(x + WAVE_COS[i + 1] * r1, y, z + WAVE_SIN[i + 1] * r1).setUv(u1, 1)
					.setColor(c[0], c[1], c[2], c[3]);
			out.addVertex(x + WAVE_COS[i] * r1, y, z + WAVE_SIN[i] * r1).setUv(u0, 1)
					.setColor(c[0], c[1], c[2], c[3]);
		}
	}

	/**
	 * The screen-space layers: colour washes, zoom lines and rising lines.
	 */
	private void screen(Minecraft mc, BurnsSkyClient.Run run, double age, float partialTick, long seed, Vec3 ball) {
		float warp = 0;
		// A purple take-away tint ramps to 0.07 over 10 ticks from at(285) until THROW.
		if (age >= BurnsSkyTimeline.at(285) && age < BurnsSkyTimeline.THROW)
			warp = (float) (0.07 * Math.min(1, (age - BurnsSkyTimeline.at(285)) / 10.0));
		// The WARM tint ramps to 0.09 and fades over the last 6 ticks; where both windows hold,
		// this one replaces the first.
		if (age >= BurnsSkyTimeline.WARM && age < BurnsSkyTimeline.EFFECTS_END)
			warp = (float) (0.09 * Math.min(1, (age - BurnsSkyTimeline.WARM) / 10.0)
					               * Mth.clamp((BurnsSkyTimeline.EFFECTS_END - age) / 6.0, 0, 1));
		if (warp > 0) {
			wash(WarpRenderTypes.BURNS_SKY_SCREEN_TAKE_AWAY, light(TAKE_AWAY, warp));
		}

		// Each wash gathered from ballCore and ballShells becomes a full-screen quad.
		for (float[] w : washes)
			wash(WarpRenderTypes.BURNS_SKY_SCREEN_LIGHT, w);

		float speed = 0;
		// Each zoom window eases in and out over 3 ticks; if several hold, the last one in the
		// list sets the speed.
		for (int[] line : BurnsSkyTimeline.ZOOM_LINES)
			if (age >= line[0] && age < line[1])
				speed = (float) Math.min(1, Math.min((age - line[0]) / 3.0, (line[1] - age) / 3.0));
		if (speed > 0) {
			// The lines aim at the mouth before CHARGE, the ball until HIT, then the target's
			// feet.
			Vec3 focus = age < BurnsSkyTimeline.CHARGE
					             ? run.mouth(mc, partialTick)
					             : age < BurnsSkyTimeline.HIT ? ball : run.targetFeet();
			// The seed moves on each whole tick, so the lines re-scatter once per tick.
			zoomLines(focus, speed, seed + (long) age * 7L);
		}
		if (age >= BurnsSkyTimeline.LINES_UP_FROM && age < BurnsSkyTimeline.LINES_UP_TO) {
			float k = (float) Math.min(1, Math.min((age - BurnsSkyTimeline.LINES_UP_FROM) / 3.0,
					(BurnsSkyTimeline.LINES_UP_TO - age) / 3.0));
			risingLines(age, k, seed);
		}
	}

	/** A colour over the whole screen. */
	private void wash(WarpRenderTypes.BurnsSky blend, float[] c) {
		// The identity model-view puts these vertices straight into view space.
		VertexConsumer out = pass.begin(blend.of(GLOW, false), new Matrix4f());
		for (float[] k : SCREEN_CORNERS)
			out.addVertex((k[0] * 1.1f + projection.m20()) / projection.m00(),
					            (k[1] * 1.1f + projection.m21()) / projection.m11(), -1f)
					.setUv(0.5f, 0.5f).setColor(c[0], c[1], c[2], c[3]);
	}

	private VertexConsumer screenLines() {
		return pass.begin(WarpRenderTypes.SCREEN, new Matrix4f());
	}

	/**
	 * Lines radiating out of a point on screen -- the mouth at the start,
	 * then the ball, then the target.
	 */
	private void zoomLines(Vec3 focus, float strength, long seed) {
		// Clamped to ±0.8 in NDC so the burst stays on screen; when the focus is behind the camera
		// it centres on the screen.
		Vector4f point = screenPoint(focus);
		float fx = point != null ? Mth.clamp(point.x, -0.8f, 0.8f) : 0;
		float fy = point != null ? Mth.clamp(point.y, -0.8f, 0.8f) : 0;
		VertexConsumer out = screenLines();
		// Scales dy by width over height, so directions spread evenly in pixels.
		float aspect = projection.m11() / projection.m00();
		for (int i = 0; i < 70; i++) {
			long h = mix(seed + i);
			double ang = unit(h) * Math.PI * 2;
			float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang) * aspect;
			float inner = 0.75f, outer = 2.2f;
			float seat = (float) (inner + 0.6 * unit(h = mix(h)));
			float halfw = (float) (0.004 + 0.010 * unit(h = mix(h)));
			// The line starts 0.75 to 1.35 NDC units from the focus and ends at 2.2, past the
			// screen edge.
			float ax = fx + dx * seat, ay = fy + dy * seat;
			float bx = fx + dx * outer, by = fy + dy * outer;
			float px = -dy * halfw, py = dx * halfw;
			// Alpha from 90 to 190, times strength.
			int a = (int) (strength * (90 + 100 * unit(h = mix(h))));
			ndcVertex(out, ax, ay, 255, 255, 255, a);
			ndcVertex(out, bx + px, by + py, 255, 255, 255, a);
			ndcVertex(out, bx - px, by - py, 255, 255, 255, a);
			// The fourth vertex repeats the third, so each quad collapses into a triangle tapering
			// to its inner point.
			ndcVertex(out, bx - px, by - py, 255, 255, 255, a);
		}
	}

	/** The rising streaks: short vertical dashes sliding upward. */
	private void risingLines(double age, float strength, long seed) {
		VertexConsumer out = screenLines();
		for (int i = 0; i < 40; i++) {
			long h = mix(seed + 2024L + i);
			float x = (float) (unit(h) * 2 - 1);
			float speed = (float) (0.15 + 0.15 * unit(h = mix(h)));
			float length = (float) (0.3 + 0.5 * unit(h = mix(h)));
			// Slides up at 0.15 to 0.3 per tick and wraps every 3 NDC units, so each dash
			// re-enters from below the screen.
			float under = (float) ((age * speed + unit(h = mix(h)) * 3) % 3 - 1.5 - length);
			float halfw = (float) (0.002 + 0.004 * unit(h = mix(h)));
			// Three links, brighter toward the top.
			for (int s = 0; s < 3; s++) {
				float y0 = under + length * s / 3f, y1 = under + length * (s + 1) / 3f;
				// At full strength the three links get alpha 53, 106 and 160.
				int a = (int) (strength * 160f * (s + 1) / 3f);
				ndcVertex(out, x - halfw, y0, 255, 255, 130, a);
				ndcVertex(out, x + halfw, y0, 255, 255, 130, a);
				ndcVertex(out, x + halfw, y1, 255, 255, 130, a);
				ndcVertex(out, x - halfw, y1, 255, 255, 130, a);
			}
		}
	}

	/**
	 * {x, y, 0, w} with the perspective divide done, or null when behind us.
	 */
	private @Nullable Vector4f screenPoint(Vec3 at) {
		// Moves the point relative to the camera, then applies view and projection.
		Vector4f clip = new Vector4f((float) (at.x - camera.x), (float) (at.y - camera.y),
				(float) (at.z - camera.z), 1f);
		view.transform(clip);
		projection.transform(clip);
		// Points with w under 0.1 count as behind the camera.
		if (clip.w < 0.1f) return null;
		return new Vector4f(clip.x / clip.w, clip.y / clip.w, 0f, clip.w);
	}

	private void ndcVertex(VertexConsumer out, float x, float y, int r, int g, int b, int a) {
		// Same inverse placement as wash, so x and y here are NDC coordinates.
		out.addVertex((x + projection.m20()) / projection.m00(),
				            (y + projection.m21()) / projection.m11(), -1f).setColor(r, g, b, a);
	}

	/** An additive pass in camera-relative view space. */
	private VertexConsumer begin(ResourceLocation texture) {
		// The default is additive light.
		return begin(texture, WarpRenderTypes.BURNS_SKY_LIGHT);
	}

	private VertexConsumer begin(ResourceLocation texture, WarpRenderTypes.BurnsSky blend) {
		// Matches by identity against the shared constants; only these textures tile across u
		// beyond 1.
		boolean repeat = texture == STRIP || texture == STRIP_DASHED
				                 || texture == WAVE_CLOUD.texture() || texture == WAVE_EDGE
				                 || texture == FLAME_WALL.texture() || texture == DOME_LIGHT.texture()
				                 || texture == RING_BAND;
		return pass.begin(blend.of(texture, repeat), view);
	}

	/** Draws sprites grouped by frame, one pass per frame texture in use. */
	private void sprites(ResourceLocation[] frames, List<Sprite> sprites) {
		// Goes through the sprite list once per frame index, starting a pass only for frames that
		// some sprite uses.
		for (int f = 0; f < frames.length; f++) {
			VertexConsumer out = null;
			for (Sprite s : sprites) {
				// Frames past either end fall back to the first or last texture.
				if (Mth.clamp(s.frame(), 0, frames.length - 1) != f) continue;
				if (out == null) out = begin(frames[f]);
				glow(out, s.at(), s.half(), s.colour());
			}
		}
	}

	/** Position relative to the camera. */
	private Vector3f rel(Vec3 at) {
		return rel(at.x, at.y, at.z);
	}

	private Vector3f rel(double x, double y, double z) {
		return new Vector3f((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z));
	}

	private static Vec3 along(Vec3 from, Vector3f dir, double distance) {
		return from.add(dir.x * distance, dir.y * distance, dir.z * distance);
	}

	/** What a colour becomes under a given additive strength: near black at 0. */
	private static float[] light(int[] c, float k) {
		// Alpha 0, so the colour only adds light.
		return new float[]{c[0] / 255f * k, c[1] / 255f * k, c[2] / 255f * k, 0};
	}

	/** Additive colour that keeps some alpha, for dust. */
	private static float[] haze(int[] c, float k) {
		// Keeps 0.45 of the strength as alpha so dust partly hides what lies behind.
		return new float[]{c[0] / 255f * k, c[1] / 255f * k, c[2] / 255f * k, k * 0.45f};
	}

	/** Premultiplied colour with alpha. */
	private static float[] paint(int[] c, float alpha) {
		// Colour multiplied by alpha, for the solid cube and the inside washes.
		return new float[]{c[0] / 255f * alpha, c[1] / 255f * alpha, c[2] / 255f * alpha, alpha};
	}

	/** The key colour at a life fraction. */
	private static int[] step(int[][] keys, double t) {
		// Example: four keys at t = 0.5 gives index 2; t = 1 clamps to index 3.
		return keys[Mth.clamp((int) (t * keys.length), 0, keys.length - 1)];
	}

	/** A horizontal quad lying flat on the ground. */
	private void flat(VertexConsumer out, Atlas atlas, int frame, Vec3 centre, float half, float[] tint) {
		float[] uv = atlas.uv(frame);
		// Spans ±half along x and z, in the ground plane.
		quad(out, rel(centre), new Vector3f(half, 0, 0), new Vector3f(0, 0, -half),
				uv[0], uv[1], uv[2], uv[3], tint);
	}

	/**
	 * A camera-facing square over the whole texture.
	 */
	private void glow(VertexConsumer out, Vec3 centre, float half, float[] tint) {
		billboard(out, centre, half, half, 0, 0, 0, 1, 1, tint);
	}

	/** A camera-facing rectangle turned about the view axis by {@code angle}. */
	private void billboard(VertexConsumer out, Vec3 centre, float halfW, float halfH, float angle,
	                       float u0, float v0, float u1, float v1, float[] tint) {
		// At angle 0 the axes are the camera's right and up.
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		Vector3f x = new Vector3f(right).mul(cos * halfW).add(new Vector3f(up).mul(sin * halfW));
		Vector3f y = new Vector3f(up).mul(cos * halfH).sub(new Vector3f(right).mul(sin * halfH));
		quad(out, rel(centre), x, y, u0, v0, u1, v1, tint);
	}

	private static void quad(VertexConsumer out, Vector3f centre, Vector3f x, Vector3f y,
	                         float u0, float v0, float u1, float v1, float[] tint) {
		// Corners go counter-clockwise from (−1, −1); the bottom takes v1, so the texture stands
		// upright.
		corner(out, centre, x, y, -1, -1, u0, v1, tint);
		corner(out, centre, x, y, 1, -1, u1, v1, tint);
		corner(out, centre, x, y, 1, 1, u1, v0, tint);
		corner(out, centre, x, y, -1, 1, u0, v0, tint);
	}

	private static void corner(VertexConsumer out, Vector3f centre, Vector3f x, Vector3f y,
	                           int sx, int sy, float u, float v, float[] tint) {
		out.addVertex(centre.x + x.x * sx + y.x * sy, centre.y + x.y * sx + y.y * sy,
						            centre.z + x.z * sx + y.z * sy)
				.setUv(u, v).setColor(tint[0], tint[1], tint[2], tint[3]);
	}

	/** A strip from one point to another, turned to face the eye. */
	private void ribbon(VertexConsumer out, Vec3 from, Vec3 to, float width, float v0, float v1, float[] tint) {
		Vector3f a = rel(from), b = rel(to);
		Vector3f along = new Vector3f(b).sub(a);
		// Crossing the segment with the midpoint's direction from the eye gives a side vector at
		// right angles to both, so the strip faces the viewer.
		Vector3f side = new Vector3f(along).cross(new Vector3f(a).add(b).mul(0.5f));
		// Skipped when the segment has no length or points straight at the eye.
		if (side.lengthSquared() < 1e-10f) return;
		side.normalize().mul(width);
		out.addVertex(a.x - side.x, a.y - side.y, a.z - side.z).setUv(0, v0).setColor(tint[0], tint[1], tint[2], tint[3]);
		out.addVertex(a.x + side.x, a.y + side.y, a.z + side.z).setUv(1, v0).setColor(tint[0], tint[1], tint[2], tint[3]);
		out.addVertex(b.x + side.x, b.y + side.y, b.z + side.z).setUv(1, v1).setColor(tint[0], tint[1], tint[2], tint[3]);
		out.addVertex(b.x - side.x, b.y - side.y, b.z - side.z).setUv(0, v1).setColor(tint[0], tint[1], tint[2], tint[3]);
	}

	private static Vector3f randomDirection(long h) {
		// A uniform z in [−1, 1] and a uniform angle give directions spread evenly over the
		// sphere.
		double z = unit(h) * 2 - 1;
		double ang = unit(mix(h)) * Math.PI * 2;
		double ring = Math.sqrt(1 - z * z);
		return new Vector3f((float) (ring * Math.cos(ang)), (float) z, (float) (ring * Math.sin(ang)));
	}

	/** splitmix64 finaliser: every piece of scatter here is a pure function of its seed. */
	static long mix(long h) {
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return h ^ (h >>> 31);
	}

	static double unit(long h) {
		// Takes the top 53 bits as a fraction in [0, 1).
		return (h >>> 11) * 0x1.0p-53;
	}
}
