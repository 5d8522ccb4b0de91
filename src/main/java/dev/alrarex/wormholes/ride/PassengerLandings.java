package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

final class PassengerLandings {
    private PassengerLandings() {}

    /** Whether {@code arrival} is exactly the arrival point of the level's zone. */
    static boolean atZoneArrival(ServerLevel level, Vec3 arrival) {
        Zone zone = UltraZones.of(level);
        // 0.01 is a squared distance, so the arrival must lie within 0.1 blocks of the zone's
        // arrival point.
        return zone != null && Vec3.atBottomCenterOf(zone.near(arrival.x, arrival.z).arrival()).distanceToSqr(arrival) < 0.01D;
    }

    /** Landing spots for {@code count} passengers around {@code arrival}: the
     *  first is the driver's, the rest are placed near the driver, away from
     *  wormhole mouths and from each other and other players. {@code hold} keeps
     *  the driver at {@code arrival} itself. */
    static List<Vec3> around(ServerLevel level, Vec3 arrival, float yaw, int count,
                             Collection<ServerPlayer> ours, @Nullable WormholeEntity exit, boolean hold) {
        // The chunk is loaded before any block or entity lookup around the arrival.
        level.getChunk(BlockPos.containing(arrival));
        Vec3 floor = feet(level, arrival.x, arrival.y, arrival.z);
        // With no floor under the arrival, the search starts from the arrival point itself in the
        // air.
        Vec3 from = floor != null ? floor : arrival;
        // Open wormholes nearby, other than the exit, which is added last.
        List<Hole> holes = new ArrayList<>();
        for (WormholeEntity hole : level.getEntitiesOfClass(WormholeEntity.class, new AABB(from, from).inflate(NEARBY))) {
            if (hole != exit && !hole.isClosing()) holes.add(Hole.of(hole, from));
        }
        // The exit is added even while closing, so passengers keep clear of it.
        if (exit != null) holes.add(Hole.of(exit, from));
        List<Vec3> taken = new ArrayList<>();
        // Other players already stand somewhere.
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.isAlive() && !ours.contains(player)) taken.add(player.position());
        }
        List<Cell> cells = walk(level, arrival, from, floor != null);
        // Unit vector of the travel direction: yaw 0 points to +z, and yaw 90 points to -x.
        Vec3 ahead = new Vec3(-Mth.sin(yaw * Mth.DEG_TO_RAD), 0, Mth.cos(yaw * Mth.DEG_TO_RAD));
        boolean zone = atZoneArrival(level, arrival);
        List<Vec3> pass = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Vec3 driver = i == 0 ? null : pass.getFirst();
            // For passengers, clear is the driver's own mouth distance less 0.01, so they are
            // first sought no nearer the mouths than the driver. pick later loosens this to 0.
            Vec3 spot = hold && i == 0 ? arrival : zone && i == 0 && nearest(taken, from) >= 1.0 ? from
                : pick(cells, holes, taken, i == 0 ? from : driver, ahead,
                driver != null && exit != null ? mouth(holes, driver) - 0.01D : 0.0,
                zone ? ZONE_MOUTH_STEPS : MOUTH_STEPS);
            // Every spot, including the fallback, is marked taken so later passengers keep apart
            // from it.
            pass.add(spot != null ? spot : from);
            taken.add(pass.getLast());
        }
        return pass;
    }

    private static final int RANGE = 18;

    /** Clearance wanted from wormhole mouths. */
    private static final double MOUTH_CLEAR = 8;
    private static final double APART = 2;
    private static final double SPOT_CLEAR = 18;

    private static final double STEP = 1.01D;

    /** How far around the arrival wormholes are taken into account. */
    private static final double NEARBY = 40;

    private static final double WIDTH = 0.6D;
    private static final double HEIGHT = 1.8D;

    /** Clearance from the mouths, loosened in steps. */
    private static final double[] MOUTH_STEPS = {MOUTH_CLEAR, 7, 6, 5, 4};

    /** Clearance from the mouths at a zone arrival. */
    private static final double[] ZONE_MOUTH_STEPS = {2, 1.5D, 1};

    private static final double[] APART_STEPS = {APART, 1.5D, 1};

    /** A wormhole's mouth radius at scale 1. */
    private static final double MOUTH_WIDE = 3.5360000610351565D;

    private record Hole(Vec3 centre, @Nullable Vec3 facing, double wide) {
        static Hole of(WormholeEntity hole, Vec3 arrival) {
            float yaw = hole.getYRot() * Mth.DEG_TO_RAD;
            float pitch = hole.getXRot() * Mth.DEG_TO_RAD;
            Vec3 facing = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
            // The facing only counts when the arrival is in front of the hole;
            // otherwise clearance is measured from its centre.
            boolean downwind = arrival.add(0, 0.9D, 0).subtract(hole.center()).dot(facing) > 0;
            // 0.9 is half of HEIGHT, so facing is judged at mid-body, as in behind and distance.
            return new Hole(hole.center(), downwind ? facing : null, MOUTH_WIDE * hole.getScale());
        }

        /** Whether {@code at} is on the far side of the hole. */
        boolean behind(Vec3 at) {
            return facing != null && at.add(0, 0.9D, 0).subtract(centre).dot(facing) <= 0;
        }

        double distance(Vec3 at) {
            Vec3 rel = at.add(0, 0.9D, 0).subtract(centre);
            if (facing == null) return Math.max(0, rel.length() - wide);
            // Distance along the facing, combined with the sideways distance past
            // the mouth's rim.
            double along = rel.dot(facing);
            // Example: with along 3, sideways 5.5 and wide 3.5, the distance is hypot(3, 2), about
            // 3.61.
            return Math.hypot(along, Math.max(0, rel.subtract(facing.scale(along)).length() - wide));
        }
    }

    private record Cell(int dx, int dz, Vec3 at, boolean edge) {}

    /** The standing cells around {@code from}, found breadth-first within
     *  {@link #RANGE} blocks, avoiding hazards, deeper fluid and, in a zone, the
     *  zone's bounds. */
    private static List<Cell> walk(ServerLevel level, Vec3 arrival, Vec3 from, boolean landed) {
        Zone zone = UltraZones.of(level);
        if (zone != null) zone = zone.near(from.x, from.z);
        // Zone bounds are enforced only when the start itself lies inside the zone.
        boolean walled = zone != null && zone.allows(from.x, from.y, from.z);
        // Cells no nearer to the zone's spot than the start, up to SPOT_CLEAR.
        Vec3 spot = zone != null && zone.spot() != null ? zone.standOn(zone.spot()) : null;
        // A cell must be at least settle from the zone's spot. The start meets this by definition,
        // within the 0.01 tolerance below.
        double settle = spot == null ? 0 : Math.min(SPOT_CLEAR, from.distanceTo(spot));
        double depth = depth(level, from);
        Map<Long, Boolean> visited = new HashMap<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        List<Cell> found = new ArrayList<>();
        queue.add(new Cell(0, 0, from, false));
        // Keys pack dx and dz as on the children's line. The origin packs to 0.
        visited.put(0L, true);
        while (!queue.isEmpty()) {
            Cell cell = queue.poll();
            List<Cell> children = new ArrayList<>(4);
            int humps = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int cx = cell.dx + direction.getStepX(), cz = cell.dz + direction.getStepZ();
                double wx = from.x + cx, wz = from.z + cz;
                level.getChunk(BlockPos.containing(wx, from.y, wz));
                Vec3 flat = new Vec3(wx, from.y, wz);
                // On the ground, follow the floor; in the air, stay level.
                Vec3 at = landed ? feet(level, wx, cell.at.y, wz) : room(level, flat) ? flat : null;
                // A cell with room to stand but no floor within reach makes the current cell an
                // edge. Edge cells are chosen last.
                if (at == null) {
                    // Room but no floor: this cell is at an edge.
                    if (landed && room(level, new Vec3(wx, cell.at.y, wz))) humps++;
                    continue;
                }
                children.add(new Cell(cx, cz, at, false));
            }
            boolean floor = landed || room(level, cell.at);
            if (floor && !onPokemon(level, cell.at) && (spot == null || cell.at.distanceTo(spot) >= settle - 0.01D)) {
                found.add(new Cell(cell.dx, cell.dz, cell.at, humps > 0));
            }
            for (Cell child : children) {
                // Offsets are compared as longs to avoid overflow. This keeps cells within a
                // circle of radius RANGE.
                if (child.dx * (long) child.dx + child.dz * (long) child.dz > RANGE * (long) RANGE) continue;
                // dx goes in the high 32 bits and dz in the low ones. dz is masked so a negative
                // dz cannot sign-extend into dx.
                if (visited.putIfAbsent((long) child.dx << 32 ^ child.dz & 0xffffffffL, true) != null) continue;
                if (walled && !zone.allows(child.at.x, child.at.y, child.at.z)) continue;
                if (walled && level.dimension() == Wormholes.ULTRA_MEGALOPOLIS && MegaloKeepOut.inside(zone, child.at)) continue;
                // Cells whose fluid is deeper than at the start by more than 0.05 are not entered.
                if (hazard(level, child.at) || depth(level, child.at) > depth + 0.05D) continue;
                queue.add(child);
            }
        }
        return found;
    }

    @Nullable
    private static Vec3 pick(List<Cell> cells, List<Hole> holes, List<Vec3> taken, Vec3 from, Vec3 ahead, double clear, double[] clearance) {
        // Requirements are loosened step by step: edges last, then the driver's
        // clearance, then distance to others, then distance to the mouths.
        for (boolean edge : new boolean[]{false, true}) {
            // Edge is the outermost loop, so every looser non-edge option is tried before any edge
            // cell.
            for (double reach : new double[]{clear, 0}) {
                for (double clearTaken : APART_STEPS) {
                    for (double block : clearance) {
                        Vec3 spot = nearest(cells, holes, taken, from, ahead, Math.max(reach, block), clearTaken, edge);
                        if (spot != null) return spot;
                    }
                }
            }
        }
        // Nothing meets the requirements: take the cell that best keeps clear of
        // both the mouths and the others.
        Vec3 best = null;
        // Starting at -2 lets a cell behind a hole (mouth -1) still win. apart > 0 skips cells
        // exactly on a taken spot.
        double most = -2.0;
        for (Cell cell : cells) {
            double apart = nearest(taken, cell.at);
            // Distance to others is weighted by 4. A cell 1 block from others and 6 from a mouth
            // scores 4.
            double score = Math.min(mouth(holes, cell.at), 4.0 * apart);
            if (apart > 0.0 && score > most) {
                most = score;
                best = cell.at;
            }
        }
        return best;
    }

    @Nullable
    private static Vec3 nearest(List<Cell> cells, List<Hole> holes, List<Vec3> taken, Vec3 from, Vec3 ahead,
                                double clear, double apart, boolean edge) {
        Vec3 best = null;
        double cost = Double.MAX_VALUE;
        for (Cell cell : cells) {
            if (cell.edge && !edge) continue;
            if (mouth(holes, cell.at) < clear || nearest(taken, cell.at) < apart) continue;
            Vec3 rel = cell.at.subtract(from);
            // Distance, plus a penalty for cells ahead of the travel direction.
            double score = rel.length() + 0.5D * Math.max(0, rel.dot(ahead));
            if (score < cost) {
                cost = score;
                best = cell.at;
            }
        }
        return best;
    }

    private static double mouth(List<Hole> holes, Vec3 at) {
        // A spot behind any hole counts as -1.
        double best = Double.MAX_VALUE;
        // With no holes, this stays at Double.MAX_VALUE and meets any clearance. A cell behind a
        // hole fails every clearance, since they are all 0 or more.
        for (Hole hole : holes) best = Math.min(best, hole.behind(at) ? -1 : hole.distance(at));
        return best;
    }

    /** Horizontal distance to the nearest taken spot within 3 blocks of height. */
    private static double nearest(List<Vec3> taken, Vec3 at) {
        double best = Double.MAX_VALUE;
        for (Vec3 other : taken) {
            // Spots 3 or more blocks apart in height are ignored. With none left, the result is
            // Double.MAX_VALUE.
            if (Math.abs(other.y - at.y) < 3) best = Math.min(best, Math.hypot(other.x - at.x, other.z - at.z));
        }
        return best;
    }

    /** Lava at the feet, or a hazardous block at or under them. */
    private static boolean hazard(ServerLevel level, Vec3 at) {
        // The 0.01 offsets sample the block holding the feet and the block just under them.
        BlockPos in = BlockPos.containing(at.x, at.y + 0.01D, at.z);
        BlockPos on = BlockPos.containing(at.x, at.y - 0.01D, at.z);
        return level.getFluidState(in).is(FluidTags.LAVA)
            || WormholeDestinations.isHazard(level.getBlockState(in)) || WormholeDestinations.isHazard(level.getBlockState(on));
    }

    /** Whether a Pokémon is within a block of a body standing at {@code at}. */
    private static boolean onPokemon(ServerLevel level, Vec3 at) {
        return !level.getEntitiesOfClass(PokemonEntity.class, box(at.x, at.y, at.z).inflate(1)).isEmpty();
    }

    /** Where a body at {@code x,z} would stand, trying a little above {@code y}
     *  first and dropping down onto the collision surface below; null if there is
     *  no room or no floor within reach. */
    @Nullable
    private static Vec3 feet(ServerLevel level, double x, double y, double z) {
        // Trying 1.01, 0.51, then 0.01 above lets a body step up a full block or a slab before
        // staying level.
        for (double up : new double[]{1.01D, 0.51D, 0.01D}) {
            AABB at = box(x, y + up, z);
            if (!level.noBlockCollision(null, at)) continue;
            // The body may drop at most about 1.01 blocks below y. From up 1.01, drop is 2.02.
            double drop = up + 1.01D;
            double standing = Shapes.collide(Direction.Axis.Y, at, level.getBlockCollisions(null, at.expandTowards(0, -drop, 0)), -drop);
            // If the collision uses the full drop, nothing was hit, so there is no floor.
            return standing <= -drop + 0.0001D ? null : new Vec3(x, y + up + standing, z);
        }
        return null;
    }

    private static AABB box(double x, double y, double z) {
        return new AABB(x - WIDTH / 2, y, z - WIDTH / 2, x + WIDTH / 2, y + HEIGHT, z + WIDTH / 2);
    }

    private static boolean room(ServerLevel level, Vec3 at) {
        return level.noBlockCollision(null, box(at.x, at.y, at.z));
    }

    /** How high fluid rises above {@code at}'s feet, looking up to 3 blocks. */
    private static double depth(ServerLevel level, Vec3 at) {
        double surface = at.y;
        BlockPos.MutableBlockPos cursor = BlockPos.containing(at.x, at.y + 0.01D, at.z).mutable();
        // Only up to 3 blocks of fluid are counted. The first empty block ends the count.
        for (int i = 0; i < 3; i++) {
            FluidState fluid = level.getFluidState(cursor);
            if (fluid.isEmpty()) break;
            surface = cursor.getY() + fluid.getHeight(level, cursor);
            cursor.move(Direction.UP);
        }
        return surface - at.y;
    }
}
