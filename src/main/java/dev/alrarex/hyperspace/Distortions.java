/*
 * Spawns, tracks and removes distortions: spots at the foot of a vertical wall in the overworld,
 * each with a star count, a list of types, an expiry time and a Rift entity that shows it. A
 * server tick listener expires old distortions, fades those near the end of their life, re-spawns
 * missing rifts near players and, once a second, tries to top up the number of distortions around
 * each non-spectator player. Every spot comes from findWall, then passes onSurface, crowded and
 * nearBase before add stores it in WorldData and calls show. Commands and items reach the shared
 * list through place, near, open, splice, clear and describe. Each change to that list is followed
 * by setDirty so WorldData gets saved.
 */
package dev.alrarex.hyperspace;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwModes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Static only: all state lives in the Distortion list held by WorldData.
 */
public class Distortions {

    /**
     * Horizontal reach for near; its vertical limit is three quarters of this, so 6 blocks.
     */
    public static final int REACH = 8;

    private static final int TAKES_TURNS = 8;
    private static final int MIN_DISTANCE = 64;
    private static final int MAX_DISTANCE = 160;
    private static final int AROUND = 192;
    private static final int SPACING = 48;
    private static final int KEEP_CLEAR = 32;
    /**
     * In ticks; at 20 ticks a second, 72000 is one hour of chunk inhabited time.
     */
    private static final long LIVED_IN = 72000L;
    private static final int TRIES = 8;
    private static final int WALL_SEARCH = 16;
    private static final int SURROUND = 24;
    private static final int SUNK = 8;
    private static final int WALL_HEIGHT = 3;
    private static final double PLACE_REACH = 6.0;
    private static final double WALL_GAP = 0.3;
    /**
     * Lifetime assumed for saved records that have no "born" value, so their born time is set to
     * ends minus this.
     */
    private static final long OLD_LIFETIME = 72000L;
    /**
     * Ticks between reshow passes, and also the ticks of life left at which a distortion starts to
     * fade.
     */
    private static final int FADE = 100;
    /**
     * Weights for 1, 2 or 3 types, giving 40%, 40% and 20%.
     */
    private static final int[] TYPE_COUNT_WEIGHTS = {40, 40, 20};
    private static final double RIFT_HEIGHT = 1.5;
    private static final String TAG = "hyperspace_wormholes_distortion";

