package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <p>Pokémon that wait out of sight in a zone and leap down to its spot once a player comes
 * close.</p>
 *
 * <p>Each one waits with its AI off until a player is near the spot, then rumbles, cries,
 * jumps, arcs through the air and lands beside the spot, facing the nearest player.</p>
 */
public final class ZoneLeaps {
    /** Marks a Pokémon that is still waiting to leap. */
    private static final String TAG = "hyperspace_wormholes.leap";

    /** The worlds whose natives leap. */
    private static final Set<ResourceKey<Level>> WORLDS = Set.of(Wormholes.ULTRA_JUNGLE);

    /** How far from the spot it waits. */
    private static final double OUT = 24.0;

    /** How close to the spot a player has to come before it leaps. */
    private static final double REVEAL = 7.0;

    /** Suffix on the species name that names its animation group. */
    private static final String GROUP = "_leap";

    /**
     * Animation names inside the species' leap group; see animate.
     */
    private static final String JUMP = "jump";
    private static final String AIR = "air";
    private static final String LAND = "land";

    /** Ticks from the rumble to the cry. */
    private static final int RUMBLE_TICKS = 60;

    /** Ticks from the cry until it leaves the ground. */
    private static final int CROUCH_TICKS = 14;

    /** Blocks per tick it covers in the air. */
    private static final double LEAP_SPEED = 1.4;

    /** Ticks between replays of the air animation. */
    private static final int AIR_EVERY = 24;

    /** How many ticks the jump animation starts before it leaves the ground. */
    private static final int JUMP_LEAD = 13;

    /** How far to either side of its path the landing looks for walls. */
    private static final int ARMS_SEARCH = 12;

    /** How far short of the spot it lands. */
    private static final double BACK = 2.0;

    /** Ticks after the rumble at which it leaves the ground. */
    private static final int TAKE_OFF = RUMBLE_TICKS + CROUCH_TICKS;

    /**
     * One queued Pokémon. leap is -1 while it waits. Once a player is seen it counts ticks,
     * reaching 1 on that same tick, so the cry comes at 60, the jump animation at 62 and take-off
     * at 75.
     */
    private static final class Leap {
        final ServerLevel level;
        final PokemonEntity entity;
        Vec3 spot;
        Vec3 from;
        int leap = -1;

        Leap(ServerLevel level, PokemonEntity entity, Vec3 spot) {
            this.level = level;
            this.entity = entity;
            this.spot = spot;
            this.from = entity.position();
        }
    }

    /**
     * Shared by every level on the server and emptied when the server stops. An entry leaves when
     * its entity is removed, changes level or lands.
     */
    private static final List<Leap> WAITING = new ArrayList<>();

    private ZoneLeaps() {
    }

    public static void register() {
        Wormholes.onEntityLoad(ZoneLeaps::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WAITING.clear());
    }

    static boolean waits(ServerLevel level) {
        return WORLDS.contains(level.dimension());
    }

    static void hide(ServerLevel level, PokemonEntity entity, Zone zone, Vec3 arrival) {
        Vec3 spot = zone.standOn(zone.spot());
        Vec3 away = new Vec3(spot.x - arrival.x, 0, spot.z - arrival.z);
        // With the arrival right on the spot there is no away direction, so the fan starts from
        // bearing 0.
        double base = away.lengthSqr() > 1.0e-6 ? Mth.atan2(away.z, away.x) : 0;

        // Try bearings fanning out from straight away from the arrival, 30 degrees at a time,
        // until one puts it outside the zone.
        int x = Mth.floor(spot.x);
        int z = Mth.floor(spot.z);
        // Offsets run 0, -30, +30, -60, +60 and on to -180 degrees. If no bearing leaves the zone,
        // the last one tried, 180 degrees round, is used.
        for (int step = 0; step < 12; step++) {
            double angle = base + java.lang.Math.toRadians(30 * ((step + 1) / 2) * (step % 2 == 0 ? 1 : -1));
            x = Mth.floor(spot.x + java.lang.Math.cos(angle) * OUT);
            z = Mth.floor(spot.z + java.lang.Math.sin(angle) * OUT);
            if (!zone.holdsAtOrBelow(x, level.getMaxBuildHeight(), z)) {
                break;
            }
        }

        // Loads the chunk, generating it if needed, before the entity is put into it.
        level.getChunk(x >> 4, z >> 4);
        // The height comes from the generator's surface rather than from placed blocks, and is
        // never below sea level.
        int ground = Math.max(level.getSeaLevel(), level.getChunkSource().getGenerator()
                .getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState()));

