package dev.alrarex.hyperspace;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The edge of the solid ground around a hyperspace zone.
 *
 * The edge is read from the blocks actually in the world. The solid columns
 * are traced as an outline, which is rasterised into a mask for the sky
 * shader, and every walkable surface that borders a drop is outlined and drawn
 * as a glowing ribbon with a sky-painted curtain hanging below it.
 */
public class HyperspaceEdge {
	// Half the width of the scanned square around a zone centre.
	private static final int HALF = 52;
	private static final int SIZE = HALF * 2 + 1;
	// How far the curtain hangs below the rim.
	private static final float CURTAIN_DEPTH = 64F;
	// Mask texels per block.
	private static final int RES = 4;
	// The signed distance in the mask is capped at this many blocks.
	private static final float FAR = 4F;
	// Cap for the wall height stored in the mask.
	private static final float NO_LINE = 4095F;
	// How far the ribbon creeps sideways, and how long one creep cycle takes.
	private static final float CREEP = 0.5F;
	private static final float CREEP_SECONDS = 7F;
	// Empty blocks below the lowest solid one after which a column's scan stops.
	private static final int GAP = 24;
	private static final int STEP = 2;
	// Segments culled together as one box.
	private static final int RUN = 32;
	// One row per band:
	//   {offset A, offset B, alpha A, alpha B, r (-1: rainbow), g, b}
	// Offsets are along the rim's normal, alphas are scaled by the wave.
	private static final float[][] BANDS = {
			{0.00F, 1.10F, 0.20F, 0.00F, -1F},
			{-0.34F, -0.08F, 0.00F, 0.65F, 1F, 0.4F, 0.9F},
			{0.08F, 0.34F, 0.65F, 0.00F, 0.35F, 0.9F, 1F},
			{-0.08F, 0.08F, 1.00F, 1.00F, 1F, 1F, 1F}
	};

	/**
	 * runs[j] bounds the segments from j * RUN to j * RUN + RUN - 1, in world coordinates.
	 */
	private record Line(float[][] points, boolean closed, AABB[] runs) {
	}

	/**
	 * The scanned square around one zone, indexed {@code [x][z]} from
	 * {@code (x0, z0)}, and the outlines built from it.
	 */
	private static class Edge {
		/**
		 * World position of column [0][0].
		 */
		int x0;
		int z0;
		int[][] height = new int[SIZE][SIZE];
		boolean[][] solid = new boolean[SIZE][SIZE];
		int[][] lowest = new int[SIZE][SIZE];
		float[][] snow = new float[SIZE][SIZE];
		/**
		 * Surface heights per column, highest first.
		 */
		int[][][] surfaces = new int[SIZE][SIZE][];
		/**
		 * Game time of the last scan or freshness check.
		 */
		long built;
		/** {@link #changes} at the last scan of this edge. */
		long seen;
		/**
		 * The outline of the solid columns, used for the mask. Each point is
		 * {x, z, height, nx, nz, distance along, phase}.
		 */
		List<float[][]> loops = new ArrayList<>();
		List<Line> lines = new ArrayList<>();
	}

	/**
	 * Keyed by 1000 plus the zone slot.
	 */
	private static final Map<Integer, Edge> edges = new HashMap<>();
	/** The edge of the zone the camera is at, or null. */
	private static Edge current;
	/** The edge the render data was last uploaded for. */
	private static Edge meshed;
	/** Bumped on client chunk events, so cached edges get rescanned. */
	private static long changes;
	/** A seek that found nothing to build from, remembered until the world changes again. */
	private static long missed = -1;
	private static int missedSlot;
	/**
	 * Signed distance to the outline and the wall height behind it, each as
	 * 16 bits split over two channels, for the sky shader.
	 */
	private static DynamicTexture mask;
	/** Phase of the creep cycle, 0 to 1 over {@link #CREEP_SECONDS}. */
	private static float creep;

	private static ShaderInstance curtainShader;
	private static VertexBuffer curtainMesh;
	/** Whether the last built curtain mesh had no quads. */
	private static boolean curtainEmpty = true;
	/** The frustum for this frame, used to cull ribbon segments. */
	private static Frustum culling;

	// Scratch for the segments as they are meshed, so the loop allocates nothing.
	// Corners are {x,y,z,r,g,b,a} stride 7, two per band.
	private static final float[] FROM = cornerSlots();
	/**
	 * Swapped with FROM after each segment. PAST and AHEAD hold the two halves of a step.
	 */
	private static final float[] TO = cornerSlots();
	private static final float[] PAST = cornerSlots();
	private static final float[] AHEAD = cornerSlots();

