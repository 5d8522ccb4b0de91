package dev.alrarex.wormholes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Decides when the view after an arrival is ready: the chunks near the player
 * have come in and most of the sections in front of the player have been
 * built, or enough ticks have passed.
 */
final class ArrivalView {
	/** Radius, in chunks, that must have arrived around the player, capped by the render distance. */
	private static final int CHUNKS = 4;
	/** Radius of the half around the look direction that must already be drawn. */
	private static final int DRAWN_CHUNKS = 3;
	/** Ticks with the chunks loaded before the render checks may end the wait. */
	private static final int LEAST_TICKS = 2;
	/** Ticks with the chunks loaded after which the wait ends regardless of building. */
	private static final int BUILD_TICKS = 12;
	/** Ticks after which we start regardless. */
	private static final int MOST_TICKS = 100;
	/** Share of the sampled sections that must be compiled. */
	private static final float DRAWN = 0.75F;
	/** How far the sampled height may lie above or below the player. */
	private static final int LEVEL = 24;

	private static int waited, loaded;

	private ArrivalView() {}

	static void reset()
	{
		loaded = waited = 0;
	}

	/** Whether the view is ready; called once per tick. */
	static boolean ready(Minecraft mc)
	{
		// This counts every call, even while the level or player is missing, so after MOST_TICKS
		// the wait ends whatever state the world is in.
		waited++;
		if (waited >= MOST_TICKS) return true;
		if (mc.level == null || mc.player == null || !chunksCame(mc))
		{
			// A missing chunk resets this, so LEAST_TICKS and BUILD_TICKS count consecutive ticks
			// with all chunks present.
			loaded = 0;
			return false;
		}
		loaded++;
		// && binds tighter than ||, so the render checks only count once LEAST_TICKS is reached.
		return loaded >= BUILD_TICKS ||
				loaded >= LEAST_TICKS && (mc.levelRenderer.hasRenderedAllSections() || drawn(mc));
	}

	/** Whether every chunk within {@link ArrivalView#CHUNKS} of the player, capped by the render distance, is loaded. */
	private static boolean chunksCame(Minecraft mc)
	{
		ChunkPos at = mc.player.chunkPosition();
		// With a render distance of 2, only radius 2 is checked rather than 4.
		int reach = Math.min(CHUNKS, mc.options.getEffectiveRenderDistance());
		for (int dx = -reach; dx <= reach; dx++)
			for (int dz = -reach; dz <= reach; dz++)
				if (dx * dx + dz * dz <= reach * reach &&
						!mc.level.hasChunk(at.x + dx, at.z + dz))
					return false;
		return true;
	}

	/** Whether most of the sampled sections in the half ahead of the player have been compiled. One surface sample per chunk. */
	private static boolean drawn(Minecraft mc)
	{
		BlockPos at = mc.player.blockPosition();
		float yaw = mc.player.getYRot() * Mth.DEG_TO_RAD;
		// (across, ahead) is the look direction's x and z for Minecraft yaw. Yaw 0 faces +z and
		// gives across 0 and ahead 1.
		float ahead = Mth.cos(yaw), across = -Mth.sin(yaw);
		int seen = 0, built = 0;
		for (int dx = -DRAWN_CHUNKS; dx <= DRAWN_CHUNKS; dx++)
			for (int dz = -DRAWN_CHUNKS; dz <= DRAWN_CHUNKS; dz++)
			{
				if (dx * dx + dz * dz > DRAWN_CHUNKS * DRAWN_CHUNKS) continue;
				// A negative dot product with the look direction means the sample lies behind the
				// player. Samples exactly sideways are kept.
				if (dx * across + dz * ahead < 0F) continue;
				int x = at.getX() + dx * 16, z = at.getZ() + dz * 16;
				// The height minus 1 is the top block. The clamp keeps the sample near the player:
				// at y 64 with the surface at 200, the sample is at 88.
				int y = Mth.clamp(mc.level.getHeight(
								Heightmap.Types.WORLD_SURFACE, x, z) - 1,
						at.getY() - LEVEL, at.getY() + LEVEL);
				BlockPos pos = new BlockPos(x, y, z);
				// Skipped samples add to neither count.
				if (mc.level.isOutsideBuildHeight(pos)) continue;
				seen++;
				if (mc.levelRenderer.isSectionCompiled(pos)) built++;
			}
		// With no samples this is 0 >= 0 and so true. With 10 samples, 7.5 rounds up in effect to
		// 8 built.
		return built >= seen * DRAWN;
	}
}
