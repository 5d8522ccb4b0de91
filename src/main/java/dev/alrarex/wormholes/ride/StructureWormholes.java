package dev.alrarex.wormholes.ride;

import com.mojang.datafixers.util.Pair;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Picks a structure near a position, by tier, and finds a spot in the sky beside it for the
 * ride to end at.
 */
public final class StructureWormholes {

    /**
     * The dimension to ride to, where the structure search found it, and the structure's id.
     */
    record Target(ResourceKey<Level> dimension, BlockPos pos, ResourceLocation structure) {}

    /**
     * The rider's arrival point and facing, and the base of the door back home.
     */
    record SkySpot(Vec3 pos, float yaw, Vec3 wormholeBase) {}

    /** Search radius in chunks. */
    private static final int SEARCH_CHUNKS = 100;

    /** Random picks per tier before dropping to a lower one. */
    private static final int ATTEMPTS = 4;

    /** Namespace of the Dungeons and Taverns structures. */
    private static final String DUNGEONS_AND_TAVERNS = "nova_structures";

    /** Horizontal distance from the structure. */
    private static final int SKY_DISTANCE = 40;

    /** Height above the highest ground. */
    private static final int SKY_ABOVE = 24;

    /** Distance from the rider's spot to the door, further out from the structure. */
    private static final int SKY_BEHIND = 12;

    /** Height used when no ground is found. */
    private static final int VOID_SKY_Y = 90;

    /** Dungeons and Taverns structures large enough for tier 2. */
    private static final Set<String> LARGE_DUNGEONS_AND_TAVERNS = Set.of("badlands_miner_outpost", "bunker",
            "conduit_ruin", "creeping_crypt", "desert_ruins", "end_lighthouse", "end_ship", "hamlet",
            "illager_hideout", "illager_manor", "jungle_ruins", "lone_citadel", "nether_keep", "nether_port",
            "piglin_donjon", "piglin_outstation", "remnant_big_remnant", "remnant_big_remnant_2",
            "remnant_big_remnant_3", "remnant_birch_graveyard", "remnant_bridge_remnant", "remnant_graveyard",
            "remnant_taiga_castle", "ruin_town", "shrine_combat_tier_3", "shrine_combat_tier_4",
            "shrine_combat_tier_5", "stray_fort", "toxic_lair", "trident_trial_monument", "undead_crypt");

    /** Legendary Monuments structures that go in tier 2 rather than tier 3. */
    private static final Set<String> MONUMENTS_WITHOUT_LEGENDS = Set.of("distortion_nexus", "distortion_portal", "dyna_tree",
            "frost_carrot", "hall_of_origin", "outskirt_stand", "thalic_pyramid", "thalic_well", "turnback_cave");

    /**
     * One structure in one dimension. A structure that can generate in several dimensions gets one
     * entry for each.
     */
    private record Entry(ResourceKey<Level> dimension, Holder<Structure> structure, ResourceLocation id) {}

    /**
     * Built lazily by catalogue(server) and kept only while the same server instance asks for it.
     */
    @Nullable
    private static List<Entry> catalogue;

    /**
     * Compared by identity, so a new server instance rebuilds the catalogue.
     */
    @Nullable
    private static MinecraftServer catalogueFor;

    private StructureWormholes() {}

    /**
     * Looks for the nearest structure of a random kind in the tier the rings ask for, falling back
     * to lower tiers when nothing is found.
     */
    @Nullable
    static Target find(MinecraftServer server, int rings, int x, int z, long seed) {
        List<Entry> all = catalogue(server);
        // The same seed always gives the same sequence of picks.
        Random random = new Random(seed);
        // Rings are clamped to tiers 0..3, so 5 rings search tier 3 and negative rings search tier
        // 0. The search then works down to tier 0.
        for (int tier = Math.max(0, Math.min(3, rings)); tier >= 0; tier--) {
            int t = tier;
            // Tier -1 matches no loop value, so those structures are never picked.
            List<Entry> choices = all.stream().filter(entry -> tierOf(entry.id()) == t).toList();
            // Picks can repeat, so one structure may take several of the four attempts. An empty
            // tier is skipped at once.
            for (int attempt = 0; attempt < ATTEMPTS && !choices.isEmpty(); attempt++) {
                Entry choice = choices.get(random.nextInt(choices.size()));
                ServerLevel level = server.getLevel(choice.dimension());
                // A dimension that isn't loaded still uses up the attempt.
                if (level == null) {
                    continue;
                }
                try {
                    // The search is centred at y 64 and reaches SEARCH_CHUNKS (100 chunks) out.
                    Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                            .findNearestMapStructure(level, HolderSet.direct(choice.structure()),
                                    new BlockPos(x, 64, z), SEARCH_CHUNKS, false);
                    if (found != null) {
                        return new Target(choice.dimension(), found.getFirst(), choice.id());
                    }
                } catch (RuntimeException e) {
                    // A failing search only costs this attempt. The next pick still runs.
                    Wormholes.LOGGER.warn("Couldn't look for {}", choice.id(), e);
                }
            }
        }
        // Reached only after every tier from the requested one down to 0 has run out of attempts.
        return null;
    }

