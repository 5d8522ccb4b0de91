package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Pokémon arriving in a Wilds world first wait hidden: on a ledge, or circling high above the
 * landing spot. Once a player comes close they leap or swoop down to the spot and are released as
 * ordinary Pokémon.
 *
 * <p>Each trip (a Wilds world and its owning player, see {@link OwnEncounters}) keeps only one such
 * arrival; any other is discarded.
 */
public final class WildsShadows {
    private static final String TAG = "hyperspace_wormholes.shadow";
    private static final String ARRIVAL = "hyperspace_wormholes.wilds";

    /**
     * Measured from the landing spot. NOTICE_RANGE is measured from the shadow itself.
     */
    private static final double REVEAL_RANGE = 14;
    private static final double NOTICE_RANGE = 8;
    /**
     * Pause between the trigger and the move, during which it keeps idling.
     */
    private static final int CROUCH_TICKS = 14;

    private static final double RUN_SPEED = .4;
    private static final double LEAP_SPEED = .9;
    private static final double CIRCLE_HEIGHT = 40;
    private static final double CIRCLE_RADIUS = 10;
    /**
     * Blocks per tick along the circle: 0.035 rad/tick, about 180 ticks a lap.
     */
    private static final double CIRCLE_SPEED = .35;
    /** Blocks descended per tick during the swoop, and the total turn through it in radians. */
    private static final double SWOOP_SINK = .45;
    private static final double SWOOP_TURN = Math.PI * 2.5;
    /** Fraction of the swoop by which the flyer is down to the spot's height. */
    private static final double SWOOP_LEVEL = .85;
    /** Fraction of the swoop after which the flyer turns to face the player who triggered it. */
    private static final double SWOOP_FACE = .8;
    /** Cap on the dive pitch, in degrees. */
    private static final float SWOOP_PITCH = 55;
    /** Degrees the pitch creeps per tick — a dive built up, not snapped vertical. */
    private static final float SWOOP_PITCH_STEP = 4;
    /** How often, in ticks, stray arrivals are swept. */
    private static final int SWEEP_TICKS = 20;

    /**
     * Identity token for the busy lock. The same object is added in onLoad and removed on release.
     */
    private static final Object BUSY = new Object();

    /** Where the arrival in each Wilds world hides and how it reaches the landing spot. */
    private static final Map<ResourceKey<Level>, Hide> HIDES = Map.of(
            Wormholes.WILDS_CLIFF, new Hide(null, null, 2),
            Wormholes.WILDS_CRAG, new Hide(new Vec3(4122.5, 76, -5.5), null, 4),
            Wormholes.WILDS_CAVE, new Hide(new Vec3(8218.5, 67, -6.5), new Vec3(8219.5, 67, .5), 4),
            Wormholes.WILDS_WATER, new Hide(new Vec3(12313.5, 76, -10.5),
                    new Vec3(12313.5, 76, -7.5), 3));

    /**
     * A null ledge means it circles above the landing spot. Otherwise it stands on the ledge, frozen,
     * until someone is close enough.
     *
     * @param ledge where it waits, or null to circle
     * @param mouth where it runs to before leaping, or null to leap straight from the ledge
     * @param arc   height of the leap's arc, in blocks
     */
    private record Hide(@Nullable Vec3 ledge, @Nullable Vec3 mouth, double arc) {
    }

    /** A hidden Pokémon and the spot it lands on once revealed. */
    private static final class Shadow {
        final ServerLevel level;
        final PokemonEntity entity;
        final Vec3 spot;
        final Hide hide;
        /**
         * Ticks spent in HIDDEN. It drives the circle angle, and keeps counting through the
         * crouch.
         */
        int age;
        /** Ticks since it was triggered, or -1 while still waiting. */
        int leap = -1;
        /** Where the move set off from, taken on the tick it starts. */
        Vec3 from = Vec3.ZERO;
        double fromAngle;
        /** The player who triggered it. */
        @Nullable
        UUID trigger;

