package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.CraterLayout;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Giant Celesteela, standing in the Ultra Crater.
 */
public final class CraterGiants {
    private CraterGiants() {}

    /** Tag on the giants stood by this class. */
    private static final String TAG = "hyperspace_wormholes.crater_giant";

    /**
     * Ticks between passes that stand missing giants. At 20 ticks a second, 40 is one pass every
     * two seconds.
     */
    private static final int EVERY = 40;
    /** Range of scales a standing giant gets. */
    private static final float SMALLEST = 5.0F;
    private static final float LARGEST = 7.0F;
    /** Scale a Celesteela is fitted to in the crater. */
    private static final float CRATER_SCALE = 4.0F;
    /** Hitbox of a filling Celesteela at scale 1. */
    private static final float BODY_WIDTH = 2.5F;
    private static final float BODY_HEIGHT = 6.5F;

    private static final String CRATER_ASPECT = "hyperspace_crater_giant";
    /** Persistent-data key for the scale kept while fitted to the crater. */
    private static final String KEPT_SCALE = "hyperspace_wormholes:crater_scale";
    /** Tag on a Celesteela fitted to the crater. */
    public static final String FILLS = "hyperspace_wormholes.crater_celesteela";
    /** Giant kinds, counted from one, that get a standing Celesteela. */
    private static final Set<Integer> BIG_PIECES = Set.of(1, 2, 3, 4, 11);
    /** Half-width of the square searched by walkEnd. */
    private static final int WALK_SEARCH = 48;
    /** How far a player can look at a giant. */
    private static final double REACH = 40.0;
    /** How far down onFloor looks for a floor. */
    private static final int FLOOR_SEARCH = 48;