    /**
     * Which tier a structure belongs in: 0 for villages, Cobblemon's and the witch villa, 1 for
     * vanilla and taverns, 2 and 3 for the larger modded ones, -1 for never.
     */
    private static int tierOf(ResourceLocation id) {
        String modId = id.getNamespace();
        String name = id.getPath();
        // The order is the rule. A "well" path is excluded before any namespace check, and any
        // mod's "village" is tier 0.
        if (name.contains("well")) return -1;
        if (name.contains("village")) return 0;
        if (modId.equals("cobblemon")) return 0;
        // This has to come before the general Dungeons and Taverns branch, which would otherwise
        // send witch_villa to -1.
        if (modId.equals(DUNGEONS_AND_TAVERNS) && name.equals("witch_villa")) return 0;
        if (modId.equals("minecraft")) return 1;
        if (modId.equals(DUNGEONS_AND_TAVERNS)) {
            if (name.startsWith("tavern")) return 1;
            if (name.equals("end_castle")) return 3;
            return LARGE_DUNGEONS_AND_TAVERNS.contains(name) ? 2 : -1;
        }
        if (modId.equals("legendarymonuments")) return MONUMENTS_WITHOUT_LEGENDS.contains(name) ? 2 : 3;
        return -1;
    }

    /**
     * A structure's id path, titled: {@code legendarymonuments:frost_carrot} → "Frost Carrot".
     */
    static String displayName(ResourceLocation id) {
        String path = id.getPath();
        // Only the last path segment is used: "ruins/jungle_ruins" → "Jungle Ruins". Empty words
        // from doubled underscores are dropped.
        return Arrays.stream(path.substring(path.lastIndexOf('/') + 1).split("_"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /** This server's generatable structures, computed once per server. */
    private static List<Entry> catalogue(MinecraftServer server) {
        if (catalogue != null && catalogueFor == server) {
            return catalogue;
        }
        List<Entry> entries = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            String dimensionMod = level.dimension().location().getNamespace();
            // Skip this mod's own dimensions.
            if (dimensionMod.equals("hyperspace_wormholes")) {
                continue;
            }
            // Structures without a registry key are skipped because they have no id to tier or
            // display.
            for (Holder<StructureSet> set : level.getChunkSource().getGeneratorState().possibleStructureSets()) {
                for (var entry : set.value().structures()) {
                    entry.structure().unwrapKey().ifPresent(key ->
                            entries.add(new Entry(level.dimension(), entry.structure(), key.location())));
                }
            }
        }
        catalogue = entries;
        catalogueFor = server;
        return entries;
    }

    /**
     * A spot in the air beside the structure, facing away from it, with the door
     * {@code SKY_BEHIND} blocks further out. Tries sixteen headings; in dimensions with a ceiling
     * it looks for an open cave pocket instead of the sky.
     */
    static SkySpot skyNear(ServerLevel level, BlockPos pos, RandomSource random) {
        // A random first heading, so repeated rides to one structure don't all arrive from the
        // same side.
        double start = random.nextDouble() * Math.PI * 2;
        boolean open = !level.dimensionType().hasCeiling();
        for (int attempt = 0; attempt < 16; attempt++) {
            // Steps of 45°: attempts 0–7 go once round the circle, and 8–15 repeat those headings
            // at the shorter distance.
            double heading = start + attempt * Math.PI / 4;
            // Eight headings at the full distance, then eight closer in.
            double distance = attempt < 8 ? SKY_DISTANCE : SKY_BEHIND * 2.0;
            double dx = Math.cos(heading);
            double dz = Math.sin(heading);
            int x = pos.getX() + (int) Math.round(dx * distance);
            int z = pos.getZ() + (int) Math.round(dz * distance);
            // The door is on the same heading, further out: at distance 40 it is 52 blocks from
            // the structure.
            int doorX = x + (int) Math.round(dx * SKY_BEHIND);
            int doorZ = z + (int) Math.round(dz * SKY_BEHIND);
            // Heading +x (dx 1, dz 0) gives atan2(1, 0) = 90°, the same yaw the fallback uses for
            // its east-facing spot.
            float yaw = (float) (Mth.atan2(dx, -dz) * Mth.RAD_TO_DEG);

            // Load the chunks before measuring heights.
            for (int[] column : new int[][]{{x, z}, {doorX, doorZ}, {pos.getX(), pos.getZ()}}) {
                // >> 4 turns block coordinates into chunk coordinates, rounding down: 37 → 2, -1 →
                // -1.
                level.getChunk(column[0] >> 4, column[1] >> 4);
            }
            Integer cave = null;
            if (open) {
                int surface = Integer.MIN_VALUE;
                // The midpoint column keeps the rider above ground that rises between the spot and
                // the structure.
                for (int[] column : new int[][]{{x, z}, {doorX, doorZ}, {pos.getX(), pos.getZ()},
                        {(x + pos.getX()) / 2, (z + pos.getZ()) / 2}}) {
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column[0], column[1]);
                    // Columns with nothing above the floor don't count.
                    if (top > level.getMinBuildHeight() + 1) surface = Math.max(surface, top);
                }
                // In open dimensions this branch or the return below always ends the loop on the
                // first heading. Only dimensions with a ceiling try more headings.
                if (surface == Integer.MIN_VALUE) {
                    // No ground found: hover at a fixed height.
                    cave = VOID_SKY_Y;
                } else {
                    // Above the highest column, below the build limit.
                    int height = Math.min(surface + SKY_ABOVE, level.getMaxBuildHeight() - SKY_BEHIND);
                    return skySpot(x, height, z, doorX, doorZ, yaw);
                }
            } else {
                // Dimensions with a ceiling: look for an open cave pocket instead.
                cave = cavePocket(level, x, z, doorX, doorZ);
                // No pocket for this heading, so try the next one.
                if (cave == null) continue;
            }
            return skySpot(x, cave, z, doorX, doorZ, yaw);
        }
        // Nothing found: east of the structure, just above the logical height.
        int cruise = level.getMinBuildHeight() + level.getLogicalHeight() + 8;
        int height = Math.min(cruise, level.getMaxBuildHeight() - SKY_BEHIND);
        int x = pos.getX() + SKY_DISTANCE;
        return skySpot(x, height, pos.getZ(), x + SKY_BEHIND, pos.getZ(), 90f);
    }

    /**
     * 1.5 - 3.5 puts the door base 2 blocks below the rider, matching the eye - 2 floor checked by
     * cavePocket.
     */
    private static SkySpot skySpot(int x, int y, int z, int doorX, int doorZ, float yaw) {
        // The door's base sits below the rider's height.
        return new SkySpot(new Vec3(x + 0.5, y, z + 0.5), yaw, new Vec3(doorX + 0.5, y + 1.5 - 3.5, doorZ + 0.5));
    }

    /**
     * The highest height below the cave top where both the rider's column and the door's column
     * are free of solid blocks and fluids.
     */
    @Nullable
    private static Integer cavePocket(ServerLevel level, int x, int z, int doorX, int doorZ) {
        // Scans downward from the cave top and stops 8 blocks above the floor. Each column is
        // checked up to six blocks above the eye height tried.
        for (int eye = WormholeDestinations.caveTop(level); eye > level.getMinBuildHeight() + 8; eye--) {
            if (openColumn(level, x, z, eye - 1, eye + 4)
                    && openColumn(level, doorX, doorZ, eye - 2, eye + 5)) {
                return eye;
            }
        }
        return null;
    }

    private static boolean openColumn(ServerLevel level, int x, int z, int from, int to) {
        var pos = new BlockPos.MutableBlockPos();
        for (int y = from; y <= to; y++) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            // Blocks without collision, such as plants, count as open. Any fluid, including a
            // waterlogged block, closes the column.
            if (!state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /**
     * Opens a purple door at the sky spot that takes the rider back home, and tracks it as a way
     * home.
     */
    static WormholeEntity openWayHome(ServerLevel level, SkySpot sky, HomePoint home, ServerPlayer rider) {
        int lifetimeTicks = 9695;
        // The same lifetime goes to the door and to its tracking in WaysHome.
        WormholeEntity door = WormholeDestinations.open(level, sky.wormholeBase(), sky.yaw(), 0f, 1f, WormholeType.PURPLE, lifetimeTicks, false);
        // The rider's return is registered before tracking starts.
        door.addReturn(rider.getUUID(), home);
        WaysHome.track(door, lifetimeTicks, rider.getUUID());
        return door;
    }
}
