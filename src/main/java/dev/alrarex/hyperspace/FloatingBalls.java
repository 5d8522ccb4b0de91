package dev.alrarex.hyperspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Floating Poke Balls scattered over a zone's ground to pop, the golden ball, and the
 * advancements riding them.
 */
public class FloatingBalls {
    /**
     * Entries become real entity types only once this register is attached to the mod bus in
     * register.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "hyperspace_wormholes");

    /** The floating Poke Ball. */
    public static final DeferredHolder<EntityType<?>, EntityType<FloatingBall>> TYPE = ENTITIES.register(
            "floating_poke_ball",
            () -> EntityType.Builder.of(FloatingBall::new, MobCategory.MISC)
                    .sized(0.75f, 0.75f).fireImmune().clientTrackingRange(8)
                    .build("floating_poke_ball"));

    /** The Golden Poke Ball. */
    public static final DeferredHolder<EntityType<?>, EntityType<FloatingBall>> GOLDEN = ENTITIES.register(
            "golden_floating_poke_ball",
            () -> EntityType.Builder.of(FloatingBall::new, MobCategory.MISC)
                    .sized(1.125f, 1.125f).fireImmune().clientTrackingRange(8) // 1.5× the base
                    .build("golden_floating_poke_ball"));

    /**
     * TYPE.get() and GOLDEN.get() work only after this has run on the mod bus.
     */
    public static void register(IEventBus modBus) { ENTITIES.register(modBus); }

    /** How many balls seed each zone. */
    public static final int PER_ZONE = 6;

    /** Spot rolls per placement pass before giving up. */
    private static final int TRIES = 400;
    /** Height above the terrain surface the ball floats at. */
    private static final double LIFT = 0.75;
    /** Clearance from the island's rim. */
    private static final double EDGE_GAP = 3;
    /** Clearance from a portal. */
    private static final double PORTAL_GAP = 5;
    /** Minimum distance between two balls. */
    private static final double APART = 6;
    /** Horizontal reach of the golden ball clear-out, centred on the zone centre. */
    private static final double CLEAR_REACH = 150.0;

    /** Balls spawned per zone. */
    private static final Map<Integer, Integer> SCATTERED = new HashMap<>();
    /** Balls popped per zone; kept in memory only. */
    private static final Map<Integer, Integer> POPS = new HashMap<>();
    /** The player currently popping a ball, or null. */
    private static ServerPlayer popper;

    /** Sprinkle a zone with balls, kept apart from each other: strict spots first, then any
     *  open spot. */
    public static void scatter(ServerLevel level, BlockPos centre, int slot, Zones.Zone zone) {
        List<Vec3> placed = new ArrayList<>();
        int count = 0;
        // Two passes: strict spots first, then any spot that no other ball crowds.
        for (boolean strict : new boolean[] {true, false}) {
            // placed carries over between passes, so the relaxed pass only tops up what the strict
            // pass left short; at most 800 rolls in all.
            for (int tries = 0; tries < TRIES && placed.size() < PER_ZONE; tries++) {
                Vec3 spot = spot(level, centre, slot, zone, strict);
                // Squared distances avoid a root: six blocks apart means at least 36.
                if (spot == null || placed.stream().anyMatch(p -> p.distanceToSqr(spot) < APART * APART)) continue;
                if (spawn(level, TYPE.get().create(level), spot)) count++;
                placed.add(spot); // counted as taken even when the spawn failed
            }
        }
        // Keyed by island id, slot plus 1000, the same key popped derives from a ball's position;
        // count may be below PER_ZONE.
        SCATTERED.put(Zones.BASE + slot, count);
        POPS.remove(Zones.BASE + slot); // a fresh scatter starts the pop count over
    }

    /** A random spot on open ground within the zone's edge and clear of both portals, or null. */
    private static Vec3 spot(ServerLevel level, BlockPos centre, int slot, Zones.Zone zone, boolean strict) {
        RandomSource random = level.getRandom();
        double angle = random.nextDouble() * Math.PI * 2;
        // The square root spreads the spots evenly over the area rather than bunching at the centre.
        double reach = Math.sqrt(random.nextDouble()) * (Zones.edge(slot, angle) - EDGE_GAP);
        int x = centre.getX() + (int) Math.round(Math.cos(angle) * reach);
        int z = centre.getZ() + (int) Math.round(Math.sin(angle) * reach);
        // The heightmap gives the first free y above the highest motion-blocking, non-leaf block,
        // so top - 1 is the ground block.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // An empty column reports the bottom of the world, leaving nothing to stand on.
        if (top <= level.getMinBuildHeight()) return null;
        BlockPos ground = new BlockPos(x, top - 1, z);
        if (level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) return null;
        if (!open(level, ground, strict)) return null;
        Vec3 spot = new Vec3(x + 0.5, top + LIFT, z + 0.5);
        // Clearance is horizontal only and checked against both the arrival and the return point.
        return !near(spot, zone.ax, zone.az) && !near(spot, zone.rx, zone.rz) ? spot : null;
    }

