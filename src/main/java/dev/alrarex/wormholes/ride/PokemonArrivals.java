/*
 * Plays a scripted arrival for a pokemon: a pause, a decorative wormhole opening overhead, then
 * the pokemon appearing at its mouth and easing down to its landing point. start queues an
 * Emergence in ACTIVE, and tick advances each one through a pause of 40 ticks, a wait of 15 ticks
 * and a descent of 50 ticks. The entity is only added to the level when the descent begins.
 * Gravity and AI are switched off for the descent and restored from saved values at the end, and
 * finishAll completes every pending arrival at once.
 */
package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class PokemonArrivals {
    private static final int PAUSE_TICKS = 40;
    private static final int OPEN_TICKS = 15;
    private static final int DESCENT_TICKS = 50;
    private static final int LINGER_TICKS = 10;
    static final int TICKS_UNTIL_CLOSED = 135;
    /**
     * Highest lift in blocks that open probes above the landing point.
     */
    private static final double MAX_DROP = 7.0;
    private static final double MOUTH_GAP = 0.4;
    private static final float FACING_DOWN = 90.0f;
    private static final int PORTAL_HALF_WIDTH = 3;
    private static final int PORTAL_DEPTH = 4;

    /**
     * from is set by open; the Before flags hold the entity's own settings, captured just before
     * it is added.
     */
    private static final class Emergence {
        final ServerLevel level;
        final PokemonEntity entity;
        final Vec3 landing;
        final float yaw;
        final WormholeType type;
        final boolean rainbow;
        Vec3 from;
        boolean noGravityBefore;
        boolean noAiBefore;
        int age;

        Emergence(ServerLevel level, PokemonEntity entity, Vec3 landing,
            float yaw, WormholeType type, boolean rainbow) {
            this.level = level;
            this.entity = entity;
            this.landing = landing;
            this.yaw = yaw;
            this.type = type;
            this.rainbow = rainbow;
        }
    }

    private static final List<Emergence> ACTIVE = new ArrayList<>();

    private PokemonArrivals() {
    }

    static void start(ServerLevel level, PokemonEntity entity, Vec3 landing,
        float yaw, WormholeType type, boolean rainbow) {
        // Only the position is set here; the entity joins the level later in tick.
        entity.setPos(landing);
        ACTIVE.add(new Emergence(level, entity, landing, yaw, type, rainbow));
    }

    public static void tick(MinecraftServer server) {
        var iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            var stage = iterator.next();
            stage.age++;
            // Timeline: age 40 opens the portal, ages 41 to 54 wait, age 55 adds the entity, and
            // later ticks move it down.
            if (stage.age < PAUSE_TICKS) continue;
            if (stage.age == PAUSE_TICKS) {
                open(stage);
                continue;
            }
            int descent = stage.age - PAUSE_TICKS;
            if (descent < OPEN_TICKS) continue;
            if (descent == OPEN_TICKS) {
                // The entity is positioned at the mouth before addFreshEntity so it first appears
                // there.
                stage.entity.moveTo(stage.from.x, stage.from.y, stage.from.z, stage.yaw, 0f);
                stage.noGravityBefore = stage.entity.isNoGravity();
                stage.noAiBefore = stage.entity.isNoAi();
                stage.entity.setNoGravity(true);
                stage.entity.setNoAi(true);
                stage.level.addFreshEntity(stage.entity);
                var level = stage.level;
                OwnEncounters.only(stage.entity, () -> {
                    level.playSound(null, stage.from.x, stage.from.y, stage.from.z,
                            SoundEvents.PORTAL_TRAVEL, SoundSource.NEUTRAL, 0.3f, 1.8f);
                    // Only GOLD and WHITE arrivals add the loud cry.
                    if (stage.type == WormholeType.GOLD || stage.type == WormholeType.WHITE) {
                        announce(stage);
                    }
                });
                continue;
            }
            // A pokemon that was removed or changed level is dropped without restoring its flags.
            if (stage.entity.isRemoved() || stage.entity.level() != stage.level) {
                iterator.remove();
                continue;
            }
            // For example, descent 40 gives progress 0.5 and eased 0.75: an ease-out that starts
            // fast and slows near the ground. Progress reaches 1 at age 105.
            float progress = Math.min(1f, (descent - OPEN_TICKS) / (float) DESCENT_TICKS);
            float eased = 1f - (1f - progress) * (1f - progress);
            stage.entity.setPos(stage.from.lerp(stage.landing, eased));
            // Velocity and fall distance are zeroed each tick so the scripted move builds no
            // momentum or fall damage.
            stage.entity.setDeltaMovement(Vec3.ZERO);
            stage.entity.setYRot(stage.yaw);
            stage.entity.setYBodyRot(stage.yaw);
            stage.entity.fallDistance = 0;
            if (progress >= 1f) {
                stage.entity.setNoGravity(stage.noGravityBefore);
                stage.entity.setNoAi(stage.noAiBefore);
                iterator.remove();
            }
        }
    }

    private static void open(Emergence stage) {
        double drop = 0;
        // Raises the entity's box in half-block steps; drop ends as the highest step before the
        // first collision, up to 7.
        for (double step = 0.5; step <= MAX_DROP; step += 0.5) {
            stage.entity.setPos(stage.landing.add(0, step, 0));
            if (!stage.level.noCollision(stage.entity)) break;
            drop = step;
        }
        // The probe moved the entity, so it is put back on the landing point.
        stage.entity.setPos(stage.landing);
        double height = stage.entity.getBbHeight() + MOUTH_GAP;
        // Lowers the start height in half blocks until the portal box above the entity's head is
        // clear, stopping at 0.
        while (drop > 0 && !portalClear(stage.level,
                stage.landing.add(0, drop + height, 0))) {
            drop -= 0.5;
        }
        drop = Math.max(0, drop);
        var mouth = stage.landing.add(0, drop + height, 0);
        // If even the lowest mouth is blocked, clearable growth there is removed instead.
        if (!portalClear(stage.level, mouth)) clearPortal(stage.level, mouth);
        stage.from = stage.landing.add(0, drop, 0);
        WormholeEntity portal = Wormholes.WORMHOLE.get().create(stage.level);
        portal.setDecorative(true);
        portal.setWormholeType(stage.type);
        portal.setRainbow(stage.rainbow);
        portal.setLifetime(95);
        double mouthY = stage.from.y + stage.entity.getBbHeight() + MOUTH_GAP;
        // The portal sits 3.5 blocks below the mouth with pitch 90, facing down.
        portal.moveTo(stage.from.x, mouthY - 3.5, stage.from.z, stage.yaw, FACING_DOWN);
        OwnEncounters.share(portal, stage.entity);
        stage.level.addFreshEntity(portal);
        OwnEncounters.only(stage.entity, () -> WormholeSounds.open(stage.level,
            new Vec3(stage.from.x, mouthY, stage.from.z), 0.5f, 1.9f));
    }

    private static void announce(Emergence stage) {
        var pokemon = stage.entity.getPokemon();
        stage.level.playSound(null, stage.from.x, stage.from.y, stage.from.z,
            SoundEvent.createVariableRangeEvent(LegendRoar.cryId(pokemon)),
            SoundSource.NEUTRAL, 3.0f, 1.0f);
    }

    static boolean portalClear(ServerLevel level, Vec3 mouth) {
        for (var pos : portalBlocks(mouth)) {
            var state = level.getBlockState(pos);
            // Any block with a collision shape blocks the portal; fluid blocks it too unless
            // UltraWarpRules treats the level as underwater.
            if (!state.getCollisionShape(level, pos).isEmpty()) return false;
            if (!state.getFluidState().isEmpty()
                && !UltraWarpRules.isUnderwater(level)) return false;
        }
        return true;
    }

    private static void clearPortal(ServerLevel level, Vec3 mouth) {
        for (var pos : portalBlocks(mouth)) {
            if (!LandingClearing.isClearableGrowth(level.getBlockState(pos))) continue;
            level.setBlockAndUpdate(pos, LandingClearing.emptyBlock(level));
        }
    }

    private static Iterable<BlockPos> portalBlocks(Vec3 mouth) {
        // A box 7 wide, 7 deep and 5 high, from the block holding the mouth upward.
        var center = BlockPos.containing(mouth);
        return BlockPos.betweenClosed(
            center.offset(-PORTAL_HALF_WIDTH, 0, -PORTAL_HALF_WIDTH),
            center.offset(PORTAL_HALF_WIDTH, PORTAL_DEPTH, PORTAL_HALF_WIDTH));
    }

    public static void finishAll() {
        for (var stage : ACTIVE) {
            // Stages that have not yet spawned, including those still in the pause, are added
            // straight at the landing point. Spawned ones that still exist are snapped there with
            // their flags restored.
            if (stage.age - PAUSE_TICKS < OPEN_TICKS) {
                stage.entity.moveTo(stage.landing.x, stage.landing.y, stage.landing.z,
                    stage.yaw, 0f);
                stage.level.addFreshEntity(stage.entity);
            } else if (!stage.entity.isRemoved()) {
                stage.entity.setPos(stage.landing);
                stage.entity.setNoGravity(stage.noGravityBefore);
                stage.entity.setNoAi(stage.noAiBefore);
            }
        }
        ACTIVE.clear();
    }
}
