/*
 * Scatters a zone's trees, at most one per 256-block cell, each cell's spot drawn from a hash of
 * the world seed and the cell coordinates. Every spot depends only on the seed, so each chunk
 * recomputes the same spots for the cells around it and places what reaches it, with no state
 * shared between chunks. A spot is dropped when it lies within CLEAR blocks of the nearest zone
 * centre. It is also dropped when a spot of the same tree with a lower rank stands less than a
 * cell away.
 */
package dev.alrarex.wormholes.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/** Plants a zone's trees over a grid of cells, keeping them clear of the nearest zone centre. */
public class ZoneTreesFeature extends CellFeature {
	private static final int CELL = 256;
	private static final int EDGE = 32;
	private static final int CLEAR = 400;
	private static final int CANOPY = 30;
	// Cells within this distance of the chunk are visited, so trees from nearby cells reaching into it are placed too.
	private static final int REACH = 110;
	private static final double CHANCE = 0.5;
	private final String zone;
	private final List<String> trees;

	public ZoneTreesFeature(String zone, List<String> trees) {
		this.zone = zone;
		this.trees = trees;
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		ChunkPos chunk = new ChunkPos(origin);
		RandomState state = level.getLevel().getChunkSource().randomState();
		Zone home = Zone.get(this.zone);
		// Chunk 0 spans blocks 0 to 15, so with REACH 110 the x cells run from floorDiv(-110, 256)
		// = -1 to floorDiv(125, 256) = 0.
		int minX = Math.floorDiv(chunk.getMinBlockX() - REACH, CELL);
		int maxX = Math.floorDiv(chunk.getMaxBlockX() + REACH, CELL);
		int minZ = Math.floorDiv(chunk.getMinBlockZ() - REACH, CELL);
		int maxZ = Math.floorDiv(chunk.getMaxBlockZ() + REACH, CELL);

		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
				Spot spot = spot(level.getSeed(), home, cellX, cellZ);

				if (spot == null || crowded(level.getSeed(), home, cellX, cellZ, spot)) {
					continue;
				} else {
					Zone tree = Zone.get(this.trees.get(spot.tree()));
					// Trees never root below sea level. The height is the generator's worldgen
					// surface estimate, not blocks already placed, so every chunk gets the same
					// value for a spot.
					int ground = Math.max(generator.getSeaLevel(), generator.getBaseHeight(spot.x(), spot.z(),
							Heightmap.Types.WORLD_SURFACE_WG, level, state));

					// The tree is raised by CANOPY above the ground height.
					tree.placeTurned(level, chunk, spot.x(), ground + CANOPY, spot.z(), spot.turn());
				}
			}
		}

		return true;
	}

	/**
	 * rank breaks ties between nearby spots of the same tree in crowded; the lower rank is kept.
	 */
	private record Spot(int x, int z, int tree, Rotation turn, long rank) {
	}

	@Nullable
	private Spot spot(long seed, Zone home, int cellX, int cellZ) {
		long h = cellHash(seed, cellX, cellZ, 0x5A1E);

		// Cells whose first hash value reaches CHANCE get no tree.
		if (unit(h) >= CHANCE) {
			return null;
		} else {
			// EDGE keeps the spot off the cell border: for cellX 1 and a unit value of 0.5, x =
			// 256 + 32 + 0.5 × 192 = 384.
			int x = cellX * CELL + EDGE + (int) (unit(mix(h + 1)) * (CELL - 2 * EDGE));
			int z = cellZ * CELL + EDGE + (int) (unit(mix(h + 2)) * (CELL - 2 * EDGE));
			// No tree within CLEAR blocks of the nearest zone centre.
			BlockPos gate = home.near(x, z).centre();

			if (Math.hypot(x - gate.getX(), z - gate.getZ()) < CLEAR) {
				return null;
			} else {
				return new Spot(x, z, (int) (unit(mix(h + 3)) * this.trees.size()),
						Rotation.values()[(int) (unit(mix(h + 4)) * Rotation.values().length)], mix(h + 5));
			}
		}
	}

	// A spot is skipped when a lower-ranked spot of the same tree stands less than one cell away.
	private boolean crowded(long seed, Zone home, int cellX, int cellZ, Spot spot) {
		// Neighbours up to two cells away in each direction are checked. The neighbour itself is
		// not tested for crowding, so it suppresses this spot even if it is dropped in turn. Spots
		// with equal ranks suppress neither.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				if (dx == 0 && dz == 0) {
					continue;
				} else {
					Spot other = spot(seed, home, cellX + dx, cellZ + dz);

					if (other == null || other.tree() != spot.tree()) {
						continue;
					} else if (other.rank() < spot.rank() && Math.hypot(other.x() - spot.x(), other.z() - spot.z()) < CELL) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