    /** Spawn {@code ball} at {@code spot}, facing a random way; whether it entered the world. */
    private static boolean spawn(ServerLevel level, FloatingBall ball, Vec3 spot) {
        ball.moveTo(spot.x, spot.y, spot.z, level.getRandom().nextFloat() * 360f, 0);
        // False when the level refuses the entity; scatter then does not count it.
        return level.addFreshEntity(ball);
    }

    /** Mark a player as popping a ball. */
    public static void popping(ServerPlayer player) { popper = player; }

    /** The player currently popping a ball, or null. */
    public static ServerPlayer popper() { return popper; }

    /** The powers of the popping player's trip (or the owner's), or none. */
    public static DonutPowers powers(ServerLevel level, ServerPlayer owner) {
        // The mid-pop player wins over the owner.
        ServerPlayer who = popper != null ? popper : owner;
        WorldData.Trip trip = who == null ? null : WorldData.get(level.getServer()).trips.get(who.getUUID());
        return trip == null ? DonutPowers.NONE : trip.powers;
    }

    /** A ball has just popped — credited to whoever is mid-pop, else to {@code owner}. */
    public static void popped(FloatingBall ball, ServerPlayer owner) {
        // This local shadows the static field, so the field is named in full.
        ServerPlayer popper = FloatingBalls.popper != null ? FloatingBalls.popper : owner;
        // Cleared before any early return, so one pop never lends its player to the next.
        FloatingBalls.popper = null;
        if (popper == null) return;
        HyperspaceAdvancements.popped(popper);
        // Golden balls are never scattered, so they stay out of the per-island count.
        if (ball.golden()) {
            HyperspaceAdvancements.golden(popper);
            return;
        }
        int island = Zones.islandAt(ball.blockPosition());
        // Counts live only in memory: an island with no SCATTERED entry compares against
        // Integer.MAX_VALUE and never completes. Once the count is reached, each further pop there
        // runs the grant loop again.
        int count = POPS.merge(island, 1, Integer::sum);
        // Once every ball of the island is popped, every player here on a trip to that island
        // is granted the advancement.
        if (count < SCATTERED.getOrDefault(island, Integer.MAX_VALUE)) return;
        Map<UUID, WorldData.Trip> trips = WorldData.get(popper.server).trips;
        // Only players in the popper's own level are checked.
        for (ServerPlayer dweller : popper.serverLevel().players()) {
            WorldData.Trip trip = trips.get(dweller.getUUID());
            if (trip != null && trip.island == island) HyperspaceAdvancements.allPopped(dweller);
        }
    }

    // The Golden Poke Ball -----------------------------------------------------------------

    /**
     * Spawn a golden ball owned by {@code owner} in the given zone. Returns false when the
     * island is not a zone or no spot could be found or the spawn failed.
     */
    public static boolean golden(ServerLevel level, int island, UUID owner) {
        if (!Zones.isZone(island)) return false;
        for (boolean strict : new boolean[] {true, false}) {
            // The first open spot ends the search whether or not the spawn succeeds, and no
            // spacing from other balls is kept.
            for (int tries = 0; tries < TRIES; tries++) {
                Vec3 spot = spot(level, Zones.centre(island - Zones.BASE), island - Zones.BASE,
                        Zones.get(island), strict);
                if (spot == null) continue;
                FloatingBall ball = GOLDEN.get().create(level);
                ball.setOwner(owner);
                return spawn(level, ball, spot);
            }
        }
        return false;
    }

    /** Discard every golden ball around the zone's centre. */
    public static void clearGolden(ServerLevel level, int island) {
        BlockPos centre = Zones.centre(island - Zones.BASE);
        for (FloatingBall ball : level.getEntitiesOfClass(FloatingBall.class,
                new AABB(centre).inflate(CLEAR_REACH, 256, CLEAR_REACH))) {
            if (ball.golden()) ball.discard();
        }
    }

    // Shared placement predicates ----------------------------------------------------------

    /** The 3×3×3 above {@code ground} is clear: all air when {@code airOnly}, otherwise nothing
     *  solid and no fluid. */
    private static boolean open(ServerLevel level, BlockPos ground, boolean airOnly) {
        // 27 blocks: the 3×3 footprint, one to three blocks above the ground block.
        for (BlockPos pos : BlockPos.betweenClosed(ground.offset(-1, 1, -1), ground.offset(1, 3, 1))) {
            BlockState state = level.getBlockState(pos);
            // Parsed as airOnly ? not air : (has collision or has fluid), so the relaxed pass
            // accepts any block with no collision shape and no fluid.
            if (airOnly ? !state.isAir() : !state.getCollisionShape(level, pos).isEmpty()
                    || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /**
     * Horizontal distance only; five blocks means under 25 squared.
     */
    private static boolean near(Vec3 spot, double x, double z) {
        double dx = spot.x - x, dz = spot.z - z;
        return dx * dx + dz * dz < PORTAL_GAP * PORTAL_GAP;
    }
}