    /** Entities to discard on the next tick. */
    private static final List<PokemonEntity> DROP = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tick) -> tick(tick.getServer()));
        Wormholes.onEntityLoad(CraterGiants::onLoad);
        // HIGHEST priority, so the kept scale is restored before lower-priority subscribers see
        // the caught Pokémon.
        CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.HIGHEST, e -> {
            shrink(e.getPokemon());
            return Unit.INSTANCE;
        });
        // A fitted Celesteela stops being a statue once it is in a battle.
        CobblemonEvents.BATTLE_STARTED_POST.subscribe(Priority.NORMAL, in -> {
            for (BattleActor actor : in.getBattle().getActors()) {
                for (BattlePokemon bp : actor.getPokemonList()) {
                    if (bp.getEntity() != null && bp.getEntity().getTags().contains(FILLS)) {
                        still(bp.getEntity(), false);
                    }
                }
            }
            return Unit.INSTANCE;
        });
    }

    /** Hitbox of a filling Celesteela at its current scale, or null if it doesn't fill. */
    public static @Nullable EntityDimensions body(PokemonEntity entity) {
        if (!fills(entity)) {
            return null;
        }
        // With a base scale of 1 and a modifier of 4, the hitbox is 10 wide and 26 tall.
        float scale = entity.getPokemon().getForm().getBaseScale()
                * entity.getPokemon().getScaleModifier();
        return EntityDimensions.scalable(BODY_WIDTH * scale, BODY_HEIGHT * scale);
    }

    /** Whether the entity is a Celesteela in the Ultra Crater. */
    static boolean fillsCrater(ServerLevel level, PokemonEntity entity) {
        return level.dimension() == Wormholes.ULTRA_CRATER
                && entity.getPokemon().getSpecies().getResourceIdentifier().getPath().equals("celesteela");
    }

    /** Grows a Celesteela to the crater scale and makes it a statue. */
    static void fitCrater(PokemonEntity entity) {
        Pokemon pokemon = entity.getPokemon();
        // Keep the old scale so it can be given back when caught.
        pokemon.getPersistentData().putFloat(KEPT_SCALE, pokemon.getScaleModifier());
        pokemon.setScaleModifier(CRATER_SCALE);
        entity.addTag(FILLS);
        // The aspect change is made on a copy and handed back through setForcedAspects.
        java.util.Set<String> aspects = new java.util.HashSet<>(pokemon.getForcedAspects());
        aspects.add(CRATER_ASPECT);
        pokemon.setForcedAspects(aspects);
        still(entity, true);
        // Runs after the tag, aspect and scale are set, so body() sees a filling Celesteela at its
        // new size.
        entity.refreshDimensions();
    }

    /** Whether the entity shows or carries the crater aspect. */
    public static boolean fills(PokemonEntity entity) {
        return showsFilling(entity) || entity.getPokemon().getAspects().contains(CRATER_ASPECT);
    }

    /** Whether the synced aspects carry the crater aspect. */
    public static boolean showsFilling(PokemonEntity entity) {
        return entity.getEntityData().get(PokemonEntity.getASPECTS()).contains(CRATER_ASPECT);
    }

    /** Whether the player looks at an unowned, visible giant within REACH. */
    public static boolean inReach(Player player, PokemonEntity giant) {
        if (!fills(giant) || giant.getOwner() != null
                || player.level() != giant.level() || OwnEncounters.hiddenFrom(giant, player)) {
            return false;
        }
        EntityDimensions body = body(giant);
        if (body == null) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        // Any hit on the box within REACH counts. Blocks between the eye and the giant are not
        // checked here.
        return body.makeBoundingBox(giant.position())
                .clip(eye, eye.add(player.getLookAngle().scale(REACH))).isPresent();
    }

    /** The giant the player is looking at, if any. */
    public static @Nullable PokemonEntity lookedAt(Player player) {
        AABB search = player.getBoundingBox().inflate(REACH);
        // Returns the first giant hit in the order the level lists them, which need not be the
        // nearest along the look.
        for (PokemonEntity giant : player.level().getEntitiesOfClass(PokemonEntity.class, search, CraterGiants::fills)) {
            if (inReach(player, giant)) {
                return giant;
            }
        }
        return null;
    }

    /** Turns body, head and spawn direction to one yaw. */
    private static void face(PokemonEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
        // The spawn direction is stored wrapped into -180..180.
        entity.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), Mth.wrapDegrees(yaw));
    }

    /** The nearest column around the spot that the zone allows, or null. */
    static @Nullable net.minecraft.world.phys.Vec3 walkEnd(Zone zone, net.minecraft.world.phys.Vec3 from) {
        net.minecraft.world.phys.Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        // Scans a 97 by 97 square, at most 9409 columns. On equal distance, the first column found
        // wins. Returns null when no column in the square is allowed.
        for (int dx = -WALK_SEARCH; dx <= WALK_SEARCH; dx++) {
            for (int dz = -WALK_SEARCH; dz <= WALK_SEARCH; dz++) {
                double sq = dx * dx + dz * dz;
                if (sq >= bestSq) {
                    continue; // no closer than the best found so far
                }
                net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
                        Math.floor(from.x) + dx + 0.5, from.y, Math.floor(from.z) + dz + 0.5);
                // A point above the zone's ceiling is tested at the ceiling height. The returned
                // point keeps the original y.
                if (zone.allows(at.x, Math.min(from.y, zone.ceiling()), at.z)) {
                    best = at;
                    bestSq = sq;
                }
            }
        }
        return best;
    }

    /** Gives a caught Celesteela back its kept scale and drops the statue and crater aspects. */
    private static void shrink(Pokemon pokemon) {
        CompoundTag persistent = pokemon.getPersistentData();
        // A Pokémon that was never fitted has no kept scale and is left untouched.
        if (!persistent.contains(KEPT_SCALE)) {
            return; // never fitted to the crater
        }
        pokemon.setScaleModifier(persistent.getFloat(KEPT_SCALE));
        persistent.remove(KEPT_SCALE);
        java.util.Set<String> aspects = new java.util.HashSet<>(pokemon.getForcedAspects());
        aspects.remove("hyperspace_statue");
        aspects.remove(CRATER_ASPECT);
        pokemon.setForcedAspects(aspects);
        pokemon.updateAspects();
    }

    /** Adds or removes the statue aspect, syncing the aspects only when they changed. */
    private static void still(PokemonEntity entity, boolean still) {
        Pokemon pokemon = entity.getPokemon();
        java.util.Set<String> forced = new java.util.HashSet<>(pokemon.getForcedAspects());
        // add and remove return true only on a change, so aspects are written and synced only when
        // the statue aspect actually flips.
        if (still ? forced.add("hyperspace_statue") : forced.remove("hyperspace_statue")) {
            pokemon.setForcedAspects(forced);
            pokemon.updateAspects();
            entity.getEntityData().set(PokemonEntity.getASPECTS(), pokemon.getAspects());
        }
    }

    /**
     * Restores fitted Celesteela and standing giants on load, and drops giants
     * that no longer stand on a crater spot.
     */
    private static void onLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof PokemonEntity pokemon)) {
            return;
        }
        // Both the tag and the kept scale are required. A tagged entity without a kept scale falls
        // through to the giant check.
        if (pokemon.getTags().contains(FILLS)
                && pokemon.getPokemon().getPersistentData().contains(KEPT_SCALE)) {
            face(pokemon, pokemon.getYRot());
            // still() syncs only on a change, so this pushes the current aspects even when the
            // statue aspect is already set.
            pokemon.getEntityData().set(PokemonEntity.getASPECTS(), pokemon.getPokemon().getAspects());
            // A fitted Celesteela that loads mid-battle is not made a statue again.
            if (!pokemon.isBattling()) {
                still(pokemon, true);
            }
            pokemon.refreshDimensions();
            // Floor placement waits for the next tick instead of moving the entity during load.
            SETTLE.add(pokemon);
            return;
        }
        if (!pokemon.getTags().contains(TAG)) {
            return;
        }
        CraterLayout.Spot near = CraterLayout.zone(pokemon.getBlockX(), pokemon.getBlockZ());
        // Within 4 blocks on x and z matches the cell that stand() checks, so a giant counted here
        // also blocks a second one from being stood.
        boolean ours = giants(level, near).stream()
                .anyMatch(g -> Math.abs(g.x() - pokemon.getBlockX()) <= 4
                        && Math.abs(g.z() - pokemon.getBlockZ()) <= 4);
        if (!ours) {
            // The discard is queued for the next tick rather than done during load.
            DROP.add(pokemon);
            return;
        }
        face(pokemon, pokemon.getYRot());
        still(pokemon, true);
        SETTLE.add(pokemon);
    }

    /**
     * The highest collision top in the 3x3 columns under the point, searched
     * FLOOR_SEARCH blocks down; the point itself if there is none.
     */
    static Vec3 onFloor(ServerLevel level, Vec3 above) {
        int x = Mth.floor(above.x);
        int z = Mth.floor(above.z);
        int top = Mth.floor(above.y);
        double best = Double.NEGATIVE_INFINITY;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                // Each column stops at its first block with a collision shape, no lower than
                // FLOOR_SEARCH below or the build floor. A slab at y 63 gives a top of 63.5.
                for (int y = top; y >= Math.max(level.getMinBuildHeight(), top - FLOOR_SEARCH); y--) {
                    at.set(x + ox, y, z + oz);
                    net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
                    if (!shape.isEmpty()) {
                        best = Math.max(best, y + shape.max(net.minecraft.core.Direction.Axis.Y));
                        break;
                    }
                }
            }
        }
        // With no floor in any of the 9 columns, the point comes back unchanged.
        return best == Double.NEGATIVE_INFINITY ? above : new Vec3(above.x, best, above.z);
    }

    /** Entities to move onto their floor on the next tick. */
    private static final List<PokemonEntity> SETTLE = new ArrayList<>();

    private static void settle(PokemonEntity entity) {
        if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 floor = onFloor(level, entity.position());
        // A gap of 0.05 or less is left alone, so entities already on the floor are not moved.
        if (Math.abs(floor.y - entity.getY()) > 0.05) {
            entity.moveTo(floor.x, floor.y, floor.z, entity.getYRot(), entity.getXRot());
        }
    }

    /** The crater spots in the zone that get a giant. */
    private static List<CraterLayout.Spot> giants(ServerLevel level, CraterLayout.Spot near) {
        return CraterLayout.giants(level.getSeed(), near).stream()
                .filter(g -> BIG_PIECES.contains(g.kind() + 1))
                .toList();
    }

    /** Whether Celesteela is available in this Cobblemon. */
    private static boolean available() {
        Species species = PokemonSpecies.getByName("celesteela");
        return species != null && species.getImplemented();
    }

    private static void drain(List<PokemonEntity> queue, java.util.function.Consumer<PokemonEntity> act) {
        if (queue.isEmpty()) {
            return;
        }
        // Copying then clearing lets the action add to the queue safely. Anything added runs on
        // the next drain.
        List<PokemonEntity> take = new ArrayList<>(queue);
        queue.clear();
        take.forEach(act);
    }

    /**
     * Drains the queues and, every EVERY ticks, stands missing giants in each
     * crater player's zone.
     */
    private static void tick(MinecraftServer server) {
        // The queues drain every tick, before and apart from the EVERY gate.
        drain(DROP, Entity::discard);
        drain(SETTLE, CraterGiants::settle);
        if (server.getTickCount() % EVERY != 0 || !available()) {
            return;
        }
        ServerLevel crater = server.getLevel(Wormholes.ULTRA_CRATER);
        if (crater == null || crater.players().isEmpty()) {
            return;
        }
        Set<Long> asked = new HashSet<>();
        for (ServerPlayer player : crater.players()) {
            CraterLayout.Spot near = CraterLayout.zone(player.getBlockX(), player.getBlockZ());
            // Zones are keyed by packing the zone's x and z as a chunk position.
            if (!asked.add(ChunkPos.asLong(near.x(), near.z()))) {
                continue; // one pass per zone, not one per player
            }
            for (CraterLayout.Spot giant : giants(crater, near)) {
                stand(crater, giant);
            }
        }
    }

    /** Stands a giant on the crater spot unless one already stands there. */
    private static void stand(ServerLevel crater, CraterLayout.Spot at) {
        int cx = at.x();
        int cz = at.z();
        ChunkPos chunk = new ChunkPos(cx >> 4, cz >> 4);
        // Without loaded entities an existing giant would be invisible, and a second one would be
        // stood on the spot.
        if (!crater.hasChunk(chunk.x, chunk.z) || !crater.areEntitiesLoaded(chunk.toLong())) {
            return; // cannot see who is standing there
        }
        AABB cell = new AABB(cx - 4, crater.getMinBuildHeight(), cz - 4,
                cx + 5, crater.getMaxBuildHeight(), cz + 5);
        if (!crater.getEntitiesOfClass(PokemonEntity.class, cell,
                g -> g.getTags().contains(TAG)).isEmpty()) {
            return;
        }
        // Scale and facing come from the position, so a spot always gets the same giant.
        long seed = cx * 0x9E3779B97F4A7C15L ^ cz * -4417276706812531889L;
        seed ^= seed >>> 31;
        // Bits 40..47 give 0..255, which maps onto 5..7. A byte of 128 gives a scale of about 6.0.
        float scale = SMALLEST + (LARGEST - SMALLEST) * ((seed >>> 40) & 0xFFL) / 255.0F;
        // Bits 16..25 give 1024 facings, about 0.35 degrees apart.
        float facing = ((seed >>> 16) & 0x3FFL) * 360.0F / 1024.0F;
        try {
            PokemonEntity entity = PokemonProperties.Companion.parse("celesteela").createEntity(crater);
            entity.getPokemon().setScaleModifier(scale);
            // Resize the hitbox to the new scale.
            entity.refreshDimensions();
            // Starts at the heightmap top, and onFloor then finds the highest collision top in the
            // 3x3 columns below it.
            int top = crater.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            Vec3 foot = onFloor(crater, new Vec3(cx + 0.5, top, cz + 0.5));
            entity.moveTo(foot.x, foot.y, foot.z, facing, 0.0F);
            face(entity, facing);
            // Zero speed on this instance only, so the giant never moves.
            for (net.minecraft.world.entity.ai.attributes.AttributeInstance speed : new net.minecraft.world.entity.ai.attributes.AttributeInstance[]{
                    entity.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
                    entity.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED)}) {
                if (speed != null) {
                    speed.setBaseValue(0.0);
                }
            }
            // With no gravity it stays on the floor height it was placed at.
            entity.setNoGravity(true);
            entity.setInvulnerable(true);
            entity.setPersistenceRequired();
            entity.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
            entity.getEntityData().set(PokemonEntity.getHIDE_LABEL(), true);
            entity.addTag(TAG);
            still(entity, true);
            crater.addFreshEntity(entity);
        } catch (RuntimeException e) {
            Wormholes.LOGGER.error("Couldn't stand a giant Celesteela in the Ultra Crater", e);
        }
    }
}
