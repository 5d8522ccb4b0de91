package dev.alrarex.wormholes.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A recorded build loaded from {@code zones/}: a header, a block palette, and each column's solid runs
 * packed as (bottom, length, palette index) shorts, pasted into chunks at generation.
 */
public final class Zone {

    /**
     * A load that throws leaves no entry, so a later get tries the file again.
     */
    private static final Map<String, Zone> LOADED = new ConcurrentHashMap<>();

    /** the resource folder the zone files sit in. */
    private static final String FOLDER = "zones";

    /** the spacing in blocks of a zone's repeated copies; zones named with {@link #UNREPEATED} don't repeat. */
    private static final int REPEAT = 10000;
    private static final String UNREPEATED = "wilds_";

    // the header: corner, size, ceiling and repeat spacing
    private final int x0;
    private final int y0;
    private final int z0;
    private final int sx;
    private final int sz;
    private final int ceiling;
    private final int repeat;

    /** the recorded ground around the build, or null when the zone has no ground file. */
    @Nullable
    private final Ground ground;
    private final BlockPos arrival;
    @Nullable
    private final BlockPos spot;
    @Nullable
    private final Exit exit;
    private final float yaw;

    /** block states by palette index. */
    private final BlockState[] palette;

    /** one byte per column, non-zero where the column may be walked on. */
    private final byte[] walk;

    /** each column's first index into the runs, ending with the total. */
    private final int[] start;
    /** (bottom, length, palette index) triples, column after column. */
    private final short[] runs;

    /** the recorded ground: heights in 1/16 blocks and blend weights, x-major with z fastest. */
    private record Ground(int x0, int z0, int sx, int sz, short[] height, byte[] weight) {}

    /** the {@link #distanceTo} fields, computed once per pad. */
    private final Map<Integer, float[]> around = new ConcurrentHashMap<>();

    private Zone(int x0, int y0, int z0, int sx, int sz, int ceiling, int repeat, BlockPos arrival, float yaw,
                 @Nullable BlockPos spot, @Nullable Exit exit,
                 BlockState[] palette, byte[] walk, int[] start, short[] runs, @Nullable Ground ground) {
        this.ground = ground;
        this.repeat = repeat;
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.sx = sx;
        this.sz = sz;
        this.ceiling = ceiling;
        this.arrival = arrival;
        this.spot = spot;
        this.exit = exit;
        this.yaw = yaw;
        this.palette = palette;
        this.walk = walk;
        this.start = start;
        this.runs = runs;
    }

    /** The zone in a file, parsed and cached. */
    public static Zone get(String name) {
        Zone zone = LOADED.get(name);
        // A plain get on a hit skips computeIfAbsent's locking. Only a miss goes through it, and
        // it then loads at most once per name.
        return zone != null ? zone : LOADED.computeIfAbsent(name, Zone::load);
    }