    public static void register(IEventBus modBus) {
        Rift.register(modBus);
        // Runs after every server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        Wormholes.onEntityLoad((entity, level) -> {
            // Any entity carrying TAG is discarded as soon as it loads.
            if (entity.getTags().contains(TAG)) entity.discard();
        });
    }

    /**
     * Only the overworld is scanned, whatever dimension players are in.
     */
    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        WorldData data = WorldData.get(server);
        long now = level.getGameTime();
        boolean reshow = server.getTickCount() % FADE == 0;
        boolean fill = server.getTickCount() % 20 == 0;
        // Filled lazily so the player scan runs only on ticks that need it.
        List<ServerPlayer> players = null;

        Iterator<Distortion> it = data.distortions.iterator();
        while (it.hasNext()) {
            Distortion distortion = it.next();
            long left = distortion.ends - now;
            // Expired records and records whose facing is missing or vertical are dropped, and
            // their entities removed; the iterator's remove keeps the loop valid.
            if (left <= 0 || distortion.facing == null || !distortion.facing.getAxis().isHorizontal()) {
                hide(level, distortion);
                it.remove();
                data.setDirty();
                continue;
            }
            // True once per distortion, because fade sets the fading flag and later ticks skip it.
            boolean fades = left <= FADE && !distortion.fading;
            if (!fades && !reshow) continue;
            if (players == null) players = playing(level);
            // Fading and reshowing only happen within AROUND blocks of some player; the others
            // wait for a later pass.
            if (!watched(distortion, players)) continue;
            if (fades) fade(level, distortion);
            // show reports whether it changed the record, so the save is marked dirty only then.
            if (reshow && show(level, distortion)) data.setDirty();
        }

        if (fill) {
            if (players == null) players = playing(level);
            // Each player may add at most one distortion per fill pass.
            for (ServerPlayer player : players) refill(level, data, player, players);
        }
    }

    private static List<ServerPlayer> playing(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()) players.add(player);
        }
        return players;
    }

    /**
     * Distance is horizontal only, so a player far above or below still counts as watching.
     */
    private static boolean watched(Distortion distortion, List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            if (distortion.distance(player) < AROUND) return true;
        }
        return false;
    }

    // Alternating 256-block regions allow only half the usual number of distortions.
    private static int wanted(ServerPlayer player) {
        int most = player.server.getGameRules().getInt(Wormholes.MAX_DISTORTIONS_PER_PLAYER);
        // Addition binds tighter than &, so the parity of the sum of the 256-block region indices
        // decides. Example: x=10, z=10 gives 0, even, so a most of 5 becomes 3; x=300, z=10 gives
        // 1, odd, so the full 5 apply. Negative coordinates shift toward minus infinity, so x=-1
        // is region -1.
        return ((player.getBlockX() >> 8) + (player.getBlockZ() >> 8) & 1) == 0 ? (most + 1) / 2 : most;
    }

    private static void refill(ServerLevel level, WorldData data, ServerPlayer player, List<ServerPlayer> players) {
        // Counts every stored distortion within AROUND horizontally of this player, whoever caused
        // it.
        int around = 0;
        for (Distortion distortion : data.distortions) {
            if (distortion.distance(player) < AROUND) around++;
        }
        // Nothing is added once the count reaches the game rule limit for this region.
        if (around >= wanted(player)) return;
        RandomSource random = level.getRandom();
        for (int i = 0; i < TRIES; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // A point in a ring between 64 and 160 blocks from the player, in a random direction.
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            Wall wall = findWall(level, Mth.floor(player.getX() + Math.cos(angle) * distance), Mth.floor(player.getZ() + Math.sin(angle) * distance), random);
            if (wall == null || !onSurface(level, wall.spot())) continue;
            if (crowded(data, wall.spot(), players)) continue;
            if (nearBase(level, wall.spot())) continue;
            add(level, wall, rollStars(player, random), rollTypes(level, wall.spot(), random));
            // Stops at the first success, so each call adds at most one distortion.
            return;
        }
    }

    @Nullable
    private static Wall findWall(ServerLevel level, int x, int z, RandomSource random) {
        List<Direction> sides = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
        Util.shuffle(sides, random);
        for (Direction facing : sides) {
            int wx = x, wz = z;
            Integer ground = surface(level, wx, wz);
            for (int step = 0; ground != null && step < WALL_SEARCH; step++) {
                int nx = wx - facing.getStepX(), nz = wz - facing.getStepZ();
                Integer next = surface(level, nx, nz);
                if (next != null && next >= ground + WALL_HEIGHT) {
                    BlockPos spot = new BlockPos(wx, ground, wz);
                    if (level.isPositionEntityTicking(spot) && isWall(level, spot, facing)) {
                        return new Wall(spot, facing);
                    }
                    // Only the first rise in a direction is judged; the walk does not continue
                    // past it.
                    break;
                }
                wx = nx;
                wz = nz;
                ground = surface(level, wx, wz);
            }
        }
        return null;
    }

    // The spot must not sit far below the median ground height around it.
    private static boolean onSurface(ServerLevel level, BlockPos spot) {
        // Spots below sea level are rejected before any sampling.
        if (spot.getY() < level.getSeaLevel()) return false;
        List<Integer> heights = new ArrayList<>();
        // Sixteen samples at 22.5 degree steps, alternating between SURROUND and half of it, so 24
        // and 12 blocks.
        for (int k = 0; k < 16; k++) {
            double angle = k * Math.PI / 8;
            int reach = k % 2 == 0 ? SURROUND : SURROUND / 2;
            Integer height = surface(level, spot.getX() + Mth.floor(Math.cos(angle) * reach), spot.getZ() + Mth.floor(Math.sin(angle) * reach));
            // An unloaded sample column rejects the spot.
            if (height == null) return false;
            heights.add(height);
        }
        heights.sort(null);
        // With 16 sorted heights, index 8 is the upper median. Example: a median of 70 accepts
        // spots at y 62 or higher.
        return spot.getY() >= heights.get(heights.size() / 2) - SUNK;
    }

    @Nullable
    private static Integer surface(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y above the top solid non-leaf block, so the result
        // is a standing height. It returns null for unloaded chunks so callers can skip them.
        return level.hasChunkAt(x, z) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : null;
    }

    /**
     * Checks three things. The block under the spot must give a sturdy top face and must not be
     * leaves or hold fluid. A 3 wide by WALL_HEIGHT tall block face behind the spot must be sturdy
     * toward the facing and must not be leaves. Finally, a 3 wide, 2 deep, WALL_HEIGHT tall space
     * covering the spot column and the column in front of it must be free of collisions and
     * liquid.
     */
    private static boolean isWall(ServerLevel level, BlockPos spot, Direction facing) {
        BlockPos below = spot.below();
        BlockState floor = level.getBlockState(below);
        if (!floor.getFluidState().isEmpty() || floor.is(BlockTags.LEAVES) || !floor.isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        Direction side = facing.getClockWise();
        for (int across = -1; across <= 1; across++) {
            for (int up = 0; up < WALL_HEIGHT; up++) {
                BlockPos back = spot.relative(side, across).above(up).relative(facing.getOpposite());
                BlockState block = level.getBlockState(back);
                if (block.is(BlockTags.LEAVES) || !block.isFaceSturdy(level, back, facing)) return false;
            }
        }
        // Shrunk slightly so blocks that only touch the box's outer faces don't count as
        // collisions.
        AABB room = AABB.encapsulatingFullBlocks(spot.relative(side, -1), spot.relative(side, 1).relative(facing).above(WALL_HEIGHT - 1)).deflate(0.001);
        return level.noCollision(room) && !level.containsAnyLiquid(room);
    }

    private static boolean crowded(WorldData data, BlockPos spot, List<ServerPlayer> players) {
        for (Distortion other : data.distortions) {
            // Squared horizontal distance avoids a square root; 48 blocks is the minimum spacing
            // between distortions.
            if (Mth.square(other.x - spot.getX()) + Mth.square(other.z - spot.getZ()) < SPACING * SPACING) return true;
        }
        for (ServerPlayer player : players) {
            // Players are tested by full 3D distance from the bottom center of the spot, within 32
            // blocks.
            if (player.distanceToSqr(Vec3.atBottomCenterOf(spot)) < KEEP_CLEAR * KEEP_CLEAR) return true;
        }
        return false;
    }

    private static boolean nearBase(ServerLevel level, BlockPos spot) {
        GameRules rules = level.getServer().getGameRules();
        // With the game rule off, bases are ignored entirely.
        if (!rules.getBoolean(Wormholes.DISTORTION_AVOID_BASES)) return false;
        int distance = rules.getInt(Wormholes.DISTORTION_BASE_DISTANCE);
        // A chunk that players have spent an hour or more in counts as a base on its own.
        if (level.getChunk(spot).getInhabitedTime() >= LIVED_IN) return true;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            BlockPos home = player.getRespawnPosition();
            // Only online players' respawn points in this same dimension are compared,
            // horizontally, against the game rule distance.
            if (home == null || player.getRespawnDimension() != level.dimension()) continue;
            if (Mth.square(home.getX() - spot.getX()) + Mth.square(home.getZ() - spot.getZ()) < distance * distance) return true;
        }
        return false;
    }

    private static int rollStars(ServerPlayer player, RandomSource random) {
        // pick returns a zero-based index, so stars start at 1.
        return pick(random, HwModes.distortionStarWeights(player)) + 1;
    }

    /**
     * Takes the count first (1 to 3). It then fills the list with the biome's types, in shuffled
     * order, as long as they also appear in DonutBoosts.TYPES. Any remaining slots get random
     * entries from TYPES that are not in the list yet. The last loop ends only if TYPES holds at
     * least count distinct entries.
     */
    private static List<String> rollTypes(ServerLevel level, BlockPos spot, RandomSource random) {
        List<String> biome = new ArrayList<>(Zones.types(level.getBiome(spot)));
        Util.shuffle(biome, random);
        int count = pick(random, TYPE_COUNT_WEIGHTS) + 1;
        List<String> types = new ArrayList<>();
        for (String type : biome) {
            if (types.size() >= count) break;
            if (DonutBoosts.TYPES.contains(type)) types.add(type);
        }
        while (types.size() < count) {
            String type = DonutBoosts.TYPES.get(random.nextInt(DonutBoosts.TYPES.size()));
            if (!types.contains(type)) types.add(type);
        }
        return types;
    }

    /**
     * Weighted choice: subtracts each weight from a roll in [0, total) until it goes negative.
     * Example with {40, 40, 20}: a roll of 45 becomes 5 and then -35, so index 1 is returned. The
     * weights must sum to a positive total for nextInt.
     */
    private static int pick(RandomSource random, int[] weights) {
        int total = 0;
        for (int weight : weights) total += weight;
        int roll = random.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) return i;
        }
        // Reached only if the roll never goes negative, which positive weights rule out.
        return weights.length - 1;
    }

    /**
     * One stored distortion. x, y, z is the standing block in front of the wall, facing points
     * away from the wall, and born and ends are game times in ticks. rift and label are entity
     * UUIDs in the overworld.
     */
    public static class Distortion {
        int x;
        int y;
        int z;
        int stars;
        Direction facing;
        long born;
        long ends;
        List<String> types = new ArrayList<>();
        UUID rift;
        UUID label;
        /**
         * Not saved, so it resets to false when the data is loaded again.
         */
        boolean fading;
        boolean hoopa;
        String legendary;
        String mega;

        Vec3 base() {
            // Block center at floor level, pulled 0.2 blocks back toward the wall. Example: facing
            // EAST at x=10 puts the base at 10.3.
            return new Vec3(x + 0.5, y, z + 0.5).add(normal().scale(-0.2));
        }

        Vec3 normal() {
            return new Vec3(facing.getStepX(), 0, facing.getStepZ());
        }

        double distance(Entity entity) {
            // Horizontal distance from the block center; Y is ignored.
            return Math.sqrt(Mth.square(entity.getX() - x - 0.5) + Mth.square(entity.getZ() - z - 0.5));
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("x", x);
            t.putInt("y", y);
            t.putInt("z", z);
            t.putInt("stars", stars);
            // A missing facing is simply not written, and the record loads back with a null
            // facing.
            if (facing != null) t.putString("facing", facing.getSerializedName());
            t.putLong("born", born);
            t.putLong("ends", ends);
            ListTag list = new ListTag();
            for (String type : types) list.add(StringTag.valueOf(type));
            t.put("types", list);
            if (rift != null) t.putUUID("rift", rift);
            // Flags and optional strings are written only when set; load falls back to false or
            // null for them.
            if (hoopa) t.putBoolean("hoopa", true);
            if (legendary != null) t.putString("legendary", legendary);
            if (mega != null) t.putString("mega", mega);
            return t;
        }

        static Distortion load(CompoundTag t) {
            Distortion distortion = new Distortion();
            distortion.x = t.getInt("x");
            distortion.y = t.getInt("y");
            distortion.z = t.getInt("z");
            distortion.stars = t.contains("stars") ? t.getInt("stars") : 1;
            // An unknown or absent name gives null here, and the next tick then drops the record.
            distortion.facing = Direction.byName(t.getString("facing"));
            distortion.ends = t.getLong("ends");
            distortion.born = t.contains("born") ? t.getLong("born") : distortion.ends - OLD_LIFETIME;
            // Reads string elements, matching the StringTag entries that save writes.
            ListTag list = t.getList("types", 8);
            for (int i = 0; i < list.size(); i++) distortion.types.add(list.getString(i));
            distortion.rift = t.hasUUID("rift") ? t.getUUID("rift") : null;
            // Read here but never written by save; show discards that entity and clears the field.
            distortion.label = t.hasUUID("label") ? t.getUUID("label") : null;
            distortion.hoopa = t.getBoolean("hoopa");
            distortion.legendary = t.contains("legendary") ? t.getString("legendary") : null;
            distortion.mega = t.contains("mega") ? t.getString("mega") : null;
            return distortion;
        }
    }

    private record Wall(BlockPos spot, Direction facing) {
    }

    @Nullable
    public static Distortion place(ServerPlayer player, int stars, List<String> types, @Nullable String legendary, @Nullable String mega, boolean hoopa) {
        ServerLevel level = player.serverLevel();
        if (!(player.pick(PLACE_REACH, 1, false) instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !hit.getDirection().getAxis().isHorizontal()) {
            return null;
        }
        Direction facing = hit.getDirection();
        BlockPos spot = hit.getBlockPos().relative(facing);
        // Each pass re-reads the floor of the lowered spot; after 4 drops the spot is kept
        // wherever it is.
        for (int i = 0; i < 4 && !level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP); i++) {
            spot = spot.below();
        }
        if (!isWall(level, spot, facing)) return null;
        Wall wall = new Wall(spot, facing);
        WorldData data = WorldData.get(level.getServer());
        data.distortions.removeIf(other -> {
            // Compares squared horizontal distance with WALL_SEARCH, so only distortions within 4
            // blocks are replaced.
            if (Mth.square(other.x - wall.spot().getX()) + Mth.square(other.z - wall.spot().getZ()) >= WALL_SEARCH) return false;
            hide(level, other);
            return true;
        });
        RandomSource random = level.getRandom();
        // A stars value of zero or less, or an empty type list, is rolled as for natural spawns.
        Distortion placed = add(level, wall, stars > 0 ? stars : rollStars(player, random), types.isEmpty() ? rollTypes(level, wall.spot(), random) : types);
        // These are set after add, so the rift label built in add shows only stars and types.
        placed.legendary = legendary;
        placed.mega = mega;
        placed.hoopa = hoopa;
        return placed;
    }

    private static Distortion add(ServerLevel level, Wall wall, int stars, List<String> types) {
        Distortion distortion = new Distortion();
        distortion.x = wall.spot().getX();
        distortion.y = wall.spot().getY();
        distortion.z = wall.spot().getZ();
        distortion.facing = wall.facing();
        distortion.stars = stars;
        distortion.types = new ArrayList<>(types);
        distortion.born = level.getGameTime();
        // The game rule is in minutes and each minute is 1200 ticks. Example: 60 minutes gives
        // 72000 ticks.
        distortion.ends = distortion.born + level.getServer().getGameRules().getInt(Wormholes.DISTORTION_LIFE_TIME) * 1200L;
        WorldData data = WorldData.get(level.getServer());
        data.distortions.add(distortion);
        // If the spot is not entity-ticking yet, show does nothing and a later reshow tick spawns
        // the rift.
        show(level, distortion);
        data.setDirty();
        return distortion;
    }

    public static List<Distortion> all(MinecraftServer server) {
        // Returns the live list, so changes made by callers affect the stored data directly.
        return WorldData.get(server).distortions;
    }

    public static int clear(ServerLevel level, Vec3 from, int radius) {
        WorldData data = WorldData.get(level.getServer());
        int before = data.distortions.size();
        data.distortions.removeIf(distortion -> {
            // The radius is inclusive, measured horizontally from block centers.
            if (Mth.square(distortion.x + 0.5 - from.x) + Mth.square(distortion.z + 0.5 - from.z) > (double) radius * radius) return false;
            hide(level, distortion);
            return true;
        });
        // Marked dirty even when nothing was removed; the return value is the number removed.
        data.setDirty();
        return before - data.distortions.size();
    }

    private static boolean show(ServerLevel level, Distortion distortion) {
        // Fading distortions and unloaded spots get no new rift, so an ending rift is not
        // recreated.
        if (distortion.fading || !level.isPositionEntityTicking(BlockPos.containing(distortion.base()))) return false;
        boolean changed = dropLabel(level, distortion);
        // A rift is created again whenever its UUID is missing or does not resolve to a loaded
        // Rift. Its label shows the stars on one line and the types on the next.
        if (distortion.rift == null || !(level.getEntity(distortion.rift) instanceof Rift)) {
            distortion.rift = Rift.distortion(level, distortion.base(), distortion.normal(), distortion.born,
                            Component.translatable("distortion.hyperspace_wormholes.label", stars(distortion.stars))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                                    .append("\n")
                                    .append(typeList(distortion.types)))
                    .getUUID();
            changed = true;
        }
        return changed;
    }

    private static boolean dropLabel(ServerLevel level, Distortion distortion) {
        // Returns true only when there was a label reference to clear, which makes show report a
        // change.
        if (distortion.label == null) return false;
        Entity label = level.getEntity(distortion.label);
        if (label != null) label.discard();
        distortion.label = null;
        return true;
    }

    private static void fade(ServerLevel level, Distortion distortion) {
        // Set first so that tick and show leave this record alone from now on; the rift is ended
        // rather than discarded.
        distortion.fading = true;
        if (distortion.rift != null && level.getEntity(distortion.rift) instanceof Rift rift) rift.end();
        dropLabel(level, distortion);
    }

    private static void hide(ServerLevel level, Distortion distortion) {
        // Removes the entities only; callers remove the record from the list themselves.
        Entity rift = distortion.rift == null ? null : level.getEntity(distortion.rift);
        if (rift != null) rift.discard();
        dropLabel(level, distortion);
    }

    public static void stir(ServerLevel level, Distortion distortion) {
        if (distortion.rift != null && level.getEntity(distortion.rift) instanceof Rift rift) rift.stir();
    }

    @Nullable
    public static Distortion near(ServerPlayer player) {
        if (!player.level().dimension().equals(Level.OVERWORLD)) return null;
        Distortion best = null;
        double bestDistance = REACH;
        for (Distortion distortion : WorldData.get(player.server).distortions) {
            double distance = distortion.distance(player);
            if (distortion.fading || distortion.facing == null) continue;
            if (distance > bestDistance) continue;
            if (Math.abs(player.getY() - distortion.y) > REACH * 0.75) continue;
            best = distortion;
            bestDistance = distance;
        }
        return best;
    }

    @Nullable
    static Distortion nearest(ServerPlayer player) {
        Distortion best = null;
        for (Distortion distortion : WorldData.get(player.server).distortions) {
            if (distortion.fading || distortion.facing == null) continue;
            if (best == null || distortion.distance(player) < best.distance(player)) best = distortion;
        }
        return best;
    }

    public static boolean open(ServerPlayer player, Distortion distortion, ItemStack stack) {
        // Distortions flagged hoopa are always spliced instead, with the hoopa roll forced.
        if (distortion.hoopa) return splice(player, distortion, true);
        ServerLevel level = player.serverLevel();
        // When Trips is not ready, this returns false without a message.
        if (!Trips.ready(level.getServer())) return false;
        Vec3 base = distortion.base();
        Vec3 normal = distortion.normal();
        if (!Portals.grounded(level, base)) return fail(player, "ground");
        if (!Portals.fits(level, base, normal)) return fail(player, "room");
        // The portal length depends on the stack and the star count.
        int seconds = DonutBoosts.seconds(stack, distortion.stars);
        if (!Portals.open(player, stack, base, normal, distortion.stars, distortion.types, seconds, distortion.legendary, distortion.mega)) {
            return fail(player, "full");
        }
        // Only reached once the portal opened, so failures leave the distortion in place.
        used(level, distortion);
        return true;
    }

    public static boolean splice(ServerPlayer player, Distortion distortion, boolean forceHoopa) {
        ServerLevel level = player.serverLevel();
        if (!Trips.ready(level.getServer())) return false;
        Vec3 base = distortion.base();
        Vec3 normal = distortion.normal();
        if (!Portals.grounded(level, base)) return fail(player, "ground");
        if (!Portals.fits(level, base, normal)) return fail(player, "room");
        // A distortion with a legendary or mega value never rolls hoopa.
        boolean hoopa = distortion.legendary == null && distortion.mega == null
                && DistortionSplicer.rollHoopa(player, forceHoopa || distortion.hoopa);
        int seconds = DistortionSplicer.seconds(player.getRandom());
        if (!Portals.splice(player, base, normal, distortion.stars, distortion.types, seconds, hoopa, distortion.legendary, distortion.mega)) {
            return fail(player, "full");
        }
        // Counted only after the portal exists.
        DistortionSplicer.counted(player, hoopa);
        used(level, distortion);
        level.playSound(null, base.x, base.y + RIFT_HEIGHT, base.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.0F, 0.6F);
        return true;
    }

    /**
     * Removes the rift, drops the record and plays a sound at rift height above the base.
     */
    private static void used(ServerLevel level, Distortion distortion) {
        WorldData data = WorldData.get(level.getServer());
        hide(level, distortion);
        data.distortions.remove(distortion);
        data.setDirty();
        Vec3 base = distortion.base();
        level.playSound(null, base.x, base.y + RIFT_HEIGHT, base.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    /**
     * Returns false so callers can return it directly; the message key is built from the given
     * reason.
     */
    private static boolean fail(ServerPlayer player, String why) {
        player.sendSystemMessage(Component.translatable("distortion.hyperspace_wormholes." + why).withStyle(ChatFormatting.RED));
        return false;
    }

    public static void noneNearby(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("distortion.hyperspace_wormholes.none_nearby").withStyle(ChatFormatting.RED));
    }

    static Component stars(int stars) {
        return Component.literal(DonutBoosts.starText(stars)).withStyle(ChatFormatting.GOLD);
    }

    static MutableComponent typeList(List<String> types) {
        MutableComponent line = Component.empty();
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) line.append(Component.literal(" / ").withStyle(ChatFormatting.GRAY));
            line.append(DonutBoosts.typeName(types.get(i)));
        }
        return line;
    }

    static String time(int seconds) {
        // Whole minutes and zero-padded seconds. Example: 125 gives "2m 05s".
        return (seconds / 60) + "m " + String.format("%02d", seconds % 60) + "s";
    }

    /**
     * Plain untranslated text for listings. Minutes left are rounded toward zero from the tick
     * difference: 3000 ticks gives "2m", and expired records show zero or a negative number. The
     * distance part appears only when a player is given.
     */
    public static String describe(Distortion distortion, @Nullable ServerPlayer player, long now) {
        long minutes = (distortion.ends - now) / 1200L;
        return DonutBoosts.starText(distortion.stars) + " " + String.join(" / ", distortion.types)
                + " at " + distortion.x + " " + distortion.y + " " + distortion.z
                + (player == null ? "" : ", " + Math.round(distortion.distance(player)) + " blocks away")
                + ", " + minutes + "m left"
                + (distortion.legendary != null ? ", legendary " + distortion.legendary : "")
                + (distortion.mega != null ? ", Mega " + distortion.mega : "")
                + (distortion.hoopa ? ", Hoopa Unbound" : "");
    }
}
