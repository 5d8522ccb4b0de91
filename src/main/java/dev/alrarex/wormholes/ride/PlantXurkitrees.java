/*
 * Places giant, motionless Xurkitree statues across the Ultra Plant level and manages sleeping
 * Xurkitrees until a player wakes them. Every EVERY ticks, tick walks a grid of cells around each
 * player for two layers, small and giant. Each cell yields at most one repeatable Spot, cached per
 * layer, and a spot is stood only if no spot that outranks it crowds it. Loaded statues and held
 * pokemon go into HELD, whose yaw hold() forces back every tick, while WAKE_TAG pokemon wait in
 * WAITING for wake(). All the static maps are shared server-wide and cleared when the server
 * stops.
 */
package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.entity.Despawner;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.CellFeature;
import dev.alrarex.wormholes.world.UltraPlantFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public final class PlantXurkitrees {
    /**
     * pose() adds this forced aspect to switch the model into its statue form and removes it to
     * switch back.
     */
    public static final String STATUE = "hyperspace_statue";

    /**
     * Statues placed by stand carry SCENERY; onLoad discards any pokemon still carrying
     * OLD_SCENERY.
     */
    private static final String SCENERY = "hyperspace_wormholes.plant_scenery";
    private static final String OLD_SCENERY = "hyperspace_wormholes.plant_statue";
    private static final String WAKE_TAG = "hyperspace_wormholes.plant_wake";
    private static final String HOLD_TAG = "hyperspace_wormholes.plant_hold";
    /**
     * Planting runs once per 40 server ticks; REACH is the smallest block radius scanned around a
     * player.
     */
    private static final int EVERY = 40;
    private static final int REACH = 192;
    /**
     * Once a layer's cache holds more cells than this it is emptied; spots are recomputed from the
     * seed, so nothing is lost.
     */
    private static final int CACHE = 50_000;
    private static final int GAP = 3;
    /**
     * Target height divided by this gives the scale modifier, e.g. height 13 gives about 2.42.
     */
    private static final float STATUE_HEIGHT = 5.364F;
    /**
     * Blocks of clearance radius per block of statue height.
     */
    private static final float FOOTPRINT = 0.44F;
    private static final double WAKE = 7;
    /**
     * Ticks counted from the lightning strike until the pokemon leaves its statue pose.
     */
    private static final int BOLT_TICKS = 3;

    private record Size(int height, int weight) {
    }

    /**
     * cell is the grid size in blocks, chance the percent of cells that get a spot, inset the
     * margin kept from cell edges, rank the order used by beats, and spots caches each cell key,
     * with Optional.empty meaning the cell was checked and holds nothing.
     */
    private record Layer(int cell, int chance, int inset, List<Size> sizes, long salt,
                         int rank, Map<Long, Optional<Spot>> spots) {
        /**
         * Sum of the weights: 95 for SIZES and 10 for GIANTS.
         */
        int total() {
            return sizes.stream().mapToInt(Size::weight).sum();
        }
    }

    private static final List<Size> SIZES = List.of(
        new Size(13, 30), new Size(19, 30), new Size(21, 15),
        new Size(31, 10), new Size(35, 10));
    private static final List<Size> GIANTS = List.of(
        new Size(45, 3), new Size(55, 3), new Size(64, 2), new Size(72, 2));
    /**
     * Small spots land 8 to 47 blocks into a 56-block cell (nextInt(40)); giant spots land 24 to
     * 119 blocks into a 144-block cell.
     */
    private static final Layer SMALL = new Layer(56, 60, 8, SIZES, 99_228_199L, 0, new HashMap<>());
    private static final Layer GIANT = new Layer(144, 70, 24, GIANTS, 102_377_445L, 1, new HashMap<>());
    // Reach of the tallest giant statue.
    private static final double GIANT_REACH = 32.68000030517578;
    // Reach of the tallest small statue, worked out as Spot.reach() does.
    private static final double SMALL_REACH = SIZES.stream().mapToInt(Size::height).max().getAsInt() * FOOTPRINT + 1;

    /**
     * Value is a tick count, with -1 meaning no player has come near yet.
     */
    private static final Map<PokemonEntity, Integer> WAITING = new HashMap<>();
    /**
     * Yaw that each held pokemon is pinned to.
     */
    private static final Map<PokemonEntity, Float> HELD = new HashMap<>();

    /**
     * shouldDespawn is always false, so statues and held pokemon persist.
     */
    private static final Despawner<PokemonEntity> NEVER = new Despawner<>() {
        @Override
        public void beginTracking(PokemonEntity pokemon) {
        }

        @Override
        public boolean shouldDespawn(PokemonEntity pokemon) {
            return false;
        }
    };

    private PlantXurkitrees() {
    }

    public static void register() {
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.HIGHEST,
            hit -> {
                // Cancelling the hit stops balls from working on statues and sleeping pokemon.
                if (!catchable(hit.getPokemon())) hit.cancel();
                return Unit.INSTANCE;
            });
        Wormholes.onEntityLoad(PlantXurkitrees::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tick)
            -> tick(tick.getServer()));
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent left) -> {
            // Entries are dropped only when the leaving entity is marked removed; hold() also
            // prunes removed entities.
            if (left.getEntity().isRemoved()) HELD.remove(left.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent stop) -> {
            // The static caches outlive one server in the same process, so they are emptied to
            // drop stale entities and spots tied to the old seed.
            SMALL.spots().clear();
            GIANT.spots().clear();
            WAITING.clear();
            HELD.clear();
        });
    }

    static boolean catchable(PokemonEntity pokemon) {
        // A sleeping pokemon becomes catchable once wake() removes WAKE_TAG.
        return !pokemon.getTags().contains(SCENERY)
            && !pokemon.getTags().contains(WAKE_TAG);
    }

    /**
     * Only onLoad adds entries to WAITING and HELD, so a pokemon put to sleep here is tracked once
     * it loads with these tags. HOLD_TAG is never removed in this class, so the pokemon stays
     * pinned after waking.
     */
    static void sleep(PokemonEntity pokemon) {
        pose(pokemon, true);
        pokemon.addTag(WAKE_TAG);
        pokemon.addTag(HOLD_TAG);
    }

    @Nullable
    static Vec3 statueStar(ServerLevel level, Vec3 around, double range, RandomSource random) {
        var statues = level.getEntitiesOfClass(PokemonEntity.class,
            new AABB(around, around).inflate(range),
            pokemon -> pokemon.getTags().contains(SCENERY));
        if (statues.isEmpty()) return null;
        var statue = statues.get(random.nextInt(statues.size()));
        return statue.position().add(0, statue.getBbHeight() * 0.86, 0);
    }

    public static int trackingRange(Entity statue) {
        // View distance in chunks times 16, e.g. 10 chunks gives 160 blocks; other entities get 0.
        return statue.getTags().contains(SCENERY) && statue.getServer() != null
            ? statue.getServer().getPlayerList().getViewDistance() * 16 : 0;
    }

    private static void pose(PokemonEntity pokemon, boolean statue) {
        var model = pokemon.getPokemon();
        // The aspects are copied into a new set, and the result is written to the synced ASPECTS
        // data so clients see the change.
        var aspects = new HashSet<String>(model.getForcedAspects());
        if (statue) aspects.add(STATUE);
        else aspects.remove(STATUE);
        model.setForcedAspects(aspects);
        model.updateAspects();
        pokemon.getEntityData().set(PokemonEntity.getASPECTS(), model.getAspects());
    }

    private static void onLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof PokemonEntity pokemon)) return;
        if (pokemon.getTags().contains(OLD_SCENERY)) {
            pokemon.discard();
            return;
        }
        if (pokemon.getTags().contains(WAKE_TAG)) {
            // putIfAbsent keeps any count already in progress.
            WAITING.putIfAbsent(pokemon, -1);
        }
        if (pokemon.getTags().contains(SCENERY)
            || pokemon.getTags().contains(HOLD_TAG)) {
            pokemon.setDespawner(NEVER);
            // The yaw is wrapped to -180..180 and becomes both the spawn direction and the pinned
            // rotation.
            float yaw = Mth.wrapDegrees(pokemon.getYRot());
            pokemon.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), yaw);
            HELD.put(pokemon, yaw);
        }
    }

    private static void hold() {
        var iterator = HELD.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var pokemon = entry.getKey();
            if (pokemon.isRemoved()) {
                iterator.remove();
                continue;
            }
            float yaw = entry.getValue();
            // Entities that already match are skipped, so no rotation is rewritten.
            if (pokemon.getYRot() == yaw && pokemon.yBodyRot == yaw
                && pokemon.getYHeadRot() == yaw && pokemon.getXRot() == 0) {
                continue;
            }
            pokemon.setYRot(yaw);
            pokemon.setXRot(0);
            pokemon.setYBodyRot(yaw);
            pokemon.setYHeadRot(yaw);
        }
    }

    private static void tick(MinecraftServer server) {
        var level = server.getLevel(Wormholes.ULTRA_PLANT);
        if (level == null) return;
        // Waking and holding run every tick, even with no players present.
        wake(level);
        hold();
        if (server.getTickCount() % EVERY != 0 || level.players().isEmpty()) return;
        // For example, a view distance of 16 chunks gives 256, which beats 192.
        int reach = Math.max(REACH, server.getPlayerList().getViewDistance() * 16);
        var ground = new CellFeature.Ground(level.getChunkSource().getGenerator(),
            level, level.getChunkSource().randomState(), level.getSeed());
        for (var layer : List.of(SMALL, GIANT)) {
            if (layer.spots().size() > CACHE) layer.spots().clear();
            // Deduplicates cells that several players' ranges share within one layer pass.
            var done = new HashSet<Long>();
            for (var player : level.players()) {
                int x = player.getBlockX();
                int z = player.getBlockZ();
                int cell = layer.cell();
                // For example, x=100, reach 192, cell 56 covers cx from floorDiv(-92,56)=-2 to
                // floorDiv(292,56)=5.
                for (int cx = Math.floorDiv(x - reach, cell); cx <= Math.floorDiv(x + reach, cell); cx++) {
                    for (int cz = Math.floorDiv(z - reach, cell); cz <= Math.floorDiv(z + reach, cell); cz++) {
                        if (!done.add(ChunkPos.asLong(cx, cz))) continue;
                        var spot = candidate(layer, ground, cx, cz);
                        // A spot is revisited on every pass, and stand refuses to place a second
                        // statue where one already stands.
                        if (spot != null && kept(spot, ground)) stand(level, spot);
                    }
                }
            }
        }
    }

    @Nullable
    private static Spot candidate(Layer layer, CellFeature.Ground ground, int cx, int cz) {
        // computeIfAbsent also caches empty cells, so each cell is rolled once per cache lifetime.
        return layer.spots().computeIfAbsent(ChunkPos.asLong(cx, cz),
            key -> Optional.ofNullable(spot(layer, ground, cx, cz))).orElse(null);
    }

    private static boolean kept(Spot spot, CellFeature.Ground ground) {
        // The search radius is this spot's reach plus the largest reach the other layer can have
        // plus GAP, so any spot that could crowd it lies inside. Giant spots are tested only
        // against giants.
        if (crowded(spot, GIANT, ground, spot.reach() + GIANT_REACH + GAP)) return false;
        return spot.rank() == GIANT.rank()
            || !crowded(spot, SMALL, ground, spot.reach() + SMALL_REACH + GAP);
    }

    private static boolean crowded(Spot spot, Layer layer, CellFeature.Ground ground, double far) {
        int cell = layer.cell();
        // Scans every cell of the layer that overlaps the square of half-size far around the spot.
        for (int cx = Math.floorDiv((int) (spot.x() - far), cell);
             cx <= Math.floorDiv((int) (spot.x() + far), cell); cx++) {
            for (int cz = Math.floorDiv((int) (spot.z() - far), cell);
                 cz <= Math.floorDiv((int) (spot.z() + far), cell); cz++) {
                var other = candidate(layer, ground, cx, cz);
                if (other != null && spot.crowds(other) && other.beats(spot)) return true;
            }
        }
        return false;
    }

    private static void wake(ServerLevel level) {
        var iterator = WAITING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var pokemon = entry.getKey();
            if (pokemon.isRemoved() || pokemon.level() != level) {
                iterator.remove();
                continue;
            }
            // Once OwnEncounters.nearest finds something within WAKE blocks, a visual-only bolt
            // strikes and counting starts. The count reaches 1 that tick, and the pokemon wakes
            // two ticks later when it hits 3.
            if (entry.getValue() < 0) {
                var near = OwnEncounters.nearest(pokemon, level, pokemon.position(), WAKE);
                if (near == null) continue;
                // create may return null; the pokemon still wakes even without a bolt.
                var bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(pokemon.position());
                    bolt.setVisualOnly(true);
                    OwnEncounters.share(bolt, pokemon);
                    level.addFreshEntity(bolt);
                }
                entry.setValue(0);
            }
            entry.setValue(entry.getValue() + 1);
            if (entry.getValue() < BOLT_TICKS) continue;
            // Leaving the pose and dropping WAKE_TAG makes the pokemon catchable again.
            pose(pokemon, false);
            pokemon.removeTag(WAKE_TAG);
            WormholeSounds.cry(pokemon);
            iterator.remove();
        }
    }

    @Nullable
    private static Spot spot(Layer layer, CellFeature.Ground ground, int cx, int cz) {
        // The stream is seeded from the world seed, the cell coordinates and the layer salt, so a
        // cell always yields the same spot across cache clears and restarts.
        var random = RandomSource.create(ground.seed()
            ^ cx * -7046029254386353131L
            ^ cz * -4417276706812531889L
            ^ layer.salt());
        if (random.nextInt(100) >= layer.chance()) return null;
        int x = cx * layer.cell() + layer.inset()
            + random.nextInt(layer.cell() - 2 * layer.inset());
        int z = cz * layer.cell() + layer.inset()
            + random.nextInt(layer.cell() - 2 * layer.inset());
        // Weighted pick: with SIZES and roll 70, 70-30=40, 40-30=10, 10-15<0 picks height 21.
        int roll = random.nextInt(layer.total());
        var size = layer.sizes().get(0);
        for (var option : layer.sizes()) {
            roll -= option.weight();
            if (roll < 0) {
                size = option;
                break;
            }
        }
        // For height 35, ceil(15.4)+2 gives 18. The centre and four points 18 blocks away must all
        // be free of UltraPlantFeature growth.
        int r = Mth.ceil(size.height() * FOOTPRINT) + 2;
        for (var delta : new int[][]{{0, 0}, {-r, 0}, {r, 0}, {0, -r}, {0, r}}) {
            if (UltraPlantFeature.occupied(ground, x + delta[0],
                z + delta[1])) return null;
        }
        return new Spot(x, z, size.height(), Mth.wrapDegrees(random.nextFloat() * 360),
            layer.rank(), ChunkPos.asLong(cx, cz));
    }

    private static void stand(ServerLevel level, Spot spot) {
        int x = spot.x();
        int z = spot.z();
        var chunk = new ChunkPos(x >> 4, z >> 4);
        // Placement waits until the chunk and its entities are loaded, so a statue saved earlier
        // is already visible to the check below.
        if (!level.hasChunk(chunk.x, chunk.z)
            || !level.areEntitiesLoaded(chunk.toLong())) return;
        // A 7-by-7 column through the full build height; any SCENERY pokemon in it blocks a
        // duplicate.
        var around = new AABB(x - GAP, level.getMinBuildHeight(), z - GAP,
            x + GAP + 1, level.getMaxBuildHeight(), z + GAP + 1);
        if (!level.getEntitiesOfClass(PokemonEntity.class, around,
            pokemon -> pokemon.getTags().contains(SCENERY)).isEmpty()) return;
        try {
            var pokemon = PokemonProperties.Companion.parse("xurkitree shiny=false")
                .createEntity(level);
            pokemon.getPokemon().setScaleModifier(spot.height() / STATUE_HEIGHT);
            pose(pokemon, true);
            pokemon.refreshDimensions();
            // The statue stands on the heightmap surface, ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            pokemon.moveTo(x + 0.5, y, z + 0.5, spot.yaw(), 0);
            pokemon.setYHeadRot(spot.yaw());
            pokemon.setYBodyRot(spot.yaw());
            pokemon.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), spot.yaw());
            pokemon.setNoAi(true);
            pokemon.setInvulnerable(true);
            pokemon.setPersistenceRequired();
            pokemon.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
            pokemon.getEntityData().set(PokemonEntity.getHIDE_LABEL(), true);
            pokemon.addTag(SCENERY);
            pokemon.setDespawner(NEVER);
            level.addFreshEntity(pokemon);
        } catch (RuntimeException error) {
            // Failures are only logged, and the next pass tries the same spot again.
            Wormholes.LOGGER.error("Couldn't stand a Xurkitree in the Ultra Plant", error);
        }
    }

    /**
     * key is the packed cell coordinate, which makes ties between equal spots break the same way
     * every time.
     */
    private record Spot(int x, int z, int height, float yaw, int rank, long key) {
        double reach() {
            return height * FOOTPRINT + 1;
        }

        boolean beats(Spot other) {
            // Order: higher rank first, then taller, then the lower cell key.
            if (rank != other.rank) return rank > other.rank;
            if (height != other.height) return height > other.height;
            return key < other.key;
        }

        boolean crowds(Spot other) {
            // The identity check skips the spot itself, which works because cached instances are
            // reused. Two height-13 spots (reach 6.72 each) crowd when closer than 16.44.
            return other != this
                && Math.hypot(x - other.x, z - other.z) < reach() + other.reach() + GAP;
        }
    }
}