    private static Zone load(String name) {
        long began = System.nanoTime();
        try {
            CompoundTag data = TemplateTiles.data(FOLDER, name);
            TemplateTiles.Columns columns = TemplateTiles.columns(FOLDER, name, data);

            int[] corner = data.getIntArray("corner");
            int[] size = data.getIntArray("size");
            int[] at = data.getIntArray("arrival");
            BlockPos arrival = new BlockPos(at[0], at[1], at[2]);
            int[] held = data.getIntArray("spot");
            // An empty array means the zone has no spot.
            BlockPos spot = held.length == 0 ? null : new BlockPos(held[0], held[1], held[2]);
            // exit holds raw float bits in the order centre x, y, z, yaw, pitch, radius. An empty
            // array means no exit.
            float[] hole = floats(data.getIntArray("exit"));
            Exit exit = hole.length == 0 ? null
                : new Exit(new Vec3(hole[0], hole[1], hole[2]), hole[3], hole[4], hole[5]);
            int ceiling = data.getInt("ceiling");

            BlockState[] palette = new BlockState[columns.palette().length];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = parse(columns.palette()[i]);
            }
            Zone zone = new Zone(corner[0], corner[1], corner[2], size[0], size[2], ceiling,
                name.startsWith(UNREPEATED) ? 0 : REPEAT,
                arrival, data.getFloat("yaw"), spot, exit, palette, data.getByteArray("walk"),
                columns.start(), columns.runs(), readGround(name));
            ZoneCheck.log("zone", name, began, zone::write);
            return zone;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static float[] floats(int[] bits) {
        float[] values = new float[bits.length];
        for (int i = 0; i < bits.length; i++) {
            values[i] = Float.intBitsToFloat(bits[i]);
        }
        return values;
    }

    /** The recorded ground beside the build ({@code "HWG1"}, gzipped): per cell a height in 1/16-block
     * steps and a blend weight — null for a zone without the file. */
    @Nullable
    private static Ground readGround(String name) throws IOException {
        String path = "/data/hyperspace_wormholes/" + FOLDER + "/" + name + ".ground";
        try (InputStream raw = Zone.class.getResourceAsStream(path)) {
            if (raw == null) {
                return null;
            }
            DataInputStream in = open(raw);
            if (!magic(in).equals("HWG1")) {
                throw new IOException("not a ground file: " + path);
            }
            int x0 = in.readInt();
            int z0 = in.readInt();
            int sx = in.readInt();
            int sz = in.readInt();
            // Cells are 3 bytes each, a height short followed by a weight byte, x-major with z
            // fastest. This matches groundIndex.
            short[] height = new short[sx * sz];
            byte[] weight = new byte[sx * sz];
            for (int i = 0; i < sx * sz; i++) {
                height[i] = in.readShort();
                weight[i] = in.readByte();
            }
            return new Ground(x0, z0, sx, sz, height, weight);
        }
    }

    private static DataInputStream open(InputStream raw) throws IOException {
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)));
    }

    private static String magic(DataInputStream in) throws IOException {
        byte[] magic = new byte[4];
        in.readFully(magic);
        return new String(magic);
    }

    /**
     * The field order here fixes the byte layout handed to ZoneCheck.log.
     */
    private void write(DataOutputStream out) throws IOException {
        for (int v : new int[]{x0, y0, z0, sx, sz, ceiling, repeat,
            arrival.getX(), arrival.getY(), arrival.getZ()}) {
            out.writeInt(v);
        }
        out.writeFloat(yaw);
        out.writeBoolean(spot != null);
        if (spot != null) {
            out.writeInt(spot.getX());
            out.writeInt(spot.getY());
            out.writeInt(spot.getZ());
        }
        out.writeBoolean(exit != null);
        if (exit != null) {
            out.writeDouble(exit.centre().x);
            out.writeDouble(exit.centre().y);
            out.writeDouble(exit.centre().z);
            out.writeFloat(exit.yaw());
            out.writeFloat(exit.pitch());
            out.writeFloat(exit.radius());
        }
        out.writeInt(palette.length);
        for (BlockState state : palette) {
            out.writeUTF(BlockStateParser.serialize(state));
        }
        out.write(walk);
        for (int v : start) {
            out.writeInt(v);
        }
        for (short v : runs) {
            out.writeShort(v);
        }
    }

    /** A block by id, defaulting to air for one this instance does not carry. */
    public static BlockState block(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        return BuiltInRegistries.BLOCK.containsKey(location)
            ? BuiltInRegistries.BLOCK.get(location).defaultBlockState()
            : Blocks.AIR.defaultBlockState();
    }

    private static BlockState parse(String state) throws IOException {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), state, false).blockState();
        } catch (CommandSyntaxException e) {
            throw new IOException("bad block state " + state, e);
        }
    }

    /** The copy of this zone nearest to the given position: every recorded cell (corner, arrival, spot,
     * exit) shifted by a multiple of the repeat spacing. */
    public Zone near(double x, double z) {
        int dx = copy(x, x0, sx);
        int dz = copy(z, z0, sz);
        if (dx == 0 && dz == 0) {
            return this;
        }
        Exit moved = exit == null ? null
            : new Exit(exit.centre().add(dx, 0, dz), exit.yaw(), exit.pitch(), exit.radius());
        Ground shifted = ground == null ? null
            : new Ground(ground.x0() + dx, ground.z0() + dz, ground.sx(), ground.sz(), ground.height(), ground.weight());
        return new Zone(x0 + dx, y0, z0 + dz, sx, sz, ceiling, repeat, arrival.offset(dx, 0, dz), yaw,
            spot == null ? null : spot.offset(dx, 0, dz), moved, palette, walk, start, runs, shifted);
    }

    /** Horizontal distance in blocks from the nearest copy's centre. */
    public double fromCentre(int x, int z) {
        return Math.hypot(x - x0 - copy(x, x0, sx) - sx / 2, z - z0 - copy(z, z0, sz) - sz / 2);
    }

    /** Whether some block is set here at or below this height, in the nearest copy. */
    public boolean nearHoldsAtOrBelow(int x, int y, int z) {
        return holdsAtOrBelow(x - copy(x, x0, sx), y, z - copy(z, z0, sz));
    }

    /** The ground height here: {@code world} blended toward the recorded height by the recorded weight;
     * {@code world} where this zone has no recorded ground. */
    public double ground(int x, int z, double world) {
        int i = groundIndex(x, z);
        if (i < 0) {
            return world;
        }
        return world
            + (ground.height()[i] / 16.0 - world) * ((ground.weight()[i] & 0xff) / 255.0);
    }

    /** The recorded ground's weight here, 0 where there is none. */
    public double surrounds(int x, int z) {
        int i = groundIndex(x, z);
        return i < 0 ? 0 : (ground.weight()[i] & 0xff) / 255.0;
    }

    private int groundIndex(int x, int z) {
        if (ground == null) {
            return -1;
        }
        int gx = x - copy(x, x0, sx) - ground.x0();
        int gz = z - copy(z, z0, sz) - ground.z0();
        // Outside the recorded area, or with no ground file, this returns -1. Callers then fall
        // back to the world height or weight 0.
        if (gx < 0 || gz < 0 || gx >= ground.sx() || gz >= ground.sz()) {
            return -1;
        }
        return gx * ground.sz() + gz;
    }

    public boolean overlaps(int x, int z, int reach) {
        // The box is widened by reach on every side. Reach 0 tests the footprint's bounding box,
        // not just its filled columns.
        return x + reach >= x0 && x - reach < x0 + sx && z + reach >= z0 && z - reach < z0 + sz;
    }

    /** Whether this zone, placed with its arrival on {@code (ax, az)} and turned by {@code rotation}, fills
     * no column that {@code other} also fills. */
    public boolean clearOf(Zone other, int ax, int az, Rotation rotation) {
        for (int gx = 0; gx < sx; gx++) {
            for (int gz = 0; gz < sz; gz++) {
                if (!filled(gx, gz)) {
                    continue;
                }
                // The local offset from the arrival is turned about the arrival, which is how
                // placeTurned lays the build.
                BlockPos to = new BlockPos(x0 + gx - arrival.getX(), 0, z0 + gz - arrival.getZ()).rotate(rotation);
                // MAX_VALUE turns the height test into "other fills this column at all".
                if (other.holdsAtOrBelow(ax + to.getX(), Integer.MAX_VALUE, az + to.getZ())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The horizontal distance from {@code (x, z)} to this zone's filled rim, placed with its arrival on
     * {@code (ax, az)} and turned by {@code rotation}: 0 on filled columns, {@link Float#MAX_VALUE} more
     * than {@code pad} blocks outside the footprint. */
    public float distanceTo(int ax, int az, Rotation rotation, int x, int z, int pad) {
        // The inverse turn maps a world offset back into this zone's unrotated grid.
        BlockPos from = new BlockPos(x - ax, 0, z - az).rotate(inverse(rotation));
        int gx = arrival.getX() + from.getX() - x0 + pad;
        int gz = arrival.getZ() + from.getZ() - z0 + pad;
        int wx = sx + 2 * pad;
        int wz = sz + 2 * pad;
        if (gx < 0 || gz < 0 || gx >= wx || gz >= wz) {
            return Float.MAX_VALUE;
        }
        // computed lazily per pad
        return around.computeIfAbsent(pad, k -> around(k))[gx * wz + gz];
    }

    /** The distances behind {@link #distanceTo} at the given pad, laid out x-major with z fastest. */
    private float[] around(int pad) {
        List<int[]> rim = new ArrayList<>();
        for (int gx = 0; gx < sx; gx++) {
            for (int gz = 0; gz < sz; gz++) {
                // the rim: filled columns beside an empty one
                if (filled(gx, gz)
                    && (!filled(gx + 1, gz) || !filled(gx - 1, gz) || !filled(gx, gz + 1) || !filled(gx, gz - 1))) {
                    rim.add(new int[]{gx, gz});
                }
            }
        }
        int wx = sx + 2 * pad;
        int wz = sz + 2 * pad;
        float[] around = new float[wx * wz];
        for (int px = 0; px < wx; px++) {
            for (int pz = 0; pz < wz; pz++) {
                int gx = px - pad;
                int gz = pz - pad;
                // Distances run column centre to column centre, so an empty column beside the rim
                // gets 1. The scan stops early once it hits 0. With no filled column at all, every
                // entry stays MAX_VALUE.
                float best = filled(gx, gz) ? 0 : Float.MAX_VALUE;
                for (int i = 0; i < rim.size() && best > 0; i++) {
                    int dx = rim.get(i)[0] - gx;
                    int dz = rim.get(i)[1] - gz;
                    best = Math.min(best, (float) Math.sqrt(dx * dx + dz * dz));
                }
                around[px * wz + pz] = best;
            }
        }
        return around;
    }

    /** Whether the column at these local coords holds at least one run. */
    private boolean filled(int gx, int gz) {
        if (gx < 0 || gz < 0 || gx >= sx || gz >= sz) {
            return false;
        }
        int column = gx * sz + gz;
        // start holds sx·sz + 1 entries, so column + 1 is always in range. Equal neighbours mean
        // an empty column.
        return start[column] < start[column + 1];
    }

    /** The opposite turn of {@code rotation}. */
    private static Rotation inverse(Rotation rotation) {
        // A 180° turn and NONE are their own inverses.
        return rotation == Rotation.CLOCKWISE_90 ? Rotation.COUNTERCLOCKWISE_90
            : rotation == Rotation.COUNTERCLOCKWISE_90 ? Rotation.CLOCKWISE_90 : rotation;
    }

    /** The planar distance out to the arrival's farthest footprint corner — how far the build reaches
     * from its arrival. */
    public int reach() {
        int dx = Math.max(arrival.getX() - x0, x0 + sx - 1 - arrival.getX());
        int dz = Math.max(arrival.getZ() - z0, z0 + sz - 1 - arrival.getZ());
        // Example: arrival 2 in from x0 with sx 10 gives dx = max(2, 7) = 7. With dz = 5, sqrt(74)
        // ≈ 8.6 rounds up to 9.
        return (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
    }

    /** The footprint's centre column at its floor height. */
    public BlockPos centre() {
        return new BlockPos(x0 + sx / 2, y0, z0 + sz / 2);
    }

    private int copy(double v, int origin, int size) {
        // This rounds to the nearest multiple of 10000 measured from the footprint centre.
        // Example: origin 0, size 100, v 12000 gives round(1.195) = 1, so the shift is 10000.
        return repeat == 0 ? 0 : (int) Math.round((v - origin - size / 2.0) / repeat) * repeat;
    }

    /** Pastes the content into this chunk with {@code arrival} landing on {@code (ax, ay, az)}. No entities. */
    public void placeTurned(WorldGenLevel level, ChunkPos chunk, int ax, int ay, int az, Rotation rotation) {
        placeTurned(level, chunk, ax, ay, az, rotation, false);
    }

    /** The same paste, optionally passing each block through {@link Blends#pick} with its relative height. */
    public void placeTurned(WorldGenLevel level, ChunkPos chunk, int ax, int ay, int az, Rotation rotation,
                            boolean blends) {
        Rotation back = inverse(rotation);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                BlockPos from = new BlockPos(x - ax, 0, z - az).rotate(back);
                int gx = arrival.getX() + from.getX() - x0;
                int gz = arrival.getZ() + from.getZ() - z0;
                if (gx < 0 || gx >= sx || gz < 0 || gz >= sz) {
                    continue;
                }
                int column = gx * sz + gz;
                for (int r = start[column]; r < start[column + 1]; r += 3) {
                    BlockState state = palette[runs[r + 2]].rotate(rotation);
                    // Run bottoms are relative to y0. Subtracting the arrival's Y puts the arrival
                    // block on ay.
                    int bottom = ay + y0 + runs[r] - arrival.getY();
                    for (int y = bottom; y < bottom + runs[r + 1]; y++) {
                        BlockState placed = blends
                            ? Blends.pick(state, x, y, z, (double)(y - ay + arrival.getY() - y0) / (ceiling + 10 - y0))
                            : state;
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.setBlock(pos.set(x, y, z), placed, 2);
                    }
                }
            }
        }
    }

    /** The top of the highest content run in a world column, or {@code Integer.MIN_VALUE} off the build. */
    int columnTop(int x, int z) {
        // This uses unshifted coordinates, so it reads this instance's own footprint only.
        // holdsAtOrBelow and stateAt do the same.
        int gx = x - x0;
        int gz = z - z0;
        if (!filled(gx, gz)) {
            return Integer.MIN_VALUE;
        }
        // This takes the column's last triple as its highest run, and holdsAtOrBelow takes the
        // first as its lowest. Runs in a column are read bottom to top.
        int last = start[gx * sz + gz + 1] - 3;
        return y0 + runs[last] + runs[last + 1];
    }

    /** Whether this column holds blocks whose lowest run starts at or below {@code y}. */
    public boolean holdsAtOrBelow(int x, int y, int z) {
        int gx = x - x0;
        int gz = z - z0;
        if (gx < 0 || gz < 0 || gx >= sx || gz >= sz) {
            return false;
        }
        int column = gx * sz + gz;
        return start[column] < start[column + 1] && y0 + runs[start[column]] <= y;
    }

    /** Whether this position lies at or under the ceiling over a walkable column of the nearest copy. */
    public boolean allows(double x, double y, double z) {
        int gx = (int) Math.floor(x) - x0 - copy(x, x0, sx);
        int gz = (int) Math.floor(z) - z0 - copy(z, z0, sz);
        // y is tested against the ceiling unshifted; only x and z move with the copy.
        return y <= ceiling && gx >= 0 && gz >= 0 && gx < sx && gz < sz && walk[gx * sz + gz] != 0;
    }

    /** The point to stand on while this block is underfoot: over a slab or anything else standing
     * proud, the surface is the block's collision top. */
    public Vec3 standOn(BlockPos pos) {
        // Against an empty world, the shape comes from the state alone, with no neighbours.
        VoxelShape shape = stateAt(pos).getCollisionShape(EmptyBlockGetter.INSTANCE, pos);
        return Vec3.atBottomCenterOf(pos).add(0, shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y), 0);
    }

    private BlockState stateAt(BlockPos pos) {
        int gx = pos.getX() - x0;
        int gz = pos.getZ() - z0;
        if (gx < 0 || gz < 0 || gx >= sx || gz >= sz) {
            return Blocks.AIR.defaultBlockState();
        }
        int column = gx * sz + gz;
        for (int r = start[column]; r < start[column + 1]; r += 3) {
            int bottom = y0 + runs[r];
            if (pos.getY() >= bottom && pos.getY() < bottom + runs[r + 1]) {
                return palette[runs[r + 2]];
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    public int ceiling() {
        return ceiling;
    }

    public BlockPos arrival() {
        return arrival;
    }

    @Nullable
    public BlockPos spot() {
        return spot;
    }

    @Nullable
    public Exit exit() {
        return exit;
    }

    public float yaw() {
        return yaw;
    }

    /** A view through the zone's hole: its centre, heading, and the hole's radius in blocks. */
    public record Exit(Vec3 centre, float yaw, float pitch, float radius) {
    }
}
