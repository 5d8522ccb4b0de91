/*
 * Keeps wild Necrozma near the player in the Ultra Megalopolis lying in a weakened animation, and
 * pins chosen Ultra-form bodies in place in a downed pose, all on the client. Three id-keyed maps
 * hold the shared state: DOWN for bodies pinned by keepDown, LYING for the floor height of each
 * weakened body, and FACING for the yaw each body keeps. register must run once to hook tick into
 * the client post-tick event. Each tick prunes stale ids, moves dropped DOWN bodies into LYING,
 * re-pins DOWN bodies and then scans for Necrozma around the player.
 */
package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.cinematic.Cinematics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public final class NecrozmaWeakened {
    private static final double RANGE = 96.0;
    private static final String MOTIONS = "necrozma_ultraburst";
    private static final String WEAKENED = "weakened";
    private static final String DOWN_POSE = "defeat_down";
    private static final String ULTRA = "ultra-fusion";
    private static final String DIM_ASPECT = "ultra-dim-3";
    private static final Set<String> FUSED = Set.of("dusk-fusion", "dawn-fusion", "ultra-fusion");
    /**
     * Weakly keyed so that states of unloaded entities can be collected; the value is the primary
     * animation this class last added, which play compares with the state's current one.
     */
    private static final Map<PosableState, PrimaryAnimation> PLAYING = new WeakHashMap<>();
    private static final Map<Integer, Down> DOWN = new HashMap<>();
    private static final Map<Integer, Float> FACING = new HashMap<>();
    private static final Map<Integer, Double> LYING = new HashMap<>();
    /**
     * floorUnder checks this many rows below its starting row, so seven rows in all for dy 0 to 6.
     */
    private static final int FLOOR_SEARCH = 6;

    private record Down(Vec3 at, float yaw, double floor) {}

    private NecrozmaWeakened() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick(Minecraft.getInstance()));
    }

    /**
     * Pins a Necrozma at the given spot and yaw in its downed pose while it keeps its Ultra form.
     */
    public static void keepDown(final PokemonEntity necrozma, final Vec3 at, final float yaw, final double floor) {
        // Replaces any earlier hold for the same id. The body stays pinned only while it carries
        // the ultra-fusion aspect; after that, tick moves its floor into LYING.
        DOWN.put(necrozma.getId(), new Down(at, yaw, floor));
    }

    /** Whether any Necrozma is held down or lying weakened. */
    public static boolean anyDown() {
        return !DOWN.isEmpty() || !LYING.isEmpty();
    }

    /** The floor recorded for a held-down body, or null if it is not held. */
    @Nullable
    public static Double downFloor(final int entityId) {
        final Down down = DOWN.get(entityId);
        return down == null ? null : down.floor;
    }

    @Nullable
    public static Double weakFloor(final int entityId) {
        // Null unless the body is tracked as lying weakened, which start, the scan in tick, or a
        // dropped hold can cause.
        return LYING.get(entityId);
    }

    /** Whether any body is currently held down. */
    public static boolean holdsDown() {
        return !DOWN.isEmpty();
    }

    /** Stops holding the body and forgets its floor. */
    public static void release(final int entityId) {
        DOWN.remove(entityId);
        // FACING is left alone, so the yaw remembered for this body is reused if the scan finds it
        // again.
        LYING.remove(entityId);
    }

    /**
     * Faces Necrozma along the given yaw and plays its weakened animation without blending.
     */
    public static void start(final PokemonEntity necrozma, final float yaw, final double floor) {
        // Recording the floor and yaw first makes the computeIfAbsent calls in tick keep these
        // values instead of reading new ones.
        LYING.put(necrozma.getId(), floor);
        FACING.put(necrozma.getId(), yaw);
        face(necrozma, yaw);
        if (necrozma.getDelegate() instanceof PosableState state) {
            play(state, WEAKENED, false);
        }
    }

    private static void tick(final Minecraft mc) {
        // Clearing here stops ids from a previous world from matching entities in the next one.
        if (mc.level == null || mc.player == null) {
            DOWN.clear();
            FACING.clear();
            LYING.clear();
            return;
        }

        FACING.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof PokemonEntity pokemon) || pokemon.isRemoved() || pokemon.getOwner() != null);
        LYING.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof PokemonEntity pokemon) || pokemon.isRemoved() || pokemon.getOwner() != null || fused(pokemon));
        // Keeps a held body only while it is live and still Ultra; any other entry is removed and
        // its floor is handed to LYING.
        DOWN.entrySet().removeIf(entry -> {
            if (mc.level.getEntity(entry.getKey()) instanceof PokemonEntity pokemon && !pokemon.isRemoved()
                    && pokemon.getEntityData().get(PokemonEntity.getASPECTS()).contains(ULTRA)) {
                return false;
            }
            // A held body that is gone or no longer Ultra falls back to lying on its recorded floor.
            LYING.put(entry.getKey(), entry.getValue().floor);
            return true;
        });

        // After the prune above, every remaining key resolves to a live PokemonEntity, so the cast
        // holds. Bosses are skipped and get neither hold nor pose here.
        for (final var entry : DOWN.entrySet()) {
            final PokemonEntity pokemon = (PokemonEntity) mc.level.getEntity(entry.getKey());
            if (!Cinematics.isBoss(pokemon) && pokemon.getDelegate() instanceof PosableState state) {
                hold(pokemon, entry.getValue());
                play(state, DOWN_POSE, true);
            }
        }
        // Outside this dimension, lying records are dropped every tick and no scan runs, though
        // held bodies were still pinned above.
        if (mc.level.dimension() != Wormholes.ULTRA_MEGALOPOLIS) { LYING.clear(); return; }

        for (final Entity entity : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(RANGE))) {
            if (!(entity instanceof PokemonEntity pokemon) || pokemon.getOwner() != null) continue;
            if (!pokemon.getPokemon().getSpecies().getName().equalsIgnoreCase("necrozma") || fused(pokemon) || !(pokemon.getDelegate() instanceof PosableState state)) continue;
            // The floor is measured once per body and only recorded here; the body is not moved to
            // it.
            LYING.computeIfAbsent(pokemon.getId(), id -> floorUnder(mc, pokemon));
            // The yaw is taken the first time a body is seen. After that, face reapplies it each
            // tick, overriding any later turning.
            final float yaw = FACING.computeIfAbsent(pokemon.getId(), id -> {
                Wormholes.LOGGER.debug("[necrozma] weakened facing for {}: yRot {} body {} head {}", id, pokemon.getYRot(), pokemon.yBodyRot, pokemon.getYHeadRot());
                return pokemon.getYRot();
            });
            if (!Cinematics.isBoss(pokemon)) face(pokemon, yaw);
            play(state, WEAKENED, true);
        }
    }

    private static boolean fused(final PokemonEntity pokemon) {
        return pokemon.getEntityData().get(PokemonEntity.getASPECTS()).stream().anyMatch(FUSED::contains);
    }

    /**
     * The top of the first collision surface in the column beneath Necrozma, searched a few blocks down.
     * Falls back to Necrozma's own height when nothing is found or the surface sits too high.
     */
    private static double floorUnder(final Minecraft mc, final PokemonEntity pokemon) {
        final BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        final double y = pokemon.getY();
        for (int dy = 0; dy <= FLOOR_SEARCH; ++dy) {
            // Example: at y = 64.2 the start row is floor(64.7) = 64, so rows 64 down to 58 are
            // checked in the body's column.
            block.set(Mth.floor(pokemon.getX()), Mth.floor(y + 0.5) - dy, Mth.floor(pokemon.getZ()));
            final VoxelShape shape = mc.level.getBlockState(block).getCollisionShape(mc.level, block);
            if (!shape.isEmpty()) {
                final double top = block.getY() + shape.max(Direction.Axis.Y);
                // Rejects surfaces above the body's feet plus half a block. At y = 64.2, a full
                // block in row 64 has a top of 65.0, which is above 64.7, so 64.2 is returned; a
                // bottom slab there gives 64.5 and is accepted.
                return top <= y + 0.5 ? top : y;
            }
        }
        return y;
    }

    /** Pins every yaw to the given heading and levels the pitch. */
    private static void face(final PokemonEntity pokemon, final float yaw) {
        turn(pokemon, yaw);
        // Setting the previous pitch as well stops rendering from interpolating from an older
        // pitch between ticks; turn does the same for every yaw.
        pokemon.xRotO = 0.0F;
        pokemon.setXRot(0.0F);
    }

    private static void turn(final PokemonEntity pokemon, final float yaw) {
        pokemon.yBodyRotO = yaw;
        pokemon.setYBodyRot(yaw);
        pokemon.yHeadRotO = yaw;
        pokemon.setYHeadRot(yaw);
        pokemon.yRotO = yaw;
        pokemon.setYRot(yaw);
    }

    private static void hold(final PokemonEntity pokemon, final Down down) {
        // Matching xo, yo and zo to the position and zeroing velocity stop the body sliding on
        // screen between ticks.
        pokemon.setPos(down.at);
        pokemon.xo = down.at.x;
        pokemon.yo = down.at.y;
        pokemon.zo = down.at.z;
        pokemon.setDeltaMovement(Vec3.ZERO);
        turn(pokemon, down.yaw);

        final Set<String> aspects = pokemon.getEntityData().get(PokemonEntity.getASPECTS());
        // Returning early avoids rewriting the aspect set every tick. Otherwise any other
        // ultra-dim- aspect is replaced with the one in DIM_ASPECT in a fresh set.
        if (aspects.contains(DIM_ASPECT)) return;
        final Set<String> next = new HashSet<>();
        for (final String aspect : aspects) if (!aspect.startsWith("ultra-dim-")) next.add(aspect);
        next.add(DIM_ASPECT);
        pokemon.getEntityData().set(PokemonEntity.getASPECTS(), next);
    }

    private static void play(final PosableState state, final String name, final boolean blend) {
        final PrimaryAnimation mine = PLAYING.get(state);
        // Skips the call when the state still runs the animation this class added and its name
        // ends with the requested one, so calling every tick does not restart it.
        if (mine != null && state.getPrimaryAnimation() == mine
                && mine.getAnimation() instanceof BedrockActiveAnimation active
                && active.getAnimation().getName().endsWith("." + name)) {
            return;
        }

        final BedrockAnimation animation = BedrockAnimationRepository.INSTANCE.getAnimationOrNull(MOTIONS, "animation." + MOTIONS + "." + name);
        if (animation == null) return;
        final PrimaryAnimation primary = new PrimaryAnimation(new BedrockActiveAnimation(animation),
                t -> 1.0F, Set.of(), blend && mine == null);
        state.addPrimaryAnimation(primary);
        PLAYING.put(state, primary);
    }
}
