/*
 * Runs a scripted boss encounter on each island as a state machine driven by server ticks. It
 * starts with a calm countdown and a screen glitch, then Hoopa spawns hidden behind a ring that
 * opens overhead and descends. It waits until every able player clicks it, then fights; form
 * changes call waves of legends through rings, and a catch stage hands out prize copies and Prison
 * Bottles. One Event per island holds all state, and step advances it once a tick by dispatching
 * on Stage. enter(Event, Stage) resets the stage tick counter, so every timing constant counts
 * from the latest stage change. Entities are tagged and their UUIDs kept so leftovers from an
 * earlier run are discarded on load, and delayed steps go through the static LATER queue.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import dev.alrarex.Packets;
import dev.alrarex.hyperspace.mixin.DisplayAccessor;
import dev.alrarex.hyperspace.mixin.ItemDisplayAccessor;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.Boss;
import dev.alrarex.wormholes.boss.BossConfig;
import dev.alrarex.wormholes.boss.BossDef;
import dev.alrarex.wormholes.boss.BossDefs;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.boss.LegendWave;
import dev.alrarex.wormholes.modes.HwModes;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.ride.NecrozmaFight;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Hoopa Unbound's entire scripted event, from wormhole to spliced-out player. */
public final class HoopaEvent {
    /**
     * Key of the boss definition that def() and prizes look up in BossDefs.
     */
    private static final ResourceLocation DEF = Wormholes.id("hoopa_unbound");
    /** An item from Mega Showdown itself, so the event can hand it out. */
    private static final ResourceLocation BOTTLE =
            ResourceLocation.fromNamespaceAndPath("mega_showdown", "prison_bottle");
    /** The tag on every entity the event spawns. */
    private static final String TAG = "hyperspace_wormholes_hoopa_event";
    /**
     * Prefix for every animation clip name sent through HoopaFeed.send; the clip names in CALLS
     * and the descend and ascend clips are appended to it.
     */
    private static final String CLIPS = "hoopa_unbound_hyperspace/";

    // ===== Timing, in ticks. =====
    private static final int NORMAL = 200, GLITCH = 60, BLANK = 60;
    /**
     * RING_AT, GROW and DESCEND_AT are offsets from ARRIVE within the arrive stage. With these
     * values Hoopa spawns at stage tick 320 and the ring appears at 332. The ring starts growing
     * at 333 and shows the open item at 362, and the descent starts at 374. REVEAL counts within
     * the descend stage.
     */
    private static final int ARRIVE = 320, RING_AT = 12, GROW = 30, DESCEND_AT = 54, REVEAL = 4;
    /**
     * Length of the descend stage in its own ticks; landed runs when the stage counter reaches it.
     */
    private static final int DESCEND = 80;
    /**
     * ASCEND_HIDE is the delay after the ascent clip before Hoopa turns invisible and is clipped
     * away.
     */
    private static final int ASCEND = 58, ASCEND_HIDE = 54;
    /** When, after the ascent starts, the ring clip is sent again. */
    private static final int ASCEND_CUT = 21;
    /**
     * Ticks between the catch clip and the ascent clip in hoopaAway.
     */
    private static final int CATCH = 20;
    /**
     * The hold clip goes out this many ticks before the summon clip's length runs out.
     */
    private static final int HOLD_EARLY = 3;
    // ===== Where things are. =====
    private static final double RING_UP = 160, RING_INSIDE = 96, RING_INNER_UNITS = 2.275;
    /**
     * Ring timings in ticks: how long the ring takes to shrink shut, how long it flies home to the
     * wrist, and RING_LEAVES, the descend-stage tick at which the ring closes.
     */
    private static final int RING_CLOSE = 8, RING_HOME = 12, RING_CAUGHT = 70, RING_LEAVES = 50;
    /**
     * Ticks after the ascent clip when the ring is thrown back up to the ring position.
     */
    private static final int RING_TOSS = 9;
    /**
     * Flight time of a thrown ring, then how long it grows before it switches to the open item.
     */
    private static final int RING_THROW = 9, RING_OPEN = 9;
    /** The wrist the ring is thrown from. */
    private static final HoopaSummon.Wrist TOSSED = new HoopaSummon.Wrist(
            new double[]{-45.99, 43.85, 12.40},
            new double[]{-0.555, 0.790, 0.262},
            new float[]{-0.5443f, -0.2700f, 0.1202f, 0.7851f});
    /** The wrist the ring flies home to. */
    private static final HoopaSummon.Wrist CAUGHT = new HoopaSummon.Wrist(
            new double[]{-44.67, 36.53, 19.12},
            new double[]{-0.559, 0.532, 0.636},
            new float[]{-0.3438f, -0.2524f, 0.1597f, 0.8903f});
    /** The ring on Hoopa's wrist, in pixels at Hoopa's scale 1. */
    private static final float THROWN_RING_PX = 8f;
    /** How far above the ring a hidden Hoopa is clipped away. */
    private static final double UNSEEN_UP = 100;
    /** How often the hiding clip is re-sent. */
    private static final int UNSEEN_AGAIN = 400;
    /** How far in front of Hoopa the legends land. */
    private static final double LEGEND_FRONT = 7;
    /**
     * Extra gap between neighbouring legends, added to the outside size of the largest ring when
     * spacing them.
     */
    private static final double RING_GAP = 2;
    /** Where Hoopa floats to while it calls, and how far behind the middle its mark is. */
    private static final double MOVE_BACK = 6, MOVE_UP = 4, HOOPA_BACK = 14;
    /**
     * Ticks Hoopa spends gliding out to its calling spot, and again gliding back over its mark
     * after the ascent.
     */
    private static final int MOVE_TICKS = 36;
    /** How far out trainers stand. */
    private static final double TRAINER_OUT = 21;
    /**
     * Distance of each trainer's Pokemon spot from Hoopa's mark, and the factor that widens its
     * side offset compared with the trainer's seat.
     */
    private static final double POKEMON_OUT = 15, POKEMON_SPREAD = 1.25;
    /** Side offsets of the seats for one to four trainers. */
    private static final double[][] SEATS = {{0}, {-3, 3}, {-5.4, 0, 5.4}, {-7.5, -2.5, 2.5, 7.5}};
    /**
     * Degrees per tick Hoopa turns toward the nearest trainer while it waits and during the
     * opening.
     */
    private static final float FACE_STEP = 12f;
    /**
     * Timers in ticks: newcomers are rejoined every 40, a battle stage fails after 200 ticks with
     * nobody able, and the waiting stage after 2400. The catch stage opens the room at 3600
     * whatever remains.
     */
    private static final int JOIN_EVERY = 40, FAIL_TICKS = 200, WAIT_TICKS = 2400, CATCH_LIMIT = 3600;
    /** Sparkle particles sent every this many ticks while bottles wait. */
    private static final int SPARKLE_EVERY = 4;
    /**
     * Degrees per tick that trainers' Pokemon, legends and prizes turn toward what they face.
     */
    private static final float FOE_STEP = 12f;
    /** The pull ramps from 0.02 up to at most 0.8 blocks a tick. */
    private static final double PULL_START = 0.02, PULL_RAMP = 0.005, SHAKE_RAMP = 0.06, SHAKE_MOST = 0.6;
    /**
     * PULL_FASTEST caps the pull speed, and PULL_LIFT is the upward push added while a pulled
     * player is against a wall.
     */
    private static final double PULL_FASTEST = 0.8, PULL_AIM = 1.2, PULL_LIFT = 0.25;
    /**
     * Catch-stage offsets counted from the tick the battles settled: the bottle effect plays 20
     * ticks later and the prizes form 40 after that. Settling is forced once the stage has run 100
     * ticks.
     */
    private static final int BOTTLE_AT = 20, FORM_AT = 40, SETTLE_LIMIT = 100;

    private static final UUID NOBODY = new UUID(0L, 0L);
    /**
     * Class and effect names resolved by reflection in bottleEffect, so this class loads whether
     * or not Mega Showdown is installed.
     */
    private static final String MSD_EFFECT = "com.github.yajatkaul.mega_showdown.api.codec.Effect";
    private static final String BOTTLE_EFFECT = "mega_showdown:prison_bottle";

    // ===== The opening transition's timings. =====
    private static final int FLASH = 8, CLOSE = 12, OPEN = 12, CATCH_POP = 4;

    /**
     * Stages in running order; step compares ordinals, so any stage before OPEN counts as a live
     * scene.
     */
    private enum Stage { ARRIVE, DESCEND, WAITING, FIGHT, CALL, WAVE, CATCH, OPEN }

    /**
     * One wave's script: three clip names, the summon clip's length, and arrays that ringIn reads
     * at the same index as legends. at, off, on and legends must therefore be equally long.
     */
    private record Call(String summon, String hold, String grab, int length, int[] at,
            HoopaSummon.Wrist[] off, HoopaSummon.Wrist[] on, String[] legends) {}

