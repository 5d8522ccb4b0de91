package dev.alrarex.usum.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.alrarex.usum.ModelMotionPayload;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/*
 * Moves a model the way the server moved it. A gait is a keyframed curve for
 * the entity mesh -- offsets, rotations and scale -- sent ahead of time (see
 * {@link ModelMotionPayload}) and played back here by transforming the
 * entity's PoseStack while it is drawn.
 */
public final class ModelMotion {

	/**
	 * One entity's gait: the start time in game ticks and the flat keyframe
	 * table, ten columns per keyframe (time in seconds since {@code start},
	 * then the z, y and negated x offsets, pitch, yaw, roll, and the x, y and z
	 * scale). Kept primitive so the per-frame lookup does not unbox.
	 */
	private record Motion(double start, float[] keys) {
		/** The game time, in ticks, of the last keyframe. */
		double end() {
			// A last keyframe at 1.5 s with start 1000 ends at tick 1030.
			return start + keys[keys.length - ModelMotionPayload.STRIDE] * 20D;
		}
	}

	// keyed by entity id. Dropped when the gait ends.
	private static final Map<Integer, Motion> MOTIONS = new HashMap<>();

	/**
	 * Whether the matching {@link #begin} moved its pose, LIFO with the nesting
	 * renders make, so {@link #end} pops only what was pushed.
	 */
	private static final Deque<Boolean> PUSHED = new ArrayDeque<>();

	/** Floor for a scale factor, so a zero one cannot collapse the pose. */
	private static final float MIN_SCALE = 1.0E-4F;

	private ModelMotion() {
	}

	public static void add(ModelMotionPayload payload) {
		double now = now(0F);
		List<Float> keys = payload.keys();
		if (now < 0 || keys.size() < ModelMotionPayload.STRIDE) {
			return; // no level to time against yet, or not one whole keyframe.
		}
		// keep only whole keyframes, so a truncated last one cannot be read across.
		float[] flat = new float[keys.size() - keys.size() % ModelMotionPayload.STRIDE];
		for (int i = 0; i < flat.length; i++) {
			flat[i] = keys.get(i);
		}
		// The delay is in seconds, turned into ticks. A new payload for the same entity replaces
		// its running gait.
		MOTIONS.put(payload.entity(), new Motion(
				now + payload.delay() * 20D, flat));
	}

	/**
	 * Drops every gait that has finished, so the map does not grow across a
	 * long session -- called once a tick.
	 */
	public static void tick() {
		double now = now(0F);
		// A gait is kept one tick past its last keyframe before it is dropped. Losing the level
		// drops them all.
		MOTIONS.values().removeIf(motion -> now < 0 || now > motion.end() + 1D);
	}

	/** Clears every gait, on logging out, so they do not leak across worlds. */
	public static void clear() {
		MOTIONS.clear();
		PUSHED.clear();
	}

	/**
	 * Applies the entity's gait to the pose about to be drawn into, if it has
	 * one and is in range of it, recording whether anything was pushed for the
	 * matching {@link #end} to pop.
	 */
	public static void begin(LivingEntity entity, float partialTicks, PoseStack pose) {
		// A false is pushed when nothing was applied, so every begin has an entry for its end.
		PUSHED.push(push(entity, partialTicks, pose));
	}

	/** Pops what the matching {@link #begin} pushed, if anything. */
	public static void end(PoseStack pose) {
		// The empty check keeps an end that comes after clear() from throwing.
		if (!PUSHED.isEmpty() && PUSHED.pop()) {
			pose.popPose();
		}
	}

