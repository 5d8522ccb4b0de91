package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Finds where a model part sits in the world by walking from the model's root
 * to the part and applying each bone's transform on the way.
 */
public final class Bones {
	private Bones() {}

	/** Where the named part sits in world space right now, or null if the part or the root locator is missing. */
	@Nullable
	public static Vec3 world(Entity entity, PosableModel model,
							 PosableState state, String name)
	{
		ModelPart part = model.getRelevantPartsByName().get(name);
		MatrixWrapper root = state.getLocatorStates().get("root");
		if (part == null || root == null) return null;
		Vector3f at = origin(model.getRootPart(), part, root.getMatrix());
		if (at == null) return null;
		// The offset is added to the entity position interpolated at the same partial tick the
		// pose was built for.
		return entity.getPosition(state.getPartialTicks()).add(at.x, at.y, at.z);
	}

	/** The offset from the root locator to the target part, through every bone on the way, or null when the part is not in the tree. */
	@Nullable
	private static Vector3f origin(Bone root,
								   ModelPart target, Matrix4f rootLocator)
	{
		Deque<Bone> path = new ArrayDeque<>();
		if (!pathTo(root, target, path)) return null;
		PoseStack pose = new PoseStack();
		// The locator matrix is copied into the pose. The half turn about Z negates x and y before
		// any bone is applied.
		pose.last().pose().set(rootLocator).rotateZ(-(float) Math.PI);
		// The path runs parent before child. The root bone itself is not in it, because pathTo
		// adds only children.
		for (var bone : path) bone.transform(pose);
		// Only the translation is read, so the part's own rotation and scale do not affect the
		// result.
		return pose.last().pose().getTranslation(new Vector3f());
	}

	/** Depth-first path from the tree root down to the target, inclusive. */
	private static boolean pathTo(Bone at,
								  Object target,
								  Deque<Bone> path)
	{
		for (var child : at.getChildren().values())
		{
			path.addLast(child);
			// Matching is by reference between the model part and a bone.
			if (child == target || pathTo(child, target, path)) return true;
			// This backtracks, so on success the path holds exactly the chain down to the target.
			path.removeLast();
		}
		return false;
	}
}
