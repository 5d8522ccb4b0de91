/*
 * Builds world-space matrices for two named locators by posing the model's visible cubes under the
 * root matrix and taking the middle of their bounding box. compute sets up the starting pose, and
 * walk recurses depth-first through the part tree, pushing and popping one PoseStack entry per
 * part. Both share a six-float box and one scratch vector. The result holds two equal matrices,
 * each a separate object.
 */
package dev.alrarex.usum.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/*
 * Body locators for a battling Pokémon: the conventional {@code middle} and
 * {@code target}, placed at the middle of the body as it is drawn this frame.
 * The body is measured from the model's own cubes, posed under the root
 * locator with the entity's gait (see {@link ModelMotion}) applied, so effects
 * aimed at them follow a lunge or a hop instead of staying at the hitbox.
 */
public final class BodyLocators {

	private BodyLocators() {
	}

	/**
	 * The body locators, by name, for a model whose root part is {@code joint}.
	 * Each is a fresh copy of the root matrix, moved by the gait when there is
	 * one, with its translation set to the body's middle. A model with no
	 * visible cubes is taken to be its hitbox: the middle is half of
	 * {@code bbHeight} up from the root. {@code root} is left untouched.
	 */
	public static Map<String, Matrix4f> compute(final ModelPart joint, final Matrix4f root,
			@Nullable final Matrix4f motion, final float bbHeight) {
		// The gait is applied outside the model, in the entity's own space, so it goes first.
		final Matrix4f base = motion != null ? new Matrix4f(motion).mul(root) : new Matrix4f(root);
		// A fresh stack, so the pushes and pops in walk never touch any pose the caller holds.
		final PoseStack pose = new PoseStack();
		// The half turn about Z negates x and y, as everywhere the posed model is read, so the
		// cubes come out the right way up relative to the entity.
		pose.last().pose().set(base).rotateZ(-(float) Math.PI);
		// min x y z, then max x y z; inverted so the first corner sets them.
		final float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		// One scratch vector serves every corner, so the walk allocates no vector per corner.
		final Vector3f corner = new Vector3f();
		// The root part itself is the root locator, so only its children are posed.
		for (final ModelPart part : joint.children.values()) {
			walk(part, pose, box, corner);
		}
		final Vector3f middle;
		// The box is still inverted (min above max) only when no corner was seen, for example when
		// every child is hidden or has no cubes. A single corner already makes min equal max on
		// each axis.
		if (box[0] <= box[3]) {
			// Example: corners spanning x from -0.25 to 0.75 give a middle x of 0.25. The middle
			// lies in the same rotated space the corners were transformed into.
			middle = new Vector3f((box[0] + box[3]) / 2F, (box[1] + box[4]) / 2F, (box[2] + box[5]) / 2F);
		} else {
			// Half the hitbox up in the entity's space, then moved with the body like the rest.
			final Vector3f at = root.getTranslation(new Vector3f());
			middle = motion != null
					? motion.transformPosition(at.x, at.y + bbHeight / 2F, at.z, new Vector3f())
					: at.add(0F, bbHeight / 2F, 0F);
		}
		// Map.of gives an unmodifiable map. Each entry gets its own matrix, so a caller changing
		// one locator does not move the other.
		return Map.of(
				"middle", new Matrix4f(base).setTranslation(middle),
				"target", new Matrix4f(base).setTranslation(middle));
	}

	/** Widens the box by the eight corners of every visible cube under a part. */
	private static void walk(final ModelPart part, final PoseStack pose, final float[] box, final Vector3f corner) {
		// A hidden part and everything under it is not drawn, so it is not body.
		if (!part.visible) {
			return;
		}
		// Pushed before the part's own transform and popped after its children, so every sibling
		// starts from the parent's pose.
		pose.pushPose();
		part.translateAndRotate(pose);
		final Matrix4f matrix = pose.last().pose();
		for (final ModelPart.Cube cube : part.cubes) {
			// Bits 0, 1 and 2 of i pick min or max on x, y and z. Cube coordinates are in
			// sixteenths of a block.
			for (int i = 0; i < 8; i++) {
				// transformPosition writes into corner, and the six updates below read it before
				// the next corner overwrites it.
				matrix.transformPosition(
						(i & 1) == 0 ? cube.minX / 16F : cube.maxX / 16F,
						(i & 2) == 0 ? cube.minY / 16F : cube.maxY / 16F,
						(i & 4) == 0 ? cube.minZ / 16F : cube.maxZ / 16F,
						corner);
				box[0] = Math.min(box[0], corner.x);
				box[1] = Math.min(box[1], corner.y);
				box[2] = Math.min(box[2], corner.z);
				box[3] = Math.max(box[3], corner.x);
				box[4] = Math.max(box[4], corner.y);
				box[5] = Math.max(box[5], corner.z);
			}
		}
		for (final ModelPart child : part.children.values()) {
			walk(child, pose, box, corner);
		}
		pose.popPose();
	}
}
