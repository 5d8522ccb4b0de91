/*
 * Plays a server-side battle animation keyframe, registered under TYPE, whose client drawing is
 * driven by payloads sent to nearby players. play picks the user and its targets, aims at their
 * mean position, picks a clear retreat path with clearWay and queues a Run in RUNS. Each server
 * tick, tick ages every run from a negative wait up to zero, where start tells the viewers to
 * begin. After that it drives the user along the retreat, turns it, plays timed sounds and moves a
 * light block with the ball. Z-power events recorded in ZPOWER set how long a new or waiting run
 * holds before starting, so register must run before any play.
 */
package dev.alrarex.wormholes.zmove;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.FleeableBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.instruction.ZMoveUsedEvent;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.EntityProvider;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.Boss;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.network.BurnsSkyPayload;
import dev.alrarex.wormholes.network.BurnsSkyStopPayload;
import dev.alrarex.wormholes.ride.OwnEncounters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the Light That Burns the Sky animation: waits for the Z-power activation, moves the user
 * back along a clear way, tells the viewing clients to draw the ball, plays the sound cues and carries a
 * light block with the ball.
 */
public final class LightThatBurnsTheSky implements ActionEffectKeyframe {
    /**
     * Key under which register puts this class into the keyframe type map.
     */
    public static final String TYPE = "hyperspace_wormholes:light_that_burns_the_sky";

    /**
     * Fraction of bounding-box height; a user 2.0 tall has its head point 1.58 above its feet.
     */
    public static final double HEAD_HEIGHT = 0.79;
    public static final double MOUTH_REACH = 0.35;
    /**
     * Players within 192 blocks when play runs become the run's fixed viewer list; the test
     * compares squared distances (36864).
     */
    private static final double VIEW_RANGE = 192.0;
    /**
     * Age cap: a run older than this before HIT is stopped on the clients, and one older than this
     * after HIT is ended and removed.
     */
    private static final int MAX_TICKS = 800;
    private static final float SOUND_RANGE = 120.0f;

    /** Ticks a run waits for the Z-power activation when none was seen recently. */
    public static final int Z_ACTIVATION = 160;

    /**
     * at is a run age converted from an animation frame; sound is appended to "usum.se." to form
     * the sound id.
     */
    private record Cue(int at, String sound, float pitch) {}

    private static Cue cue(float frame, String sound, float pitch) {
        return new Cue(BurnsSkyTimeline.at(frame), sound, pitch);
    }

    /**
     * Matched by exact age each tick, so each cue plays once; two cues on the same frame both
     * play.
     */
    private static final Cue[] SOUNDS = {
            cue(115f, "c03c6", 1f),
            cue(158f, "c03c7.a5a3b938", 1f),
            cue(243f, "c03c8", 1f),
            cue(277f, "c03c9.a85156a2", 1f),
            cue(372f, "c03ca.338ac08b", 1f),
            cue(443f, "c03c9.997b96e5", 1f),
            cue(454f, "c03cc", 1f),
            cue(454f, "c03cb.0e9bd64e", 1f),
            cue(494f, "c03cd", 1f),
            cue(498f, "c03ce.6745c9d0", 1f),
            cue(528f, "c03cf", 1f),
            cue(567f, "c03d0", 1f),
            cue(581f, "c03d1", 1f),
            cue(640f, "c03a5", 1f),
            cue(666f, "c03d2", 1f),
            cue(690f, "c03d3", 1f),
            cue(693f, "c03d4", 1f),
            cue(722f, "c03d5", 1f),
            cue(724f, "c039a", 1f),
            cue(751f, "c03b2.87b80dc9", 1.2756f),
            cue(754f, "c039b", 1f),
            cue(785f, "c039f", 1f),
            cue(807f, "c03d6", 1f),
            cue(837f, "c0396", 1f),
            cue(850f, "c03d7", 1f),
            cue(863f, "c039c", 1f),
    };

    // Fractions of the full back-off and rise, tried in order until one is clear.
    private static final double[][] WAYS = {
            {1, 1}, {0.75, 1}, {0.5, 1}, {0.25, 1}, {0, 1},
            {0.75, 0.75}, {0.5, 0.5}, {0.25, 0.25},
    };

