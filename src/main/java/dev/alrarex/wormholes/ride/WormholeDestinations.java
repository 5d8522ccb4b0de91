package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.WormholeConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.modes.HwModes;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Where a wormhole takes you. */
public final class WormholeDestinations {
    private WormholeDestinations() {}

    /** Tag on a wormhole Pokémon that stays where it was placed. */
    public static final String STAYS_PUT = "hyperspace_wormholes.stays_put";

    /** Whether {@code entity} is a wormhole Pokémon held in place inside an Ultra dimension. */
    public static boolean held(Entity entity) {
        // Counts only on a server level in an Ultra dimension; the tag alone is not enough.
        return entity.getTags().contains(STAYS_PUT) && entity.level() instanceof ServerLevel level && UltraDimensions.isUltra(level);
    }

    /**
     * Where a wormhole will take you: the dimension, the aimed column, the axis of travel,
     * the wormhole's colour and rings, the distance in light years and the Pokémon, if any.
     */
    public record Plan(ResourceKey<Level> dimension, int x, int z, int dirX, int dirZ, WormholeType type, int rings, double lightYears, @Nullable String pokemon) {
        /** The yaw facing along the travel axis. */
        public float yaw() {
            // Minecraft's yaw: travelling +Z gives 0, -X gives 90, +X gives -90, -Z gives 180.
            return (float) (Mth.atan2(-dirX, dirZ) * (180.0F / (float) Math.PI));
        }

        /** The Pokémon that will step out, if one was picked. */
        @Nullable
        public String pokemon() {
            return pokemon;
        }
    }

    /** Where a wormhole has taken you: the world it leads to and the exact standing spot. */
    public record Arrival(ServerLevel level, Vec3 pos, float yaw, Plan plan) {}

    /** The shortest distance a wormhole moves you. */
    private static final int MIN_DISTANCE = 64;
    /** The largest radius of an exit wormhole in a zone. */
    private static final float EXIT_RADIUS = 3.1F;
    /** Exits larger than this rest on the ground below their centre instead of their rim. */
    private static final float GAME_LARGEST_EXIT = 3.82F;
    /** Two wormholes this close are at the same spot. */
    private static final double SAME_SPOT = 1.0;
    /** Every wormhole opened this session; removed ones are pruned. */
    private static final List<WormholeEntity> OPENED = new ArrayList<>();
    /** How often a wormhole leads to an Ultra Wilds corner instead of the real world. */
    private static final double WILDS_CHANCE = 0.25D;
    /** Within this distance of spawn, a wormhole may send you along any axis. */
    private static final double NEAR_SPAWN = 64.0D;
    /** How far along the travel axis a landing is searched for. */
    private static final int SEARCH_RANGE = 128;
    /**
     * Spacing of the columns tried along the axis.
     */
    private static final int SEARCH_STEP = 8;
    /** How far a blue wormhole searches for ground beside water. */
    private static final int WATER_SEARCH_RANGE = 256;
    /** How far from the landing water is looked for. */
    private static final int WATER_RADIUS = 12;
    /** The highest floor searched in a dimension with a ceiling. */
    private static final int NETHER_SEARCH_TOP = 118;

    /** How long the way back stays open: 8 minutes at 20 ticks a second. */
    static final int RETURN_WORMHOLE_TICKS = 20 * 60 * 8;

    /**
     * 100 ticks, five seconds at 20 ticks a second.
     */
    static final int WAYSTONE_RETURN_WORMHOLE_TICKS = 100;

    /** How high above the arrival's feet the way back is aimed. */
    static final double EXIT_AIM_HEIGHT = 1.5;

    /** Distances behind the arrival where the way back is tried, in order. */
    private static final int[] RETURN_BEHIND = {12, 10, 14, 8, 16, 18};

    /** Sideways offsets tried at each distance behind the arrival. */
    private static final int[] RETURN_SIDE = {0, 4, -4, 8, -8};

    /** How far up or down the ground may be from the arrival to count as near it. */
    private static final int RETURN_MAX_RISE = 6;

    /** How far above its ground the way back may be raised to find open air. */
    private static final int RETURN_MAX_CLIMB = 24;

    /** The space that must be clear around a way back's base. */
    private static final int RETURN_CLEAR_HALF_WIDTH = 2;
    /**
     * With the half width, a 5 by 5 box 6 high; openingHeight climbs up to 4 times this height.
     */
    private static final int RETURN_CLEAR_HEIGHT = 6;

    /** Distances ahead of the arrival and sideways offsets where the Pokémon is placed. */
    private static final int[] PLACEHOLDER_AHEAD = {9, 7, 11, 5, 13};
    private static final int[] PLACEHOLDER_SIDE = {0, 3, -3, 6, -6};

    private static final String WILDS_PREFIX = "ultra_wilds_";

    /** The distance stamped on a visit. */
    private static final double VISIT_LIGHT_YEARS = 5000.0;

    public static List<String> names() {
        // Ultra Beast home names sorted, then the Wilds corners in their list order without
        // prefix; named() accepts both.
        List<String> names = new ArrayList<>(UltraBeastWorlds.HOMES.values().stream().map(w -> w.location().getPath()).sorted().toList());
        names.addAll(wildsNames());
        return names;
    }

    /** The names of the Ultra Wilds corners, without their prefix. */
    public static List<String> wildsNames() {
        // Assumes every Wilds path starts with the prefix.
        return UltraZones.WILDS.stream().map(w -> w.location().getPath().substring(WILDS_PREFIX.length())).toList();
    }

    /** Whether {@code world} is a corner of the Ultra Wilds. */
    public static boolean isWilds(ResourceKey<Level> world) {
        return UltraZones.WILDS.contains(world);
    }

