package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * An electrical storm in the Ultra Plant: visual-only lightning around each player there.
 *
 * <p>A share of the strikes goes for a statue found by {@link PlantXurkitrees#statueStar}; the rest land on
 * a random column near the player.
 */
public final class UltraPlantLightning {

    /** Per player, a one-in-this-many chance each tick. */
    private static final int STRIKE_EVERY_TICKS = 70;
    /**
     * Half-width in blocks. Strikes land within 72 blocks of the player on each axis, a 145-block
     * square.
     */
    private static final int STRIKE_RANGE = 72;
    /** How many random columns are tried for one strike. */
    private static final int FLOOR_TRIES = 8;
    /** Share of strikes that try to hit the statue first. */
    private static final float STATUE_SHARE = 0.30f;

    private UltraPlantLightning() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
    }

    public static boolean isUltraPlant(Level level) {
        return level.dimension() == Wormholes.ULTRA_PLANT;
    }

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(Wormholes.ULTRA_PLANT);
        // The Plant isn't loaded, so there is no storm.
        if (level == null) return;
        RandomSource random = level.getRandom();
        for (ServerPlayer player : level.players()) {
            // Each player rolls separately, so two players in the Plant draw twice the strikes.
            // Each player gets one every 70 ticks on average.
            if (random.nextInt(STRIKE_EVERY_TICKS) != 0) continue;
            // A share of the storm goes for the statue, when one is in range.
            if (random.nextFloat() < STATUE_SHARE) {
                Vec3 star = PlantXurkitrees.statueStar(level, player.position(), STRIKE_RANGE, random);
                if (star != null) {
                    strike(level, star);
                    continue;
                }
            }
            // Otherwise a random loaded column, as long as its top isn't clearly above the generator's
            // surface there (an overhang rather than the ground).
            for (int tries = 0; tries < FLOOR_TRIES; tries++) {
                // nextInt(145) - 72 gives an offset from -72 to 72.
                int x = player.getBlockX() + random.nextInt(STRIKE_RANGE * 2 + 1) - STRIKE_RANGE;
                int z = player.getBlockZ() + random.nextInt(STRIKE_RANGE * 2 + 1) - STRIKE_RANGE;
                BlockPos probe = new BlockPos(x, 0, z);
                // An unloaded column still uses up one of the tries.
                if (!level.isLoaded(probe)) continue;
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, probe);
                int floor = level.getChunkSource().getGenerator().getBaseHeight(x, z,
                        Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
                // One block of slack is allowed: with a generator floor of 64, a top of 65 is
                // struck and 66 is not. If all eight tries fail, there is no strike for this
                // player this tick.
                if (top.getY() <= floor + 1) {
                    strike(level, Vec3.atBottomCenterOf(top));
                    break;
                }
            }
        }
    }

    private static void strike(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        bolt.moveTo(at);
        // Visual only: no fire, no damage.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }
}