    /**
     * Live runs: play adds them, tick removes them through its iterator, and server stop clears
     * them.
     */
    private static final List<Run> RUNS = new ArrayList<>();

    /** Game time of each user's latest Z-power use. */
    private static final Map<UUID, Long> ZPOWER = new HashMap<>();

    /**
     * Per-use state; age starts at minus the wait, counts up one per tick, and reaching zero
     * starts the client drawing.
     */
    private static final class Run {
        final PokemonEntity user;
        final ServerLevel level;
        final Vec3 dir, targetCentre, targetFeet, spot;
        final CompletableFuture<Unit> future = new CompletableFuture<>();
        final List<ServerPlayer> viewers;
        final double back, rise;
        final boolean noGravity;
        final int targetId;
        final long created;
        /**
         * Position drive last set, compared next tick to notice when something else moved the
         * user.
         */
        Vec3 placed;
        /**
         * Ball position captured at THROW; it stays null if the user was removed then, and ball
         * then keeps using the held position.
         */
        @Nullable Vec3 release;
        boolean moving;
        int age;
        @Nullable BlockPos light;
        @Nullable BlockState under;

        /**
         * The chosen way's fractions scale the full back-off and rise, so {0.5, 0.5} halves both;
         * the fallback {0, 0} leaves moving false, and the user is then neither moved nor given
         * no-gravity.
         */
        Run(PokemonEntity user, int targetId, Vec3 targetCentre, Vec3 targetFeet, ServerLevel level,
            Vec3 dir, List<ServerPlayer> viewers, double[] way, int wait) {
            this.user = user;
            this.targetId = targetId;
            this.age = -wait;
            this.created = level.getGameTime();
            this.level = level;
            this.dir = dir;
            this.targetCentre = targetCentre;
            this.targetFeet = targetFeet;
            this.viewers = viewers;
            spot = user.position();
            back = BurnsSkyTimeline.RETREAT_BACK * way[0];
            rise = (BurnsSkyTimeline.retreatRise(user.getBbHeight())) * way[1];
            // The original no-gravity flag, restored when driving stops.
            noGravity = user.isNoGravity();
            placed = spot;
            moving = way[0] > 0 || way[1] > 0;
        }
    }