    /**
     * Wave 0 calls two legends and wave 1 calls three; formChange picks the wave by the boss
     * form's index. The order within each array decides which wrist and which side each legend
     * gets.
     */
    private static final Call[] CALLS = {
            new Call("summon2", "hold2", "catch2", 80, new int[]{44, 52},
                    new HoopaSummon.Wrist[]{
                            new HoopaSummon.Wrist(new double[]{-21.20, 75.43, 45.22},
                                    new double[]{0.093, -0.006, 0.996},
                                    new float[]{0.0039f, 0.0464f, 0.0175f, 0.9988f}),
                            new HoopaSummon.Wrist(new double[]{21.01, 74.33, 46.40},
                                    new double[]{-0.094, -0.034, 0.995},
                                    new float[]{0.0178f, -0.0466f, -0.0162f, 0.9986f})},
                    new HoopaSummon.Wrist[]{
                            new HoopaSummon.Wrist(new double[]{-31.80, 83.07, 24.46},
                                    new double[]{-0.290, 0.439, 0.851},
                                    new float[]{-0.2221f, -0.1591f, -0.0368f, 0.9612f}),
                            new HoopaSummon.Wrist(new double[]{31.80, 83.07, 24.46},
                                    new double[]{0.290, 0.439, 0.851},
                                    new float[]{-0.2221f, 0.1591f, 0.0368f, 0.9612f})},
                    new String[]{"volcanion level=60", "zygarde level=60"}),
            new Call("summon3", "hold3", "catch3", 90, new int[]{44, 52, 60},
                    new HoopaSummon.Wrist[]{
                            new HoopaSummon.Wrist(new double[]{-41.35, 50.09, 36.19},
                                    new double[]{-0.084, -0.049, 0.995},
                                    new float[]{0.0245f, -0.0424f, 0.0050f, 0.9988f}),
                            new HoopaSummon.Wrist(new double[]{11.90, 80.04, 59.60},
                                    new double[]{-0.052, 0.032, 0.998},
                                    new float[]{-0.0156f, -0.0261f, -0.0095f, 0.9995f}),
                            new HoopaSummon.Wrist(new double[]{41.18, 48.54, 37.18},
                                    new double[]{0.083, -0.103, 0.991},
                                    new float[]{0.0519f, 0.0416f, 0.0000f, 0.9978f})},
                    new HoopaSummon.Wrist[]{
                            new HoopaSummon.Wrist(new double[]{-44.29, 57.50, 24.29},
                                    new double[]{-0.403, 0.300, 0.864},
                                    new float[]{-0.1482f, -0.2141f, -0.0329f, 0.9650f}),
                            new HoopaSummon.Wrist(new double[]{31.80, 83.07, 24.46},
                                    new double[]{0.290, 0.439, 0.851},
                                    new float[]{-0.2221f, 0.1591f, 0.0368f, 0.9612f}),
                            new HoopaSummon.Wrist(new double[]{44.29, 57.50, 24.29},
                                    new double[]{0.403, 0.300, 0.864},
                                    new float[]{-0.1482f, 0.2141f, 0.0329f, 0.9650f})},
                    new String[]{"dialga level=80", "giratina orb_forme=origin level=80",
                            "palkia level=80"})};