        entity.moveTo(x + 0.5, ground, z + 0.5, WildsShadows.facing(new Vec3(x, ground, z), spot), 0);
        entity.setYHeadRot(entity.getYRot());
        entity.setYBodyRot(entity.getYRot());
        // With no AI it doesn't wander from where it was put.
        entity.setNoAi(true);
        // The tag is saved with the entity, so onLoad can queue it again after a reload.
        entity.addTag(TAG);
        level.addFreshEntity(entity);
        // One entry per entity, whether or not onLoad has already queued it.
        if (WAITING.stream().noneMatch(l -> l.entity == entity)) {
            WAITING.add(new Leap(level, entity, spot));
        }
    }

    /**
     * Queues tagged Pokémon again as they load, leaping from wherever they now stand. Outside a
     * leaping world, or with no zone, the tag is dropped. With a zone but no spot it stays tagged
     * and unqueued.
     */
    private static void onLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof PokemonEntity pokemon)
                || !pokemon.getTags().contains(TAG)
                || WAITING.stream().anyMatch(l -> l.entity == pokemon)) {
            return;
        }
        Zone zone = UltraZones.of(level);
        if (zone == null || !waits(level)) {
            pokemon.removeTag(TAG);
        } else if ((zone = zone.near(pokemon.getX(), pokemon.getZ())).spot() != null) {
            WAITING.add(new Leap(level, pokemon, zone.standOn(zone.spot())));
        }
    }

    private static void tick(MinecraftServer server) {
        Iterator<Leap> it = WAITING.iterator();
        while (it.hasNext()) {
            Leap l = it.next();
            // The leap is played in l.level, so an entity removed or carried elsewhere is dropped.
            if (l.entity.isRemoved() || l.entity.level() != l.level) {
                it.remove();
                continue;
            }
            if (l.leap < 0) {
                Player near = OwnEncounters.nearest(l.entity, l.level, l.spot, REVEAL);
                if (near == null) {
                    continue;
                }
                l.leap = 0;
                l.from = l.entity.position();
                // Now that it knows where it leaps from, pick where it actually lands.
                l.spot = landing(l.level, l.spot, l.from);
                OwnEncounters.only(l.entity, () -> WormholeSounds.rumble(l.level, l.from));
            }
            l.leap++;
            if (l.leap == RUMBLE_TICKS) {
                WormholeSounds.cry(l.entity);
            }
            if (l.leap == TAKE_OFF + 1 - JUMP_LEAD) {
                animate(l.entity, JUMP);
            }
            // It stays on the ground through the rumble and crouch; nothing moves until tick 75.
            if (l.leap <= TAKE_OFF) {
                continue;
            }
            if (l.leap == TAKE_OFF + 1) {
                // Gravity is off for the flight so only move() sets its height; land() turns it
                // back on.
                l.entity.setNoGravity(true);
            }
            int airborne = l.leap - TAKE_OFF;
            // Replays at airborne ticks 1, 25, 49 and so on.
            if ((airborne - 1) % AIR_EVERY == 0) {
                animate(l.entity, AIR);
            }
            if (move(l, airborne)) {
                land(l);
                it.remove();
            }
        }
    }

    /**
     * Where it lands: a little short of {@code spot} along its path, centred between the nearest
     * walls to either side, if there is ground there and room to stand; otherwise {@code spot}.
     */
    private static Vec3 landing(ServerLevel level, Vec3 spot, Vec3 from) {
        // The main axis is whichever horizontal distance is larger. forward is its sign, and is 0
        // when from and spot line up on it.
        boolean alongX = java.lang.Math.abs(spot.x - from.x) > java.lang.Math.abs(spot.z - from.z);
        double forward = java.lang.Math.signum(alongX ? spot.x - from.x : spot.z - from.z);

        // Look for the nearest wall on each side, across the main direction of travel.
        int x = Mth.floor(spot.x);
        int y = Mth.floor(spot.y);
        int z = Mth.floor(spot.z);
        Integer low = null;
        Integer high = null;
        // Each side stops at its first wall, at most ARMS_SEARCH blocks out. Walls are checked at
        // the spot's height and the block above.
        for (int d = 1; d <= ARMS_SEARCH && (low == null || high == null); d++) {
            if (low == null && blocked(level, alongX ? x : x - d, y, alongX ? z - d : z)) {
                low = (alongX ? z : x) - d;
            }
            if (high == null && blocked(level, alongX ? x : x + d, y, alongX ? z + d : z)) {
                high = (alongX ? z : x) + d;
            }
        }

        // Walls on both sides: land in the middle of the gap. Otherwise stay in line with the spot.
        double across = low != null && high != null
                ? (low + 1 + high) / 2.0
                : alongX ? spot.z : spot.x;
        // BACK moves it 2 blocks back toward where it came from, on the main axis only.
        Vec3 at = alongX
                ? new Vec3(spot.x - forward * BACK, spot.y, across)
                : new Vec3(across, spot.y, spot.z - forward * BACK);

        // No ground under that point, or no room to stand on it: fall back to the spot itself.
        BlockPos under = BlockPos.containing(at.x, at.y - 0.5, at.z);
        if (level.getBlockState(under).getCollisionShape(level, under).isEmpty()
                || blocked(level, Mth.floor(at.x), y, Mth.floor(at.z))) {
            return spot;
        }
        return at;
    }

    /** Whether anything solid is in the two blocks from {@code y} up. */
    private static boolean blocked(ServerLevel level, int x, int y, int z) {
        for (int up = 0; up < 2; up++) {
            BlockPos pos = new BlockPos(x, y + up, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Down an arc rather than a straight slide: it goes up as it leaves, comes down onto the
     * spot, and the higher the spot is the further up it goes first.
     *
     * @return true once it is down
     */
    private static boolean move(Leap l, int t) {
        // Flight time in ticks, at least 1: a 24 block leap takes ceil(24 / 1.4) = 18 ticks.
        int length = Math.max(1, (int) Math.ceil(l.from.distanceTo(l.spot) / LEAP_SPEED));
        double progress = Math.min(1.0, t / (double) length);
        // Peak height above the straight line. A spot 10 blocks higher gives 9; one 7 or more
        // blocks lower gets the floor of 4.
        double rise = Math.max(4.0, (l.spot.y - l.from.y) * 0.3 + 6.0);
        // A parabola that is 0 at both ends and reaches rise halfway.
        double lift = 4.0 * rise * progress * (1.0 - progress);
        WildsShadows.place(l.entity, l.from.lerp(l.spot, progress).add(0, lift, 0),
                WildsShadows.facing(l.from, l.spot));
        return progress >= 1.0;
    }

    private static void land(Leap l) {
        OwnEncounters.only(l.entity, () -> {
            l.level.playSound(null, l.spot.x, l.spot.y, l.spot.z,
                    SoundEvents.GENERIC_BIG_FALL, SoundSource.NEUTRAL, 2.0F, 0.7F);
            l.level.sendParticles(ParticleTypes.POOF, l.spot.x, l.spot.y + 0.2, l.spot.z,
                    24, 0.9, 0.1, 0.9, 0.06);
        });
        // It faces the nearest player if one is found, otherwise it keeps its heading.
        Player look = OwnEncounters.nearest(l.entity, l.level, l.spot, -1);
        WildsShadows.place(l.entity, l.spot,
                look != null ? WildsShadows.facing(l.spot, look.position()) : l.entity.getYRot());
        l.entity.setNoGravity(false);
        l.entity.setNoAi(false);
        l.entity.removeTag(TAG);
        animate(l.entity, LAND);
    }

    private static void animate(PokemonEntity entity, String animation) {
        // The group is the species id's path plus "_leap".
        String group = entity.getPokemon().getSpecies().getResourceIdentifier().getPath() + GROUP;
        entity.playAnimation("q.bedrock_primary('" + group + "', '" + animation + "', q.curve('one'))", List.of());
    }
}