    /** The Ultra Beast world or Ultra Wilds corner with the given name, or null. */
    @Nullable
    public static ResourceKey<Level> named(@Nullable String name) {
        // Home worlds are matched first by their full path, then corners by prefix plus name.
        if (name == null) return null;
        for (ResourceKey<Level> world : UltraBeastWorlds.HOMES.values()) {
            if (world.location().getPath().equals(name)) return world;
        }
        for (ResourceKey<Level> world : UltraZones.WILDS) {
            if (world.location().getPath().equals(WILDS_PREFIX + name)) return world;
        }
        return null;
    }

    /** The wormhole colour for {@code world}: the corner's own colour in the Wilds, white elsewhere. */
    public static WormholeType colourOf(ResourceKey<Level> world) {
        return isWilds(world)
                ? WormholeType.ofWilds(world)
                : WormholeType.WHITE;
    }

    /** Take the player to the world their order names, open the way back, and spawn the wild. */
    public static void visit(ServerPlayer player, WormholeOrder order, HomePoint home) {
        ServerLevel level = player.server.getLevel(order.world());
        // A world that is not loaded ends the visit with nothing done.
        if (level == null) return;
        var type = colourOf(order.world());
        var pokemon = order.chosenPokemon(player.server, player.getRandom(), player);
        var zone = UltraZones.of(level);
        Arrival out;
        if (zone != null) {
            // The zone part nearest the player's current x and z, taken in the world they are
            // leaving.
            zone = zone.near(player.getX(), player.getZ());
            // Loads the arrival chunk before anything stands on it.
            level.getChunk(zone.arrival());
            out = zoneArrival(level, zone, zonePlan(level, zone, type, order.rings(), VISIT_LIGHT_YEARS, pokemon));
        } else {
            // Outside zones the aim is the origin, travelling +X.
            keepLoaded(level, 0, 0);
            out = LandingClearing.clear(resolve(player.server, new Plan(level.dimension(), 0, 0, 1, 0, type, order.rings(), VISIT_LIGHT_YEARS, pokemon)));
        }
        // The way back is opened before the ride and handed to it.
        WormholeEntity exit = openReturnWormhole(out, home, type, RETURN_WORMHOLE_TICKS, player);
        List<ServerPlayer> riding = UltraWarpRide.travel(player, out, exit);
        spawnWild(out, false, player, riding);
    }

    /** A plan for an order's journey. */
    static Plan orderPlan(ServerPlayer player, WormholeOrder order, @Nullable HomePoint start, double lightYears) {
        // Unlike visit, a missing world falls back to the overworld.
        ServerLevel level = levelOr(player.server, order.world());
        var type = colourOf(order.world());
        var pokemon = order.chosenPokemon(player.server, player.getRandom(), player);
        var zone = UltraZones.of(level);
        if (zone != null) return zonePlan(level, near(zone, start), type, order.rings(), lightYears, pokemon);
        keepLoaded(level, 0, 0);
        return new Plan(level.dimension(), 0, 0, 1, 0, type, order.rings(), lightYears, pokemon);
    }

    /** An arrival at the given spot, facing {@code yaw}. */
    static Arrival arrivalAt(ServerLevel level, Vec3 pos, float yaw) {
        int[] dir = axisOf(yaw);
        // Only the column and axis matter here; blue, no rings, no distance and no Pokémon.
        return new Arrival(level, pos, yaw, new Plan(level.dimension(), Mth.floor(pos.x), Mth.floor(pos.z), dir[0], dir[1], WormholeType.BLUE, 0, 0, null));
    }

    /** The cardinal axis a yaw is facing. */
    private static int[] axisOf(float yaw) {
        // The inverse of Plan.yaw: yaw 90 gives (-sin, cos), about (-1, 0), then snapped to an
        // axis.
        return axis(-Mth.sin(yaw * (float) (Math.PI / 180.0)), Mth.cos(yaw * (float) (Math.PI / 180.0)));
    }

    /** The cardinal axis nearest to {@code (fx, fz)}. */
    private static int[] axis(double fx, double fz) {
        int dirX = Math.abs(fx) > Math.abs(fz) ? (int) Math.signum(fx) : 0;
        // Ties and the zero vector go to the Z axis, and a zero Z goes to +Z. Example: (0.7, -0.7)
        // gives (0, -1).
        return new int[] {dirX, dirX == 0 ? (fz < 0 ? -1 : 1) : 0};
    }

    /** The zone nearest to the start point, or to the origin without one. */
    private static Zone near(Zone zone, @Nullable HomePoint start) {
        return zone.near(start != null ? start.pos().x : 0, start != null ? start.pos().z : 0);
    }

    /** {@code preferred} if it exists, the overworld otherwise. */
    static ServerLevel levelOr(MinecraftServer server, ResourceKey<Level> preferred) {
        ServerLevel level = server.getLevel(preferred);
        return level != null ? level : server.overworld();
    }