    /**
     * Client payload asking a player to show the screen glitch for the given number of ticks,
     * encoded as one VarInt.
     */
    public record Glitch(int ticks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Glitch> TYPE =
                new CustomPacketPayload.Type<>(Hyperspace.id("hoopa_glitch"));
        public static final StreamCodec<ByteBuf, Glitch> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Glitch::ticks, Glitch::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * State of the event on one island. The long marks are level game times compared against
     * now(), while ticks counts within the current stage.
     */
    private static final class Event {
        final int island;
        final ServerLevel level;
        /** The player who started the event. */
        final UUID trigger;
        final Vec3 ground, toward;
        final float yaw;
        Stage stage = Stage.ARRIVE;
        /**
         * Starts at -1 because step increments before dispatching, so the first step of the event
         * sees 0.
         */
        int ticks = -1;
        @Nullable PokemonEntity hoopa;
        @Nullable Display.ItemDisplay ring;
        Vec3 ringAt;
        /**
         * returning marks a descent after a wave, and boostDue a pending power-up. hidden means
         * Hoopa is invisible during a call, unseen that the hiding clip is in force, and spliced
         * that splice has already opened the room.
         */
        boolean returning, boostDue, hidden, beaten, unseen, spliced;
        /** The yaw Hoopa lands with, toward the nearest trainer. */
        float landYaw;
        /**
         * Game-time marks; -1 means not yet set for the current part of the script.
         */
        long joinAt = -1, callAt = -1, holdAt = -1, landAt = -1, catchAt = -1, ascendAt = -1;
        Vec3 away;
        /**
         * failing counts consecutive ticks with nobody able to battle and is reset whenever
         * someone can or Hoopa lands.
         */
        int wave = -1, failing;
        /** The call of the current wave. */
        @Nullable Call call;
        final List<PokemonEntity> legends = new ArrayList<>();
        /**
         * One summoning per legend created in ringIn, in the same order as legends.
         */
        final List<HoopaSummon.Summoning> summons = new ArrayList<>();
        @Nullable LegendWave fight;
        /**
         * Prison Bottle drop per player UUID, kept until the drop entity is gone.
         */
        final Map<UUID, ItemEntity> bottles = new LinkedHashMap<>();
        /**
         * Catchable copies, each mapped to the player it belongs to.
         */
        final Map<PokemonEntity, UUID> prizes = new LinkedHashMap<>();
        /** Recalling happens when the fight ends; the catchable Hoopas appear a few seconds later. */
        int settled = -1;
        /**
         * Players who clicked Hoopa during WAITING, in click order; waiting prunes it each tick to
         * those still able.
         */
        final List<UUID> ready = new ArrayList<>();
        /** Who saw the opening, in order, so a newcomer lines up behind them instead of on top of anyone. */
        final List<UUID> seated = new ArrayList<>();
        /** Everyone who entered the island during the event. */
        final Set<UUID> entered = new HashSet<>();

        Event(ServerLevel level, int island, UUID trigger) {
            this.level = level;
            this.island = island;
            this.trigger = trigger;
            entered.add(trigger);
            var middle = Zones.middle(island);
            // Horizontally centred on the middle block.
            Vec3 centre = new Vec3(middle.getX() + 0.5, middle.getY(), middle.getZ() + 0.5);
            var zone = Zones.get(island);
            toward = new Vec3(zone.ax, centre.y, zone.az);
            // Hoopa's mark sits behind the middle, on the side away from the point it faces.
            ground = centre.subtract(toward.subtract(centre).normalize()
                    .scale(HOOPA_BACK));
            // Example: centre (0.5, 64, 0.5) and point (0.5, 64, 20.5) give a unit direction (0,
            // 0, 1). The mark is then (0.5, 64, -13.5), and this yaw faces the point from there.
            yaw = HoopaFeed.yawTo(ground, toward);
            // Until Hoopa exists the ring position is its mark; spawnHoopa raises it above.
            ringAt = ground;
        }

        /**
         * Level game time, against which every long mark in Event is compared.
         */
        long now() { return level.getGameTime(); }
    }

    /**
     * Keyed by island, so each island holds at most one event.
     */
    private static final Map<Integer, Event> events = new HashMap<>();
    /** Every entity we spawned, so a reloaded one can be told from a leftover. */
    private static final Set<UUID> ours = new HashSet<>();
    /** The largest inside size and height among the called legends, measured once. */
    private static double summonInside, summonHeight;

    private HoopaEvent() {}

    /**
     * Registers the glitch payload, the per-tick driver, the leftover cleaner, the Hoopa click
     * handler and the shutdown cleanup; events only advance once this has run.
     */
    public static void register() {
        Packets.toClient(Glitch.TYPE, Glitch.CODEC);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // A tagged entity that we did not spawn is a leftover from an earlier event, so it goes.
        Wormholes.onEntityLoad((entity, level) -> {
            // ours lives only in memory, so after a restart every tagged entity that loads is
            // discarded.
            if (entity.getTags().contains(TAG) && !ours.contains(entity.getUUID())) entity.discard();
        });

        // Right-clicking a waiting Hoopa readies the player; any click on Hoopa is consumed.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getLevel().isClientSide) return;
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (var e : events.values()) {
                // Identity comparison with this event's own Hoopa entity.
                if (e.hoopa != event.getTarget()) continue;
                if (event.getHand() == InteractionHand.MAIN_HAND && e.stage == Stage.WAITING) {
                    ready(e, player);
                }
                // Cancelled for either hand and in every stage, so a click on Hoopa never goes on
                // to the entity's usual handling.
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
        });
        // Shutdown removes every event's entities at once, without the vanish effects that open
        // uses.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            for (var e : new ArrayList<>(events.values())) clear(e);
            events.clear();
        });
    }

    // ===== Entry =====

    /**
     * Starts the event on an island, or lets a player into the one already running. Someone who
     * arrives once the glitch is under way gets a one-tick glitch of their own.
     */
    public static void enter(ServerPlayer player, int island) {
        // A player entering an island that already runs an event joins it instead of starting
        // another.
        var already = events.get(island);
        // Past the calm run-up a late arrival gets a one-tick glitch; during the run-up they get
        // the full glitch with everyone else at NORMAL.
        if (already != null && (already.stage != Stage.ARRIVE || already.ticks >= NORMAL)) {
            PacketDistributor.sendToPlayer(player, new Glitch(1));
        }
        if (already != null) {
            already.entered.add(player.getUUID());
            return;
        }
        // The starting player is the trigger, whose beaten record can harden the boss in
        // spawnHoopa.
        events.put(island, new Event(player.serverLevel(), island, player.getUUID()));
        Hyperspace.LOGGER.debug("[hoopa] {} started the Hoopa Unbound event on island {}",
                player.getName().getString(), island);
    }

    /**
     * A player has spliced out: the room opens and starts pulling. Only once per event, and not
     * while the catch is on or the room is already open.
     */
    static boolean splice(ServerPlayer player) {
        // The island comes from the player's current trip; no trip, or no event there, returns
        // false.
        var trip = WorldData.get(player.level().getServer()).trips.get(player.getUUID());
        var e = trip == null ? null : events.get(trip.island);
        if (e == null || e.spliced) return false;
        // Refused during CATCH so the prize stage keeps going; in OPEN the room is already open.
        if (e.stage == Stage.CATCH || e.stage == Stage.OPEN) return false;
        e.spliced = true;
        Hyperspace.LOGGER.debug("[hoopa] island {}: {} spliced out", e.island, player.getName().getString());
        open(e);
        return true;
    }

    /**
     * Draws the players toward the room's mouth, harder each second, with shaking, portal
     * particles and a rising portal sound.
     */
    private static void pull(Event e) {
        var zone = Zones.get(e.island);
        var mouth = new Vec3(zone.rx, zone.ry + 1.2, zone.rz);
        float seconds = e.ticks / 20f;
        // Quadratic in seconds, then capped. After 10 seconds the pull is 0.02 + 0.005 × 100 =
        // 0.52 blocks a tick, and it reaches the 0.8 cap at about 12.5 seconds. Shake grows
        // linearly and caps at 0.6 after 10 seconds.
        double pull = Math.min(PULL_FASTEST, PULL_START + PULL_RAMP * seconds * seconds);
        double shake = Math.min(SHAKE_MOST, SHAKE_RAMP * seconds);

        for (var player : present(e)) {
            var way = mouth.subtract(player.position());
            // A player already at the mouth has no direction to normalize, so they are skipped.
            if (way.lengthSqr() < 0.01) continue;
            var random = player.getRandom();
            var speed = way.normalize().scale(pull).add(
                    (random.nextDouble() - 0.5) * shake,
                    (random.nextDouble() - 0.5) * shake,
                    (random.nextDouble() - 0.5) * shake);
            // A player pushed against a wall is lifted over it.
            player.setDeltaMovement(player.horizontalCollision
                    ? speed.add(0, PULL_LIFT, 0) : speed);
            // Flags the velocity change so it is sent to the player's client.
            player.hurtMarked = true;
            // Reset every tick so a long pull and lift never builds up fall damage.
            player.resetFallDistance();
            // Particle count starts at two and grows by one each second.
            e.level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    player.getX(), player.getY() + 1, player.getZ(), 2 + (int) seconds, 0.4, 0.6, 0.4, 0.05);
        }
        // Once a second and rising: volume 0.5 + 0.1 per second up to 2, pitch 0.6 + 0.06 per
        // second up to 1.6.
        if (e.ticks % 20 == 0) {
            e.level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.PORTAL_TRIGGER,
                    SoundSource.AMBIENT, Math.min(2f, 0.5f + seconds * 0.1f),
                    Math.min(1.6f, 0.6f + seconds * 0.06f));
        }
    }

    /** Whether this island's room is taken, however much of the event has played. */
    public static boolean locked(int island) {
        // In OPEN the island counts as free, though the record stays until ended is called.
        var e = events.get(island);
        return e != null && e.stage != Stage.OPEN;
    }

    /** Whether an event is running at all. */
    public static boolean held(int island) {
        // Unlike locked, this stays true in OPEN.
        return events.containsKey(island);
    }

    /** Whether the event is still in its calm run-up before the glitch. */
    public static boolean counting(int island) {
        var e = events.get(island);
        return e != null && e.stage == Stage.ARRIVE && e.ticks < NORMAL;
    }

    /** Glitched clock text for a player inside it, or null once it has cleared. */
    @Nullable
    public static Component clock(int island, String time) {
        var e = events.get(island);
        // Before the glitch the text comes back with nothing scrambled, because the negative count
        // is clamped to 0. Example: a five-letter time at stage tick 230 scrambles (30 × 5) / 60 =
        // 2 letters, and from tick 260 this returns null.
        if (e == null || e.stage != Stage.ARRIVE || e.ticks >= NORMAL + GLITCH) return null;
        // The letters turn to noise one by one across the glitch.
        return scrambled(time, Math.max(0, (e.ticks - NORMAL) * time.length() / GLITCH));
    }

    /** The first {@code chars} characters are noise, in the game's own obfuscated style. */
    public static MutableComponent scrambled(String text, int chars) {
        // chars must lie between 0 and the text length; clock keeps it below the length because
        // ticks stays under NORMAL + GLITCH.
        return Component.empty()
                .append(Component.literal(text.substring(0, chars)).withStyle(ChatFormatting.OBFUSCATED))
                .append(Component.literal(text.substring(chars)));
    }

    // ===== Lookups =====

    public static boolean on(ServerPlayer player) {
        // True while the player's trip is to an island with an event, in any stage including OPEN.
        var trip = WorldData.get(player.server).trips.get(player.getUUID());
        return trip != null && events.containsKey(trip.island);
    }

    /** Whether an entity belongs to an event or a boss, by tag or by what we spawned. */
    static boolean ours(Entity entity) {
        // Tags match entities loaded from disk, while the UUID set covers those spawned during
        // this run.
        return entity.getTags().contains(TAG)
                || entity.getTags().contains("hyperspace_wormholes.boss")
                || ours.contains(entity.getUUID());
    }

    /**
     * Drops the island's record and removes whatever of its entities remain; apart from a tick
     * failure or server stop, this is how an event in OPEN leaves the map.
     */
    public static void ended(int island) {
        var e = events.remove(island);
        if (e != null) clear(e);
    }

    // ===== The state machine. =====

    private static void tick(MinecraftServer server) {
        // Removing through the iterator lets a failing event leave the map without breaking the
        // loop.
        for (var iterator = events.values().iterator(); iterator.hasNext(); ) {
            var e = iterator.next();
            try {
                step(e);
            } catch (RuntimeException ex) {
                Hyperspace.LOGGER.error("[hoopa] the event on island {} failed", e.island, ex);
                clear(e);
                iterator.remove();
            }
        }
    }

    /**
     * Each stage change resets the stage tick counter, so the timing checks of the new stage count
     * from here.
     */
    private static void enter(Event e, Stage stage) {
        e.stage = stage;
        e.ticks = 0;
        Hyperspace.LOGGER.debug("[hoopa] island {}: {}", e.island, stage);
    }

    private static void step(Event e) {
        // Incremented before anything else, so a stage entered with ticks 0 first acts at 1,
        // unless the caller sets -1 as call does.
        e.ticks++;
        // Bottles are watched in every stage, so they keep sparkling after the room opens.
        bottles(e);
        // Hoopa disappearing while the scene is live ends the event the same way a failure does.
        if (e.hoopa != null && e.hoopa.isRemoved() && e.stage.ordinal() < Stage.OPEN.ordinal()) {
            fail(e, "Hoopa Unbound is gone.");
            return;
        }
        // The hiding clip is re-sent now and then while Hoopa is unseen.
        if (e.hoopa != null && e.unseen && e.ticks % UNSEEN_AGAIN == 0) hide(e);

        // DESCEND, WAITING and the fight stages use hoopa without a null check; it is set before
        // any of them is entered.
        switch (e.stage) {
            case ARRIVE -> arrive(e);
            case DESCEND -> {
                face(e.hoopa, e.landYaw);
                // Hoopa is made visible a few ticks into the descent, after the descend clip has
                // been sent.
                if (e.ticks == REVEAL) e.hoopa.setInvisible(false);
                if (e.ticks == RING_LEAVES) closeRing(e);
                if (e.ticks == DESCEND) landed(e);
            }
            case WAITING -> waiting(e);
            case FIGHT -> fight(e);
            case CALL, WAVE -> wave(e);
            case CATCH -> catching(e);
            case OPEN -> { if (e.spliced) pull(e); }
        }
    }

    private static void arrive(Event e) {
        if (e.ticks == NORMAL) {
            // The glitch, for everyone on the island.
            for (var player : present(e)) {
                PacketDistributor.sendToPlayer(player, new Glitch(GLITCH));
            }
        }
        // The action bar clock is cleared once the glitch is over.
        if (e.ticks == NORMAL + GLITCH) {
            for (var player : present(e)) player.displayClientMessage(Component.empty(), true);
        }

        // t counts from Hoopa's arrival; before ARRIVE it is negative and none of the checks below
        // match.
        int t = e.ticks - ARRIVE;
        if (t == 0) {
            for (var player : present(e)) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 0.8f, 0.5f);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1f, 0.6f);
            }
            // If Hoopa cannot be spawned the event goes straight to OPEN without a reason.
            if (!spawnHoopa(e)) { fail(e, null); return; }
        }
        if (t == RING_AT) openRing(e);
        // The ring grows from wrist size to full size.
        if (t == RING_AT + 1) {
            HoopaSummon.resize(e.ring, wristScale(e), ringScale(e), GROW, true, HoopaSummon.FLAT);
        }
        // Once the growth has finished the ring shows the open portal item, with a burst and a
        // sound at its centre.
        if (t == RING_AT + GROW) {
            item(e.ring, ModItems.HOOPA_PORTAL.get());
            Vec3 c = e.ringAt;
            e.level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 120, 4, 0.5, 4, 0.3);
            e.level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3, 0.8f);
        }
        // The descent is set up here, and the stage switches one tick later.
        if (t == DESCEND_AT) descend(e);
        if (t == DESCEND_AT + 1) enter(e, Stage.DESCEND);
    }

    /** Spawns Hoopa at its mark, hidden until it descends. */
    private static boolean spawnHoopa(Event e) {
        var def = def();
        // Values of zero or less in the definition fall back to the configured per-trainer HP and
        // a scale of 1.
        double perTrainer = def.hpPerTrainer > 0 ? def.hpPerTrainer : BossConfig.get().hpPerTrainer;
        float size = def.scale > 0 ? def.scale : 1f;
        var hoopa = Bosses.spawn(e.level, def, null, e.ground, e.yaw, perTrainer, size, new Rules(e));
        if (hoopa == null) return false;
        hoopa.addTag("hyperspace_wormholes.stays_put");
        hoopa.addTag(TAG);
        ours.add(hoopa.getUUID());
        e.hoopa = hoopa;
        // Ring height scales with Hoopa: at scale 1 it is 160 blocks above the mark.
        e.ringAt = e.ground.add(0, RING_UP * HoopaSummon.hoopaScale(hoopa), 0);
        // Hoopa starts hidden by the clip until descend sends the downward one.
        hide(e);
        var boss = Bosses.of(hoopa);
        // Hard mode, or a trigger who has beaten Hoopa before, hardens the boss.
        var trigger = e.level.getServer().getPlayerList().getPlayer(e.trigger);
        if (boss != null && (e.level.getServer().getGameRules().getBoolean(Wormholes.ENABLE_HARD_BOSS_MODE)
                || trigger != null && trigger.getExistingData(Wormholes.HOOPA_BEATEN).orElse(false))) {
            Bosses.harden(boss);
        }
        return true;
    }

    /** Hides Hoopa with a clip far above the ring. */
    private static void hide(Event e) {
        // Marks the clip as in force, so step re-sends it every UNSEEN_AGAIN ticks.
        e.unseen = true;
        HoopaSummon.sendClip(e.level, e.hoopa, e.ringAt.add(0, UNSEEN_UP, 0),
                new Vec3(0, 1, 0), true);
    }

    /** The open ring's full scale, from Hoopa's size. */
    private static float ringScale(Event e) {
        // At Hoopa scale 1 this is 96 / 2.275 ≈ 42.2, the scale the ring's display transformation
        // grows to.
        return (float) (RING_INSIDE * HoopaSummon.hoopaScale(e.hoopa) / RING_INNER_UNITS);
    }

    private static void openRing(Event e) {
        var ring = EntityType.ITEM_DISPLAY.create(e.level);
        // Without a display the event goes on ringless; item ignores a null ring, and open skips
        // it.
        if (ring == null) return;
        ring.setPos(e.ringAt.x, e.ringAt.y, e.ringAt.z);
        ring.setYRot(e.yaw);
        // Starts closed and at wrist size.
        ((ItemDisplayAccessor) ring).hyperspace_wormholes$setItem(
                new ItemStack(ModItems.HOOPA_PORTAL_CLOSED.get()));
        ((DisplayAccessor) ring).hyperspace_wormholes$setBrightness(new Brightness(15, 15));
        ((DisplayAccessor) ring).hyperspace_wormholes$setViewRange(8f);
        ((DisplayAccessor) ring).hyperspace_wormholes$setTransformation(HoopaSummon.flat(wristScale(e)));
        // add tags the display and records its UUID so the load cleaner keeps it during this run.
        add(e.level, ring);
        e.ring = ring;
        Vec3 c = e.ringAt;
        e.level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 1.5, 0.3, 1.5, 0.15);
        e.level.sendParticles(HoopaSummon.dust(0xF3FF00, 2.0f), c.x, c.y, c.z, 40, 2, 0.3, 2, 0);
        e.level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3, 0.7f);
        e.level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3, 0.6f);
    }

    /** Shuts the ring and flies it back to Hoopa's wrist. */
    private static void closeRing(Event e) {
        var ring = e.ring;
        if (ring == null) return;
        HoopaSummon.sendClip(e.level, e.hoopa, e.ringAt, new Vec3(0, -1, 0), false);
        item(ring, ModItems.HOOPA_PORTAL_CLOSED.get());
        HoopaSummon.resize(ring, ringScale(e), wristScale(e), RING_CLOSE, false, HoopaSummon.FLAT);
        // Cleared at once so open and clear no longer touch this ring; the scheduled task below
        // removes it.
        e.ring = null;
        var wrist = wrist(e, e.ground, CAUGHT);
        float yaw = e.hoopa.getYRot();
        float size = thrownSize(e);
        // Wrist point, yaw and size are taken now, before the delay, and the ring flies home once
        // it has finished shrinking.
        later(e.level, RING_CLOSE, () -> {
            remove(ring);
            HoopaSummon.fly(e.level, e.ringAt, wrist, yaw, CAUGHT, size, RING_HOME, true, null);
        });
        e.level.playSound(null, e.ringAt.x, e.ringAt.y, e.ringAt.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3, 0.8f);
    }

    /** Throws the ring from Hoopa's wrist up to where it opens. */
    private static void throwRing(Event e) {
        // Flies from the tossing wrist, placed by wrist from Hoopa's current position, to the ring
        // position over RING_THROW ticks.
        HoopaSummon.fly(e.level, wrist(e, e.hoopa.position(), TOSSED), e.ringAt,
                e.hoopa.getYRot(), TOSSED, thrownSize(e), RING_THROW, false, () -> {
                    // The callback runs later, so it first checks that the event is still live
                    // before building a ring.
                    if (e.hoopa == null || e.stage == Stage.OPEN) return;
                    openRing(e);
                    var ring = e.ring;
                    HoopaSummon.resize(ring, wristScale(e), ringScale(e),
                            RING_OPEN, true, HoopaSummon.FLAT);
                    // The local copy keeps the scheduled item swap aimed at this ring even if
                    // e.ring changes meanwhile.
                    later(e.level, RING_OPEN, () -> item(ring, ModItems.HOOPA_PORTAL.get()));
                });
    }

    /** The thrown ring's size, scaled with Hoopa. */
    private static float thrownSize(Event e) {
        // At Hoopa scale 1 the thrown ring is 8 units; it doubles with a Hoopa twice the size.
        return (float) (THROWN_RING_PX * HoopaSummon.hoopaScale(e.hoopa));
    }

    private static float wristScale(Event e) {
        // Converts the thrown ring size into the display scale a ring has when it starts or ends
        // at wrist size.
        return HoopaSummon.hoopFor(thrownSize(e));
    }

    /** Where a wrist ring stands in the world, anchored to the legs and turned with Hoopa. */
    private static Vec3 wrist(Event e, Vec3 standing, HoopaSummon.Wrist wrist) {
        double s = HoopaSummon.hoopaScale(e.hoopa);
        // ahead is the unit direction of Hoopa's yaw, and left is that direction turned a quarter
        // turn in the horizontal plane.
        var ahead = Vec3.directionFromRotation(0, e.hoopa.getYRot());
        var left = new Vec3(ahead.z, 0, -ahead.x);
        double[] at = wrist.at();
        // at holds side, up and forward offsets, each multiplied by Hoopa's scale. At scale 1 the
        // tossing wrist lies 45.99 units against left, 43.85 up and 12.40 ahead of the standing
        // point.
        return standing.add(left.scale(at[0] * s)).add(0, at[1] * s, 0)
                .add(ahead.scale(at[2] * s));
    }

    /** Does nothing without a display. */
    private static void item(@Nullable Display.ItemDisplay display, Item item) {
        if (display != null) {
            ((ItemDisplayAccessor) display).hyperspace_wormholes$setItem(new ItemStack(item));
        }
    }

    private static void descend(Event e) {
        var hoopa = e.hoopa;
        // Lands facing the nearest trainer, unless it is coming back from a wave.
        var near = e.returning ? null : nearest(e);
        // With no trainer present, or when returning from a wave, the event's default yaw is used.
        e.landYaw = near != null ? HoopaFeed.yawTo(e.ground, near.position()) : e.yaw;
        // Hoopa is placed on its mark with the landing yaw before the clip and the descend
        // animation are sent.
        hoopa.moveTo(e.ground.x, e.ground.y, e.ground.z, e.landYaw, 0f);
        face(hoopa, e.landYaw);
        // Clearing unseen stops step re-sending the hiding clip before the downward clip below
        // replaces it.
        e.unseen = false;
        HoopaSummon.sendClip(e.level, hoopa, e.ringAt, new Vec3(0, -1, 0), true);
        HoopaFeed.send(hoopa, CLIPS + "descend", e.landYaw);
        e.level.playSound(null, e.ringAt.x, e.ringAt.y, e.ringAt.z,
                SoundEvents.PORTAL_TRAVEL, SoundSource.HOSTILE, 0.6f, 1.6f);
        e.hidden = false;
    }

    private static void landed(Event e) {
        var hoopa = e.hoopa;
        HoopaSummon.sendClip(e.level, hoopa, e.ringAt, new Vec3(0, -1, 0), false);
        // Gravity comes back here; ringIn turns it off for the call.
        hoopa.setNoGravity(false);
        e.level.sendParticles(ParticleTypes.END_ROD, hoopa.getX(), hoopa.getY() + 0.5, hoopa.getZ(),
                30, 2, 0.3, 2, 0.08);
        e.level.playSound(null, hoopa.getX(), hoopa.getY(), hoopa.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2, 0.7f);
        // A fresh stage starts with a clean failure count.
        e.failing = 0;
        if (e.returning) {
            var boss = Bosses.of(hoopa);
            // After a wave the boss moves on to its next turns, and fight grants the power-up once
            // every battle has had a turn.
            if (boss != null) boss.nextTurns();
            e.returning = false;
            e.boostDue = true;
            enter(e, Stage.FIGHT);
        } else {
            // First landing: Hoopa cries and waits for the players instead of starting the fight.
            hoopa.cry();
            tell(e, Component.literal("Hoopa is waiting for you. Right-click it when you're ready.")
                    .withStyle(ChatFormatting.GOLD));
            enter(e, Stage.WAITING);
        }
    }

    /** Sends the battle music and the opening transition to everyone here. */
    private static void transition(Event e, BossTransitionPayload transition, @Nullable ResourceLocation music) {
        for (var player : present(e)) {
            if (music != null) {
                new BattleMusicPacket(music, 1f, 1f, true).sendToPlayer(player);
            }
            PacketDistributor.sendToPlayer(player, transition);
        }
        // Trainers join once the screen has gone black.
        e.joinAt = e.now() + transition.black();
    }

    /** Waits until everyone here who can battle is ready. */
    private static void waiting(Event e) {
        var present = present(e);
        var near = nearest(e);
        if (near != null) turn(e.hoopa, near.position(), FACE_STEP);
        var able = present.stream().filter(HoopaEvent::canBattle).toList();
        // Players who left, fainted out or entered another battle drop off the ready list.
        e.ready.removeIf(id -> able.stream().noneMatch(p -> p.getUUID().equals(id)));

        // With nobody able, the wait fails after 2400 consecutive ticks.
        if (able.isEmpty()) {
            if (++e.failing >= WAIT_TICKS) fail(e, "Nobody left can battle.");
            return;
        }
        e.failing = 0;
        // Every able player must be ready; one able player who has not clicked holds the start.
        if (e.ready.isEmpty() || !able.stream().allMatch(p -> e.ready.contains(p.getUUID()))) return;
        // The click order becomes the seating order arena uses.
        e.seated.clear();
        e.seated.addAll(e.ready);
        // The transition sets joinAt, and the fight stage seats and joins everyone once the screen
        // is black.
        transition(e, opening(def()), def().music);
        Hyperspace.LOGGER.debug("[hoopa] island {}: opening for {} trainers", e.island, e.seated.size());
        enter(e, Stage.FIGHT);
    }

    /** Readies a player from elsewhere, such as a button, while Hoopa waits. */
    static boolean ready(ServerPlayer player) {
        var trip = WorldData.get(player.server).trips.get(player.getUUID());
        var e = trip == null ? null : events.get(trip.island);
        if (e == null || e.stage != Stage.WAITING) return false;
        ready(e, player);
        return true;
    }

    private static void ready(Event e, ServerPlayer player) {
        // Spectators, dead players and players already in a battle are ignored without a message.
        if (player.isSpectator() || !player.isAlive()) return;
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;
        if (!canBattle(player)) {
            player.sendSystemMessage(Component.translatable("hyperspace_wormholes.boss.no_pokemon")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A repeated click changes nothing.
        if (e.ready.contains(player.getUUID())) return;
        e.ready.add(player.getUUID());
        var present = present(e);
        var able = present.stream().filter(HoopaEvent::canBattle).toList();
        int ready = e.ready.size();
        // The last player needed gets no announcement; waiting starts the opening on its next run.
        if (ready >= able.size()) return;
        tell(e, Component.translatable("hyperspace_wormholes.boss.ready",
                player.getName(), ready, able.size()).withStyle(ChatFormatting.GOLD));
    }

    /** Parks the trainers abreast and turns them towards {@code facing}, reserving slots as it goes. */
    private static void arena(Event e, Boss boss, Vec3 facing) {
        var present = present(e);
        face(e.hoopa, e.yaw);
        for (var p : present) {
            // Newcomers are appended after those seated at the opening, so earlier seats keep
            // their places.
            if (!e.seated.contains(p.getUUID())) e.seated.add(p.getUUID());
        }
        var ahead = new Vec3(e.toward.x - e.ground.x, 0, e.toward.z - e.ground.z).normalize();
        var across = new Vec3(-ahead.z, 0, ahead.x);
        // The seat row is picked by the number seated, clamped to 1..4. Example: three seated give
        // offsets -5.4, 0 and 5.4. With five seated the four-seat row is used, and the index clamp
        // below puts the fifth player in the last seat.
        double[] seats = SEATS[Math.clamp(e.seated.size(), 1, SEATS.length) - 1];
        for (var p : present) {
            int index = Math.min(e.seated.indexOf(p.getUUID()), seats.length - 1);
            var where = seat(e, ahead, across, TRAINER_OUT, seats[index]);
            p.teleportTo(e.level, where.x, where.y, where.z, Set.of(),
                    HoopaFeed.yawTo(where, facing), 0f);
            // The Pokemon spot lies 15 blocks out and 1.25 times as far to the side, 6.75 for a
            // 5.4 seat; the boss reserves both points for that player.
            var mouth = seat(e, ahead, across, POKEMON_OUT, seats[index] * POKEMON_SPREAD);
            boss.reserve(p.getUUID(), mouth, where);
        }
    }

    private static Vec3 seat(Event e, Vec3 ahead, Vec3 across, double out, double side) {
        var spot = e.ground.add(ahead.scale(out)).add(across.scale(side));
        // Ground is searched from six blocks above the spot; without ground the flat spot is used.
        var ground = HoopaSummon.ground(e.level, spot.add(0, 6, 0));
        return ground != null ? ground : spot;
    }

    /** The opening transition, its hold stretched so the whole lasts the boss's opening seconds. */
    private static BossTransitionPayload opening(BossDef def) {
        // Example: 5 opening seconds are 100 ticks, leaving a hold of 100 - 8 - 12 - 12 = 68; a
        // very short opening still holds for one tick.
        int total = (int) Math.round(def.openingSeconds * 20);
        int hold = Math.max(1, total - FLASH - CLOSE - OPEN);
        return new BossTransitionPayload(false, FLASH, CLOSE, hold, OPEN, 0);
    }

    private static void fight(Event e) {
        var boss = Bosses.of(e.hoopa);
        if (boss == null) { fail(e, null); return; }
        long now = e.now();

        // The first join after the opening seats everyone facing Hoopa's mark and then joins them;
        // afterwards newcomers are joined every JOIN_EVERY ticks.
        if (e.joinAt >= 0 && now >= e.joinAt) {
            e.joinAt = -1;
            arena(e, boss, e.ground);
            joinAll(e, boss);
        } else if (e.joinAt < 0 && e.ticks % JOIN_EVERY == 0) {
            joinAll(e, boss);
        }
        // The boss reaching its catch phase ends the fight stage.
        if (boss.phase() == Boss.Phase.CATCH) { beaten(e, boss); return; }

        // After coming back, Hoopa powers up once every battle has had a turn.
        if (e.boostDue && !boss.battles().isEmpty()
                && boss.battles().stream().allMatch(b -> b.getTurn() >= 1)) {
            e.boostDue = false;
            boss.powerUp(Map.of("second_lowest", 1));
        }

        // Faces the nearest trainer during the opening, then whoever it aims at.
        var lead = boss.aimedAt();
        // nearest is used only while joinAt is pending, that is during the opening.
        var near = e.joinAt >= 0 ? nearest(e) : null;
        if (near != null) turn(e.hoopa, near.position(), FACE_STEP);
        else turn(e.hoopa, lead != null ? lead.position() : e.toward, 6f);
        faceFoes(e, boss);

        // Failure is counted only after the opening, with no battles running and nobody present
        // able to battle.
        if (e.joinAt < 0 && boss.battles().isEmpty()
                && present(e).stream().noneMatch(HoopaEvent::canBattle)) {
            if (++e.failing >= FAIL_TICKS) fail(e, "Nobody left can battle.");
        } else {
            e.failing = 0;
        }
    }

    /** Turns the trainers' Pokemon to their foes, and each legend to the nearest of them. */
    private static void faceFoes(Event e, Boss boss) {
        // Collects the trainers' Pokemon so each legend can turn toward the nearest of them.
        var ours = new ArrayList<PokemonEntity>();
        for (var f : boss.facing()) {
            var pokemon = f.pokemon();
            ours.add(pokemon);
            // With no legends out the foe is Hoopa; otherwise it is the legend whose species
            // matches the battle target, or else the closest one.
            PokemonEntity foe = e.legends.isEmpty() ? e.hoopa : targeted(e.legends, f, pokemon);
            turn(pokemon, foe.position(), FOE_STEP);
            pokemon.getLookControl().setLookAt(foe);
        }
        for (var legend : e.legends) {
            // With no trainers' Pokemon out, the legends keep their facing.
            if (ours.isEmpty()) break;
            turn(legend, closest(ours, legend).position(), FOE_STEP);
        }
    }

    private static PokemonEntity targeted(List<PokemonEntity> legends, Boss.Facing f, PokemonEntity around) {
        for (var legend : legends) {
            if (f.target() != null
                    && f.target().getSpecies() == legend.getPokemon().getSpecies()) return legend;
        }
        return closest(legends, around);
    }

    private static PokemonEntity closest(List<PokemonEntity> entities, Entity around) {
        // Linear search by squared distance; the list must be non-empty, which both callers
        // ensure.
        var best = entities.get(0);
        for (var entity : entities) {
            if (entity.distanceToSqr(around) < best.distanceToSqr(around)) best = entity;
        }
        return best;
    }

    private static void joinAll(Event e, Boss boss) {
        for (var player : present(e)) {
            // Only players who can battle and are not yet in the boss's battles are joined.
            if (!boss.fighting(player) && canBattle(player)) boss.join(player, null);
        }
    }

    // ===== The waves =====

    /** Starts calling the given wave. */
    private static void call(Event e, int wave) {
        e.wave = wave;
        e.call = CALLS[wave];
        enter(e, Stage.CALL);
        // Set to -1 after enter so the next step's increment lands on 0, the tick on which wave
        // calls ringIn.
        e.ticks = -1;
    }

    private static void wave(Event e) {
        var c = e.call;
        var boss = Bosses.of(e.hoopa);
        if (c == null || boss == null) { fail(e, null); return; }
        long now = e.now();

        // ringIn runs once per call, on its first tick.
        if (e.stage == Stage.CALL && e.ticks == 0) ringIn(e, c);
        hoopaAway(e, c, now);
        if (e.stage == Stage.CALL) {
            // The wave starts once Hoopa is hidden and every legend is out.
            if (e.hidden && !e.summons.isEmpty()
                    && e.summons.stream().allMatch(HoopaSummon.Summoning::out)) {
                // The legend wave is sized by the number of running battles, at least one.
                e.fight = new LegendWave(boss, e.legends, Math.max(1, boss.battles().size()));
                enter(e, Stage.WAVE);
            }
            return;
        }

        var f = e.fight;
        // Each tick the wave advances and checks for clearing; the legends go once it has settled,
        // and only then can Hoopa come back.
        f.tick();
        faceFoes(e, boss);
        if (f.cleared()) {
            if (!e.legends.isEmpty() && f.settled()) {
                f.finish();
                for (var legend : e.legends) vanish(e, legend);
                e.legends.clear();
            }
            // Hoopa returns only after the legends are gone and it has finished hiding.
            if (e.legends.isEmpty() && e.hidden) comeBack(e);
            return;
        }
        // Newcomers are still joined during the wave.
        if (e.ticks % JOIN_EVERY == 0) joinAll(e, boss);
        if (boss.battles().isEmpty()
                && present(e).stream().noneMatch(HoopaEvent::canBattle)) {
            if (++e.failing >= FAIL_TICKS) fail(e, "Nobody left can battle.");
        } else {
            e.failing = 0;
        }
    }

    /** Plays the summon clip and rings in each legend of the call. */
    private static void ringIn(Event e, Call call) {
        var hoopa = e.hoopa;
        face(hoopa, e.yaw);
        HoopaFeed.send(hoopa, CLIPS + call.summon, e.yaw);
        // Example: the first call is 80 ticks long, so the hold clip is due 77 ticks after the
        // call starts.
        e.holdAt = e.now() + call.length - HOLD_EARLY;
        e.catchAt = -1;
        e.ascendAt = -1;

        e.summons.clear();
        e.legends.clear();
        var ahead = new Vec3(e.toward.x - e.ground.x, 0, e.toward.z - e.ground.z).normalize();
        var viewersLeft = new Vec3(-ahead.z, 0, ahead.x);
        // callAt and holdAt come from the same tick, so the glide and the hold both count from the
        // summon clip's start.
        e.callAt = e.now();
        // Hoopa backs off and rises while it calls.
        e.away = e.ground.subtract(ahead.scale(MOVE_BACK)).add(0, MOVE_UP, 0);
        // Gravity stays off through the call; landed turns it back on.
        hoopa.setNoGravity(true);
        int n = call.legends.length;
        for (int i = 0; i < n; i++) {
            PokemonEntity legend;
            try {
                // Each legend's property string gets uncatchable appended before parsing.
                legend = PokemonProperties.Companion.parse(call.legends[i] + " uncatchable")
                        .createEntity(e.level, null);
            } catch (RuntimeException ex) {
                // A legend that cannot be made is skipped.
                Hyperspace.LOGGER.error("[hoopa] couldn't make {}", call.legends[i], ex);
                continue;
            }
            // Legends cannot be hurt, do not despawn, are marked unbattleable, and carry the event
            // tag so vanish, clear and the load cleaner can find them.
            legend.setInvulnerable(true);
            legend.setPersistenceRequired();
            legend.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
            legend.addTag(TAG);
            legend.addTag("hyperspace_wormholes.stays_put");
            // No drops.
            legend.setDrops(new DropTable());
            ours.add(legend.getUUID());
            // Side by side, spaced so their rings clear each other.
            double across = ((n - 1) / 2.0 - i) * (HoopaSummon.outsideFor(summonInside(e)) + RING_GAP);
            var spot = e.ground.add(ahead.scale(LEGEND_FRONT)).add(viewersLeft.scale(across));
            var land = HoopaSummon.ground(e.level, spot.add(0, 4, 0));
            if (land == null) land = spot;
            e.legends.add(legend);
            e.summons.add(HoopaSummon.ringIn(hoopa, legend, land, land.add(ahead),
                    call.at[i], call.off[i], call.on[i], THROWN_RING_PX, e.away,
                    e.ground.y + HoopaSummon.aboveFor(summonHeight), summonInside(e)));
        }
        // All legends land on the same tick.
        int land = 0;
        // Every summoning is given the latest landing tick, so they all land together.
        for (var summon : e.summons) land = Math.max(land, summon.landing());
        for (var summon : e.summons) summon.landAt(land);
        // Landing is at least one tick after the hold clip and one tick after the latest landing
        // offset, counted from the call start.
        e.landAt = Math.max(e.holdAt + 1, e.callAt + 1 + land);
    }

    /** The largest inside size and height among every call's legends, measured once and kept. */
    private static double summonInside(Event e) {
        // Cached in static fields for the rest of the server run; the sized entities are created
        // only to be measured.
        if (summonInside > 0) return summonInside;
        for (var call : CALLS) for (var name : call.legends) {
            var sized = PokemonProperties.Companion.parse(name).createEntity(e.level, null);
            summonInside = Math.max(summonInside, HoopaSummon.insideFor(sized));
            summonHeight = Math.max(summonHeight, sized.getBbHeight());
        }
        return summonInside;
    }

    /** Moves Hoopa through the call and plays its clips on their beats. */
    private static void hoopaAway(Event e, Call c, long now) {
        var hoopa = e.hoopa;
        // While visible, Hoopa is held at the event's default yaw for the whole call.
        if (!e.hidden) face(hoopa, e.yaw);

        // Glides out to its calling spot, and after the ascent back over its mark.
        if (!e.hidden && e.ascendAt < 0 && now <= e.callAt + MOVE_TICKS) {
            // Glides outward during the first MOVE_TICKS of the call; after the ascent it glides
            // back over its mark at the calling height.
            glide(hoopa, e.ground, e.away, (now - e.callAt) / (float) MOVE_TICKS);
        } else if (!e.hidden && e.ascendAt >= 0) {
            glide(hoopa, e.away, new Vec3(e.ground.x, e.away.y, e.ground.z),
                    (now - e.ascendAt) / (float) MOVE_TICKS);
        }

        // The hold clip is sent on exactly the hold tick.
        if (now == e.holdAt) HoopaFeed.send(hoopa, CLIPS + c.hold, e.yaw);

        // Catches the rings just before the legends land.
        if (e.catchAt < 0 && now > e.holdAt && now >= e.landAt - CATCH_POP) {
            e.catchAt = now;
            HoopaFeed.send(hoopa, CLIPS + c.grab, e.yaw);
        }
        // The ascent starts CATCH ticks after the catch.
        if (e.catchAt >= 0 && e.ascendAt < 0 && now >= e.catchAt + CATCH) {
            e.ascendAt = now;
            HoopaFeed.send(hoopa, CLIPS + "ascend", e.yaw);
            e.level.playSound(null, hoopa.getX(), hoopa.getY(), hoopa.getZ(),
                    SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 2, 0.5f);
        }
        // Counted from the ascent start: the ring is thrown at 9 ticks, the clip is sent again at
        // 21, and Hoopa hides at 54.
        if (e.ascendAt >= 0 && now == e.ascendAt + ASCEND_CUT) {
            HoopaSummon.sendClip(e.level, hoopa, e.ringAt, new Vec3(0, -1, 0), true);
        }
        if (e.ascendAt >= 0 && now == e.ascendAt + RING_TOSS) throwRing(e);
        // Setting hidden lets wave start the legend fight and later lets comeBack run.
        if (e.ascendAt >= 0 && !e.hidden && now >= e.ascendAt + ASCEND_HIDE) {
            hoopa.setInvisible(true);
            hide(e);
            e.hidden = true;
        }
    }

    /** Eased move between two points. */
    private static void glide(PokemonEntity hoopa, Vec3 from, Vec3 to, float t) {
        float k = Mth.clamp(t, 0f, 1f);
        // Eases in and out after clamping t to 0..1: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        k = k * k * (3f - 2f * k);   // smoothstep
        hoopa.setPos(from.lerp(to, k));
        // Zeroed so no leftover velocity moves Hoopa between glides.
        hoopa.setDeltaMovement(Vec3.ZERO);
    }

    /** The wave is cleared: Hoopa comes back down. */
    private static void comeBack(Event e) {
        e.returning = true;
        // returning makes descend keep the default yaw and makes landed go back to FIGHT.
        descend(e);
        e.fight = null;
        e.summons.clear();
        enter(e, Stage.DESCEND);
    }

    /** Sends a legend away in a puff of portal particles. */
    private static void vanish(Event e, PokemonEntity legend) {
        // Already removed legends are skipped, so both open and wave can call this.
        if (legend.isRemoved()) return;
        double h = legend.getBbHeight() / 2f;
        e.level.sendParticles(ParticleTypes.REVERSE_PORTAL, legend.getX(), legend.getY() + h,
                legend.getZ(), 60, 0.6, h, 0.6, 0.2);
        e.level.sendParticles(HoopaSummon.dust(0xF3FF00, 1.4f), legend.getX(), legend.getY() + h,
                legend.getZ(), 20, 0.6, h, 0.6, 0);
        e.level.playSound(null, legend.getX(), legend.getY(), legend.getZ(),
                SoundEvents.PORTAL_TRAVEL, SoundSource.HOSTILE, 0.3f, 1.8f);
        ours.remove(legend.getUUID());
        legend.discard();
    }

    // ===== The catch =====

    private static void beaten(Event e, Boss boss) {
        // The beaten flag goes to everyone present and to every boss player, including boss
        // players not counted as present; only players present get the advancement.
        e.beaten = true;
        var present = present(e);
        for (var player : present) {
            player.setData(Wormholes.HOOPA_BEATEN, true);
            HyperspaceAdvancements.hoopa(player);
        }
        for (var player : boss.players()) player.setData(Wormholes.HOOPA_BEATEN, true);
        for (var player : boss.players()) HwModes.beatHoopa(player);
        // Bottles are placed before the stage changes, and bottles() watches them from the next
        // step on.
        placeBottles(e, present);
        enter(e, Stage.CATCH);
    }

    private static void catching(Event e) {
        var hoopa = e.hoopa;
        if (e.settled < 0) {
            // Waits for the battles to end, though not forever.
            var boss = Bosses.of(hoopa);
            // Waits at most SETTLE_LIMIT stage ticks for the battles to end.
            if (boss != null && !boss.battles().isEmpty() && e.ticks < SETTLE_LIMIT) return;
            // settled holds the stage tick at which settling happened, and later steps count from
            // it.
            e.settled = e.ticks;
            recall(e);
            if (hoopa != null) Bosses.release(hoopa);
        }
        int since = e.ticks - e.settled;
        if (hoopa != null && since == BOTTLE_AT) bottleEffect(hoopa);
        // With boss catches off no prizes are made, so the map stays empty and the room opens one
        // tick after this point.
        if (hoopa != null && since == BOTTLE_AT + FORM_AT && GameplayConfig.get().bossCatches) prizes(e, hoopa);
        // Example: if settling happened at stage tick 30, the bottle effect plays at 50, the
        // prizes form at 90 and the prize loop starts at 91.
        if (since <= BOTTLE_AT + FORM_AT) return;
        var prizes = e.prizes.entrySet().iterator();
        while (prizes.hasNext()) {
            var prize = prizes.next();
            var copy = prize.getKey();
            var owner = e.level.getServer().getPlayerList().getPlayer(prize.getValue());
            // A prize whose owner has left goes.
            if (!copy.isRemoved() && (owner == null || owner.level() != e.level)) copy.discard();
            // Whatever removed a prize, it is forgotten and dropped from the map; prizes still
            // standing turn toward their owners.
            if (copy.isRemoved()) {
                NecrozmaFight.forgetPrize(copy);
                prizes.remove();
            }
            else turn(copy, owner.position(), FOE_STEP);
        }

        // Opens once every prize is gone, or at CATCH_LIMIT stage ticks at the latest.
        if (e.prizes.isEmpty() || e.ticks >= CATCH_LIMIT) open(e);
    }

    /** Recalls every Pokemon the trainers here have out. */
    private static void recall(Event e) {
        for (var player : present(e)) {
            // Only party Pokemon that have a live entity are recalled.
            for (var pokemon : PlayerExtensionsKt.party(player)) {
                var out = pokemon.getEntity();
                if (out != null && !out.isRemoved()) out.recallWithAnimation();
            }
        }
    }

    /** Plays Mega Showdown's Prison Bottle effect on Hoopa, through reflection so the mod stays optional. */
    private static void bottleEffect(PokemonEntity hoopa) {
        try {
            // A missing class or method lands in the catch below and only logs a warning.
            var codec = Class.forName(MSD_EFFECT);
            var holder = codec.getMethod("getEffect", String.class).invoke(null, BOTTLE_EFFECT);
            if (holder == null) throw new IllegalStateException("no effect " + BOTTLE_EFFECT);
            // revertEffects is given Hoopa's Pokemon, one aspect string, an empty option and no
            // entity.
            codec.getMethod("revertEffects", Pokemon.class, List.class,
                    Optional.class, PokemonEntity.class)
                    .invoke(holder, hoopa.getPokemon(), List.of("djinn_state=confined"),
                            Optional.empty(), null);
            Hyperspace.LOGGER.debug("[hoopa] Prison Bottle effect, on its entity {}: {}",
                    hoopa.getPokemon().getEntity() == hoopa, hoopa.getPokemon().getAspects());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            Hyperspace.LOGGER.warn("[hoopa] couldn't play the Prison Bottle effect", ex);
        }
    }

    /** A catchable copy of Hoopa for each trainer here, at the boss's spot; the boss itself hides. */
    private static void prizes(Event e, PokemonEntity hoopa) {
        var def = BossDefs.get(DEF);
        // The default properties apply when the definition or its defeated properties are missing;
        // uncatchable=false is appended either way.
        String properties = (def != null && def.defeatedProperties != null
                ? def.defeatedProperties : "djinn_state=confined") + " uncatchable=false";
        // The copies stand on ground found from four blocks above Hoopa, or at Hoopa itself when
        // no ground is found.
        var at = HoopaSummon.ground(e.level, hoopa.position().add(0, 4, 0));
        if (at == null) at = hoopa.position();

        for (var player : present(e)) {
            try {
                // Each copy is a clone of the boss's Pokemon with its boss data key removed, then
                // healed.
                var pokemon = hoopa.getPokemon().clone(true, e.level.registryAccess());
                pokemon.getPersistentData().remove("hyperspace_wormholes_boss");
                pokemon.heal();
                var copy = new PokemonEntity(e.level, pokemon, CobblemonEntities.POKEMON);
                copy.moveTo(at.x, at.y, at.z, hoopa.getYRot(), 0f);
                copy.setNoAi(true);
                copy.setInvulnerable(true);
                copy.addTag(TAG);
                copy.addTag("hyperspace_wormholes.stays_put");
                copy.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                // Properties are applied after the flags are set and before the entity is added.
                PokemonProperties.Companion.parse(properties).apply(copy);
                ours.add(copy.getUUID());
                // The copy is registered as this player's prize before it enters the level.
                NecrozmaFight.prize(copy, player.getUUID());
                e.prizes.put(copy, player.getUUID());
                e.level.addFreshEntity(copy);
                Hyperspace.LOGGER.debug("[hoopa] little Hoopa for {}: {}", player.getName().getString(), copy.getUUID());
            } catch (RuntimeException ex) {
                // One failed copy does not stop the others.
                Hyperspace.LOGGER.error("[hoopa] couldn't make the Hoopa of {}", player.getName().getString(), ex);
            }
        }
        // The boss itself is hidden with the clip, leaving only the copies visible.
        hoopa.setInvisible(true);
        hide(e);
        NecrozmaFight.prize(hoopa, NOBODY);
    }

    /**
     * Unregisters the boss and every copy, removes the copies and empties the map.
     */
    private static void forgetPrizes(Event e) {
        if (e.hoopa != null) NecrozmaFight.forgetPrize(e.hoopa);
        for (var copy : e.prizes.keySet()) {
            NecrozmaFight.forgetPrize(copy);
            remove(copy);
        }
        e.prizes.clear();
    }

    // ===== Failure and close-down =====

    private static void fail(Event e, @Nullable String why) {
        // A failure while already open is ignored.
        if (e.stage == Stage.OPEN) return;
        Hyperspace.LOGGER.debug("[hoopa] island {}: the event fails ({})", e.island, why);
        open(e);
    }

    /** Ends the scene: the legends, the prizes and Hoopa go, and the ring shuts. */
    private static void open(Event e) {
        // The ring sizes depend on Hoopa, so they are read before it goes.
        float full = e.hoopa != null ? ringScale(e) : 1f;
        float hoop = e.hoopa != null ? wristScale(e) : 1f;
        // Tears down in order: the legend wave, the legends, the prizes, then Hoopa itself with
        // the vanish effect.
        if (e.fight != null) e.fight.close();
        e.fight = null;
        for (var legend : e.legends) vanish(e, legend);
        e.legends.clear();
        forgetPrizes(e);
        if (e.hoopa != null) {
            Bosses.release(e.hoopa);
            if (!e.hoopa.isRemoved()) vanish(e, e.hoopa);
            e.hoopa = null;
        }
        // Any ring shrinks back to wrist size and is removed after RING_CLOSE ticks.
        if (e.ring != null) {
            var ring = e.ring;
            item(ring, ModItems.HOOPA_PORTAL_CLOSED.get());
            HoopaSummon.resize(ring, full, hoop, RING_CLOSE, false, HoopaSummon.FLAT);
            e.ring = null;
            later(e.level, RING_CLOSE, () -> remove(ring));
        }
        // The record stays in the map in OPEN, where only the splice pull keeps running.
        enter(e, Stage.OPEN);
    }

    // ===== Prison Bottles =====

    private static void placeBottles(Event e, List<ServerPlayer> present) {
        var bottle = BuiltInRegistries.ITEM.get(BOTTLE);
        // A server without Mega Showdown has no such item, and the rest of the event still plays.
        if (bottle == null || bottle == Items.AIR) {
            Hyperspace.LOGGER.warn("[hoopa] no {} item, so no Prison Bottles", BOTTLE);
            return;
        }
        var ahead = new Vec3(e.toward.x - e.ground.x, 0, e.toward.z - e.ground.z).normalize();
        var side = new Vec3(-ahead.z, 0, ahead.x);
        int i = 0;
        for (var player : present) {
            // A player who already took a bottle gets no other.
            if (player.getExistingData(Wormholes.PRISON_BOTTLE_TAKEN).orElse(false)) continue;
            // Bottles are spaced 1.5 apart around a point five blocks ahead of the mark. Example:
            // three present and none taken give offsets -1.5, 0 and 1.5. i counts only players who
            // get a bottle, while the centring counts everyone present.
            var spot = e.ground.add(ahead.scale(5.0)).add(side.scale((i++ - (present.size() - 1) / 2.0) * 1.5));
            var at = HoopaSummon.ground(e.level, spot.add(0, 4, 0));
            if (at == null) at = spot;
            // Dropped 0.1 above the found ground, with no motion.
            var drop = new ItemEntity(e.level, at.x, at.y + 0.1, at.z, new ItemStack(bottle));
            drop.setDeltaMovement(Vec3.ZERO);
            // Only its player may pick it up.
            drop.setTarget(player.getUUID());
            // With no despawn timer an untouched bottle stays until clear discards it.
            drop.setUnlimitedLifetime();
            drop.setGlowingTag(true);
            e.level.addFreshEntity(drop);
            // Tracked by owner so bottles() can check who picked it up.
            e.bottles.put(player.getUUID(), drop);
            Hyperspace.LOGGER.debug("[hoopa] a Prison Bottle for {}", player.getName().getString());
        }
    }

    /** Notes the bottles that were picked up, and sparkles the rest. */
    private static void bottles(Event e) {
        if (e.bottles.isEmpty()) return;
        var bottle = BuiltInRegistries.ITEM.get(BOTTLE);
        var iterator = e.bottles.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var drop = entry.getValue();
            // A gone drop counts as taken only if its owner is online and now holds a bottle;
            // either way it stops being tracked.
            if (drop.isRemoved()) {
                var owner = e.level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (owner != null && owner.getInventory().hasAnyMatching(s -> s.is(bottle))) {
                    owner.setData(Wormholes.PRISON_BOTTLE_TAKEN, true);
                    Hyperspace.LOGGER.debug("[hoopa] {} took their Prison Bottle", owner.getName().getString());
                }
                iterator.remove();
                continue;
            }
            // Every 4 ticks it sends two particles: wax-on on multiples of 8, end-rod otherwise.
            if (e.ticks % SPARKLE_EVERY == 0) {
                e.level.sendParticles(e.ticks % (SPARKLE_EVERY * 2) == 0 ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD,
                        drop.getX(), drop.getY() + 0.4, drop.getZ(), 2, 0.2, 0.25, 0.2, 0.01);
            }
        }
    }

    // ===== Small things =====

    private static BossDef def() {
        // Each call looks the definition up again, and logs again when it is missing.
        var def = BossDefs.get(DEF);
        if (def == null) {
            Hyperspace.LOGGER.error("[hoopa] no boss data {}; Hoopa fights with the defaults", DEF);
            def = BossDef.empty(DEF);
        }
        return def;
    }

    private static List<ServerPlayer> present(Event e) {
        var trips = WorldData.get(e.level.getServer()).trips;
        var out = new ArrayList<ServerPlayer>();
        for (var player : e.level.players()) {
            var trip = trips.get(player.getUUID());
            // Present means in this event's level, on a trip to this island, alive and not
            // spectating.
            if (trip != null && trip.island == e.island && player.isAlive() && !player.isSpectator()) {
                out.add(player);
            }
        }
        return out;
    }

    /** The trainer nearest Hoopa, or its mark while there is no Hoopa. */
    @Nullable
    private static ServerPlayer nearest(Event e) {
        ServerPlayer best = null;
        // Distances are measured from Hoopa, or from its mark; null when nobody is present.
        var from = e.hoopa != null ? e.hoopa.position() : e.ground;
        for (var player : present(e)) {
            if (best == null || player.position().distanceToSqr(from) < best.position().distanceToSqr(from)) {
                best = player;
            }
        }
        return best;
    }

    /** Whether a player is free of battles and has a Pokemon that has not fainted. */
    private static boolean canBattle(ServerPlayer player) {
        // A player already in any battle cannot join; an empty or fully fainted party also gives
        // false.
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) return false;
        for (var pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (!pokemon.isFainted()) return true;
        }
        return false;
    }

    private static void tell(Event e, Component line) {
        for (var player : present(e)) player.sendSystemMessage(line);
    }

    static void face(PokemonEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        // Previous-tick values are set too, so the entity does not swing from its old rotation.
        entity.yRotO = yaw;
        entity.yBodyRotO = yaw;
        entity.yHeadRotO = yaw;
    }

    private static void turn(PokemonEntity entity, Vec3 at, float step) {
        float want = HoopaFeed.yawTo(entity.position(), at);
        // Turns by at most step degrees: at 12 degrees a tick, a half turn takes 15 ticks.
        face(entity, Mth.approachDegrees(entity.getYRot(), want, step));
    }

    /**
     * Every display the event spawns goes through here, so the load cleaner keeps it.
     */
    private static void add(ServerLevel level, Display display) {
        display.addTag(TAG);
        ours.add(display.getUUID());
        level.addFreshEntity(display);
    }

    /**
     * Drops the UUID from ours before discarding; null is ignored.
     */
    private static void remove(@Nullable Entity entity) {
        if (entity == null) return;
        ours.remove(entity.getUUID());
        entity.discard();
    }

    // ===== Scheduling, for steps a few ticks later. =====

    private static final List<Later> LATER = new ArrayList<>();
    /**
     * A task to run once the level's game time reaches at.
     */
    private record Later(ServerLevel level, long at, Runnable run) {}

    static {
        // Registered when the class loads; each due task runs and is dropped in the same pass.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> LATER.removeIf(l -> {
            if (l.level.getGameTime() < l.at) return false;
            l.run.run();
            return true;
        }));
    }

    /**
     * The delay is counted on the level's own game clock.
     */
    private static void later(ServerLevel level, int ticks, Runnable run) {
        LATER.add(new Later(level, level.getGameTime() + ticks, run));
    }

    /**
     * Immediate teardown without effects, used on tick failure, on server stop and by ended;
     * bottles are discarded here too.
     */
    private static void clear(Event e) {
        if (e.fight != null) e.fight.close();
        for (var legend : e.legends) remove(legend);
        forgetPrizes(e);
        if (e.hoopa != null) { Bosses.release(e.hoopa); remove(e.hoopa); }
        remove(e.ring);
        for (var drop : e.bottles.values()) drop.discard();
        e.bottles.clear();
    }

    // ===== Boss rules =====

    private static final class Rules implements Boss.Rules {
        private final Event e;
        Rules(Event e) { this.e = e; }

        @Override public boolean saved() { return false; }
        @Override public float fleeDistance(float usual) { return -1; }
        @Override public boolean lopsided() { return true; }
        /** A trainer alone on the event gets two slots. */
        @Override public int trainerSlots(ServerPlayer player) {
            // Example: while only the trigger has entered, they get two slots; once a second
            // player has entered, everyone gets one, even after that player leaves, since entered
            // never shrinks.
            return e.entered.size() == 1 && e.entered.contains(player.getUUID()) ? 2 : 1;
        }
        @Override public boolean startsHidden() { return true; }

        @Override
        public boolean defeated(Boss boss) {
            // Marks the boss's players as having beaten Hoopa, ends their battles as wins and
            // reports the defeat as handled.
            for (var player : boss.players()) player.setData(Wormholes.HOOPA_BEATEN, true);
            for (var player : boss.players()) HwModes.beatHoopa(player);
            boss.endAllAsWins();
            return true;
        }

        @Override
        public boolean formChange(Boss boss, BossDef.Form form) {
            // Each form change during the fight calls the matching wave instead.
            int wave = def().forms.indexOf(form);
            // Only during FIGHT, and only for forms whose index has a matching call; otherwise it
            // returns false.
            if (e.stage != Stage.FIGHT || wave < 0 || wave >= CALLS.length) return false;
            call(e, wave);
            return true;
        }

        @Override public boolean passesForms() { return true; }
    }
}