    public static void register() {
        ActionEffectKeyframe.Companion.getTypes().put(TYPE, LightThatBurnsTheSky.class);
        // tick runs once after every server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        // Remember each Z-power use; a run still waiting gets the full activation wait from now.
        CobblemonEvents.ZPOWER_USED.subscribe(Priority.LOWEST, (ZMoveUsedEvent event) -> {
            // Z-power of a Pokemon without an entity is not recorded.
            PokemonEntity pokemon = event.getPokemon().getEffectedPokemon().getEntity();
            if (pokemon == null) return Unit.INSTANCE;
            ZPOWER.put(pokemon.getUUID(), pokemon.level().getGameTime());
            for (Run run : RUNS) {
                if (run.user == pokemon && run.age < 0) {
                    // A waiting run restarts its full wait, for example age -30 becomes -160, so
                    // the drawing starts after the activation.
                    run.age = Math.min(run.age, -Z_ACTIVATION);
                    Wormholes.LOGGER.debug("[burns-sky] Z-power for #{} while the move waits: {} more ticks",
                            pokemon.getId(), -run.age);
                }
            }
            return Unit.INSTANCE;
        });
        // Close every open run when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            for (Run run : RUNS) {
                // done restores the block and the user, and completing the future lets the waiting
                // animation continue.
                done(run);
                run.future.complete(Unit.INSTANCE);
            }
            RUNS.clear();
            ZPOWER.clear();
        });
    }

    /**
     * Returns an already completed future, so nothing waits, when the user is not a Pokemon entity
     * or the level is not a server level.
     */
    @Override public CompletableFuture<Unit> play(ActionEffectContext context) {
        Entity entity = first(context, UsersProvider.class);
        if (!(entity instanceof PokemonEntity user) || !(entity.level() instanceof ServerLevel level)) {
            return CompletableFuture.completedFuture(Unit.INSTANCE);
        }
        // A run of this user that has not thrown yet is joined instead of starting another.
        for (Run run : RUNS) {
            // Only runs still before THROW are joined; once a run has thrown, a new call starts a
            // second run.
            if (run.user == user && run.age < BurnsSkyTimeline.THROW) return run.future;
        }
        List<PokemonBattle> battles = battles(user, context);
        List<Entity> targets = targets(user, level, battles, context);
        if (targets.isEmpty()) return CompletableFuture.completedFuture(Unit.INSTANCE);

        // Aim at the mean position of the targets.
        Vec3 feet = Vec3.ZERO;
        Vec3 centre = Vec3.ZERO;
        for (Entity target : targets) {
            feet = feet.add(target.position());
            centre = centre.add(target.getBoundingBox().getCenter());
        }
        // Mean of the targets, for example feet at x=0 and x=4 average to x=2.
        feet = feet.scale(1 / (double) targets.size());
        centre = centre.scale(1 / (double) targets.size());
        Vec3 toTarget = feet.subtract(user.position());
        Vec3 dir = new Vec3(toTarget.x, 0, toTarget.z);
        // Horizontal aim only; when the mean is within 0.01 blocks horizontally (squared length
        // under 1.0e-4) the user's own yaw gives the direction.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, user.getYRot()) : dir.normalize();

        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer viewer : level.players()) {
            // A viewer must be in range and each target must be broadcast to it, so clients that
            // cannot see a target get no payload.
            if (viewer.distanceToSqr(user) < VIEW_RANGE * VIEW_RANGE && targets.stream().allMatch(t -> t.broadcastToPlayer(viewer))) {
                viewers.add(viewer);
            }
        }
        // Read before activationLeft, which removes the recorded Z-power use.
        String seen = zpowerSeen(user);
        // The first target's id goes to the client payload and to the sound lookup.
        Run run = new Run(user, targets.getFirst().getId(), centre, feet, level, dir, viewers,
                clearWay(user, level, dir, battles), activationLeft(user));
        if (run.moving) {
            // Keeps the user from falling while drive places it along the rise.
            user.setNoGravity(true);
        }
        // The run holds a busy lock on the Pokemon while it plays.
        user.getBusyLocks().add(run);
        Wormholes.LOGGER.debug("[burns-sky] Light That Burns the Sky for #{} waits {} ticks for the Z-power activation ({})",
                user.getId(), -run.age, seen);
        if (run.age == 0) start(run);
        RUNS.add(run);
        return run.future;
    }

    /** Ticks since the user's latest Z-power use, or -1 when there is none within the activation wait. */
    private static long zpowerAge(PokemonEntity user) {
        Long at = ZPOWER.get(user.getUUID());
        long since = at == null ? -1 : user.level().getGameTime() - at;
        return since >= 0 && since < Z_ACTIVATION ? since : -1;
    }

    private static String zpowerSeen(PokemonEntity user) {
        long since = zpowerAge(user);
        return since < 0 ? "its Z-power not seen yet" : "Z-power " + since + " ticks ago";
    }

    /** Ticks left to wait for the activation; the recorded Z-power use is consumed. */
    private static int activationLeft(PokemonEntity user) {
        long since = zpowerAge(user);
        ZPOWER.remove(user.getUUID());
        return since < 0 ? Z_ACTIVATION : (int) (Z_ACTIVATION - since);
    }

    /** Tells the viewers to start drawing the move. */
    private static void start(Run run) {
        Wormholes.LOGGER.debug("[burns-sky] Light That Burns the Sky for #{} starts after {} ticks", run.user.getId(), run.level.getGameTime() - run.created);
        // The last argument is the flight time in ticks from THROW to HIT.
        send(run, new BurnsSkyPayload(run.user.getId(), run.targetId, mouth(run.user, run.dir),
                run.dir, run.targetCentre, run.targetFeet, BurnsSkyTimeline.HIT - BurnsSkyTimeline.THROW));
    }

    /** The boss's battles if it has any, otherwise the battles among the context's providers. */
    private static List<PokemonBattle> battles(PokemonEntity user, ActionEffectContext context) {
        // A boss's own battles take priority over battles found among the context's providers.
        Boss boss = Bosses.of(user);
        if (boss != null && !boss.battles().isEmpty()) return boss.battles();
        List<PokemonBattle> out = new ArrayList<>();
        for (Object provider : context.getProviders()) {
            if (provider instanceof PokemonBattle battle) out.add(battle);
        }
        return out;
    }

    /**
     * Finds the user's side in each battle, then collects active Pokemon entities of non-wild
     * actors on other sides that are not removed, are in the same level and are not yet listed.
     * Wild actors are skipped, so those opponents are found only through the target-provider
     * fallback.
     */
    private static List<Entity> targets(PokemonEntity user, ServerLevel level, List<PokemonBattle> battles, ActionEffectContext context) {
        List<Entity> out = new ArrayList<>();
        for (PokemonBattle battle : battles) {
            BattleSide own = null;
            for (BattleActor actor : battle.getActors()) {
                for (ActiveBattlePokemon active : actor.getActivePokemon()) {
                    BattlePokemon bp = active.getBattlePokemon();
                    if (bp != null && bp.getEntity() == user) own = actor.getSide();
                }
            }
            for (BattleActor actor : battle.getActors()) {
                if (actor.getType() == ActorType.WILD) continue;
                if (actor.getSide() == own) continue;
                for (ActiveBattlePokemon active : actor.getActivePokemon()) {
                    BattlePokemon bp = active.getBattlePokemon();
                    PokemonEntity entity = bp == null ? null : bp.getEntity();
                    if (entity != null && entity != user && !entity.isRemoved() && entity.level() == level && !out.contains(entity)) {
                        out.add(entity);
                    }
                }
            }
        }
        if (!out.isEmpty()) return out;
        // No battle targets: fall back to the context's target providers.
        for (Object provider : context.getProviders()) {
            if (provider instanceof TargetsProvider targets) {
                for (Entity entity : targets.getEntities()) {
                    if (entity != user && entity.level() == level && !out.contains(entity)) out.add(entity);
                }
            }
        }
        return out;
    }

    /** The entities of the player actors in the battles. */
    private static List<Entity> trainers(List<PokemonBattle> battles) {
        // Only player actors backed by an entity are listed, once each.
        List<Entity> out = new ArrayList<>();
        for (PokemonBattle battle : battles) {
            for (BattleActor actor : battle.getActors()) {
                if (actor.getType() != ActorType.PLAYER) continue;
                if (!(actor instanceof EntityBackedBattleActor<?> backed)) continue;
                Entity entity = backed.getEntity();
                if (entity != null && !out.contains(entity)) out.add(entity);
            }
        }
        return out;
    }

    /** How far from a trainer the user may retreat: the smallest flee distance less a margin, unlimited if none. */
    private static double fleeReach(List<PokemonBattle> battles) {
        // Example: flee distances 32 and 20 give a reach of 16; with no positive flee distance the
        // reach stays at Double.MAX_VALUE and no trainer can block a way.
        double reach = Double.MAX_VALUE;
        for (PokemonBattle battle : battles) {
            for (BattleActor actor : battle.getActors()) {
                if (actor instanceof FleeableBattleActor fleeable && fleeable.getFleeDistance() > 0) {
                    reach = Math.min(reach, fleeable.getFleeDistance() - FLEE_MARGIN);
                }
            }
        }
        return reach;
    }

    /** Distance kept inside the flee distance. */
    private static final double FLEE_MARGIN = 4;

    /**
     * Tries each way in WAYS order and returns the first one clear at 16 evenly spaced retreat
     * ages, from just after RETREAT_FROM up to RETREAT_TO. At each sample the moved bounding box
     * must not collide, and every trainer in the level must stay within reach of the user's point.
     * When no way passes, {0, 0} keeps the user in place.
     */
    private static double[] clearWay(Entity user, ServerLevel level, Vec3 dir, List<PokemonBattle> battles) {
        double rise = BurnsSkyTimeline.retreatRise(user.getBbHeight());
        List<Entity> trainers = trainers(battles);
        double reach = fleeReach(battles);
        for (double[] way : WAYS) {
            boolean clear = true;
            // Sampling stops at the first sample that fails.
            for (int i = 1; i <= 16 && clear; i++) {
                double age = BurnsSkyTimeline.RETREAT_FROM
                        + (BurnsSkyTimeline.RETREAT_TO - BurnsSkyTimeline.RETREAT_FROM) * i / 16.0;
                Vec3 off = BurnsSkyTimeline.retreat(age, dir, BurnsSkyTimeline.RETREAT_BACK * way[0], rise * way[1]);
                clear = level.noCollision(user, user.getBoundingBox().move(off));
                Vec3 at = user.position().add(off);
                for (Entity trainer : trainers) {
                    if (trainer.level() == level && trainer.position().distanceTo(at) >= reach) clear = false;
                }
            }
            if (clear) return way;
        }
        return new double[]{0, 0};
    }

    private static void drive(Run run) {
        if (!run.moving) return;
        // More than 0.5 blocks from the last placed point (squared 0.25) counts as moved by
        // something else.
        if (run.user.isRemoved() || run.user.position().distanceToSqr(run.placed) > 0.25) {
            // Gone or moved by something else: stop driving it.
            run.moving = false;
            // Releases the lock and gravity at once, so home later does not pull the user back to
            // its spot.
            run.user.getBusyLocks().remove(run);
            if (!run.user.isRemoved()) run.user.setNoGravity(run.noGravity);
            return;
        }
        // Computed from the fixed starting spot plus the offset for this age rather than step by
        // step, so positions do not drift.
        Vec3 to = run.spot.add(BurnsSkyTimeline.retreat(run.age, run.dir, run.back, run.rise));
        run.user.setPos(to.x, to.y, to.z);
        // Zeroing velocity stops the user's own motion from adding to the set position.
        run.user.setDeltaMovement(Vec3.ZERO);
        run.placed = to;
    }

    private static void face(Run run) {
        if (run.user.isRemoved()) return;
        // Face along the run's direction.
        float yaw = (float) (Mth.atan2(-run.dir.x, run.dir.z) * Mth.RAD_TO_DEG);
        run.user.setYRot(yaw);
        run.user.setYHeadRot(yaw);
        run.user.setYBodyRot(yaw);
    }

    /**
     * Can be called more than once: clearLight handles no light and home does nothing once moving
     * is false.
     */
    private static void done(Run run) {
        clearLight(run);
        home(run);
        run.user.getBusyLocks().remove(run);
    }

    /** Puts a user that is still being moved back on its spot. */
    private static void home(Run run) {
        if (!run.moving) return;
        run.moving = false;
        if (run.user.isRemoved()) return;
        run.user.setPos(run.spot.x, run.spot.y, run.spot.z);
        run.user.setNoGravity(run.noGravity);
    }

    /** Where the ball is this tick: held at the mouth or thrown. */
    private static Vec3 ball(Run run) {
        if (run.age >= BurnsSkyTimeline.THROW && run.release != null) {
            return BurnsSkyTimeline.thrown(run.age, run.release, run.targetFeet);
        }
        return held(run);
    }

    private static Vec3 held(Run run) {
        // The mouth is recomputed each tick, so the held ball follows the user while it retreats.
        return BurnsSkyTimeline.held(run.age, mouth(run.user, run.dir), run.dir);
    }

    /** A light block follows the ball while it is visible, placed only in air and moved when its cell changes. */
    private static void moveLight(Run run) {
        double radius = BurnsSkyTimeline.ballRadius(run.age);
        if (radius <= 0 || run.age >= BurnsSkyTimeline.HIT) {
            clearLight(run);
            return;
        }
        // Just below the ball.
        BlockPos pos = BlockPos.containing(ball(run).subtract(0, radius * BurnsSkyTimeline.BALL_OUTER, 0));
        // Same cell as last tick: the light is left where it is.
        if (pos.equals(run.light)) return;
        clearLight(run);
        BlockState here = run.level.getBlockState(pos);
        // A non-air cell gets no light this tick; light stays null and the next tick tries again.
        if (!here.isAir()) return;
        run.level.setBlockAndUpdate(pos, Blocks.LIGHT
                .defaultBlockState().setValue(LightBlock.LEVEL, 15));
        run.light = pos;
        // The replaced air state is kept to put back later.
        run.under = here;
    }

    private static void clearLight(Run run) {
        // Only a cell that still holds a light block is restored, so a block placed there
        // meanwhile is not overwritten.
        if (run.light != null && run.level.getBlockState(run.light).is(Blocks.LIGHT)) {
            run.level.setBlockAndUpdate(run.light, run.under != null ? run.under
                    : Blocks.AIR.defaultBlockState());
        }
        run.light = null;
        run.under = null;
    }

    private static void tick() {
        Iterator<Run> each = RUNS.iterator();
        while (each.hasNext()) {
            Run run = each.next();
            // Age is raised first, so a run created with a wait of 160 reaches age 0 on the 160th
            // tick.
            run.age++;
            // Early stop applies only before HIT; after HIT a removed user's run ends through the
            // normal checks below.
            if (run.age < BurnsSkyTimeline.HIT && (run.user.isRemoved() || run.age > MAX_TICKS)) {
                // User gone or run too long before the hit: stop it on the clients too.
                done(run);
                send(run, new BurnsSkyStopPayload(run.user.getId()));
                run.future.complete(Unit.INSTANCE);
                each.remove();
                continue;
            }
            if (run.age == 0) start(run);
            drive(run);
            // Remember where the ball leaves the mouth.
            if (run.age == BurnsSkyTimeline.THROW && !run.user.isRemoved()) run.release = held(run);
            // Turns the user during the animation and for as long as it is still being driven
            // back.
            if (run.age < BurnsSkyTimeline.END || run.moving) face(run);
            sounds(run);
            moveLight(run);
            // From END on the future completes each tick, and repeat completions have no effect. A
            // run that is still moving stays in RUNS until RETURN_TO so drive can finish the
            // return.
            if (run.age >= BurnsSkyTimeline.END) {
                clearLight(run);
                run.future.complete(Unit.INSTANCE);
            }
            if (run.age >= BurnsSkyTimeline.RETURN_TO || run.age > MAX_TICKS
                    || (run.age >= BurnsSkyTimeline.END && !run.moving)) {
                done(run);
                run.future.complete(Unit.INSTANCE);
                each.remove();
            }
        }
    }

    private static void sounds(Run run) {
        for (Cue cue : SOUNDS) {
            if (cue.at() == run.age) {
                // Sound source: the user before BALL, the ball until HIT, then the target's feet.
                Vec3 at = run.age < BurnsSkyTimeline.BALL ? run.user.position()
                        : run.age < BurnsSkyTimeline.HIT ? ball(run) : run.targetFeet;
                // A null player passed to playSound excludes no listener; the play is wrapped in
                // OwnEncounters.only with the target looked up by id.
                OwnEncounters.only(run.level.getEntity(run.targetId), () -> run.level.playSound(null, at.x, at.y,
                        at.z, SoundEvent.createFixedRangeEvent(Wormholes.id("usum.se." + cue.sound()), SOUND_RANGE),
                        SoundSource.NEUTRAL, 1, cue.pitch()));
            }
        }
    }

    private static void send(Run run, CustomPacketPayload payload) {
        for (ServerPlayer viewer : run.viewers) {
            // Viewers that disconnected or changed level since play are skipped.
            if (!viewer.hasDisconnected() && viewer.level() == run.level) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    /** A point at HEAD_HEIGHT of the user's bounding box height. */
    public static Vec3 head(Entity user) {
        return user.position().add(0, user.getBbHeight() * HEAD_HEIGHT, 0);
    }

    /** The head moved out along dir by a share of the user's width. */
    public static Vec3 mouth(Entity user, Vec3 dir) {
        // Example: a user 1.0 wide facing dir (0, 0, 1) gives a mouth 0.35 ahead of its head.
        return head(user).add(dir.scale(user.getBbWidth() * MOUTH_REACH));
    }

    /**
     * Returns the first entity of the first provider of the given type with a non-empty list, or
     * null when there is none.
     */
    @Nullable private static Entity first(ActionEffectContext context, Class<? extends EntityProvider> type) {
        for (Object provider : context.getProviders()) {
            if (type.isInstance(provider)) {
                List<Entity> entities = ((EntityProvider) provider).getEntities();
                if (!entities.isEmpty()) return entities.getFirst();
            }
        }
        return null;
    }
}