        Shadow(ServerLevel level, PokemonEntity entity, Vec3 spot, Hide hide) {
            this.level = level;
            this.entity = entity;
            this.spot = spot;
            this.hide = hide;
        }
    }

    private static final List<Shadow> HIDDEN = new ArrayList<>();

    /** A Wilds world and the player it belongs to, or null when it has no owner. */
    private record Trip(ResourceKey<Level> world, @Nullable UUID player) {
    }

    private static final Map<Trip, UUID> CURRENT = new HashMap<>();
    private static final List<PokemonEntity> STALE = new ArrayList<>();

    private WildsShadows() {
    }

    public static void register() {
        Wormholes.onEntityLoad(WildsShadows::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // Live roster references — never carry them across servers.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            HIDDEN.clear();
            CURRENT.clear();
            STALE.clear();
        });
    }

    /** True for a Pokémon still hidden or circling in a Wilds world: inert and unbattleable. */
    public static boolean isShadow(Entity entity) {
        return entity instanceof PokemonEntity pokemon && pokemon.isNoAi()
                && UltraZones.WILDS.contains(pokemon.level().dimension())
                && pokemon.getEntityData().get(PokemonEntity.getUNBATTLEABLE());
    }

    /** True only for the circling flyers. The hidden ground shadows also carry NoAi but aren't airborne. */
    public static boolean isFlyingShadow(Entity entity) {
        // Only the cliff world has no ledge, so only its shadows circle.
        return isShadow(entity) && entity.level().dimension() == Wormholes.WILDS_CLIFF;
    }

    /**
     * Turns a Pokémon arriving in a Wilds world into this trip's shadow and spawns it at its hiding
     * place, facing the arrival point.
     */
    static void hide(ServerLevel level, PokemonEntity entity, Vec3 arrival) {
        Zone zone = UltraZones.of(level);
        Hide hide = HIDES.get(level.dimension());
        if (zone == null || zone.spot() == null || hide == null) {
            return;
        }
        Trip trip = trip(entity, level);

        // Idle arrivals left over from this same trip are replaced by the new one.
        level.getEntities(EntityTypeTest.forClass(PokemonEntity.class),
                        p -> trip.equals(trip(p, level)) && replaceable(p))
                .forEach(Entity::discard);

        entity.addTag(TAG);
        entity.addTag(ARRIVAL);
        entity.setNoAi(true);
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        entity.getEntityData().set(PokemonEntity.getHIDE_LABEL(), true);
        entity.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
        // A flyer starts at angle 0: 10 blocks +x of the spot and 40 up.
        Vec3 at = hide.ledge() != null ? hide.ledge() : circling(zone.standOn(zone.spot()), 0);
        entity.moveTo(at.x, at.y, at.z, facing(at, arrival), 0);
        entity.setYHeadRot(entity.getYRot());
        entity.setYBodyRot(entity.getYRot());
        // Recorded before the entity is added. If its load is handled during the add, putIfAbsent
        // finds this UUID and keeps it rather than marking it stale.
        CURRENT.put(trip, entity.getUUID());
        level.addFreshEntity(entity);
    }

    private static Trip trip(Entity entity, ServerLevel level) {
        return new Trip(level.dimension(), OwnEncounters.owner(entity));
    }

    /** Only idle arrivals may be replaced: not in battle and not already leaping. */
    private static boolean replaceable(PokemonEntity pokemon) {
        return pokemon.getTags().contains(ARRIVAL) && !pokemon.isBattling()
                && HIDDEN.stream().noneMatch(s -> s.entity == pokemon && s.leap >= 0);
    }

    private static void onLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof PokemonEntity pokemon) || !pokemon.getTags().contains(ARRIVAL)) {
            return;
        }
        Zone zone = UltraZones.of(level);
        Hide hide = HIDES.get(level.dimension());
        if (zone == null || zone.spot() == null || hide == null) {
            // Not a Wilds world with a landing spot: release it as an ordinary Pokémon.
            pokemon.removeTag(ARRIVAL);
            // Dropping ARRIVAL as well keeps it out of later trip and sweep checks.
            release(pokemon);
            return;
        }
        // One per trip: any other arrival loaded for the same trip is discarded on the next tick.
        if (CURRENT.putIfAbsent(trip(pokemon, level), pokemon.getUUID()) != null
                && !CURRENT.get(trip(pokemon, level)).equals(pokemon.getUUID())) {
            STALE.add(pokemon);
            return;
        }
        // Released arrivals lose TAG but keep ARRIVAL. On reload they stay the trip's current
        // arrival without being hidden again.
        if (!pokemon.getTags().contains(TAG) || HIDDEN.stream().anyMatch(s -> s.entity == pokemon)) {
            return;
        }
        // Keep it busy and waiting until someone comes close.
        pokemon.getBusyLocks().add(BUSY);
        HIDDEN.add(new Shadow(level, pokemon, zone.standOn(zone.spot()), hide));
    }

    private static void tick(MinecraftServer server) {
        // Stale arrivals from the previous tick's loads go first, before the sweep and shadow
        // updates.
        STALE.forEach(Entity::discard);
        STALE.clear();
        if (server.getTickCount() % SWEEP_TICKS == 0) {
            sweep(server);
        }

        Iterator<Shadow> it = HIDDEN.iterator();
        while (it.hasNext()) {
            Shadow s = it.next();
            // A shadow that is removed or has changed world is dropped, with no release.
            if (s.entity.isRemoved() || s.entity.level() != s.level) {
                it.remove();
                continue;
            }
            s.age++;
            // Triggered once the nearest player is close to the landing spot or to the shadow itself.
            Player near = OwnEncounters.nearest(s.entity, s.level, s.entity.position(), -1);
            if (s.leap < 0) {
                idle(s, near);
                if (near != null
                        && (near.distanceToSqr(s.spot) < REVEAL_RANGE * REVEAL_RANGE
                        || near.distanceToSqr(s.entity) < NOTICE_RANGE * NOTICE_RANGE)) {
                    // Triggering on this tick means the crouch runs from leap 1 to 13, and the
                    // move begins at leap 14 with ticks 0.
                    s.leap = 0;
                    s.trigger = near.getUUID();
                    WormholeSounds.cry(s.entity);
                }
                continue;
            }
            s.leap++;
            if (s.leap < CROUCH_TICKS) {
                idle(s, near);
                continue;
            }
            if (s.leap == CROUCH_TICKS) {
                // from is the last idle position. fromAngle uses the running age, so the swoop
                // continues the circle where it is.
                s.from = s.entity.position();
                s.fromAngle = circleAngle(s);
            }
            if (move(s, s.leap - CROUCH_TICKS)) {
                land(s);
                it.remove();
            }
        }
    }

    /**
     * Discards every Wilds arrival that isn't its trip's current one and not in battle, then drops
     * trips whose world or player is gone.
     */
    private static void sweep(MinecraftServer server) {
        // Each world is scanned once, however many trips it has.
        CURRENT.keySet().stream().map(Trip::world).distinct().forEach(world -> {
            ServerLevel level = server.getLevel(world);
            if (level == null) {
                return;
            }
            level.getEntities(EntityTypeTest.forClass(PokemonEntity.class), pokemon -> {
                UUID current = pokemon.getTags().contains(ARRIVAL)
                        ? CURRENT.get(trip(pokemon, level)) : null;
                // Arrivals in battle survive the sweep even when they are not the current one.
                return current != null && !pokemon.getUUID().equals(current) && !pokemon.isBattling();
            }).forEach(Entity::discard);
        });
        CURRENT.keySet().removeIf(trip -> gone(server.getLevel(trip.world()), trip));
    }

    private static boolean gone(@Nullable ServerLevel level, Trip trip) {
        // && binds tighter than ||. A trip with no owner is dropped only when its world is gone.
        return level == null || trip.player() != null && level.getPlayerByUUID(trip.player()) == null;
    }

    private static void idle(Shadow s, @Nullable Player near) {
        if (s.hide.ledge() == null) {
            double angle = circleAngle(s);
            // With facing()'s convention, a yaw equal to the circle angle points along the tangent
            // of increasing angle, the way it travels.
            place(s.entity, circling(s.spot, angle), (float) (angle * Mth.RAD_TO_DEG));
            return;
        }
        // Watching from cover: stand still, eyes tracking whoever is close.
        place(s.entity, s.hide.ledge(), near != null ? facing(s.hide.ledge(), near.position()) : s.entity.getYRot());
    }

    /** @return true once it has landed. */
    private static boolean move(Shadow s, int ticks) {
        if (s.hide.ledge() == null) {
            return swoop(s, ticks);
        }
        Vec3 mouth = s.hide.mouth() != null ? s.hide.mouth() : s.from;
        // With no mouth, mouth equals from, so run is 0 and the leap starts at once. For the cave,
        // ledge to mouth is about 7.07 blocks, giving 18 ticks.
        int run = (int) Math.ceil(s.from.distanceTo(mouth) / RUN_SPEED);
        if (ticks < run) {
            place(s.entity, s.from.lerp(mouth, ticks / (double) run), facing(s.from, mouth));
            return false;
        }
        // Only on the tick it leaves the mouth, so the splash plays once.
        if (ticks == run && wet(s.level, mouth)) {
            OwnEncounters.only(s.entity, () -> splash(s.level, mouth));
        }
        // At least one tick, so a mouth on the spot itself never divides by zero.
        int leap = Math.max(1, (int) Math.ceil(mouth.distanceTo(s.spot) / LEAP_SPEED));
        double t = Math.min(1, (ticks - run) / (double) leap);
        // The parabola arc·4t(1−t) is zero at both ends and peaks at t = 0.5. For arc 4 that peak
        // is 4 blocks above the straight line.
        Vec3 at = mouth.lerp(s.spot, t).add(0, s.hide.arc() * 4 * t * (1 - t), 0);
        place(s.entity, at, facing(mouth, s.spot));
        return t >= 1;
    }

    /**
     * The flyer's descent: spirals in and down from its circle to the spot on one smooth curve,
     * heading along its velocity.
     */
    private static boolean swoop(Shadow s, int ticks) {
        // Ticks the swoop lasts: ceil(40 / .45) = 89.
        int length = (int) Math.ceil(CIRCLE_HEIGHT / SWOOP_SINK);
        double u = Math.min(1, ticks / (double) length);
        Vec3 at = spiral(s, u, length);
        // Position one tick back, clamped at u = 0. On the first tick it equals the current one,
        // so velocity is zero.
        Vec3 before = spiral(s, Math.max(0, (ticks - 1) / (double) length), length);
        Vec3 velocity = at.subtract(before);
        // Below 0.01 blocks of horizontal travel per tick, atan2 gives an unstable heading, so the
        // current yaw is kept.
        float yaw = velocity.horizontalDistanceSqr() > 1.0E-4 ? facing(before, at) : s.entity.getYRot();
        // Near the end, turn to face the player who triggered it.
        Player caller = s.trigger != null ? s.level.getPlayerByUUID(s.trigger) : null;
        if (caller != null && u > SWOOP_FACE) {
            yaw = Mth.rotLerp((float) smooth((u - SWOOP_FACE) / (1 - SWOOP_FACE)), yaw,
                    facing(at, caller.position()));
        }
        // Pitch follows the dive angle, capped and eased a step per tick, and is level at touchdown.
        float dive = (float) Mth.clamp(-Mth.atan2(velocity.y, velocity.horizontalDistance()) * Mth.RAD_TO_DEG, 0, SWOOP_PITCH);
        // At 4° per tick, reaching the 55° cap takes about 14 ticks.
        float pitch = Mth.approach(s.entity.getXRot(), u >= 1 ? 0 : dive, SWOOP_PITCH_STEP);
        place(s.entity, at, yaw, pitch);
        return u >= 1;
    }

    private static Vec3 spiral(Shadow s, double u, int length) {
        // Angle the idle circle would sweep over the swoop's length: .35 / 10 × 89 ≈ 3.1 radians.
        double circled = CIRCLE_SPEED / CIRCLE_RADIUS * length;
        // Both ends match the idle circle. smooth() has zero slope at u = 0, so the turn rate
        // starts at circled per unit u: 0.035 rad/tick, the circling rate. At u = 1 the total turn
        // is exactly SWOOP_TURN, 2.5π, whatever circled is.
        double angle = s.fromAngle + circled * u + (SWOOP_TURN - circled) * smooth(u);
        double ring = CIRCLE_RADIUS * (1 - smooth(u));
        // Height reaches the spot's level at u = SWOOP_LEVEL, about tick 76 of 89. The last
        // stretch is flat while the ring finishes closing.
        double height = (s.from.y - s.spot.y) * (1 - smooth(Math.min(1, u / SWOOP_LEVEL)));
        return s.spot.add(Math.cos(angle) * ring, height, Math.sin(angle) * ring);
    }

    private static double smooth(double u) {
        return u * u * (3 - 2 * u);
    }

    private static double circleAngle(Shadow s) {
        return s.age * CIRCLE_SPEED / CIRCLE_RADIUS;
    }

    private static Vec3 circling(Vec3 spot, double angle) {
        return spot.add(Math.cos(angle) * CIRCLE_RADIUS, CIRCLE_HEIGHT, Math.sin(angle) * CIRCLE_RADIUS);
    }

    /** Yaw (degrees) that points a vanilla-oriented entity's nose at the target. */
    static float facing(Vec3 from, Vec3 to) {
        // Yaw 0 faces +z and 90 faces −x. From the origin to (−1, 0, 0) gives atan2(1, 0) = 90°.
        return (float) (Mth.atan2(from.x - to.x, to.z - from.z) * Mth.RAD_TO_DEG);
    }

    static void place(PokemonEntity entity, Vec3 at, float yaw) {
        place(entity, at, yaw, 0);
    }

    private static void place(PokemonEntity entity, Vec3 at, float yaw, float pitch) {
        entity.setPos(at);
        entity.setXRot(pitch);
        // Motion and fall distance are cleared each placement, so the scripted descent isn't
        // counted as a fall once released.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.fallDistance = 0;
    }

    private static boolean wet(ServerLevel level, Vec3 at) {
        return level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER);
    }

    private static void splash(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 1.2f, 1.0f);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + .9, at.z, 40, .8, .2, .8, .2);
    }

    private static void land(Shadow s) {
        OwnEncounters.only(s.entity, () -> {
            if (wet(s.level, s.spot)) {
                splash(s.level, s.spot);
            } else {
                s.level.playSound(null, s.spot.x, s.spot.y, s.spot.z, SoundEvents.GENERIC_BIG_FALL,
                        SoundSource.NEUTRAL, 1.5f, .8f);
                s.level.sendParticles(ParticleTypes.POOF, s.spot.x, s.spot.y + .2, s.spot.z, 16, .6, .1, .6, .05);
            }
        });

        // Face the triggering player if still around and playing, otherwise the nearest one.
        ServerPlayer player = s.trigger != null
                && s.level.getPlayerByUUID(s.trigger) instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()
                ? p : null;
        Player look = player != null ? player : OwnEncounters.nearest(s.entity, s.level, s.spot, -1);
        if (look != null) {
            place(s.entity, s.spot, facing(s.spot, look.position()));
        }
        release(s.entity);
        s.entity.getPokemon();
    }

    private static void release(PokemonEntity entity) {
        entity.removeTag(TAG);
        entity.setNoAi(false);
        entity.setNoGravity(false);
        entity.setInvulnerable(false);
        entity.getEntityData().set(PokemonEntity.getHIDE_LABEL(), false);
        entity.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), false);
        entity.getBusyLocks().remove(BUSY);
    }
}
