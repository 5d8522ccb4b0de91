/*
 * Builds and tracks floating islands in the Hyperspace dimension, one per slot in a row of 64
 * slots spaced 300 blocks apart along x at z 20000, each identified by BASE plus its slot. build
 * picks a free slot round-robin and clears it. It then either hands the slot to HoopaArena or
 * copies a rounded cut of source terrain around the portal, tidies it, chooses a rim portal and
 * arrival spot, and records a Zone. Once the server has started, the static zone map is the
 * WorldData map itself, so every change is followed by setDirty to persist it. On each start the
 * row's region, entity and poi files are deleted and the saved zones and their tasks are
 * discarded.
 */
package dev.alrarex.hyperspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public class Zones {

	/**
	 * Island ids at or above this value are zones, and the slot is the id minus BASE, so slot 3 is
	 * island 1003.
	 */
	public static final int BASE = 1000;

	/**
	 * Slot centres sit at x = slot * SPACING along z = ROW_Z, and each slot owns the 300-block
	 * square around its centre, so slots 0 to 63 cover x from -150 to 19049.
	 */
	public static final int SLOTS = 64;
	public static final int SPACING = 300;
	public static final int ROW_Z = 20000;

	private static final int QUIET = 50;
	/**
	 * The edge radius never exceeds 34 + 4.4 + 3.1 + 1.9 = 43.4, so 48 covers the widest radius
	 * plus OVERHANG, which is 46.4.
	 */
	private static final int REACH = 48;
	/**
	 * Half-width of the square emptied around a slot centre. It is wider than REACH, so a previous
	 * island in the slot is fully removed.
	 */
	private static final int CLEAR = 55;
	/**
	 * Extra depth of the underside at the island centre, tapering to nothing at the rim.
	 */
	private static final int DEEP = 20;
	/**
	 * Width of the ring past the rim where leaves are still copied, and also the height above the
	 * portal where the roof test starts.
	 */
	private static final int OVERHANG = 3;
	private static final int PIT = 2;
	/**
	 * A candidate ground block needs at least DENSE_SHARE of the 5 by 5 by 4 cells beneath it to
	 * be solid, which is 75 of 100.
	 */
	private static final int DENSE_REACH = 2;
	private static final int DENSE_DEPTH = 4;
	private static final double DENSE_SHARE = 0.75;
	/**
	 * The roof test samples a 5 by 5 grid at 2-block spacing, 25 points, and COVER_NEEDED of them
	 * must have rock overhead.
	 */
	private static final int COVER_REACH = 4;
	private static final int COVER_NEEDED = 20;
	/**
	 * Consecutive natural blocks needed above a sample point for it to count as roofed.
	 */
	private static final int CEILING = 3;

	/**
	 * edgePortal tries PORTAL_TRIES evenly spaced angles, each PORTAL_INSET blocks inside the
	 * edge. Arrival lies ARRIVAL_GAP blocks further in, and UNEVEN_ARRIVAL penalises spots whose
	 * arrival ground sits at a different height.
	 */
	private static final int PORTAL_TRIES = 16;
	private static final double PORTAL_INSET = 5;
	private static final double ARRIVAL_GAP = 3;
	private static final double UNEVEN_ARRIVAL = 50;

	private static final BlockState AIR = Blocks.AIR.defaultBlockState();

	/**
	 * Namespaces whose blocks are never copied, compared against the part of the registry id
	 * before the colon.
	 */
	private static final Set<String> SKIPPED_MODS = Set.of("chunkloaders", "rctmod", "waystones",
			"toms_storage", "storagedrawers", "travelersbackpack", "lootr");

	/**
	 * Full registry ids that are never copied, in addition to any block that has a block entity or
	 * a menu.
	 */
	private static final Set<String> SKIPPED_BLOCKS = Set.of(
			"minecraft:nether_portal", "minecraft:end_portal", "minecraft:end_gateway",
			"minecraft:fire", "minecraft:soul_fire", "minecraft:respawn_anchor",
			"cobblemon:healing_machine", "cobblemon:pc", "cobblemon:pc_top");

	/**
	 * Keyed by slot, not by island id. On server start it is replaced by the WorldData map, so
	 * edits here are saved once setDirty is called.
	 */
	private static Map<Integer, Zone> zones = new HashMap<>();

	/**
	 * Slot handed out most recently; build starts its search just after it. It is not saved with
	 * the world, and from -1 the first search tries slot 0.
	 */
	private static int last = -1;

	/**
	 * Per-island record: the arrival point and facing (ax, ay, az, yaw), the portal spot (rx, ry,
	 * rz), the horizontal direction nx, nz along which edgePortal offsets arrival from the portal,
	 * the standing height cy at the centre, the game time the island was made, and type names
	 * taken from the source biome.
	 */
	public static class Zone {
		double ax;
		double ay;
		double az;
		float yaw;
		double rx;
		double ry;
		double rz;
		double nx;
		double nz;
		double cy;
		long made;
		List<String> types = new ArrayList<>();

		/**
		 * Writes each field under its own name, with types stored as a list of string tags; load
		 * reads back the same keys.
		 */
		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putDouble("ax", this.ax);
			t.putDouble("ay", this.ay);
			t.putDouble("az", this.az);
			t.putFloat("yaw", this.yaw);
			t.putDouble("rx", this.rx);
			t.putDouble("ry", this.ry);
			t.putDouble("rz", this.rz);
			t.putDouble("nx", this.nx);
			t.putDouble("nz", this.nz);
			t.putDouble("cy", this.cy);
			t.putLong("made", this.made);
			ListTag list = new ListTag();
			for (String type : this.types) {
				list.add(StringTag.valueOf(type));
			}
			t.put("types", list);
			return t;
		}

		/**
		 * Missing keys read back as zero, and a tag without cy falls back to the arrival height.
		 * The 8 passed to getList is the NBT string tag id, so a list of any other kind reads back
		 * empty.
		 */
		static Zone load(CompoundTag t) {
			Zone zone = new Zone();
			zone.ax = t.getDouble("ax");
			zone.ay = t.getDouble("ay");
			zone.az = t.getDouble("az");
			zone.yaw = t.getFloat("yaw");
			zone.rx = t.getDouble("rx");
			zone.ry = t.getDouble("ry");
			zone.rz = t.getDouble("rz");
			zone.nx = t.getDouble("nx");
			zone.nz = t.getDouble("nz");
			zone.cy = t.contains("cy") ? t.getDouble("cy") : zone.ay;
			zone.made = t.getLong("made");
			ListTag list = t.getList("types", 8);
			for (int i = 0; i < list.size(); i++) {
				zone.types.add(list.getString(i));
			}
			return zone;
		}
	}

	/**
	 * Both listeners run on every server start. The about-to-start one deletes the zone row's
	 * files first. The started one then empties the saved zone map, drops tasks for island ids at
	 * or above BASE, and points the static map at the saved one.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> wipe(event.getServer()));
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
			WorldData data = WorldData.get(event.getServer());
			data.zones.clear();
			data.tasks.keySet().removeIf(island -> island >= Zones.BASE);
			data.setDirty();
			Zones.zones = data.zones;
		});
	}

	// Deletes the region files covering the zone row so every start begins with empty zones.
	private static void wipe(MinecraftServer server) {
		ResourceLocation id = Hyperspace.HYPERSPACE.location();
		Path dimension = server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
				.resolve(id.getNamespace()).resolve(id.getPath());
		// Region files cover 512 blocks per axis. The row spans z 19850 to 20150, so from is 38
		// and to is 39, and any file with a z index in that range is deleted whatever its x index.
		int from = Math.floorDiv(Zones.ROW_Z - Zones.SPACING / 2, 512);
		int to = Math.floorDiv(Zones.ROW_Z + Zones.SPACING / 2, 512);
		for (String folder : List.of("region", "entities", "poi")) {
			try (Stream<Path> files = Files.list(dimension.resolve(folder))) {
				for (Path file : files.toList()) {
					// Only names of the form r.X.Z.mca are considered; everything else is left
					// alone.
					String[] parts = file.getFileName().toString().split("\\.");
					if (parts.length == 4 && parts[0].equals("r") && parts[3].equals("mca")) {
						int z = Integer.parseInt(parts[2]);
						if (z >= from && z <= to)
							Files.delete(file);
					}
				}
			} catch (NoSuchFileException ignored) {
			} catch (IOException | NumberFormatException e) {
				// The try is per folder, so a parse failure or IO error stops only this folder and
				// the other two are still tried.
				Hyperspace.LOGGER.error("Couldn't wipe the Hyperspace zones in {}", folder, e);
			}
		}
	}

	/**
	 * True only for ids at or above BASE whose slot holds a Zone, so a released slot stops
	 * counting.
	 */
	public static boolean isZone(int island) {
		return island >= Zones.BASE && zones.containsKey(island - Zones.BASE);
	}

	/**
	 * No range check: returns null for an unused slot, and ids below BASE give negative keys that
	 * are never present.
	 */
	public static Zone get(int island) {
		return zones.get(island - Zones.BASE);
	}

	/**
	 * Rounds x to the nearest slot centre: x 450 gives floorDiv(600, 300) = 2, which is island
	 * 1002. Returns -1 beyond the 64 slots or more than 150 blocks from ROW_Z in z.
	 */
	public static int islandAt(BlockPos pos) {
		int slot = Math.floorDiv(pos.getX() + Zones.SPACING / 2, Zones.SPACING);
		if (slot < 0 || slot >= Zones.SLOTS || Math.abs(pos.getZ() - Zones.ROW_Z) > Zones.SPACING / 2)
			return -1;
		return Zones.BASE + slot;
	}

	/**
	 * True when a position in the zone row predates its island, meaning the slot has no Zone or
	 * born is earlier than the game time the Zone was made. Positions outside the row are never
	 * leftovers.
	 */
	public static boolean leftover(BlockPos pos, long born) {
		int island = islandAt(pos);
		if (island < 0)
			return false;
		Zone zone = get(island);
		return zone == null || born < zone.made;
	}

	/**
	 * The y is fixed at 64; the real standing height is recorded per zone as cy.
	 */
	public static BlockPos centre(int slot) {
		return new BlockPos(slot * Zones.SPACING, 64, Zones.ROW_Z);
	}

	/**
	 * The island must have a Zone, since get returns null otherwise.
	 */
	public static BlockPos middle(int island) {
		BlockPos centre = centre(island - Zones.BASE);
		return new BlockPos(centre.getX(), (int) Math.round(get(island).cy), centre.getZ());
	}

	/**
	 * Walks down from the WORLD_SURFACE heightmap past air, leaves, logs and collisionless blocks,
	 * and returns the y just above the first solid block, so a tree canopy is not chosen. Returns
	 * Integer.MIN_VALUE if it reaches the minimum build height first.
	 */
	private static int stand(ServerLevel level, int x, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x,
				level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
		// The first step down happens before the first read, so the heightmap value itself, which
		// is the empty block above the top, is never tested.
		while (pos.getY() > level.getMinBuildHeight()) {
			pos.move(0, -1, 0);
			BlockState state = level.getBlockState(pos);
			if (!state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)
					&& !state.getCollisionShape(level, pos).isEmpty())
				return pos.getY() + 1;
		}
		return Integer.MIN_VALUE;
	}

	// Picks the spot along the island rim whose height best matches the centre, with level ground for arrival.
	private static void edgePortal(ServerLevel level, BlockPos centre, int slot, Zone zone) {
		// Falls back to the arrival height when the centre column has no ground.
		int mid = stand(level, centre.getX(), centre.getZ());
		zone.cy = mid == Integer.MIN_VALUE ? zone.ay : mid;
		double best = Double.MAX_VALUE;
		double angle = 0;
		for (int k = 0; k < Zones.PORTAL_TRIES; k++) {
			// Every candidate is shifted by slot * 0.37 of a step. For slot 1 the first try is at
			// 0.37 * 22.5, about 8.3 degrees.
			double a = (k + slot * 0.37) * Math.PI * 2 / Zones.PORTAL_TRIES;
			double r = Zones.edge(slot, a) - Zones.PORTAL_INSET;
			// Adding 0.5 puts the spot at the centre of its block.
			double px = centre.getX() + Math.round(Math.cos(a) * r) + 0.5;
			double pz = centre.getZ() + Math.round(Math.sin(a) * r) + 0.5;
			int y = stand(level, (int) Math.floor(px), (int) Math.floor(pz));
			if (y == Integer.MIN_VALUE)
				continue;
			// Ground height ARRIVAL_GAP blocks further in, toward the centre, where the arrival
			// will land.
			int ay = stand(level, (int) Math.floor(px - Math.cos(a) * Zones.ARRIVAL_GAP),
					(int) Math.floor(pz - Math.sin(a) * Zones.ARRIVAL_GAP));
			// Example: a rim spot 2 blocks off the centre height scores 2 if its arrival ground is
			// level with it and 52 if not, so a level spot within 50 blocks of height beats every
			// uneven one. The strict comparison keeps the earliest candidate on ties.
			double score = Math.abs(y - zone.cy) + (ay == y ? 0 : Zones.UNEVEN_ARRIVAL);
			if (score >= best)
				continue;
			best = score;
			angle = a;
			zone.rx = px;
			zone.ry = y;
			zone.rz = pz;
		}
		// No rim column had ground, so the portal and arrival set by the caller are kept as they
		// are.
		if (best == Double.MAX_VALUE)
			return;
		// The rim direction is reversed so the vector points inward, from the portal toward the
		// centre.
		zone.nx = -Math.cos(angle);
		zone.nz = -Math.sin(angle);
		// Both the portal spot and the arrival get a cleared box so neither is buried.
		clearAbove(level, BlockPos.containing(zone.rx, zone.ry, zone.rz));
		zone.ax = zone.rx + zone.nx * Zones.ARRIVAL_GAP;
		zone.az = zone.rz + zone.nz * Zones.ARRIVAL_GAP;
		zone.ay = zone.ry;
		clearAbove(level, BlockPos.containing(zone.ax, zone.ay, zone.az));
		// Minecraft yaw is 0 facing +z and 90 facing -x. For angle 0 the vector is (-1, 0) and
		// atan2(1, 0) gives 90, so the player arrives facing the centre.
		zone.yaw = (float) Math.toDegrees(Math.atan2(-zone.nx, zone.nz));
	}

	/**
	 * Does nothing for a slot without a Zone. Otherwise it discards non-player entities in the
	 * slot before clearing its blocks, then drops the record and marks the world data for saving.
	 */
	public static void release(ServerLevel level, int island) {
		int slot = island - Zones.BASE;
		if (!zones.containsKey(slot))
			return;
		BlockPos centre = centre(slot);
		// The box is centred on y 64 and stretched by the level height each way, so it spans the
		// whole build range whenever 64 lies inside that range.
		AABB area = new AABB(centre).inflate(Zones.CLEAR, level.getHeight(), Zones.CLEAR);
		for (Entity entity : level.getEntities((Entity) null, area, other -> !(other instanceof Player)))
			entity.discard();
		clear(level, centre);
		zones.remove(slot);
		WorldData.get(level.getServer()).setDirty();
	}

	/**
	 * Clears x and z within 1 of base and y from base to base + 3, giving room for a player
	 * standing at base.
	 */
	private static void clearAbove(ServerLevel level, BlockPos base) {
		for (BlockPos pos : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 3, 1)))
			if (!level.getBlockState(pos).isAir())
				level.setBlock(pos, Zones.AIR, QUIET);
	}

	// Island radius at the given angle: a base circle warped by a few slot-dependent sine waves.
	public static double edge(int slot, double angle) {
		// The radius swings at most 9.4 either side of 34, staying between 24.6 and 43.4. The same
		// slot and angle always give the same value, which copy and edgePortal both rely on.
		return 34.0
				+ 4.4 * Math.sin(angle * 2 + slot * 1.7)
				+ 3.1 * Math.sin(angle * 3 + slot * 0.9)
				+ 1.9 * Math.sin(angle * 5 + slot * 2.3);
	}

	/**
	 * Rebuilds the arena in an occupied slot; get must return a Zone for this island.
	 */
	public static void arena(ServerLevel hyperspace, int island) {
		BlockPos centre = centre(island - Zones.BASE);
		clear(hyperspace, centre);
		HoopaArena.build(hyperspace, centre, island - Zones.BASE, get(island));
	}

	/**
	 * Returns the new island id, or -1 when every slot is busy. Note that busy holds island ids,
	 * not slots.
	 */
	public static int build(ServerPlayer player, ServerLevel hyperspace, ServerLevel from, Vec3 portalBase,
			Vec3 normal, Set<Integer> busy, boolean arena) {
		int slot = -1;
		// Tries slots after last in turn, wrapping around, so last itself is tried last. With last
		// at 63 the order is 0, 1, up to 63.
		for (int k = 1; k <= Zones.SLOTS; k++) {
			int candidate = (last + k) % Zones.SLOTS;
			if (!busy.contains(Zones.BASE + candidate)) {
				slot = candidate;
				break;
			}
		}
		if (slot < 0)
			return -1;
		last = slot;
		// origin is the block holding portalBase; offsets from it map source coordinates onto the
		// slot centre.
		BlockPos origin = BlockPos.containing(portalBase);
		BlockPos centre = centre(slot);
		// The slot is wiped first so a previous island's blocks do not mix with the new copy.
		clear(hyperspace, centre);
		Zone zone = new Zone();
		// leftover compares against this time to tell older content from this island.
		zone.made = hyperspace.getGameTime();
		if (arena) {
			HoopaArena.build(hyperspace, centre, slot, zone);
			zone.types = types(from.getBiome(origin));
			zones.put(slot, zone);
			WorldData.get(player.server).setDirty();
			return Zones.BASE + slot;
		}
		// tidy receives the list of blocks copy placed, so only the copy and its neighbours are
		// checked.
		tidy(hyperspace, copy(hyperspace, from, origin, centre, slot));
		// Arrival and portal keep their offsets from origin, shifted to the slot centre.
		// edgePortal then replaces them with a rim spot when it finds one, and it must run after
		// the copy because it reads the copied ground.
		zone.ax = centre.getX() + (player.getX() - origin.getX());
		zone.ay = player.getY();
		zone.az = centre.getZ() + (player.getZ() - origin.getZ());
		zone.yaw = player.getYRot();
		zone.rx = centre.getX() + (portalBase.x - origin.getX());
		zone.ry = portalBase.y;
		zone.rz = centre.getZ() + (portalBase.z - origin.getZ());
		zone.nx = normal.x;
		zone.nz = normal.z;
		edgePortal(hyperspace, centre, slot, zone);
		// The wall and the floating balls are placed after edgePortal, so they receive the final
		// portal and arrival in zone.
		IslandWall.place(hyperspace, centre, slot, zone);
		FloatingBalls.scatter(hyperspace, centre, slot, zone);
		// The biome at the portal block in the source level picks the type list.
		zone.types = types(from.getBiome(origin));
		zones.put(slot, zone);
		WorldData.get(player.server).setDirty();
		return Zones.BASE + slot;
	}

	/**
	 * Empties every column of the 111 by 111 square from the minimum build height up to the
	 * WORLD_SURFACE heightmap, loading chunks as needed. Only non-air blocks are written.
	 */
	private static void clear(ServerLevel hyperspace, BlockPos centre) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = centre.getX() - Zones.CLEAR; x <= centre.getX() + Zones.CLEAR; x++)
			for (int z = centre.getZ() - Zones.CLEAR; z <= centre.getZ() + Zones.CLEAR; z++) {
				ChunkAccess chunk = hyperspace.getChunk(x >> 4, z >> 4);
				int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
				for (int y = hyperspace.getMinBuildHeight(); y <= top; y++)
					if (!chunk.getBlockState(pos.set(x, y, z)).isAir())
						hyperspace.setBlock(pos, Zones.AIR, QUIET);
			}
	}

	/**
	 * Removes water only. Waterlogged states lose the property, and any other state holding water
	 * becomes air. States whose fluid is not in the water tag come back unchanged.
	 */
	private static BlockState dry(BlockState state) {
		if (!state.getFluidState().is(FluidTags.WATER))
			return state;
		return state.hasProperty(BlockStateProperties.WATERLOGGED)
				? state.setValue(BlockStateProperties.WATERLOGGED, false)
				: Zones.AIR;
	}

	/**
	 * A block is also skipped when a neighbour of the same block type is skipped, so a part next
	 * to one with a block entity or menu goes with it even if its own state has neither.
	 */
	private static boolean skipped(BlockState state, ServerLevel from, BlockPos pos) {
		if (skippedHere(state, from, pos))
			return true;
		for (Direction dir : Direction.values()) {
			BlockPos side = pos.relative(dir);
			BlockState other = from.getBlockState(side);
			if (other.is(state.getBlock()) && skippedHere(other, from, side))
				return true;
		}
		return false;
	}

	private static boolean skippedHere(BlockState state, ServerLevel from, BlockPos pos) {
		if (state.hasBlockEntity() || state.getMenuProvider(from, pos) != null)
			return true;
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		return Zones.SKIPPED_BLOCKS.contains(id) || Zones.SKIPPED_MODS.contains(id.substring(0, id.indexOf(':')));
	}

	/**
	 * Applied below ground. Air and fluids become rock, which fills caves, and blocks whose path
	 * contains ore, raw_, amethyst, dripstone, lichen or cobweb are also replaced. Anything else
	 * is kept.
	 */
	private static BlockState underground(BlockState state, BlockState rock) {
		if (state.isAir() || !state.getFluidState().isEmpty())
			return rock;
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		if (!id.contains("ore") && !id.startsWith("raw_") && !id.contains("amethyst")
				&& !id.contains("dripstone") && !id.contains("lichen") && !id.contains("cobweb"))
			return state;
		return rock;
	}

	/**
	 * Decides whether the portal is under a roof. Dimensions with a ceiling count as covered
	 * outright; otherwise at least 20 of the 25 grid points need rock, starting OVERHANG above the
	 * portal.
	 */
	private static boolean covered(ServerLevel from, BlockPos origin) {
		if (from.dimensionType().hasCeiling())
			return true;
		int roofed = 0;
		for (int dx = -COVER_REACH; dx <= COVER_REACH; dx += 2)
			for (int dz = -COVER_REACH; dz <= COVER_REACH; dz += 2)
				if (rockAbove(from, origin.getX() + dx, origin.getY() + OVERHANG, origin.getZ() + dz))
					roofed++;
		return roofed >= COVER_NEEDED;
	}

	/**
	 * Counts consecutive natural blocks going up from y, resetting on any other block, and three
	 * in a row counts as roof. The scan stops below the MOTION_BLOCKING_NO_LEAVES top.
	 */
	private static boolean rockAbove(ServerLevel from, int x, int y, int z) {
		int top = from.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
		int run = 0;
		while (y < top) {
			run = natural(from.getBlockState(pos.setY(y))) ? run + 1 : 0;
			if (run >= CEILING)
				return true;
			y += 1;
		}
		return false;
	}

	/**
	 * Any fluid counts as solid here, so water is treated as ground by both column and dense.
	 */
	private static boolean solid(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty();
	}

	/**
	 * Scans down from top for the first natural block with dense support underneath, passing over
	 * isolated blocks. Returns lowest when none is found, which copy treats as a column to skip.
	 */
	private static int groundAt(ServerLevel from, ChunkAccess chunk, int x, int z, int top, int lowest) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
		for (int y = top; y > lowest; y--) {
			if (!natural(chunk.getBlockState(pos.setY(y))))
				continue;
			if (dense(from, x, y, z))
				return y;
		}
		return lowest;
	}

	/**
	 * Blocks holding a fluid never count. Otherwise terrain is recognised by the
	 * carver-replaceable tags, by an id path containing ore, or by end stone.
	 */
	private static boolean natural(BlockState state) {
		if (!state.getFluidState().isEmpty())
			return false;
		if (state.is(BlockTags.OVERWORLD_CARVER_REPLACEABLES) || state.is(BlockTags.NETHER_CARVER_REPLACEABLES))
			return true;
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		return id.contains("ore") || id.equals("end_stone");
	}

	private static boolean dense(ServerLevel from, int x, int y, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int filled = 0;
		int total = 0;
		for (int dy = 1; dy <= DENSE_DEPTH; dy++)
			for (int dx = -DENSE_REACH; dx <= DENSE_REACH; dx++)
				for (int dz = -DENSE_REACH; dz <= DENSE_REACH; dz++) {
					total++;
					if (solid(from, pos.set(x + dx, y - dy, z + dz)))
						filled++;
				}
		// With 100 cells the threshold is 75, so 74 solid cells fail.
		return filled >= total * DENSE_SHARE;
	}

	/**
	 * Index 1 goes just under a raised surface, and index 2 deeper down and as the general filler.
	 * In the Nether and the End all entries are the same rock.
	 */
	private static BlockState[] palette(ServerLevel from) {
		BlockState rock = from.dimension() == Level.NETHER ? Blocks.NETHERRACK.defaultBlockState()
				: from.dimension() == Level.END ? Blocks.END_STONE.defaultBlockState() : null;
		if (rock != null)
			return new BlockState[] { rock, rock, rock };
		return new BlockState[] { Blocks.GRASS_BLOCK.defaultBlockState(),
				Blocks.DIRT.defaultBlockState(), Blocks.STONE.defaultBlockState() };
	}

	// Copies the terrain around the portal into the zone slot, shaping a rounded underside and sealing fluids.
	private static List<BlockPos> copy(ServerLevel hyperspace, ServerLevel from, BlockPos origin, BlockPos centre,
			int slot) {
		int lowest = from.getMinBuildHeight();
		int highest = from.getMaxBuildHeight() - 1;
		// The roof test decides how ground is found: upward from the portal height with column
		// when covered, or downward from the surface with groundAt in the open.
		boolean covered = covered(from, origin);
		BlockState[] palette = palette(from);
		int size = Zones.REACH * 2 + 1;
		// Arrays are indexed by offset + REACH. grounds holds the ground height, wets the top of
		// the fluid resting on it, tops the highest y to copy, and fills the smoothed water level.
		// used marks columns that are read, and inside marks those within the rim.
		int[][] grounds = new int[size][size];
		int[][] wets = new int[size][size];
		int[][] tops = new int[size][size];
		int[][] fills = new int[size][size];
		boolean[][] used = new boolean[size][size];
		boolean[][] inside = new boolean[size][size];
		List<BlockPos> placed = new ArrayList<>();
		BlockPos.MutableBlockPos read = new BlockPos.MutableBlockPos();
		for (int dx = -REACH; dx <= REACH; dx++)
			for (int dz = -REACH; dz <= REACH; dz++) {
				double d = Math.sqrt(dx * dx + dz * dz);
				double r = Zones.edge(slot, Math.atan2(dz, dx));
				// Columns up to OVERHANG past the rim are read as well; they become used but not
				// inside, and only their leaves are copied later.
				if (d > r + OVERHANG)
					continue;
				int sx = origin.getX() + dx;
				int sz = origin.getZ() + dz;
				ChunkAccess chunk = from.getChunk(sx >> 4, sz >> 4);
				int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, sx & 15, sz & 15);
				int[] heights = covered ? column(chunk, sx, sz, origin.getY(), lowest)
						: new int[] { groundAt(from, chunk, sx, sz, Math.min(surface, highest), lowest), surface };
				int ground = heights[0];
				int top = heights[1];
				// No ground was found, so the column is left out entirely.
				if (ground <= lowest)
					continue;
				int i = dx + REACH;
				int j = dz + REACH;
				used[i][j] = true;
				inside[i][j] = d <= r;
				// wet climbs through contiguous fluid above the ground and stays at ground if
				// there is none.
				int wet = ground;
				while (wet < top && !chunk.getBlockState(read.set(sx, wet + 1, sz)).getFluidState().isEmpty())
					wet += 1;
				grounds[i][j] = ground;
				wets[i][j] = wet;
				tops[i][j] = top;
			}
		// Fill level: dilate the water surface, then erode it back (closing over the inside cells).
		int[][] raised = new int[size][size];
		// Only inside cells take part, both as window centres and as window cells, with a 5 by 5
		// window. Example: a cell at 58 among neighbours at 62 becomes 62 in the max pass and
		// stays 62 in the min pass, so narrow dips fill in while a wider basin keeps its level.
		for (int pass = 0; pass < 2; pass++) {
			int[][] in = pass == 0 ? wets : raised;
			int[][] out = pass == 0 ? raised : fills;
			for (int i = 0; i < size; i++)
				for (int j = 0; j < size; j++) {
					if (!inside[i][j])
						continue;
					int m = in[i][j];
					for (int a = Math.max(0, i - 2); a <= Math.min(size - 1, i + 2); a++)
						for (int b = Math.max(0, j - 2); b <= Math.min(size - 1, j + 2); b++)
							if (inside[a][b])
								m = pass == 0 ? Math.max(m, in[a][b]) : Math.min(m, in[a][b]);
					out[i][j] = m;
				}
		}
		// Maps each target column, keyed with y 0, to its lowest copied y; the sealing pass reads
		// it.
		Map<Long, Integer> bottoms = new HashMap<>();
		List<BlockPos> watered = new ArrayList<>();
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size; j++) {
				if (!used[i][j])
					continue;
				int dx = i - REACH;
				int dz = j - REACH;
				double d = Math.sqrt(dx * dx + dz * dz);
				double r = Zones.edge(slot, Math.atan2(dz, dx));
				int sx = origin.getX() + dx;
				int sz = origin.getZ() + dz;
				ChunkAccess chunk = from.getChunk(sx >> 4, sz >> 4);
				int ground = grounds[i][j];
				// A column is raised to the smoothed level only if it is inside, that level is
				// above its own water, and every block in between is open. Otherwise fill stays at
				// ground.
				int fill = inside[i][j] && fills[i][j] > wets[i][j]
						&& open(chunk, read, sx, sz, ground, fills[i][j]) ? fills[i][j] : ground;
				// Example: at the centre d is 0, so bottom is floor - 24; at d/r = 0.6 the root is
				// 0.8, giving floor - 20; at the rim it is floor - 4. Using the lower of ground
				// and portal height keeps the underside below the portal. Outside the rim bottom
				// is ground + 1, so nothing at or below ground is copied there.
				int floor = Math.min(ground, origin.getY());
				int bottom = inside[i][j]
						? floor - 4 - (int) Math.round(DEEP * Math.sqrt(Math.max(0, 1
								- (d / r) * (d / r))))
						: ground + 1;
				int tx = centre.getX() + dx;
				int tz = centre.getZ() + dz;
				bottoms.put(BlockPos.asLong(tx, 0, tz), bottom);
				// own, the ground block, becomes the new top when the column is raised; lying is
				// what rested on it, checked later for snow.
				BlockState own = chunk.getBlockState(read.set(sx, ground, sz));
				BlockState lying = chunk.getBlockState(read.set(sx, ground + 1, sz));
				for (int y = Math.max(bottom, lowest); y <= Math.min(Math.max(tops[i][j], fill), highest); y++) {
					BlockState state = chunk.getBlockState(read.set(sx, y, sz));
					// The overhang ring keeps only leaves.
					if (!inside[i][j] && !state.is(BlockTags.LEAVES))
						continue;
					// Below ground the state goes through underground. In a raised column's gaps,
					// the top gets own, the block beneath gets palette[1] and deeper ones
					// palette[2]. Example: ground 60 and fill 63 give own at 63, palette[1] at 62
					// and palette[2] at 61.
					if (y < ground)
						state = underground(state, palette[2]);
					else if (y > ground && y <= fill
							&& (state.isAir() || !state.getFluidState().isEmpty()
									|| state.getCollisionShape(chunk, read).isEmpty()))
						state = y == fill ? own : y == fill - 1 ? palette[1] : palette[2];
					// dry runs after the substitution, so water is removed whichever branch
					// produced the state.
					state = dry(state);
					// read still holds this y, so the skip test looks at the matching source
					// position.
					if (state.isAir() || skipped(state, from, read))
						continue;
					BlockPos to = new BlockPos(tx, y, tz);
					hyperspace.setBlock(to, state, QUIET);
					placed.add(to);
					// Blocks still holding a fluid after dry are noted for the sealing pass.
					if (!state.getFluidState().isEmpty())
						watered.add(to);
				}
				BlockPos over = new BlockPos(tx, fill + 1, tz);
				// Snow that lay on the original ground is moved up onto the raised surface if that
				// space is free.
				if (inside[i][j] && fill > ground && lying.is(Blocks.SNOW)
						&& hyperspace.getBlockState(over).isAir()) {
					hyperspace.setBlock(over, lying, QUIET);
					placed.add(over);
				}
			}
		// For each fluid block, an air neighbour below or on the four sides becomes rock when it
		// lies outside the rim, in a column with no recorded bottom, under that column's
		// underside, or directly beneath the fluid.
		for (BlockPos w : watered)
			for (BlockPos below : new BlockPos[] { w.below(), w.north(), w.south(), w.east(), w.west() }) {
				if (!hyperspace.getBlockState(below).isAir())
					continue;
				int dx = below.getX() - centre.getX();
				int dz = below.getZ() - centre.getZ();
				boolean outside = Math.sqrt(dx * dx + dz * dz) > Zones.edge(slot, Math.atan2(dz, dx));
				Integer bottom = bottoms.get(BlockPos.asLong(below.getX(), 0, below.getZ()));
				if (outside || bottom == null || below.getY() < bottom || below.getY() < w.getY())
					hyperspace.setBlock(below, palette[2], QUIET);
			}
		return placed;
	}

	/**
	 * Used when covered, starting at the portal height y. From a solid start it climbs at most 6
	 * blocks, and a 6-block solid run returns that height as both ground and top. From an empty
	 * start it drops to the first solid block or to lowest.
	 */
	private static int[] column(ChunkAccess chunk, int x, int z, int y, int lowest) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
		int ground = y;
		if (solid(chunk, pos)) {
			while (ground < y + 6 && solid(chunk, pos.setY(ground + 1)))
				ground += 1;
			if (ground == y + 6)
				return new int[] { ground, ground };
		} else {
			while (ground > lowest && !solid(chunk, pos.setY(ground)))
				ground -= 1;
		}
		int top = ground;
		// Example: ground 30 with non-air up to 35 and air above; the first loop ends at 35, and
		// the second runs through air until just under the next block or to 70.
		while (top < ground + OVERHANG + 29 && !chunk.getBlockState(pos.setY(top + 1)).isAir())
			top += 1;
		while (top < ground + OVERHANG + 37 && chunk.getBlockState(pos.setY(top + 1)).isAir())
			top += 1;
		return new int[] { ground, top };
	}

	/**
	 * True when every block from ground + 1 to fill is air, holds a fluid, or can be replaced.
	 */
	private static boolean open(ChunkAccess chunk, BlockPos.MutableBlockPos read, int x, int z, int ground,
			int fill) {
		for (int y = ground + 1; y <= fill; y++) {
			BlockState state = chunk.getBlockState(read.set(x, y, z));
			if (!state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced())
				return false;
		}
		return true;
	}

	// Removes leaves cut off from their logs and any block that can no longer stay where it was placed.
	private static void tidy(ServerLevel level, List<BlockPos> placed) {
		// Distance in leaf steps from the nearest copied log, filled in breadth first with logs at
		// 0.
		Map<BlockPos, Integer> reach = new HashMap<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		List<BlockPos> leaves = new ArrayList<>();
		for (BlockPos pos : placed) {
			BlockState state = level.getBlockState(pos);
			if (state.is(BlockTags.LEAVES))
				leaves.add(pos);
			else if (state.is(BlockTags.LOGS)) {
				reach.put(pos, 0);
				queue.add(pos);
			}
		}
		while (!queue.isEmpty()) {
			BlockPos pos = queue.poll();
			int d = reach.get(pos);
			// Leaves more than 6 steps from every log are never reached and are removed below.
			if (d >= 6)
				continue;
			for (Direction dir : Direction.values()) {
				BlockPos next = pos.relative(dir);
				if (reach.containsKey(next) || !level.getBlockState(next).is(BlockTags.LEAVES))
					continue;
				reach.put(next, d + 1);
				queue.add(next);
			}
		}
		// Starts with every placed block and grows with the neighbours of anything removed.
		ArrayDeque<BlockPos> check = new ArrayDeque<>(placed);
		for (BlockPos pos : leaves) {
			if (reach.containsKey(pos))
				continue;
			level.setBlock(pos, AIR, QUIET);
			for (Direction dir : Direction.values())
				check.add(pos.relative(dir));
		}
		// The budget of three checks per placed block plus 10000 bounds the cascade; positions
		// still queued when it runs out go unchecked.
		for (int budget = placed.size() * 3 + 10000; !check.isEmpty() && budget-- > 0; ) {
			BlockPos pos = check.poll();
			BlockState state = level.getBlockState(pos);
			// Air and plain liquid blocks need no support check.
			if (state.isAir() || (!state.getFluidState().isEmpty() && state.getBlock() instanceof LiquidBlock))
				continue;
			boolean falls = state.getBlock() instanceof FallingBlock
					&& FallingBlock.isFree(level.getBlockState(pos.below()));
			if (!falls && state.canSurvive(level, pos))
				continue;
			// A removed block leaves its fluid behind, so a waterlogged block becomes water and a
			// dry one becomes air.
			level.setBlock(pos, state.getFluidState().createLegacyBlock(), QUIET);
			for (Direction dir : Direction.values())
				check.add(pos.relative(dir));
		}
	}

	/**
	 * Tests run in order and the first match wins, by tag or by substrings of the biome id path.
	 * Example: frozen_ocean is in the ocean tag, which is tested before the frozen substring, so
	 * it gives water rather than ice. A biome without a key can match only the tag tests and
	 * otherwise falls back to normal and grass.
	 */
	static List<String> types(Holder<Biome> biome) {
		String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
		if (biome.is(BiomeTags.IS_NETHER))
			return List.of("fire", "dark");
		if (biome.is(BiomeTags.IS_END))
			return List.of("dragon", "psychic");
		if (path.contains("deep_dark"))
			return List.of("ghost", "dark");
		if (path.contains("swamp") || path.contains("bog") || path.contains("marsh"))
			return List.of("poison", "water");
		if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN))
			return List.of("water");
		if (biome.is(BiomeTags.IS_RIVER))
			return List.of("water", "normal");
		if (biome.is(BiomeTags.IS_BEACH))
			return List.of("water", "ground");
		if (path.contains("mushroom"))
			return List.of("psychic", "fairy");
		if (path.contains("cherry") || path.contains("flower") || path.contains("meadow") || path.contains("lavender"))
			return List.of("fairy", "grass");
		if (path.contains("dark_forest") || path.contains("dead") || path.contains("spooky"))
			return List.of("ghost", "dark");
		if (biome.is(BiomeTags.IS_JUNGLE))
			return List.of("bug", "grass");
		if (path.contains("desert") || path.contains("dune"))
			return List.of("ground", "fire");
		if (biome.is(BiomeTags.IS_BADLANDS))
			return List.of("ground", "rock");
		if (path.contains("ice") || path.contains("frozen") || path.contains("snow") || path.contains("tundra"))
			return List.of("ice");
		if (path.contains("peak") || path.contains("slope") || path.contains("windswept") || path.contains("stony")
				|| path.contains("crag"))
			return List.of("rock", "flying");
		if (biome.is(BiomeTags.IS_SAVANNA))
			return List.of("normal", "fire");
		if (path.contains("cave"))
			return List.of("rock", "steel");
		if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA))
			return List.of("grass", "bug");
		return List.of("normal", "grass");
	}
}