	public static void register(IEventBus modBus) {
		modBus.addListener((RegisterShadersEvent event) -> {
			try {
				event.registerShader(new ShaderInstance(event.getResourceProvider(),
						Hyperspace.id("edge_curtain"), DefaultVertexFormat.POSITION),
						shader -> curtainShader = shader);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		});
		// A chunk loading or unloading on the client marks the cached edges stale.
		NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
			if (event.getLevel().isClientSide()) {
				changed();
			}
		});
		NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
			if (event.getLevel().isClientSide()) {
				changed();
			}
		});
	}

	/** Marks cached edges as possibly stale. */
	public static void changed() {
		changes++;
	}

	/**
	 * Picks the edge for the zone the camera is in, rebuilding it and its mask
	 * when needed.
	 */
	public static void prepare(RenderLevelStageEvent event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !level.dimension().equals(Hyperspace.HYPERSPACE)) {
			// Outside hyperspace every cache and the remembered miss are dropped.
			edges.clear();
			current = null;
			missed = -1;
			return;
		}
		Vec3 cam = event.getCamera().getPosition();
		// Example: at 140 ticks the cycle is exactly 1, so creep returns to 0 every 7 seconds.
		double cycle = (level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20D / CREEP_SECONDS;
		creep = (float) (cycle - Math.floor(cycle));
		// Zones sit in a row along z = 20000, 300 blocks apart.
		Edge edge = null;
		// Example: a camera at x = 1290 gives slot 4, cached under key 1004.
		int slot = (int) Math.round(cam.x / Zones.SPACING);
		if (Math.abs(cam.z - Zones.ROW_Z) <= 160.0 && slot >= 0 && slot < Zones.SLOTS) {
			edge = edges.get(Zones.BASE + slot);
			// A cached edge is rescanned at most every 40 ticks, a missing one
			// only after something changed or the slot did.
			if (edge == null ? missed != changes || missedSlot != slot
					: level.getGameTime() - edge.built > 40) {
				if (edge != null && edge.seen == changes) {
					// Nothing changed since the last scan.
					edge.built = level.getGameTime();
				} else {
					Edge fresh = build(level, Zones.centre(slot), edge);
					if (fresh != null) {
						edges.put(Zones.BASE + slot, edge = fresh);
					} else if (edge == null) {
						// Remember it rather than rescanning a whole island
						// every frame for as long as there is nothing to show.
						missed = changes;
						missedSlot = slot;
					}
				}
			}
		}
		// The mask is only repainted when the edge changes.
		if (edge != null && edge != current) {
			// A rescan that finds the same blocks hands back the old Edge, so the mask is kept. A
			// new Edge object means new geometry.
			fillMask(edge);
		}
		// current is only set to an edge after fillMask has run for it, so mask exists whenever
		// current is set.
		current = edge;
	}

	/** What the sky shader needs to know to mask the rim and paint over it. */
	public static void uniforms(EffectInstance effect, RenderLevelStageEvent event) {
		// Skipped when the effect has no mask uniforms.
		Uniform info = effect.getUniform("MaskInfo");
		if (info == null) {
			return;
		}
		if (current == null) {
			// x = 0 turns the mask off in the shader.
			info.set(0F, FAR, 1F, 0F);
			return;
		}
		Vec3 cam = event.getCamera().getPosition();
		float time = Minecraft.getInstance().level.getGameTime()
				+ event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// The inverse of projection times view, for turning screen positions back into view rays.
		effect.getUniform("InverseView").set(new Matrix4f(event.getProjectionMatrix())
				.mul(event.getModelViewMatrix()).invert());
		effect.getUniform("MaskOrigin").set((float) (current.x0 - cam.x), (float) -cam.y,
				(float) (current.z0 - cam.z));
		effect.getUniform("SkyAngle").set(HyperspaceSky.angle(time));
		// x: mask on, y: distance cap, z: mask size in texels, w: creep phase.
		info.set(1F, FAR, SIZE * RES, creep);
		int maskId = mask.getId();
		int skyId = Minecraft.getInstance().getTextureManager()
				.getTexture(HyperspaceSky.TEXTURE).getId();
		// The ids are read once here, so the lambdas capture plain ints.
		effect.setSampler("MaskSampler", () -> maskId);
		effect.setSampler("SkySampler", () -> skyId);
	}

	/** Rasterises the outline into the mask texture. */
	private static void fillMask(Edge edge) {
		int n = SIZE * RES;
		if (mask == null) {
			mask = new DynamicTexture(n, n, false);
		}
		// Wall height per texel, filled in by field.
		float[] height = new float[n * n];
		float[] distance = field(edge, height);

		NativeImage image = mask.getPixels();
		// Distances never exceed ±FAR, so d only spans 16384 to 49151, and distance 0 stores
		// 32768.
		for (int tx = 0; tx < n; tx++) {
			for (int tz = 0; tz < n; tz++) {
				// Distance over ±8 blocks and height offset by 2048 at 1/16
				// block, each as 16 bits split across two channels.
				int d = Mth.clamp(Math.round((distance[tx * n + tz] + 8F) / 16F * 65535F), 0, 65535);
				// Example: a wall at height 64 stores (64 + 2048) * 16 = 33792. Any height from
				// about 2048 up saturates at 65535, the same value that texels no segment reached
				// get from their Float.MAX_VALUE start.
				int h = Mth.clamp(Math.round((Math.min(height[tx * n + tz], NO_LINE) + 2048F) * 16F),
						0, 65535);
				// The packed int holds the low byte of h in its top byte, then the high byte of h,
				// then the low byte of d, with the high byte of d in its bottom byte. The sky
				// shader must read the bytes in that order.
				image.setPixelRGBA(tx, tz, (h & 0xFF) << 24 | (h >> 8) << 16
						| (d & 0xFF) << 8 | (d >> 8));
			}
		}
		mask.upload();
	}

	/**
	 * Signed distance to the outline, capped to ±{@link #FAR}, and how high
	 * the wall stands at the nearest segment.
	 * <p>
	 * Measured in the ground plane. The sign comes from the segment normal,
	 * turned to agree with the outline's outward normal.
	 */
	private static float[] field(Edge edge, float[] height) {
		int n = SIZE * RES;
		float[] distance = new float[n * n];
		Arrays.fill(height, Float.MAX_VALUE);
		for (int tx = 0; tx < n; tx++) {
			for (int tz = 0; tz < n; tz++) {
				// Start at -FAR over solid columns and FAR elsewhere.
				distance[tx * n + tz] = edge.solid[tx / RES][tz / RES] ? -FAR : FAR;
			}
		}
		// Each segment only visits texels within FAR of its bounding box, because farther ones
		// would keep their capped start anyway.
		for (float[][] loop : edge.loops) {
			for (int i = 0; i < loop.length; i++) {
				float[] p = loop[i], q = loop[(i + 1) % loop.length];
				float ex = q[0] - p[0], ez = q[1] - p[1];
				float length = ex * ex + ez * ez;
				// Segment normal, turned to agree with the point's normal.
				float nx = ez, nz = -ex;
				if (nx * p[3] + nz * p[4] < 0F) {
					nx = -nx;
					nz = -nz;
				}
				int x0 = Math.max(0, (int) Math.floor((Math.min(p[0], q[0]) - FAR
						- edge.x0) * RES));
				int x1 = Math.min(n - 1, (int) Math.ceil((Math.max(p[0], q[0]) + FAR
						- edge.x0) * RES));
				int z0 = Math.max(0, (int) Math.floor((Math.min(p[1], q[1]) - FAR
						- edge.z0) * RES));
				int z1 = Math.min(n - 1, (int) Math.ceil((Math.max(p[1], q[1]) + FAR
						- edge.z0) * RES));
				for (int tx = x0; tx <= x1; tx++) {
					for (int tz = z0; tz <= z1; tz++) {
						// The texel centre: tx 0 maps to x0 + 0.125.
						float wx = edge.x0 + (tx + 0.5F) / RES;
						float wz = edge.z0 + (tz + 0.5F) / RES;
						float u = length == 0F ? 0F : Mth.clamp(((wx - p[0]) * ex
								+ (wz - p[1]) * ez) / length, 0F, 1F);
						float dx = wx - (p[0] + ex * u), dz = wz - (p[1] + ez * u);
						float d = (float) Math.sqrt(dx * dx + dz * dz);
						int k = tx * n + tz;
						// Only a strictly nearer segment replaces the value, so ties go to the
						// first one met. Texels farther than FAR keep the sign of their column.
						if (d >= Math.abs(distance[k])) {
							continue;
						}
						// Positive on the side the normal points to, negative behind it.
						distance[k] = dx * nx + dz * nz >= 0F ? d : -d;
						// The higher end of the nearest segment.
						height[k] = Math.max(p[2], q[2]);
					}
				}
			}
		}
		return distance;
	}

	/**
	 * Splits the link graph into paths, starting from dead ends so open lines
	 * are walked from one end.
	 */
	private static List<List<Long>> walk(Map<Long, List<Long>> links) {
		List<List<Long>> paths = new ArrayList<>();
		Set<Long> used = new HashSet<>();
		List<Long> starts = new ArrayList<>();
		for (Map.Entry<Long, List<Long>> entry : links.entrySet()) {
			if (entry.getValue().size() == 1) {
				starts.add(entry.getKey());
			}
		}
		// Every key is appended after the dead ends, so closed loops, which have none, still get a
		// start. Keys already walked are skipped.
		starts.addAll(links.keySet());
		for (long start : starts) {
			if (used.contains(start)) {
				continue;
			}
			List<Long> path = new ArrayList<>();
			// Long.MIN_VALUE stands for no neighbour, so no key may take that value.
			long at = start, prev = Long.MIN_VALUE;
			while (true) {
				path.add(at);
				used.add(at);
				long next = Long.MIN_VALUE;
				for (long n : links.get(at)) {
					// Stepping back onto the start is allowed once the path has three points. That
					// closes a loop without adding the start twice.
					if (n != prev && (!used.contains(n) || (n == start && path.size() > 2))) {
						next = n;
						break;
					}
				}
				if (next == Long.MIN_VALUE || next == start) {
					break;
				}
				prev = at;
				at = next;
			}
			paths.add(path);
		}
		return paths;
	}

	public static void render(RenderLevelStageEvent event) {
		if (current == null) {
			return;
		}
		Vec3 cam = event.getCamera().getPosition();
		float time = Minecraft.getInstance().level.getGameTime()
				+ event.getPartialTick().getGameTimeDeltaPartialTick(false);
		float seconds = time / 20F;
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.set(event.getModelViewMatrix());
		RenderSystem.applyModelViewMatrix();
		RenderSystem.enableBlend();
		RenderSystem.enableDepthTest();
		// No depth writes, so the translucent layers do not hide each other. No culling, so the
		// quads show from both sides.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
		culling = event.getFrustum();

		// The curtain is rebuilt only when the edge changes.
		if (meshed != current) {
			// The curtain mesh holds positions relative to (x0, z0) with absolute heights.
			// CornerOffset moves it to the camera each frame, so the mesh stays valid while the
			// camera moves.
			meshed = current;
			BufferBuilder mesh = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
					DefaultVertexFormat.POSITION);
			for (Line line : current.lines) {
				float[][] points = line.points();
				for (int i = 0; i < (line.closed() ? points.length : points.length - 1); i++) {
					float[] p = points[i], q = points[(i + 1) % points.length];
					// After chaikin, a height change only lies between a point keeping p's height
					// and one keeping q's. The split here turns it into a vertical jump at the
					// midpoint.
					if (p[2] == q[2]) {
						curtain(mesh, p, q, current);
					} else {
						// A step is split at its middle, so each half stays level.
						curtain(mesh, p, between(p, q, q[5], p[2]), current);
						curtain(mesh, between(p, q, q[5], q[2]), q, current);
					}
				}
			}
			MeshData built = mesh.build();
			// build gives null when no quad was added. The old buffer is then kept but not drawn.
			curtainEmpty = built == null;
			if (built != null) {
				if (curtainMesh == null) {
					curtainMesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
				}
				curtainMesh.bind();
				curtainMesh.upload(built);
				VertexBuffer.unbind();
			}
		}
		if (!curtainEmpty && curtainShader != null) {
			RenderSystem.defaultBlendFunc();
			// The curtain is painted with the sky texture.
			RenderSystem.setShaderTexture(0, HyperspaceSky.TEXTURE);
			curtainShader.safeGetUniform("CornerOffset")
					.set((float) (current.x0 - cam.x), (float) -cam.y, (float) (current.z0 - cam.z));
			curtainShader.safeGetUniform("SkyAngle").set(HyperspaceSky.angle(time));
			curtainMesh.bind();
			curtainMesh.drawWithShader(RenderSystem.getModelViewMatrix(),
					RenderSystem.getProjectionMatrix(), curtainShader);
			VertexBuffer.unbind();
		}

		BufferBuilder ribbon = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_COLOR);
		for (Line line : current.lines) {
			ribbon(ribbon, line, cam, seconds);
		}
		MeshData built = ribbon.build();
		if (built != null) {
			// Additive blending for the glow.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
			RenderSystem.setShader(GameRenderer::getPositionColorShader);
			BufferUploader.drawWithShader(built);
		}
		// Restores the state changed above and the model-view stack pushed at the start.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		view.popMatrix();
		RenderSystem.applyModelViewMatrix();
	}

	/**
	 * One quad hanging CURTAIN_DEPTH below the rim between p and q, each end at its own height. It
	 * sits 0.06 out along the normal and 0.02 below the rim.
	 */
	private static void curtain(BufferBuilder mesh, float[] p, float[] q, Edge edge) {
		// The rim is pushed a touch out along its normal.
		float px = p[0] - edge.x0 + p[3] * 0.06F;
		float pz = p[1] - edge.z0 + p[4] * 0.06F;
		float qx = q[0] - edge.x0 + q[3] * 0.06F;
		float qz = q[1] - edge.z0 + q[4] * 0.06F;
		float top = -0.02F;
		float bottom = top - CURTAIN_DEPTH;
		mesh.addVertex(px, p[2] + top, pz);
		mesh.addVertex(qx, q[2] + top, qz);
		mesh.addVertex(qx, q[2] + bottom, qz);
		mesh.addVertex(px, p[2] + bottom, pz);
	}

	private static Edge build(ClientLevel level, BlockPos centre, Edge last) {
		Edge edge = new Edge();
		edge.x0 = centre.getX() - HALF;
		edge.z0 = centre.getZ() - HALF;
		// Covers columns x0 to x0 + SIZE. The shift floors, so negative coordinates map to the
		// right chunk. Example: x0 = 1148 checks chunks 71 to 78.
		for (int cx = edge.x0 >> 4; cx <= (edge.x0 + SIZE) >> 4; cx++) {
			for (int cz = edge.z0 >> 4; cz <= (edge.z0 + SIZE) >> 4; cz++) {
				// Give up until every chunk under the square is loaded.
				if (!level.hasChunk(cx, cz)) {
					return null;
				}
			}
		}
		int floor = level.getMinBuildHeight();
		boolean any = false;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				scan(level, edge, x, z, floor, pos);
				any |= edge.solid[x][z];
			}
		}
		if (!any) {
			// No solid ground at all: nothing to outline.
			return null;
		}
		// same compares every scanned array, so an unchanged world reuses the old loops, lines and
		// mask.
		if (last != null && same(edge, last)) {
			// Unchanged since the last scan: keep the old geometry.
			edge = last;
		} else {
			trace(edge);
			layers(edge);
		}
		edge.built = level.getGameTime();
		edge.seen = changes;
		return edge;
	}

	private static boolean same(Edge a, Edge b) {
		return a.x0 == b.x0 && a.z0 == b.z0 && Arrays.deepEquals(a.solid, b.solid)
				&& Arrays.deepEquals(a.height, b.height) && Arrays.deepEquals(a.lowest, b.lowest)
				&& Arrays.deepEquals(a.snow, b.snow) && Arrays.deepEquals(a.surfaces, b.surfaces);
	}

	/**
	 * Surfaces are the heights one above the top of each solid run, highest first. Example: stone
	 * from 62 to 64 under air gives 65. Height is the highest surface, or floor when there is
	 * none.
	 */
	private static void scan(ClientLevel level, Edge edge, int x, int z, int floor, BlockPos.MutableBlockPos pos) {
		int wx = edge.x0 + x, wz = edge.z0 + z;
		// Walk down the column collecting the tops of solid runs, ignoring
		// leaves and logs.
		List<Integer> found = new ArrayList<>();
		int lowest = Integer.MAX_VALUE, gap = 0;
		boolean above = false;
		// Snow lying on the top block.
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
		edge.snow[x][z] = snow(level.getBlockState(pos.set(wx, top, wz)));
		// The heightmap gives the first block above the highest motion-blocking one, so the walk
		// starts at that block.
		for (int y = top - 1; y >= floor; y--) {
			BlockState state = level.getBlockState(pos.set(wx, y, wz));
			if (state.is(Blocks.SNOW) && lowest == Integer.MAX_VALUE) {
				// Snow above the first solid block caps the column.
				edge.snow[x][z] = snow(state);
				continue;
			}
			boolean here = !state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)
					&& !state.getCollisionShape(level, pos).isEmpty();
			if (here) {
				// The top of each solid run is a surface.
				if (!above) {
					found.add(y + 1);
				}
				lowest = y;
				gap = 0;
			} else if (lowest != Integer.MAX_VALUE && ++gap > GAP) {
				// Stop after more than GAP empty blocks below solid ground.
				break;
			}
			above = here;
		}
		int[] surfaces = found.stream().mapToInt(Integer::intValue).toArray();
		edge.surfaces[x][z] = surfaces;
		// The lowest solid block reached.
		edge.lowest[x][z] = lowest;
		edge.solid[x][z] = surfaces.length > 0;
		edge.height[x][z] = surfaces.length > 0 ? surfaces[0] : floor;
	}

	/** Snow layers as a fraction of a full block, or 0 for anything else. */
	private static float snow(BlockState state) {
		return state.is(Blocks.SNOW) ? state.getValue(SnowLayerBlock.LAYERS) / 8F : 0F;
	}

	/**
	 * The snow capping the ground that stands {@code h} at {@code (cx, cz)}.
	 * <p>
	 * Taken as the heaviest cover of the columns around the corner whose
	 * height is {@code h}.
	 */
	private static float snowAt(Edge edge, int cx, int cz, int h) {
		float most = 0F;
		for (int x = Math.max(cx - 1, 0); x <= Math.min(cx, SIZE - 1); x++) {
			for (int z = Math.max(cz - 1, 0); z <= Math.min(cz, SIZE - 1); z++) {
				if (edge.height[x][z] == h) {
					most = Math.max(most, edge.snow[x][z]);
				}
			}
		}
		return most;
	}

	/** Whether the column is outside the square or has no solid block below {@code h}. */
	private static boolean open(Edge edge, int x, int z, float h) {
		// Columns with no solid block keep lowest at Integer.MAX_VALUE, so they are always open.
		return x < 0 || z < 0 || x >= SIZE || z >= SIZE
				|| edge.lowest[x][z] >= h;
	}

	/**
	 * One elevation on one grid corner: x from bit 40, z from bit 20, and
	 * the height offset by 4096 below that.
	 */
	private static long corner(int cx, int cz, int h) {
		// h + 4096 must fit in 20 bits and cz must stay below 2^20. Example: corner(3, 5, 70) = 3
		// << 40 | 5 << 20 | 4166. Shifting a key right by 20 leaves only the grid corner.
		return (long) cx << 40 | (long) cz << 20 | (h + 4096);
	}

	private static void join(Map<Long, List<Long>> links, long a, long b) {
		links.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
		links.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
	}

	/**
	 * Outlines every walkable surface along the sides where it borders a
	 * drop, and turns each connected run of corners into a line.
	 */
	private static void layers(Edge edge) {
		Map<Long, List<Long>> links = new HashMap<>();
		int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		// Lowest surface in each column that borders a drop; surfaces more
		// than two above it are not outlined.
		int[][] bottom = new int[SIZE][SIZE];
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				bottom[x][z] = Integer.MAX_VALUE;
				for (int h : edge.surfaces[x][z]) {
					for (int[] s : sides) {
						if (open(edge, x + s[0], z + s[1], h)) {
							bottom[x][z] = Math.min(bottom[x][z], h);
						}
					}
				}
			}
		}

		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				for (int h : edge.surfaces[x][z]) {
					// Example: with a bottom of 64, surfaces 64, 65 and 66 are outlined and 67 is
					// skipped.
					if (bottom[x][z] < h - 2) {
						continue;
					}
					for (int[] s : sides) {
						if (!open(edge, x + s[0], z + s[1], h)) {
							continue;
						}
						// These are the two grid corners of the open face. The +x side of column
						// (x, z) runs from (x + 1, z) to (x + 1, z + 1).
						int ax = s[0] > 0 ? x + 1 : x, az = s[1] > 0 ? z + 1 : z;
						int bx = s[0] != 0 ? ax : x + 1, bz = s[1] != 0 ? az : z + 1;
						join(links, corner(ax, az, h), corner(bx, bz, h));
					}
				}
			}
		}
		// Dead ends on the same grid corner at heights at most two apart are
		// joined in pairs, so small steps do not break a line.
		Map<Long, List<Integer>> loose = new HashMap<>();
		for (Map.Entry<Long, List<Long>> entry : links.entrySet()) {
			if (entry.getValue().size() != 1) {
				continue;
			}
			long k = entry.getKey();
			loose.computeIfAbsent(k >> 20, c -> new ArrayList<>()).add((int) (k & 0xFFFFF) - 4096);
		}
		for (Map.Entry<Long, List<Integer>> entry : loose.entrySet()) {
			List<Integer> heights = entry.getValue();
			heights.sort(null);
			// Sorted heights are paired greedily, and a joined pair is stepped over, so each dead
			// end is joined at most once. Example: 64, 65 and 70 join 64 with 65 and leave 70.
			for (int i = 0; i + 1 < heights.size(); i++) {
				if (heights.get(i + 1) - heights.get(i) <= 2) {
					long c = entry.getKey() << 20;
					join(links, c | heights.get(i) + 4096, c | heights.get(i + 1) + 4096);
					i++;
				}
			}
		}

		for (List<Long> path : walk(links)) {
			if (path.size() < 3) {
				continue;
			}
			// A path is closed when its last corner links back to its first.
			boolean closed = links.get(path.get(path.size() - 1)).contains(path.get(0));
			float[][] points = new float[path.size()][];
			for (int i = 0; i < path.size(); i++) {
				long k = path.get(i);
				int cx = (int) (k >> 40), cz = (int) (k >> 20 & 0xFFFFF), h = (int) (k & 0xFFFFF) - 4096;
				float snow = snowAt(edge, cx, cz, h);
				// The point height includes the snow lying there.
				points[i] = new float[] {edge.x0 + cx, edge.z0 + cz, h + snow};
			}
			edge.lines.add(line(finish(edge, chaikin(chaikin(points, closed), closed), closed), closed));
		}
	}

	/** Creep phase at this point, from its angle around the zone centre. */
	private static float phase(Edge edge, float x, float z) {
		float theta = (float) Math.atan2(z - (edge.z0 + HALF + 0.5F), x - (edge.x0 + HALF + 0.5F));
		// A full turn adds exactly 7 to the phase, and the sine terms use whole multiples of
		// theta. The cosine in corners therefore stays continuous across the jump in atan2, and
		// seven creep waves circle the zone.
		return 7F * theta / Mth.TWO_PI
				+ 0.25F * Mth.sin(12F * theta)
				+ 0.15F * Mth.sin(30F * theta + 1.3F);
	}

	private static boolean solidAt(Edge edge, int x, int z) {
		return x >= 0 && z >= 0 && x < SIZE && z < SIZE && edge.solid[x][z];
	}

	private static long key(int x, int z) {
		return (long) x << 32 | (z & 0xFFFFFFFFL);
	}

	private static void link(Map<Long, List<Long>> links, Map<Long, Integer> heights, int[] a, int[] b) {
		long ka = key(a[0], a[1]), kb = key(b[0], b[1]);
		join(links, ka, kb);
		heights.putIfAbsent(ka, a[2]);
		heights.putIfAbsent(kb, b[2]);
	}

	private static int[] mid(Edge edge, int x1, int z1, int x2, int z2) {
		int h = solidAt(edge, x1, z1) ? edge.height[x1][z1] : edge.height[x2][z2];
		return new int[] {x1 + x2 + 1, z1 + z2 + 1, h};
	}

	/**
	 * Marching squares over cells whose corners are column centres. Starting at -1 takes in the
	 * empty ring outside the square, so solid ground touching the border still closes into a loop.
	 * Crossing keys are in half blocks: the crossing between columns 0 and 1 has key 2, which is
	 * x0 + 1.
	 */
	private static void trace(Edge edge) {
		Map<Long, List<Long>> links = new HashMap<>();
		Map<Long, Integer> heights = new HashMap<>();
		for (int x = -1; x < SIZE; x++) {
			for (int z = -1; z < SIZE; z++) {
				boolean a = solidAt(edge, x, z), b = solidAt(edge, x + 1, z);
				boolean c = solidAt(edge, x + 1, z + 1), d = solidAt(edge, x, z + 1);
				int[] e0 = a != b ? mid(edge, x, z, x + 1, z) : null;
				int[] e1 = b != c ? mid(edge, x + 1, z, x + 1, z + 1) : null;
				int[] e2 = d != c ? mid(edge, x, z + 1, x + 1, z + 1) : null;
				int[] e3 = a != d ? mid(edge, x, z, x, z + 1) : null;
				// A cell that is not a saddle has zero or two crossings, and the first is joined
				// to the second.
				if (e0 == null || e1 == null || e2 == null || e3 == null) {
					int[] first = null;
					for (int[] e : new int[][] {e0, e1, e2, e3}) {
						if (e == null) {
							continue;
						}
						if (first == null) {
							first = e;
						} else {
							link(links, heights, first, e);
						}
					}
					continue;
				}
				// Saddle cell: the crossings are paired by which diagonal is solid.
				if (a) {
					link(links, heights, e0, e3);
					link(links, heights, e1, e2);
				} else {
					link(links, heights, e0, e1);
					link(links, heights, e2, e3);
				}
			}
		}
		for (List<Long> path : walk(links)) {
			// Tiny outlines are skipped.
			if (path.size() < 8) {
				continue;
			}
			float[][] points = new float[path.size()][];
			for (int i = 0; i < path.size(); i++) {
				long k = path.get(i);
				int kx = (int) (k >> 32), kz = (int) k;
				points[i] = new float[] {edge.x0 + kx / 2F, edge.z0 + kz / 2F, heights.get(k)};
			}
			points = chaikin(chaikin(points, true), true);
			edge.loops.add(finish(edge, points, true));
		}
	}

	/** One round of Chaikin corner cutting; open lines keep their end points. */
	private static float[][] chaikin(float[][] points, boolean closed) {
		int n = points.length;
		List<float[]> out = new ArrayList<>();
		if (!closed) {
			out.add(points[0]);
		}
		for (int i = 0; i < (closed ? n : n - 1); i++) {
			float[] p = points[i], q = points[(i + 1) % n];
			// Heights are not blended. The first new point keeps p's height and the second keeps
			// q's, so a height change stays a single jump at the middle of a segment. Each round
			// doubles the count: a closed loop of 8 points becomes 32 after two rounds.
			out.add(new float[] {0.75F * p[0] + 0.25F * q[0], 0.75F * p[1] + 0.25F * q[1], p[2]});
			out.add(new float[] {0.25F * p[0] + 0.75F * q[0], 0.25F * p[1] + 0.75F * q[1], q[2]});
		}
		if (!closed) {
			out.add(points[n - 1]);
		}
		return out.toArray(new float[0][]);
	}

	/**
	 * The nearest of the next four points in direction {@code step} that is
	 * not at the same spot as point {@code i}, or that point itself.
	 */
	private static float[] away(float[][] points, int i, int step, boolean closed) {
		int n = points.length;
		float[] p = points[i];
		for (int k = 1; k <= 4; k++) {
			int j = i + step * k;
			if (closed) {
				j = (j % n + n) % n;
			} else if (j < 0 || j >= n) {
				return p;
			}
			// Neighbours at the same spot are skipped.
			if (Math.abs(points[j][0] - p[0]) + Math.abs(points[j][1] - p[1]) > 0.001F) {
				return points[j];
			}
		}
		return p;
	}

	private static float[][] finish(Edge edge, float[][] points, boolean closed) {
		int n = points.length;
		float[][] out = new float[n][];
		float s = 0, lastX = 0, lastZ = 0;
		for (int i = 0; i < n; i++) {
			float[] p = points[i];
			float[] before = away(points, i, -1, closed);
			float[] after = away(points, i, 1, closed);
			// On a closed loop the closing segment is not counted, and ribbon extends the distance
			// over it.
			if (i > 0) {
				// Distance along the line.
				s += (float) Math.hypot(p[0] - points[i - 1][0], p[1] - points[i - 1][1]);
			}
			// The tangent spans one neighbour on each side, skipping coincident points. At the
			// ends of an open line it is one-sided.
			float tx = after[0] - before[0], tz = after[1] - before[1];
			float len = (float) Math.hypot(tx, tz);
			// With no tangent, the previous normal is kept.
			float nx = len == 0 ? lastX : tz / len;
			float nz = len == 0 ? lastZ : -tx / len;
			// The normal is flipped if the column just beyond it is not open.
			int sx = (int) Math.floor(p[0] + nx * 0.6F) - edge.x0;
			int sz = (int) Math.floor(p[1] + nz * 0.6F) - edge.z0;
			// The probe goes 0.6 blocks along the normal. The normal ends up pointing at a column
			// that is open at this height, which is toward the drop. With no tangent, the kept
			// normal is not probed.
			if (len != 0 && !open(edge, sx, sz, p[2])) {
				nx = -nx;
				nz = -nz;
			}
			lastX = nx;
			lastZ = nz;
			out[i] = new float[] {p[0], p[1], p[2], nx, nz, s, phase(edge, p[0], p[1])};
		}
		return out;
	}

	private static Line line(float[][] points, boolean closed) {
		int segments = closed ? points.length : points.length - 1;
		// Example: 100 segments make 4 runs, with the last one holding 4.
		AABB[] runs = new AABB[(segments + RUN - 1) / RUN];
		for (int i = 0; i < segments; i++) {
			AABB box = box(points[i], points[(i + 1) % points.length]);
			runs[i / RUN] = i % RUN == 0 ? box : runs[i / RUN].minmax(box);
		}
		return new Line(points, closed, runs);
	}

	private static AABB box(float[] p, float[] q) {
		// Padded around the segment to take in the ribbon.
		return new AABB(Math.min(p[0], q[0]) - 0.5D, Math.min(p[2], q[2]),
				Math.min(p[1], q[1]) - 0.5D, Math.max(p[0], q[0]) + 0.5D,
				Math.max(p[2], q[2]) + 0.2D, Math.max(p[1], q[1]) + 0.5D);
	}

	private static void ribbon(BufferBuilder mesh, Line line, Vec3 cam, float seconds) {
		float[][] points = line.points();
		int n = points.length;
		// The corners at a segment's end are reused as the next segment's start.
		float[] from = FROM, to = TO;
		int ready = -1;
		for (int i = 0; i < (line.closed() ? n : n - 1); i++) {
			// A whole run is culled at once. After the loop increment, i lands on the first
			// segment of the next run.
			if (culling != null && i % RUN == 0 && !culling.isVisible(line.runs()[i / RUN])) {
				i += RUN - 1;
				continue;
			}
			float[] p = points[i], q = points[(i + 1) % n];
			if (culling != null && !culling.isVisible(box(p, q))) {
				continue;
			}
			// The closing segment of a loop ends at point 0, whose distance is 0. Its end distance
			// is continued from p instead, so the wave does not jump back along that segment.
			float sq = (i + 1) == n ? p[5] + (float) Math.hypot(q[0] - p[0], q[1] - p[1]) : q[5];
			// from already holds p's corners only when the previous segment was drawn.
			if (ready != i) {
				corners(from, p, p[5], cam, seconds);
			}
			corners(to, q, sq, cam, seconds);
			if (p[2] == q[2]) {
				strip(mesh, from, to);
			} else {
				// A step is split at its middle, with a strip across the step
				// between the two halves.
				float[] middle = between(p, q, sq, p[2]);
				float[] high = between(p, q, sq, q[2]);
				corners(PAST, middle, middle[5], cam, seconds);
				corners(AHEAD, high, high[5], cam, seconds);
				strip(mesh, from, PAST);
				strip(mesh, AHEAD, to);
				strip(mesh, PAST, AHEAD);
			}
			// On a step, to still holds q's corners, so the swap stays correct.
			float[] spare = from;
			from = to;
			to = spare;
			ready = i + 1;
		}
	}

	private static void strip(BufferBuilder mesh, float[] from, float[] to) {
		for (int k = 0; k < from.length; k += 14) {
			vertex(mesh, from, k);
			vertex(mesh, to, k);
			vertex(mesh, to, k + 7);
			vertex(mesh, from, k + 7);
		}
	}

	private static void vertex(BufferBuilder mesh, float[] corner, int k) {
		mesh.addVertex(corner[k], corner[k + 1], corner[k + 2])
				.setColor(corner[k + 3], corner[k + 4], corner[k + 5], corner[k + 6]);
	}

	/** Midpoint of p and q at the given height, with averaged normal, distance and phase. */
	private static float[] between(float[] p, float[] q, float sq, float height) {
		float nx = p[3] + q[3], nz = p[4] + q[4];
		float len = (float) Math.hypot(nx, nz);
		if (len == 0) {
			nx = p[3];
			nz = p[4];
		} else {
			nx /= len;
			nz /= len;
		}
		// Unwrapped before averaging, so ends nearly a whole turn apart meet
		// across the wrap.
		float phase = q[6] - p[6];
		// Example: p at 3.48 and q at -3.49 differ by -6.97, and removing the rounded -7 leaves
		// 0.03. The middle therefore gets 3.495 rather than about 0.
		phase -= (float) Math.round(phase);
		return new float[] {(p[0] + q[0]) / 2F, (p[1] + q[1]) / 2F, height, nx, nz,
				(p[5] + sq) / 2F, p[6] + phase / 2F};
	}

	/**
	 * Writes two corners per band into out, camera-relative, at stride 7. The shift runs from 0 to
	 * CREEP and is subtracted from both offsets, moving every band against the normal. The wave
	 * runs from 0.3 to 1, with a wavelength of about 21 blocks, and travels about 11.7 blocks per
	 * second.
	 */
	private static void corners(float[] out, float[] p, float s, Vec3 cam, float seconds) {
		// Sideways creep of the ribbon over the cycle.
		float shift = CREEP * (0.5F - 0.5F * Mth.cos((creep + p[6]) * Mth.TWO_PI));
		// Brightness wave travelling along the line.
		float wave = 0.65F + 0.35F * Mth.sin(s * 0.3F - seconds * 3.5F);
		float px = p[0], pz = p[1], nx = p[3], nz = p[4];
		// Just above the rim, relative to the camera.
		float y = (float) (p[2] + 0.06 - cam.y);
		int k = 0;
		for (float[] band : BANDS) {
			for (int side = 0; side < 2; side++) {
				float d = band[side] - shift;
				double x = px + d * nx, z = pz + d * nz;
				float a = Mth.clamp(band[side + 2] * wave, 0F, 1F);
				// Camera-relative, so floats keep their precision at coordinates near 20000.
				out[k] = (float) (x - cam.x);
				out[k + 1] = y;
				out[k + 2] = (float) (z - cam.z);
				if (band[4] >= 0F) {
					// Fixed colour, set in cornerSlots; only the alpha changes.
					out[k + 6] = a;
				} else {
					// Rainbow band: the hue drifts with time and position.
					float hue = (float) (seconds * 0.04D + x * 0.035D + z * 0.025D
							+ 0.12D * Math.sin(seconds * 0.8D + x * 0.21D - z * 0.17D));
					// Kept in [0, 1) for hsvToRgb.
					hue -= Mth.floor(hue);
					float pulse = 0.80F + 0.20F * Mth.sin((float) (seconds * 2.2D
							+ (x + z) * 0.45D));
					int rgb = Mth.hsvToRgb(hue, 0.80F, 1F);
					out[k + 3] = ((rgb >> 16) & 0xFF) / 255F;
					out[k + 4] = ((rgb >> 8) & 0xFF) / 255F;
					out[k + 5] = (rgb & 0xFF) / 255F;
					out[k + 6] = Mth.clamp(a * pulse, 0F, 1F);
				}
				k += 7;
			}
		}
	}

	/**
	 * The colour of each fixed-colour band, which never changes and so is
	 * written once. Positions, alphas and the rainbow band's colour are set
	 * per frame in {@link #corners}.
	 */
	private static float[] cornerSlots() {
		// 14 floats per band: two corners of x, y, z, r, g, b, a.
		float[] slots = new float[BANDS.length * 14];
		for (int b = 0; b < BANDS.length; b++) {
			// Rainbow rows hold only five values, so their g and b are never read.
			if (BANDS[b][4] < 0F) {
				continue;
			}
			for (int k = b * 14; k < b * 14 + 14; k += 7) {
				slots[k + 3] = BANDS[b][4];
				slots[k + 4] = BANDS[b][5];
				slots[k + 5] = BANDS[b][6];
			}
		}
		return slots;
	}
}