	/**
	 * Applies the entity's gait to the pose about to be drawn into, if it has
	 * one and is in range of it. Returns whether anything was pushed.
	 */
	private static boolean push(LivingEntity entity, float partialTicks, PoseStack pose) {
		// the lookup returns at once while nothing is animating -- this runs for every pokemon, every frame.
		float[] v = values(entity, partialTicks);
		if (v == null) {
			return false;
		}
		pose.pushPose();
		// the pose is centred about the mesh's middle, not its root.
		apply(pose, v, Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot),
				entity.getBbHeight() / 2F);
		return true;
	}

	/**
	 * The gait's current pose as a matrix. It builds the same transform
	 * {@link #push} applies, handing back the product instead of pushing it.
	 * Tells the caller whether the gait is live, so it can leave the pose alone
	 * when it is not.
	 */
	public static boolean matrix(LivingEntity entity, float partialTicks, Matrix4f out) {
		float[] v = values(entity, partialTicks);
		if (v == null) {
			return false;
		}
		PoseStack pose = new PoseStack();
		apply(pose, v, Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot),
				entity.getBbHeight() / 2F);
		// A fresh stack is used, so out holds the gait transform alone, not the caller's pose.
		out.set(pose.last().pose());
		return true;
	}

	/**
	 * The gait's flat value array for this entity at this moment, or {@code null}
	 * when it has none, has not started, or has finished. The lookup the two
	 * applies above share.
	 */
	private static float @Nullable [] values(LivingEntity entity, float partialTicks) {
		if (MOTIONS.isEmpty()) {
			return null;
		}
		Motion motion = MOTIONS.get(entity.getId());
		if (motion == null) {
			return null;
		}
		double now = now(partialTicks);
		double t = (now - motion.start()) / 20D; // seconds into the gait.
		float[] k = motion.keys();
		int n = k.length / ModelMotionPayload.STRIDE;
		// Times before the first keyframe or after the last give no pose. The first keyframe need
		// not sit at 0.
		if (now < 0 || t < k[0] || t > k[(n - 1) * ModelMotionPayload.STRIDE]) {
			return null;
		}
		// interpolate between the two keyframes spanning now.
		float[] v = new float[ModelMotionPayload.STRIDE];
		for (int i = 0; i < n; i++) {
			int lo = i * ModelMotionPayload.STRIDE;
			// Keyframe times are read as ascending. On the last keyframe hi equals lo, so its
			// values are held.
			if (i == n - 1 || t <= k[lo + ModelMotionPayload.STRIDE]) {
				int hi = i == n - 1 ? lo : lo + ModelMotionPayload.STRIDE;
				float span = k[hi] - k[lo];
				// A zero span, from the last keyframe or two keyframes at the same time, gives f 0
				// rather than a division by zero. Keys at 0 s and 1 s with t 0.25 give f 0.25.
				float f = span > 0 ? (float) Mth.clamp((t - k[lo]) / span, 0D, 1D) : 0F;
				// Column 0, the time, stays 0, and apply never reads it.
				for (int j = 1; j < ModelMotionPayload.STRIDE; j++) {
					v[j] = Mth.lerp(f, k[lo + j], k[hi + j]);
				}
				break;
			}
		}
		return v;
	}

	/**
	 * Writes one gait frame into the pose: the motion about the mesh's centre,
	 * in the body's own frame, then the facing put back.
	 */
	public static void apply(final PoseStack pose, final float[] v, final float bodyYaw, final float middle) {
		pose.translate(0F, middle, 0F);
		// undo the facing so the motion is applied in the body's own frame; it is
		// put back below.
		pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
		// the motion: the body's slide, then its yaw, pitch and roll.
		pose.translate(-v[3], v[2], v[1]);
		pose.mulPose(Axis.YP.rotationDegrees(v[5]));
		pose.mulPose(Axis.XP.rotationDegrees(-v[4]));
		pose.mulPose(Axis.ZP.rotationDegrees(v[6]));
		// then the body's own squash and stretch, about its base.
		if (v[7] != 1F || v[8] != 1F || v[9] != 1F) {
			pose.translate(0F, -middle, 0F);
			// A negative scale is also raised to the floor, so a gait cannot mirror the mesh.
			pose.scale(Math.max(v[7], MIN_SCALE), Math.max(v[8], MIN_SCALE), Math.max(v[9], MIN_SCALE));
			pose.translate(0F, middle, 0F);
		}
		pose.mulPose(Axis.YP.rotationDegrees(bodyYaw));
		pose.translate(0F, -middle, 0F);
	}

	/**
	 * The moment being played, in game ticks, with partial ticks so the motion
	 * does not step between ticks. Negative with no level to time against.
	 */
	private static double now(float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? -1D : mc.level.getGameTime() + partialTick;
	}
}