    /** A plan for a wormhole the player stepped into. Deterministic for a seed and wormhole index. */
    static Plan plan(ServerPlayer player, WarpTunnel.Wormhole poked, long worldSeed, double warpDistance, @Nullable HomePoint start) {
        MinecraftServer server = player.server;
        // Multiplication binds before ^, so the index is scaled by the constant and then mixed
        // into the seed; the same seed and index always give the same roll and so the same world.
        double roll = new Random(worldSeed ^ poked.index() * -4417276706812531889L).nextDouble();
        ResourceKey<Level> chosen = switch (poked.type()) {
            case WHITE -> Level.END;
            case GOLD, GREEN -> roll < 0.85D ? Level.OVERWORLD : Level.END;
            default -> Level.OVERWORLD;
        };
        // A separate stream for the Wilds roll, so it does not disturb the roll above.
        Random wildsRng = new Random(
                worldSeed ^ poked.index() * -7046029254386353131L ^ 0x3A1D5L);

        // With game colours a coloured wormhole leads to its own corner of the Wilds;
        // otherwise red, orange and green wormholes sometimes lead to a random corner.
        boolean gameColours = WormholeConfig.get().gameWormholeColours;
        if (gameColours && poked.type().wildsWorld() != null) {
            chosen = poked.type().wildsWorld();
        } else if (!gameColours
                && (poked.type() == WormholeType.RED || poked.type() == WormholeType.ORANGE || poked.type() == WormholeType.GREEN)
                && wildsRng.nextDouble() < WILDS_CHANCE) {
            // The chance roll is drawn before the corner index, both from the Wilds stream, so
            // this order of draws decides which corner a seed gives.
            chosen = UltraZones.WILDS.get(wildsRng.nextInt(UltraZones.WILDS.size()));
        }

        // A white wormhole brings an Ultra Beast.
        String pokemon = null;
        if (poked.type() == WormholeType.WHITE) {
            // Its own seed, so picking the Pokémon does not shift the destination rolls above.
            var rng = RandomSource.create(worldSeed ^ poked.index() * 6364136223846793005L);
            int misses = player.getExistingData(Wormholes.WHITE_WITHOUT_NECROZMA).orElse(0);
            boolean beaten = player.getExistingData(Wormholes.NECROZMA_BEATEN).orElse(false);
            // Pity: after enough white wormholes without Necrozma, the next one brings it.
            int need = GameplayConfig.get().necrozmaPity;
            // A pity of 0 or less turns this off, and a player with Necrozma beaten never gets the
            // forced pick. If no Necrozma is returned, the normal pick below still runs.
            if (need > 0 && misses >= need && !beaten) {
                pokemon = WormholePokemon.ultraBeastNamed("necrozma", rng);
            }
            if (pokemon == null) {
                pokemon = gameColours
                        ? WormholePokemon.ultraBeastWorld(poked.rings(), rng)
                        : WormholePokemon.pick(WormholeType.WHITE, poked.rings(), rng);
            }
            pokemon = HwModes.whiteDestination(player, pokemon, poked.rings(), rng);
            boolean necrozma = UltraBeastWorlds.homeOf(pokemon) == Wormholes.ULTRA_MEGALOPOLIS;
            // The counter follows the final pick, after HwModes may have changed it: a pick whose
            // home is Ultra Megalopolis resets it to 0, any other adds one.
            player.setData(Wormholes.WHITE_WITHOUT_NECROZMA, necrozma ? 0 : misses + 1);
        }
        // An Ultra Beast opens at its home world.
        ResourceKey<Level> home = UltraBeastWorlds.homeOf(pokemon);
        if (home != null) chosen = home;
        ServerLevel level = server.getLevel(chosen);
        // A world that is not loaded falls back to the overworld.
        if (level == null) {
            chosen = Level.OVERWORLD;
            level = server.overworld();
        }

        var zone = UltraZones.of(level);
        double lightYears = WarpTunnel.lightYears(warpDistance);
        if (zone != null) {
            return zonePlan(level, near(zone, start), poked.type(), poked.rings(), lightYears, pokemon);
        }
        // Away from where the player stands, unless headed to an Ultra Beast's home.
        boolean behind = start != null && home == null;
        double ox = behind ? start.pos().x : 0;
        double oz = behind ? start.pos().z : 0;
        // Away from spawn, unless already near it.
        BlockPos spawn = level.getSharedSpawnPos();
        double awayX = ox - spawn.getX();
        double awayZ = oz - spawn.getZ();
        // Without a start, or with one inside 64 blocks of spawn, every axis is allowed.
        boolean nearSpawn = !behind || awayX * awayX + awayZ * awayZ < NEAR_SPAWN * NEAR_SPAWN;
        List<int[]> directions = new ArrayList<>();
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Keeps axes with a positive dot product with the offset from spawn. Example: a start
            // 100 east and 30 north of spawn (awayX 100, awayZ -30) keeps +X and -Z.
            if (nearSpawn || d[0] * awayX + d[1] * awayZ > 0) directions.add(d);
        }
        // floorMod keeps the index in range even when the hash is negative. The list is never
        // empty: near spawn all four axes are kept, and farther than 64 blocks at least one axis
        // points away from spawn. The same seed and index always pick the same axis.
        int[] dir = directions.get(Math.floorMod(Long.hashCode(worldSeed * 31L + poked.index() * -7046029254386353131L), directions.size()));
        // The world border caps the reach.
        int limit = (int) (level.getWorldBorder().getSize() / 2) - SEARCH_RANGE - 32;
        // At least 64 blocks; Math.round gives a long, hence the long floor.
        int distance = (int) Math.max((long) MIN_DISTANCE, Math.round(warpDistance));
        int x = (int) Mth.clamp(Math.round(ox + dir[0] * distance), -limit, limit);
        int z = (int) Mth.clamp(Math.round(oz + dir[1] * distance), -limit, limit);
        keepLoaded(level, x, z);
        return new Plan(level.dimension(), x, z, dir[0], dir[1], poked.type(), poked.rings(), lightYears, pokemon);
    }

    /** A green-wormhole plan in a random direction from the start point, bounded by the world border. */
    static Plan planUncharted(MinecraftServer server, @Nullable HomePoint start, double warpDistance, long salt) {
        // A start in the Nether sends the green wormhole to the overworld.
        ServerLevel level = start != null && start.dimension() != Level.NETHER
                ? levelOr(server, start.dimension())
                : server.overworld();
        Vec3 from = start != null
                ? start.pos()
                : Vec3.atBottomCenterOf(level.getSharedSpawnPos());
        double angle = new Random(salt ^ 0x5EEDFA11L).nextDouble() * Math.PI * 2;
        // The angle is read as a yaw, as in Plan.yaw: 0 points +Z. The landing search then runs
        // along the nearest axis.
        double dx = -Math.sin(angle);
        double dz = Math.cos(angle);
        double distance = Math.max((double) MIN_DISTANCE, warpDistance);
        double limit = level.getWorldBorder().getSize() / 2 - SEARCH_RANGE - 32;
        int x = (int) Mth.clamp(Math.round(from.x + dx * distance), -limit, limit);
        int z = (int) Mth.clamp(Math.round(from.z + dz * distance), -limit, limit);
        int[] dir = axis(dx, dz);
        keepLoaded(level, x, z);
        return new Plan(level.dimension(), x, z, dir[0], dir[1], WormholeType.GREEN, 0, 0, null);
    }

    /** A plan that arrives at a zone's arrival spot. */
    static Plan zonePlan(ServerLevel level, Zone zone, WormholeType type, int rings, double lightYears, @Nullable String pokemon) {
        int[] dir = axisOf(zone.yaw());
        keepLoaded(level, zone.arrival().getX(), zone.arrival().getZ());
        return new Plan(level.dimension(), zone.arrival().getX(), zone.arrival().getZ(), dir[0], dir[1], type, rings, lightYears, pokemon);
    }

    /** Keeps the area around the column loaded. */
    private static void keepLoaded(ServerLevel level, int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        // A radius-3 ticket around the column's chunk; y 64 does not affect which chunk. Each call
        // adds another ticket.
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(pos), 3, pos);
    }

    /**
     * Find where the player stands, searching outward along the travel axis. A blue
     * wormhole first looks for ground beside water; failing any dry ground, the first
     * fluid surface is used, and failing that, ground near the world's centre.
     */
    static Arrival resolve(MinecraftServer server, Plan plan) {
        ServerLevel level = levelOr(server, plan.dimension());
        boolean ceiling = level.dimensionType().hasCeiling();
        if (plan.type() == WormholeType.BLUE && !ceiling) {
            // Up to 65 columns, reaching 256 blocks either side: offsets run 0, +8, -8, +16, -16
            // and so on. Only worlds without a ceiling look for water.
            for (int i = 0; i <= WATER_SEARCH_RANGE / SEARCH_STEP * 2; i++) {
                // Alternates either side of the aimed column, nearest first.
                int offset = ((i + 1) / 2) * SEARCH_STEP * (i % 2 == 0 ? -1 : 1);
                int x = plan.x() + plan.dirX() * offset;
                int z = plan.z() + plan.dirZ() * offset;
                // Loads, and if needed generates, the chunk before its heightmap and blocks are
                // read.
                level.getChunk(x >> 4, z >> 4);
                BlockPos found = surface(level, x, z, false);
                if (found != null && nearWater(level, found)) return arrival(level, found, plan);
            }
        }
        BlockPos fallback = null;
        // 33 columns in the same order, out to 128 either side. In a world with a ceiling each
        // column is searched for a cave floor from caveTop down to two above the bottom.
        for (int i = 0; i <= SEARCH_RANGE / SEARCH_STEP * 2; i++) {
            int offset = ((i + 1) / 2) * SEARCH_STEP * (i % 2 == 0 ? -1 : 1);
            int x = plan.x() + plan.dirX() * offset;
            int z = plan.z() + plan.dirZ() * offset;
            level.getChunk(x >> 4, z >> 4);
            BlockPos found = dryGround(level, x, z);
            if (found != null) return arrival(level, found, plan);
            // Only the first column with any top, fluid included, is kept; in a world with a
            // ceiling this is still a heightmap surface.
            if (fallback == null) fallback = surface(level, x, z, true);
        }
        // With no dry ground along the axis, the first fluid surface wins, then a spiral search
        // from the centre.
        return arrival(level, fallback != null ? fallback : naturalGroundNearCentre(level), plan);
    }

    /** Whether there is surface water on rings of up to {@link #WATER_RADIUS} blocks around {@code feet}. */
    static boolean nearWater(ServerLevel level, BlockPos feet) {
        // Radii 3, 6, 9 and 12 at eight compass points each, 32 samples. Each reads the topmost
        // non-air block, so water under any other block is missed.
        for (int r = 3; r <= WATER_RADIUS; r += 3) {
            for (int a = 0; a < 8; a++) {
                double angle = a * Math.PI / 4;
                int x = feet.getX() + (int) Math.round(Math.cos(angle) * r);
                int z = feet.getZ() + (int) Math.round(Math.sin(angle) * r);
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return true;
            }
        }
        return false;
    }

    /** An arrival standing on {@code feet}, facing along the plan's axis. */
    static Arrival arrival(ServerLevel level, BlockPos feet, Plan plan) {
        return new Arrival(level, Vec3.atBottomCenterOf(feet), plan.yaw(), plan);
    }

    /** An arrival at a zone's arrival spot, facing the zone's yaw. */
    static Arrival zoneArrival(ServerLevel level, Zone zone, Plan plan) {
        return new Arrival(level, Vec3.atBottomCenterOf(zone.arrival()), zone.yaw(), plan);
    }

    /** The standing spot on top of a column, or null if the top is a hazard or a fluid not allowed. */
    @Nullable
    private static BlockPos surface(ServerLevel level, int x, int z, boolean allowFluid) {
        // Underwater worlds land on the sea floor.
        if (UltraWarpRules.isUnderwater(level)) {
            int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
            // A floor at or just above the bottom means an empty column.
            if (floor <= level.getMinBuildHeight() + 1) return null;
            BlockPos feet = new BlockPos(x, floor, z);
            return isHazard(level.getBlockState(feet.below())) ? null : feet;
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= level.getMinBuildHeight() + 1) return null;
        BlockPos feet = new BlockPos(x, y, z);
        BlockState below = level.getBlockState(feet.below());
        // A fluid top is returned only when fluid is allowed, and is not checked for hazards then.
        if (!below.getFluidState().isEmpty()) return allowFluid ? feet : null;
        return isHazard(below) ? null : feet;
    }

    /** The dry standing spot in a column: a cave floor under a ceiling, else the top. */
    @Nullable
    private static BlockPos dryGround(ServerLevel level, int x, int z) {
        return level.dimensionType().hasCeiling()
                ? caveFloor(level, x, z, caveTop(level), level.getMinBuildHeight() + 2)
                : surface(level, x, z, false);
    }

    /** The highest floor searched in a dimension with a ceiling. */
    static int caveTop(ServerLevel level) {
        // Example: bottom 0 and logical height 128 give 122, so 118 is used; a lower world stops 6
        // below its logical top.
        return Math.min(NETHER_SEARCH_TOP, level.getMinBuildHeight() + level.getLogicalHeight() - 6);
    }

    /** The highest sturdy, safe, dry floor in a column with three blocks of air above it. */
    @Nullable
    private static BlockPos caveFloor(ServerLevel level, int x, int z, int top, int bottom) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            BlockState below = level.getBlockState(pos.set(x, y - 1, z));
            // pos still holds the floor block when its top face is checked; it moves up only
            // afterwards.
            if (!below.isFaceSturdy(level, pos, Direction.UP)
                    || isHazard(below) || !below.getFluidState().isEmpty()) continue;
            // Needs three blocks of air above the floor.
            if (level.getBlockState(pos.set(x, y, z)).isAir()
                    && level.getBlockState(pos.set(x, y + 1, z)).isAir()
                    && level.getBlockState(pos.set(x, y + 2, z)).isAir()) {
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    static boolean isHazard(BlockState state) {
        return state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.LAVA)
                || state.is(Blocks.BEDROCK)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE);
    }

    /** Dry ground spiralling out from spawn (overworld) or the origin, up to 2048 blocks away. */
    private static BlockPos naturalGroundNearCentre(ServerLevel level) {
        BlockPos centre = level.dimension() == Level.OVERWORLD ? level.getSharedSpawnPos() : BlockPos.ZERO;
        // Rings every 16 blocks out to 2048, with r/4 points on each, about one per 25 blocks of
        // circumference; radius 0 checks only the centre. Each point loads its chunk.
        for (int r = 0; r <= 2048; r += 16) {
            int points = Math.max(1, r / 4);
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2 * i / points;
                int x = centre.getX() + (int) Math.round(Math.cos(angle) * r);
                int z = centre.getZ() + (int) Math.round(Math.sin(angle) * r);
                level.getChunk(x >> 4, z >> 4);
                BlockPos found = dryGround(level, x, z);
                if (found != null) return found;
            }
        }
        // Without any dry ground, the heightmap top at the centre is used even if it is fluid or a
        // hazard.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
    }

    /**
     * Spawns the wormhole's wild Pokémon at the arrival. In an Ultra dimension every rider
     * entitled to it gets their own copy, sharing the first copy's level, shininess and alpha roll.
     */
    static void spawnWild(Arrival arrival, boolean rainbow, @Nullable ServerPlayer sender, List<ServerPlayer> riders) {
        ServerLevel level = arrival.level();
        Plan plan = arrival.plan();
        var zoned = UltraZones.of(level);
        if (zoned != null) zoned = zoned.near(arrival.pos().x, arrival.pos().z);
        HwModes.arrived(sender, riders);
        // Ultra Megalopolis starts the Necrozma fight instead of a spawn.
        if (zoned != null && level.dimension() == Wormholes.ULTRA_MEGALOPOLIS) {
            NecrozmaFight.arrive(level, zoned, arrival.pos(), plan.pokemon());
            return;
        }
        boolean wilds = zoned != null && UltraZones.WILDS.contains(level.dimension());
        // Order: the plan's Pokémon, else the Wilds picker in a Wilds corner, else none in any
        // other zone, else a pick by colour and rings.
        String pick = plan.pokemon() != null
                ? plan.pokemon()
                : wilds
                ? WormholePokemon.wilds(level.getServer(), level.dimension(), plan.type(), plan.rings(), plan.lightYears(), level.getRandom(), sender)
                : zoned != null
                ? null
                : WormholePokemon.pick(
                        HwModes.wormholeType(sender, plan.type()), plan.rings(), level.getRandom());
        if (pick == null) return;
        List<UUID> riderIds = new ArrayList<>();
        // Per-rider copies only in Ultra dimensions: the sender first, then riders who are not
        // spectating and are entitled to their own.
        if (UltraDimensions.isUltra(level)) {
            if (sender != null) riderIds.add(sender.getUUID());
            riders.stream().filter(r -> !r.isSpectator() && HwModes.getsOwnCopy(sender, r, pick)).forEach(r -> riderIds.add(r.getUUID()));
        }
        // A null owner is a single free spawn.
        if (riderIds.isEmpty()) riderIds.add(null);
        // Alpha is rolled once per arrival and shared by every copy.
        boolean shared = level.getRandom().nextFloat() < WormholePokemon.alphaChance(plan.rings());
        PokemonEntity first = null;
        boolean shinyRolled = false;
        for (UUID riderId : riderIds) {
            // A failure is logged per copy, and the remaining copies are still tried.
            try {
                var wild = PokemonProperties.Companion.parse(pick).createEntity(level);
                // The first copy that builds sets level and shininess for the rest. Its shiny roll
                // is saved before any per-keeper clearing below, so a later keeper still gets the
                // original roll. If the first copy throws, the next one becomes the reference.
                if (first == null) {
                    first = wild;
                    shinyRolled = wild.getPokemon().getShiny();
                } else {
                    wild.getPokemon().setLevel(first.getPokemon().getLevel());
                    wild.getPokemon().setShiny(shinyRolled);
                }
                // A free spawn checks shininess against the sender, who may be null.
                ServerPlayer keeperPlayer = riderId == null ? sender
                        : level.getServer().getPlayerList().getPlayer(riderId);
                if (!HwModes.shinyAllowed(keeperPlayer, pick)) {
                    wild.getPokemon().setShiny(false);
                }
                wild.addTag("hyperspace_wormholes.from_wormhole");
                if (riderId != null) {
                    OwnEncounters.give(wild, riderId);
                    if (!wilds) UltraStays.again(level, riderId);
                }
                place(arrival, rainbow, zoned, wilds, shared, wild);
            } catch (RuntimeException e) {
                Wormholes.LOGGER.error("Couldn't spawn the wormhole Pokémon '{}'", pick, e);
            }
        }
    }

    private static void place(Arrival arrival, boolean rainbow, @Nullable Zone zoned, boolean wilds, boolean shared, PokemonEntity wild) {
        ServerLevel level = arrival.level();
        Plan plan = arrival.plan();
        WormholePokemon.atLeastAverageSize(wild.getPokemon());
        boolean spot = zoned != null && zoned.spot() != null;
        boolean crater = spot && CraterGiants.fillsCrater(level, wild);
        // A crater giant is never an alpha.
        if (shared && !crater) wild.getPokemon().setAlpha(true);
        if (crater) CraterGiants.fitCrater(wild);
        // Recomputes the bounding box after the size and alpha changes, before any collision check
        // uses it.
        wild.refreshDimensions();
        wild.addTag(WormholeDestinations.STAYS_PUT);
        UltraStays.keep(level, wild);

        // In a Wilds corner with a spot, the Pokémon is hidden and placing ends here; the same
        // holds below for zones whose leaps wait.
        if (wilds && spot) {
            WildsShadows.hide(level, wild, arrival.pos());
            return;
        }
        if (spot && ZoneLeaps.waits(level)) {
            ZoneLeaps.hide(level, wild, zoned, arrival.pos());
            return;
        }

        // At a zone's spot the Pokémon stands still, facing the arrival (or the end of a crater walk).
        if (spot) {
            Vec3 spotPos = zoned.standOn(zoned.spot());
            if (crater) {
                spotPos = CraterGiants.onFloor(level, spotPos);
            }
            Vec3 walked = crater ? CraterGiants.walkEnd(zoned, spotPos) : null;
            Vec3 far = walked != null ? walked : arrival.pos();
            // Same yaw convention as Plan.yaw: facing +Z is 0 degrees, facing +X is -90.
            float yaw = (float) (Mth.atan2(-(far.x - spotPos.x), far.z - spotPos.z) * (180.0F / (float) Math.PI));
            // This Pokémon turns to face away instead.
            if (RuinGuzzlord.eats(level, wild)) yaw += 180;
            wild.moveTo(spotPos.x, spotPos.y, spotPos.z, yaw, 0);
            wild.setYHeadRot(yaw);
            wild.setYBodyRot(yaw);
            // The spawn direction is stored wrapped to -180..180.
            wild.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), Mth.wrapDegrees(yaw));
            // Without AI it stays on its spot.
            wild.setNoAi(true);
            if (UltraPlantLightning.isUltraPlant(level)) {
                PlantXurkitrees.sleep(wild);
            }
            if (RuinGuzzlord.eats(level, wild)) {
                RuinGuzzlord.eat(wild);
            }
            level.addFreshEntity(wild);
            return;
        }

        placeInOpenAir(wild, arrival);
        PokemonArrivals.start(level, wild, wild.position(), arrival.yaw() + 180F, plan.type(), rainbow);
    }

    /** Places the Pokémon ahead of the arrival, facing back toward it, on free, dry ground if any. */
    private static void placeInOpenAir(PokemonEntity wild, Arrival arrival) {
        ServerLevel level = arrival.level();
        Plan plan = arrival.plan();
        float yaw = arrival.yaw() + 180F;
        int ay = Mth.floor(arrival.pos().y);
        // The side axis is the travel axis turned a quarter: travelling +X, side offsets run along
        // +Z.
        int sideX = -plan.dirZ();
        int sideZ = plan.dirX();

        // 25 spots, from 9 ahead outward: ahead 9, 7, 11, 5, 13, each at side 0, 3, -3, 6, -6. The
        // first with no collision and, outside underwater worlds, no liquid wins.
        for (int ahead : PLACEHOLDER_AHEAD) {
            for (int side : PLACEHOLDER_SIDE) {
                int x = Mth.floor(arrival.pos().x) + plan.dirX() * ahead + sideX * side;
                int z = Mth.floor(arrival.pos().z) + plan.dirZ() * ahead + sideZ * side;
                BlockPos ground = groundNear(level, x, z, ay);
                if (ground != null) {
                    Vec3 pos = Vec3.atBottomCenterOf(ground);
                    wild.moveTo(pos.x, pos.y, pos.z, yaw, 0);
                    if (level.noCollision(wild)
                            && (UltraWarpRules.isUnderwater(level)
                            || !level.containsAnyLiquid(wild.getBoundingBox()))) {
                        return;
                    }
                }
            }
        }
        // Geometric fallback.
        Vec3 spot = arrival.pos().add(plan.dirX() * PLACEHOLDER_AHEAD[0], 0, plan.dirZ() * PLACEHOLDER_AHEAD[0]);
        Vec3 grounded = groundBelow(level, spot);
        // groundBelow returns the very same object when it finds no floor, so == detects that. A
        // drop of more than 6 below the arrival also rejects the spot; then 3 blocks to the side
        // is tried, and finally the arrival itself.
        if (grounded == spot || arrival.pos().y - grounded.y > 6) {
            spot = arrival.pos().add(-plan.dirZ() * 3, 0, plan.dirX() * 3);
            if (groundBelow(level, spot) == spot) spot = arrival.pos();
        } else {
            spot = grounded;
        }
        wild.moveTo(spot.x, spot.y, spot.z, yaw, 0);
        // Raises the Pokémon a block at a time until it has no collision; after 24 it stays put
        // even if still blocked.
        for (int rise = 1; rise <= 24 && !level.noCollision(wild); rise++) {
            wild.moveTo(spot.x, spot.y + rise, spot.z, yaw, 0);
        }
    }

    /** Whether a 5-wide, 6-high box above {@code base} has no collision and, outside underwater worlds, no fluid. */
    private static boolean isOpen(ServerLevel level, BlockPos base) {
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        for (int dx = -RETURN_CLEAR_HALF_WIDTH; dx <= RETURN_CLEAR_HALF_WIDTH; dx++) for (int dz = -RETURN_CLEAR_HALF_WIDTH; dz <= RETURN_CLEAR_HALF_WIDTH; dz++) for (int dy = 0; dy < RETURN_CLEAR_HEIGHT; dy++) {
            BlockState st = level.getBlockState(c.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz));
            if (!st.getCollisionShape(level, c).isEmpty())
                return false;
            if (!st.getFluidState().isEmpty()
                    && !UltraWarpRules.isUnderwater(level))
                return false;
        }
        return true;
    }

    /** The ground in a column within {@link #RETURN_MAX_RISE} blocks of height {@code ay}, or null. */
    private static @Nullable BlockPos groundNear(ServerLevel level, int x, int z, int ay) {
        BlockPos ground = level.dimensionType().hasCeiling()
                ? caveFloor(level, x, z, ay + RETURN_MAX_RISE, ay - RETURN_MAX_RISE)
                : surface(level, x, z, false);
        // surface() may find ground far above or below, so only ground within 6 of ay counts. In a
        // world with a ceiling the floor search is already limited to 6 either way.
        return ground != null && Math.abs(ground.getY() - ay) <= RETURN_MAX_RISE ? ground : null;
    }

    /**
     * Opens the way back behind the arrival for {@code sender}. In an Ultra Beast's home it
     * has no timer and stays until it is empty.
     */
    static WormholeEntity openReturnWormhole(Arrival arrival, HomePoint home, WormholeType type, int lifetimeTicks, ServerPlayer sender) {
        var inHome = UltraBeastWorlds.isHome(arrival.level());
        // In a home world the lifetime is 0, which open() treats as no timer, and the way back is
        // tracked until empty instead.
        WormholeEntity wormhole = openBehind(arrival, type, inHome ? 0 : lifetimeTicks, false);
        wormhole.addReturn(sender.getUUID(), home);
        if (inHome) {
            WaysHome.trackUntilEmpty(wormhole, sender.getUUID());
        } else {
            WaysHome.track(wormhole, lifetimeTicks, sender.getUUID());
        }
        return wormhole;
    }

    /** Opens a white way home beside where the player stands. */
    static void openWayHomeBeside(ServerPlayer player, HomePoint home) {
        Arrival here = arrivalAt(player.serverLevel(), player.position(), player.getYRot());
        openReturnWormhole(here, home, WormholeType.WHITE, RETURN_WORMHOLE_TICKS, player);
    }

    /**
     * Opens a wormhole behind the arrival: on a zone's authored exit if there is one,
     * otherwise on open ground behind the arrival, turned to face it.
     */
    static WormholeEntity openBehind(Arrival arrival, WormholeType type, int lifetimeTicks, boolean decorative) {
        ServerLevel level = arrival.level();
        var zoned = UltraZones.of(level);
        if (zoned != null) zoned = zoned.near(arrival.pos().x, arrival.pos().z);
        if (zoned != null && zoned.exit() != null) {
            Zone.Exit e = zoned.exit();
            // In a home world the radius is always 3.1; elsewhere an authored radius is only ever
            // shrunk to 3.1, never grown.
            float radius = UltraBeastWorlds.isHome(level) ? EXIT_RADIUS : Math.min(e.radius(), EXIT_RADIUS);
            Vec3 centre = e.centre();
            // Large exits rest on the ground below their centre, others on their own bottom.
            double y = e.radius() > GAME_LARGEST_EXIT
                    ? groundBelow(level, centre).y
                    : centre.y - e.radius();
            // The bottom comes from the authored radius but the centre is lifted by the capped
            // one, so a shrunk exit keeps the same bottom. Example: authored radius 3.5 at centre
            // y 70 gives bottom 66.5 and, capped to 3.1, a centre at 69.6.
            centre = new Vec3(centre.x, y + radius, centre.z);
            Vec3 at = centre.subtract(0, EXIT_AIM_HEIGHT + 2.0, 0);
            // The scale is the radius over the model's 4.42 blocks: a 3.1 radius gives about 0.70.
            // The entity goes 3.5 blocks below the centre (aim height plus 2), and open() plays
            // its sound 3.5 above the spot, back at the centre.
            return open(level, at, e.yaw(), e.pitch(), radius / 4.42F, type, lifetimeTicks, decorative);
        }
        Plan plan = arrival.plan();
        int ax = Mth.floor(arrival.pos().x);
        int ay = Mth.floor(arrival.pos().y);
        int az = Mth.floor(arrival.pos().z);
        int sideX = -plan.dirZ();
        int sideZ = plan.dirX();

        // Without ground near any try, the way back goes 12 behind on the axis at the arrival's
        // height.
        int rx = ax - plan.dirX() * RETURN_BEHIND[0];
        int rz = az - plan.dirZ() * RETURN_BEHIND[0];
        int groundY = ay;
        search:
        for (int d : RETURN_BEHIND) {
            // Tries 12, 10, 14, 8, 16, 18 behind, each at side 0, 4, -4, 8, -8; the first column
            // with ground within 6 of the arrival's height wins.
            for (int s : RETURN_SIDE) {
                int cx = ax - plan.dirX() * d + sideX * s;
                int cz = az - plan.dirZ() * d + sideZ * s;
                BlockPos mound = groundNear(level, cx, cz, ay);
                if (mound != null) {
                    rx = cx;
                    rz = cz;
                    groundY = mound.getY();
                    break search;
                }
            }
        }
        // Climbs from the found ground up to 24 blocks (4 times the clear height) to the first
        // height where the 5-wide, 6-high box is open, else stays at the ground; then drops back
        // while the box below is still open, never below 6 under the lower of the ground and the
        // arrival.
        BlockPos.MutableBlockPos rc = new BlockPos.MutableBlockPos(rx, openingHeight(level, rx, rz, groundY), rz);
        // Settle down while the space below is still open.
        int limit = Math.min(groundY, ay) - RETURN_MAX_RISE;
        while (rc.getY() - 1 >= limit && isOpen(level, rc.below())) rc.move(Direction.DOWN);
        // Face the arrival's head height, or the arrival's yaw when standing right at it.
        Vec3 standing = Vec3.atBottomCenterOf(rc);
        Vec3 door = arrival.pos().add(0, EXIT_AIM_HEIGHT, 0);
        double across = Math.sqrt(Mth.square(door.x - standing.x) + Mth.square(door.z - standing.z));
        // Closer than one block across, the angle to the head has no clear direction, so the
        // arrival's own yaw is used.
        float yaw = across < 1.0
                ? arrival.yaw()
                : (float) (Mth.atan2(-(door.x - standing.x), door.z - standing.z) * (180.0F / (float) Math.PI));
        if (UltraBeastWorlds.isHome(level)) {
            // 0.7013574 is 3.1 / 4.42, the scale of a full-size zone exit, so in an Ultra Beast's
            // home this way back matches an exit's size; it also sits 0.4 lower.
            return open(level, standing.add(0, -0.4f, 0), yaw, 8f, 0.7013574f, type, lifetimeTicks, decorative);
        }
        return open(level, standing, yaw, 8f, 1f, type, lifetimeTicks, decorative);
    }

    /**
     * Opens a wormhole entity. An open one already at the same spot is reused instead:
     * it stops being decorative if a real one is asked for, and keeps the longest lifetime.
     *
     * @param scale the model size; the model is 4.42 blocks across
     */
    static WormholeEntity open(ServerLevel level, Vec3 spot, float yaw, float pitch, float scale, WormholeType type, int lifetimeTicks, boolean decorative) {
        // Removed entities are dropped first, so only live wormholes are reused.
        OPENED.removeIf(Entity::isRemoved);
        for (WormholeEntity open : OPENED) {
            // Reuse needs the same level, not closing, within 1 block. A reused wormhole keeps its
            // type, scale and facing.
            if (open.level() != level || open.isClosing() || open.position().distanceToSqr(spot) > SAME_SPOT * SAME_SPOT) continue;
            if (!decorative && open.isDecorative()) {
                open.setDecorative(false);
            }
            // A lifetime of 0 means no timer.
            int left = open.getLifetime();
            // The stored lifetime is compared with tickCount plus the ticks asked for, so it acts
            // as an end tick. A timed wormhole becomes timeless if a timeless one is asked for;
            // otherwise it keeps the later end. Example: lifetime 9600 at tick 9000 with 100 asked
            // stays max(9600, 9100) = 9600; with 9600 asked it becomes 18600. One already without
            // a timer stays that way.
            if (left > 0) open.setLifetime(lifetimeTicks <= 0 ? 0 : Math.max(left, open.tickCount + lifetimeTicks));
            return open;
        }
        WormholeEntity wormhole = Wormholes.WORMHOLE.get().create(level);
        wormhole.setDecorative(decorative);
        wormhole.setWormholeType(type);
        wormhole.setLifetime(lifetimeTicks);
        wormhole.setScale(scale);
        wormhole.moveTo(spot.x, spot.y, spot.z, yaw, pitch);
        level.addFreshEntity(wormhole);
        OPENED.add(wormhole);
        WormholeSounds.open(level, spot.add(0, EXIT_AIM_HEIGHT + 2.0, 0), 0.6f, 1.7f);
        return wormhole;
    }

    /** The first height from {@code from} up to 24 blocks above it where the space is open, else {@code from}. */
    private static int openingHeight(ServerLevel level, int x, int z, int from) {
        for (int y = from; y <= from + RETURN_CLEAR_HEIGHT * 4; y++) {
            if (isOpen(level, new BlockPos(x, y, z))) return y;
        }
        return from;
    }

    /**
     * The floor under {@code feet}: first up out of any solid block, then down to the first
     * block with collision (or fluid, outside underwater worlds). Returns {@code feet}
     * itself if no floor is found.
     */
    static Vec3 groundBelow(ServerLevel level, Vec3 feet) {
        // Climbs out of any solid block first, up to two below the build top, so a buried spot
        // still finds the floor above it.
        BlockPos.MutableBlockPos c = BlockPos.containing(feet).mutable();
        int top = level.getMaxBuildHeight() - 2;
        while (c.getY() < top && !isPassable(level, c)) c.move(Direction.UP);
        BlockPos.MutableBlockPos c2 = new BlockPos.MutableBlockPos();
        for (int y = c.getY(); y > level.getMinBuildHeight(); y--) {
            BlockState below = level.getBlockState(c2.set(c.getX(), y - 1, c.getZ()));
            if (!below.getCollisionShape(level, c2).isEmpty()
                    || (!below.getFluidState().isEmpty()
                            && !UltraWarpRules.isUnderwater(level))) {
                // Keeps the exact x and z of feet; only y is snapped to the floor.
                return new Vec3(feet.x, y, feet.z);
            }
        }
        // The same instance is returned, which callers compare by identity.
        return feet;
    }

    /** Whether the block and the one above it have no collision. */
    private static boolean isPassable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

}
