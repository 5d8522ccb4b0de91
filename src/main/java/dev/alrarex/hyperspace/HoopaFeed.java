/*
 * Runs a per-player scripted scene on the server. A Hoopa that is already out, or one sent out
 * from the party, is pinned in place and eats a donut shown as a shrinking item display. It then
 * turns from the player to a distortion and throws a ring display along an arc; when the ring
 * lands, the distortion is opened with the donut, or the donut is handed back. start stores a Run
 * under the player's UUID, and the server tick listener set up by register steps every stored run
 * until step returns false, then finish cleans it up. Every display spawned is tagged with TAG and
 * listed in ours, so a tagged display that loads while not listed is discarded. Play packets tell
 * nearby clients which motion to show and where the Hoopa faces.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.math.Transformation;

import dev.alrarex.Packets;
import dev.alrarex.hyperspace.mixin.DisplayAccessor;
import dev.alrarex.hyperspace.mixin.ItemDisplayAccessor;
import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Confined Hoopa eats a donut, then throws a ring at a distortion to open it. */
public class HoopaFeed {
    public static final String GROUP = "hoopa_confined_hyperspace";
    /** Motion sent to clients while feeding. */
    public static final String MOTION = "feed";

    /**
     * Tag on every display this class spawns. ours lives only in memory, so after a restart any
     * tagged display that loads is unlisted and register's load hook removes it.
     */
    private static final String TAG = "hyperspace_wormholes_hoopa_donut";
    /**
     * Run ages at which a bite sound plays, with pitch rising 0.1 per bite. Before each bite but
     * the last, the donut scales to (3 - i) / 3 of DONUT_SIZE: 1, 2/3, then 1/3. At the last bite
     * (age 60) the donut is removed.
     */
    private static final int[] BITES = {15, 31, 38, 60};
    /**
     * Crumb particles fall only between these ages, on every third tick, and only within
     * CRUMBS_NEAR ticks of a bite.
     */
    private static final int CRUMBS_FROM = 14;
    private static final int CRUMBS_TO = 62;
    private static final int CRUMBS_NEAR = 4;
    private static final int BURP = 68;
    /**
     * Before age 72 the Hoopa follows the player at 6 degrees a tick. For the next TURN_TICKS it
     * turns toward the distortion at 180 / 8 = 22.5 degrees a tick, so even a full about-face ends
     * by age 80. After that it faces the distortion directly.
     */
    private static final int TURN = 72;
    private static final int TURN_TICKS = 8;
    /**
     * At age 84 the distortion is stirred and a particle burst plays. Smaller bursts follow every
     * third tick from 85 through 106.
     */
    private static final int RIM = 84;
    private static final int RIM_END = 107;
    /**
     * Spark and chime ages. FLASH uses the higher pitch.
     */
    private static final int GATE = 103;
    private static final int FLASH = 138;
    /**
     * The ring is thrown at 163 and lands 5 to 30 ticks later, so the opening happens between ages
     * 168 and 193.
     */
    private static final int THROW = 163;
    /**
     * A Hoopa that was already out ends its run here, once the ring is gone. finish clears the
     * client motion only for runs that stop before this age.
     */
    private static final int END = 180;
    /**
     * Latest landing (193) plus RING_FLARE (3) is 196, so the ring is always gone by now. A
     * sent-out Hoopa is recalled here.
     */
    private static final int GO_BACK = 196;

    /** Ring launch offset from the hoopa (left, up, ahead) in blocks, before scaling by the hoopa's size. */
    static final double[] RING_FROM = {13.9, 7.78, -0.24};
    /** Tilt of the ring while in flight. */
    static final Quaternionfc RING_TURN = new Quaternionf(-0.3328f, -0.4379f, -0.7883f, 0.2758f).normalize();
    /** Ring display scale per unit of hoopa size. */
    static final float RING_PX = 5.0f;
    /** Ring scale multiplier when it flares open on the hole. */
    static final float RING_FLARE_SIZE = 4.0f;
    /** Ring flight speed in blocks per tick. */
    static final double RING_SPEED = 0.55;
    /** Ring arc height: a base plus an amount per block of flight, capped. */
    static final double RING_ARC = 0.7;
    /**
     * Example: an 8 block flight arcs 0.7 + 0.4 = 1.1 blocks high, and a 40 block flight gives
     * 2.7, which is capped at 2.5.
     */
    static final double RING_ARC_PER_BLOCK = 0.05;
    static final double RING_ARC_MAX = 2.5;
    /** Ring aim point above each distortion's resolved base. */
    static final double RIFT_HEIGHT = 1.5;
    /**
     * Flight ticks are distance / RING_SPEED, rounded and clamped. An 11 block throw takes 20
     * ticks; a 2 block throw rounds to 4 and is raised to 5.
     */
    private static final int RING_MIN_TICKS = 5;
    private static final int RING_MAX_TICKS = 30;
    /** Ticks between ring pose updates. */
    private static final int RING_STEP = 2;
    /** Ticks the ring flares at the hole before it goes. */
    private static final int RING_FLARE = 3;
    /** Ring spin in degrees per tick of flight. */
    static final float RING_SPIN = 40.0f;
    /** Yaw change in degrees that triggers a face packet. */
    static final float FACE_STEP = 0.5f;
    /**
     * Ticks a run waits for a party send-out to finish. After that the donut is returned and the
     * run ends.
     */
    private static final int SEND_OUT_WAIT = 60;
    /**
     * Reach and drop limits passed to the stock send-out raycast.
     */
    private static final double SEND_OUT_REACH = 12.0;
    private static final double SEND_OUT_DROP = 5.0;
    /**
     * Minimum horizontal distance between the send-out spot and the distortion base.
     */
    private static final double CLEAR_OF_HOLE = 2.5;
    /**
     * Sideways offset and largest forward step used by beside.
     */
    private static final double SIDE = 1.1;
    private static final double AHEAD = 2.5;
    private static final float DONUT_SIZE = 0.26f;

    /**
     * Client payload: the Hoopa's network entity id, a motion name (MOTION, FACE, or an empty
     * string to clear), and a yaw in degrees.
     */
    public record Play(int entity, String motion, float yaw) implements CustomPacketPayload {
        public static final String FACE = "face";
        public static final Type<Play> TYPE = new Type<>(Hyperspace.id("hoopa_feed"));
        /**
         * Wire order is varint id, UTF-8 motion, float yaw; the client must decode in the same
         * order.
         */
        public static final StreamCodec<ByteBuf, Play> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Play::entity,
                ByteBufCodecs.STRING_UTF8, Play::motion,
                ByteBufCodecs.FLOAT, Play::yaw,
                Play::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * At most one run per player, keyed by UUID. A second start for the same player replaces the
     * stored run, which is why callers check busy first.
     */
    private static final Map<UUID, Run> runs = new HashMap<>();
    /**
     * UUIDs of the donut and ring displays that live runs own right now. Entries are removed
     * whenever a display is discarded.
     */
    private static final Set<UUID> ours = new HashSet<>();

    /**
     * Registers the client-bound payload, steps all runs after each server tick, and discards
     * tagged displays that no run owns when they load.
     */
    public static void register() {
        Packets.toClient(Play.TYPE, Play.CODEC);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        Wormholes.onEntityLoad((entity, level) -> {
            if (entity.getTags().contains(TAG) && !ours.contains(entity.getUUID())) {
                entity.discard();
            }
        });
    }

    /**
     * Reports whether a new run would clash with one in progress: the player already has one, or
     * another run targets the same distortion object or the same Hoopa entity. A null hoopa skips
     * the Hoopa check.
     */
    public static boolean busy(ServerPlayer player, Distortions.Distortion distortion, PokemonEntity hoopa) {
        if (runs.containsKey(player.getUUID())) {
            return true;
        }
        for (Run run : runs.values()) {
            if (run.distortion == distortion || hoopa != null && run.hoopa == hoopa) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Hoopa already out is ready at once and stays where it stands. Otherwise the party Pokemon
     * is recalled if it has an entity, then sent out with an animation. The spawn callback fills
     * run.hoopa early, but ready stays false until the send-out future completes, so step keeps
     * waiting until then.
     */
    public static void start(ServerPlayer player, Distortions.Distortion distortion, ItemStack donut, PokemonEntity out, Pokemon party) {
        Run run = new Run();
        run.player = player;
        run.distortion = distortion;
        run.donut = donut;
        runs.put(player.getUUID(), run);
        if (out != null) {
            run.hoopa = out;
            run.spot = out.position();
            run.ready = true;
            return;
        }
        run.spot = sendOutSpot(player, party, distortion.base());
        if (party.getEntity() != null) {
            party.recall();
        }
        run.sent = party;
        party.sendOutWithAnimation(player, player.serverLevel(), run.spot, null, true, null, spawned -> {
            run.hoopa = (PokemonEntity) spawned;
            return Unit.INSTANCE;
        }).thenAccept(entity -> {
            run.hoopa = entity;
            run.ready = true;
        });
    }

    /** Stock send-out landing spot unless it lands too close to the hole. */
    private static Vec3 sendOutSpot(ServerPlayer player, Pokemon party, Vec3 hole) {
        // Uses the aimed send-out point only when it lies at least CLEAR_OF_HOLE away
        // horizontally; the height is ignored. Otherwise it falls back to a spot beside the
        // player.
        Vec3 aimed = PlayerExtensionsKt.raycastSafeSendout(player, party, SEND_OUT_REACH, SEND_OUT_DROP, ClipContext.Fluid.ANY);
        if (aimed != null && Math.hypot(aimed.x - hole.x, aimed.z - hole.z) >= CLEAR_OF_HOLE) {
            return aimed;
        }
        return beside(player, hole);
    }

    /** A free spot beside the player, part way toward the target. */
    private static Vec3 beside(ServerPlayer player, Vec3 target) {
        // Forward distance is 45% of the horizontal gap, kept between 0.5 and AHEAD, and is
        // computed before normalizing. Example: a target 4 blocks away gives 1.8; one 10 blocks
        // away gives 2.5.
        Vec3 to = new Vec3(target.x - player.getX(), 0.0, target.z - player.getZ());
        double ahead = Mth.clamp(to.length() * 0.45, 0.5, AHEAD);
        // When the target is almost straight above or below, the horizontal vector is near zero,
        // so the player's facing is used instead.
        to = to.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0f, player.getYRot()) : to.normalize();
        Vec3 side = new Vec3(-to.z, 0.0, to.x);
        // Tries full then half sideways offsets on each side. The first spot with ground and
        // headroom wins; the player's own position is the last resort.
        for (double s : new double[]{SIDE, -SIDE, SIDE * 0.5, -SIDE * 0.5}) {
            Vec3 ground = ground(player.level(), player.position().add(side.scale(s)).add(to.scale(ahead)));
            if (ground != null) {
                return ground;
            }
        }
        return player.position();
    }

    /**
     * Scans from the block holding the point down through the four blocks below it, e.g. y 64.3
     * checks blocks 64 to 60. Only the first solid block counts: if the 0.8 wide, about 1.2 high
     * box on its top is blocked, the result is null, with no further search.
     */
    private static Vec3 ground(Level level, Vec3 at) {
        BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        for (int dy = 1; dy >= -3; dy--) {
            block.set(Mth.floor(at.x), Mth.floor(at.y) + dy - 1, Mth.floor(at.z));
            VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block);
            if (!shape.isEmpty()) {
                Vec3 top = new Vec3(at.x, block.getY() + shape.max(Direction.Axis.Y), at.z);
                return level.noCollision(new AABB(top.x - 0.4, top.y + 0.01, top.z - 0.4, top.x + 0.4, top.y + 1.2, top.z + 0.4)) ? top : null;
            }
        }
        return null;
    }

    /**
     * Removes finished runs through the iterator so the map can change while it is being walked.
     */
    private static void tick(MinecraftServer server) {
        Iterator<Run> it = runs.values().iterator();
        while (it.hasNext()) {
            Run run = it.next();
            if (!step(run)) {
                finish(run);
                it.remove();
            }
        }
    }

    /** Advances one run a tick, false once it is over. */
    private static boolean step(Run run) {
        // Returns false to end the run; tick then calls finish. Every path that ends early hands
        // the donut back, except once the opening moment has passed.
        ServerPlayer player = run.player;
        boolean playerGone = player.isRemoved() || player.hasDisconnected();
        // Waiting phase: waits up to SEND_OUT_WAIT ticks for the send-out. It gives up early if
        // the player leaves or the spawned entity is removed.
        if (run.hoopa == null || !run.ready) {
            if (!playerGone && ++run.waited <= SEND_OUT_WAIT) {
                if (run.hoopa != null && run.hoopa.isRemoved()) {
                    return giveBack(run);
                }
                return true;
            }
            return giveBack(run);
        }
        // After the opening moment the donut belongs to the opened distortion, so it is not
        // returned.
        if (run.hoopa.isRemoved() || playerGone || run.hoopa.level() != player.level()) {
            if (!run.opened) {
                giveBack(run);
            }
            return false;
        }
        PokemonEntity hoopa = run.hoopa;
        ServerLevel level = (ServerLevel) hoopa.level();
        // age starts at -1, so the first ready tick is age 0.
        run.age++;
        int age = run.age;

        if (age == 0) {
            // A sent-out hoopa is held where it landed, facing the player.
            if (run.sent != null) {
                // The landing spot can differ from the one aimed at, so the real position is
                // taken.
                run.spot = hoopa.position();
            }
            run.yaw = yawTo(run.spot, player.position());
            hold(run);
            send(hoopa, MOTION, run.yaw);
            run.sentYaw = run.yaw;
            run.held = donut(level, run);
        }
        // run.spot is fixed and hold pins the Hoopa there, so yaws are measured from it.
        if (age < TURN) {
            run.yaw = Mth.approachDegrees(run.yaw, yawTo(run.spot, player.position()), 6.0f);
        } else if (age < TURN + TURN_TICKS) {
            run.yaw = Mth.approachDegrees(run.yaw, yawTo(run.spot, run.distortion.base()), 180.0f / TURN_TICKS);
        } else {
            run.yaw = yawTo(run.spot, run.distortion.base());
        }
        hold(run);
        // A face packet goes out only when the yaw has moved more than FACE_STEP since the last
        // one, which keeps packets down while the Hoopa is still.
        if (Math.abs(Mth.wrapDegrees(run.yaw - run.sentYaw)) > FACE_STEP) {
            send(hoopa, Play.FACE, run.yaw);
            run.sentYaw = run.yaw;
        }
        Vec3 mouth = mouth(hoopa, run.yaw);
        if (run.held != null) {
            run.held.setPos(mouth);
            for (int i = 0; i < BITES.length; i++) {
                if (age != BITES[i]) {
                    continue;
                }
                level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.8f, 1.1f + 0.1f * i);
                if (i == BITES.length - 1) {
                    ours.remove(run.held.getUUID());
                    run.held.discard();
                    run.held = null;
                } else {
                    // Shrink to the remaining fraction over three ticks.
                    size(run.held, DONUT_SIZE * (BITES.length - 1 - i) / (BITES.length - 1), 3);
                }
            }
        }
        // Example: age 27 is within 4 ticks of bite 31 and a multiple of 3, so a crumb falls; age
        // 24 is 7 ticks from bite 31 and 9 from bite 15, so none falls.
        if (age >= CRUMBS_FROM && age <= CRUMBS_TO && age % 3 == 0 && nearBite(age)) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, run.donut), mouth.x, mouth.y, mouth.z, 1, 0.04, 0.03, 0.04, 0.02);
        }
        if (age == BURP) {
            level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.PLAYER_BURP, SoundSource.NEUTRAL, 0.5f, 1.6f);
        }

        // One-off charge-up: stirs the distortion and bursts particles around the middle of the
        // Hoopa.
        if (age == RIM) {
            Distortions.stir(level, run.distortion);
            Vec3 middle = hoopa.position().add(0.0, hoopa.getBbHeight() / 2.0f, 0.0);
            level.sendParticles(HoopaSummon.dust(0xFF47CA, 1.0f), middle.x, middle.y, middle.z, 16, hoopa.getBbWidth() * 0.6, hoopa.getBbHeight() * 0.5, hoopa.getBbWidth() * 0.6, 0);
            level.sendParticles(ParticleTypes.END_ROD, middle.x, middle.y, middle.z, 3, 0.3, 0.4, 0.3, 0.04);
            level.playSound(null, middle.x, middle.y, middle.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 0.8f, 1.5f);
        }
        if (age > RIM && age < RIM_END && age % 3 == 0) {
            Vec3 middle = hoopa.position().add(0.0, hoopa.getBbHeight() / 2.0f, 0.0);
            level.sendParticles(HoopaSummon.dust(age % 6 == 0 ? 0xFFD5FF : 0xFF47CA, 1.0f), middle.x, middle.y, middle.z, 6, hoopa.getBbWidth() * 0.5, hoopa.getBbHeight() * 0.45, hoopa.getBbWidth() * 0.5, 0);
        }
        if (age == GATE || age == FLASH) {
            Vec3 head = hoopa.position().add(0.0, hoopa.getBbHeight() * 0.85, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z, 6, 0.35, 0.2, 0.35, 0.05);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.NEUTRAL, 0.7f, age == FLASH ? 1.6f : 1.2f);
        }

        if (age == THROW) {
            throwRing(level, run);
        }
        if (run.ring != null) {
            flyRing(level, run);
        }
        // openAt stays at Integer.MAX_VALUE until the throw sets it. Even if the ring display
        // could not be created, the opening still happens on time.
        if (age == run.openAt) {
            run.opened = true;
            // opened is set before the check, so a later early exit does not hand the donut back a
            // second time.
            if (!WorldData.get(level.getServer()).distortions.contains(run.distortion)) {
                // The distortion is already gone: give the donut back.
                giveBack(run);
                if (!playerGone) {
                    Distortions.noneNearby(player);
                }
            } else if (!Distortions.open(player, run.distortion, run.donut)) {
                giveBack(run);
            }
        }
        // A Hoopa that was already out is left standing once the ring is gone. A sent-out one
        // holds on until GO_BACK.
        if (age >= END && run.sent == null && run.ring == null) {
            return false;
        }
        if (age >= GO_BACK) {
            if (run.sent != null && run.sent.getEntity() == hoopa) {
                run.sent.tryRecallWithAnimation();
            }
            return false;
        }
        return true;
    }

    private static void throwRing(ServerLevel level, Run run) {
        PokemonEntity hoopa = run.hoopa;
        // Size factor is the form's base scale times the effective scale, divided by 16. RING_FROM
        // and RING_PX are multiplied by it.
        double scale = hoopa.getPokemon().getForm().getBaseScale() * hoopa.getPokemon().getEffectiveScale() / 16.0f;
        Vec3 ahead = Vec3.directionFromRotation(0.0f, run.yaw);
        // Rotates the facing vector 90 degrees; for yaw 0 the facing is +Z and this gives +X.
        Vec3 left = new Vec3(ahead.z, 0.0, -ahead.x);
        run.ringSize = (float) (RING_PX * scale);
        run.ringFrom = hoopa.position().add(left.scale(RING_FROM[0] * scale)).add(0.0, RING_FROM[1] * scale, 0.0)
                .add(ahead.scale(RING_FROM[2] * scale));
        // Aim point is the distortion base, pushed 0.1 along its normal and raised RIFT_HEIGHT.
        run.ringTo = run.distortion.base().add(run.distortion.normal().scale(0.1)).add(0.0, RIFT_HEIGHT, 0.0);
        int flight = Mth.clamp((int) Math.round(run.ringFrom.distanceTo(run.ringTo) / RING_SPEED), RING_MIN_TICKS, RING_MAX_TICKS);
        // The landing tick fixes the opening tick for step.
        run.openAt = THROW + flight;
        Display.ItemDisplay ring = EntityType.ITEM_DISPLAY.create(level);
        if (ring != null) {
            ring.setPos(run.ringFrom.x, run.ringFrom.y, run.ringFrom.z);
            ((ItemDisplayAccessor) ring).hyperspace_wormholes$setItem(new ItemStack(ModItems.HOOPA_THROWN_RING.get()));
            ((DisplayAccessor) ring).hyperspace_wormholes$setBrightness(new Brightness(15, 15));
            ((DisplayAccessor) ring).hyperspace_wormholes$setTransformation(ringPose(Vec3.ZERO, run.yaw, RING_TURN, run.ringSize));
            ring.addTag(TAG);
            ours.add(ring.getUUID());
            level.addFreshEntity(ring);
            run.ring = ring;
        }
        level.playSound(null, run.ringFrom.x, run.ringFrom.y, run.ringFrom.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.NEUTRAL, 1.0f, 1.3f);
        level.playSound(null, run.ringFrom.x, run.ringFrom.y, run.ringFrom.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.6f, 1.6f);
    }

    private static void flyRing(ServerLevel level, Run run) {
        // Ages here count from the throw. flight is the same tick count throwRing used.
        int age = run.age - THROW;
        int flight = run.openAt - THROW;
        Display.ItemDisplay ring = run.ring;
        // The ring is removed RING_FLARE ticks after landing, or at once if something else removed
        // it.
        if (age >= flight + RING_FLARE || ring.isRemoved()) {
            ours.remove(ring.getUUID());
            ring.discard();
            run.ring = null;
            return;
        }
        // The landed ring lies flat, with yaw taken from the distortion normal.
        float wall = yawTo(Vec3.ZERO, run.distortion.normal());
        if (age >= flight) {
            if (age == flight) {
                // On the landing tick the ring grows to RING_FLARE_SIZE times its size with no
                // tilt, eased over RING_FLARE ticks, at the aim point.
                pose(ring, ringPose(run.ringTo.subtract(run.ringFrom), wall, new Quaternionf(), run.ringSize * RING_FLARE_SIZE), RING_FLARE);
                level.sendParticles(ParticleTypes.END_ROD, run.ringTo.x, run.ringTo.y, run.ringTo.z, 16, 0.3, 0.3, 0.3, 0.12);
                level.sendParticles(HoopaSummon.dust(0xF3FF00, 1.2f), run.ringTo.x, run.ringTo.y, run.ringTo.z, 14, 0.4, 0.4, 0.4, 0.0);
            }
            return;
        }
        // Two trail samples per tick, half a tick apart along the path. The WAX_ON sparkle
        // alternates between them from tick to tick.
        for (int i = 0; i < 2; i++) {
            Vec3 here = ringAt(run, (age + i * 0.5) / flight);
            level.sendParticles(HoopaSummon.dust(i == 0 ? 0xFFE145 : 0xF9C539, 1.3f), here.x, here.y, here.z, 2, 0.08, 0.08, 0.08, 0);
            level.sendParticles(ParticleTypes.END_ROD, here.x, here.y, here.z, 1, 0.05, 0.05, 0.05, 0.005);
            if (age % 2 == i) {
                level.sendParticles(ParticleTypes.WAX_ON, here.x, here.y, here.z, 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        // Poses are sent only every RING_STEP ticks. Each one targets the point RING_STEP ticks
        // ahead and is eased over the gap, so clients fill in the motion. Example: with a flight
        // of 7 the poses go out at 0, 2, 4 and 6, and the last aims at tick 7 over 1 tick.
        if (age % RING_STEP != 0) {
            return;
        }
        int next = Math.min(age + RING_STEP, flight);
        Vec3 at = ringAt(run, (double) next / flight).subtract(run.ringFrom);
        // The last pose before landing already switches to the flat, wall-facing orientation.
        // Earlier poses spin by RING_SPIN degrees per flight tick on top of the tilt.
        pose(ring, next >= flight ? ringPose(at, wall, new Quaternionf(), run.ringSize) : ringPose(at, run.yaw + RING_SPIN * next, RING_TURN, run.ringSize), next - age);
    }

    private static Vec3 ringAt(Run run, double s) {
        // 4 s (1 - s) is 0 at both ends and 1 at s = 0.5, so the ring rises by exactly arc at
        // mid-flight.
        double arc = Math.min(RING_ARC + RING_ARC_PER_BLOCK * run.ringFrom.distanceTo(run.ringTo), RING_ARC_MAX);
        return run.ringFrom.lerp(run.ringTo, s).add(0.0, arc * 4.0 * s * (1.0 - s), 0.0);
    }

    static Transformation ringPose(Vec3 at, float yaw, Quaternionfc held, float scale) {
        // Turns by -yaw about Y to match the entity yaw convention, then applies the held tilt.
        // The result holds a translation, that turn and a uniform scale.
        Quaternionf turn = new Quaternionf().rotationY((float) Math.toRadians(-yaw)).mul(held);
        return new Transformation(new Vector3f((float) at.x, (float) at.y, (float) at.z), turn, new Vector3f(scale, scale, scale), new Quaternionf());
    }

    /**
     * Delay 0 makes the client start easing to the new pose at once, over the given number of
     * ticks.
     */
    static void pose(Display display, Transformation pose, int ticks) {
        ((DisplayAccessor) display).hyperspace_wormholes$setDuration(ticks);
        ((DisplayAccessor) display).hyperspace_wormholes$setDelay(0);
        ((DisplayAccessor) display).hyperspace_wormholes$setTransformation(pose);
    }

    /**
     * Runs every tick, so pathing, momentum and look targets cannot move or turn the Hoopa.
     * Current and previous-tick rotations are all set to the same yaw.
     */
    private static void hold(Run run) {
        PokemonEntity hoopa = run.hoopa;
        hoopa.getNavigation().stop();
        hoopa.setDeltaMovement(Vec3.ZERO);
        hoopa.setPos(run.spot);
        hoopa.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        hoopa.setYRot(run.yaw);
        hoopa.setYBodyRot(run.yaw);
        hoopa.setYHeadRot(run.yaw);
        hoopa.yRotO = run.yaw;
        hoopa.yBodyRotO = run.yaw;
        hoopa.yHeadRotO = run.yaw;
        hoopa.setXRot(0.0f);
    }

    /**
     * Yaw in the game's convention: a target due +Z gives 0 and one due +X gives -90.
     */
    static float yawTo(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * A point just past the front of the bounding box, at 80% of its height.
     */
    private static Vec3 mouth(PokemonEntity hoopa, float yaw) {
        Vec3 ahead = Vec3.directionFromRotation(0.0f, yaw).scale(hoopa.getBbWidth() * 0.5 + 0.15);
        return hoopa.position().add(ahead).add(0.0, hoopa.getBbHeight() * 0.8, 0.0);
    }

    /**
     * Spawns a one-item copy of the donut that always faces the viewer, at full brightness. The
     * display may not be created, in which case there is no donut to show, but the run goes on.
     */
    private static Display.ItemDisplay donut(ServerLevel level, Run run) {
        Display.ItemDisplay held = EntityType.ITEM_DISPLAY.create(level);
        if (held == null) {
            return null;
        }
        Vec3 at = mouth(run.hoopa, run.yaw);
        held.setPos(at.x, at.y, at.z);
        ((ItemDisplayAccessor) held).hyperspace_wormholes$setItem(run.donut.copyWithCount(1));
        ((DisplayAccessor) held).hyperspace_wormholes$setBillboard(Display.BillboardConstraints.CENTER);
        ((DisplayAccessor) held).hyperspace_wormholes$setBrightness(new Brightness(15, 15));
        size(held, DONUT_SIZE, 0);
        held.addTag(TAG);
        ours.add(held.getUUID());
        level.addFreshEntity(held);
        return held;
    }

    /**
     * Sets only a uniform scale; with 0 ticks the change is immediate.
     */
    private static void size(Display display, float scale, int ticks) {
        ((DisplayAccessor) display).hyperspace_wormholes$setDuration(ticks);
        ((DisplayAccessor) display).hyperspace_wormholes$setDelay(0);
        ((DisplayAccessor) display).hyperspace_wormholes$setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(scale, scale, scale), new Quaternionf()));
    }

    /** Sends the motion to players tracking the hoopa or within 64 blocks of it. */
    static void send(PokemonEntity hoopa, String motion, float yaw) {
        // A set merges trackers with nearby players, so nobody gets the packet twice.
        Set<ServerPlayer> to = new HashSet<>(tracking(hoopa));
        if (hoopa.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(hoopa) < 64.0 * 64.0) {
                    to.add(player);
                }
            }
        }
        Play play = new Play(hoopa.getId(), motion, yaw);
        for (ServerPlayer player : to) {
            PacketDistributor.sendToPlayer(player, play);
        }
    }

    /**
     * Reads the server chunk map's tracker for the entity. The set is empty when the entity is not
     * tracked or not on a server level.
     */
    private static Set<ServerPlayer> tracking(Entity entity) {
        Set<ServerPlayer> players = new HashSet<>();
        if (!(entity.level() instanceof ServerLevel level)) {
            return players;
        }
        ChunkMap.TrackedEntity tracked = level.getChunkSource().chunkMap.entityMap.get(entity.getId());
        if (tracked != null) {
            for (ServerPlayerConnection connection : tracked.seenBy) {
                players.add(connection.getPlayer());
            }
        }
        return players;
    }

    private static boolean nearBite(int age) {
        for (int bite : BITES) {
            if (Math.abs(age - bite) <= CRUMBS_NEAR) {
                return true;
            }
        }
        return false;
    }

    /** Returns false so it can end a tick. */
    private static boolean giveBack(Run run) {
        if (run.donut.isEmpty()) {
            return false;
        }
        ItemStack back = run.donut.copy();
        run.donut = ItemStack.EMPTY;
        ServerPlayer player = run.player;
        if (player.isRemoved() || player.hasDisconnected()) {
            if (run.hoopa != null && run.hoopa.level() instanceof ServerLevel level) {
                level.addFreshEntity(new ItemEntity(level, run.spot.x, run.spot.y + 0.5, run.spot.z, back));
            }
        } else if (!player.getInventory().add(back)) {
            player.drop(back, false);
        }
        return false;
    }

    /**
     * Called once for every run that ends, however it ended: removes any donut or ring display
     * still out.
     */
    private static void finish(Run run) {
        if (run.held != null) {
            ours.remove(run.held.getUUID());
            run.held.discard();
        }
        if (run.ring != null) {
            ours.remove(run.ring.getUUID());
            run.ring.discard();
        }
        if (run.hoopa != null && !run.hoopa.isRemoved()) {
            // Clear the motion on clients when the run ends early.
            if (run.age >= 0 && run.age < END) {
                send(run.hoopa, "", run.yaw);
            }
            // Runs that reach GO_BACK were already recalled in step, so only runs ending sooner
            // are recalled here.
            if (run.sent != null && run.sent.getEntity() == run.hoopa && run.age < GO_BACK) {
                run.sent.tryRecallWithAnimation();
            }
        }
    }

    private static class Run {
        ServerPlayer player;
        Distortions.Distortion distortion;
        ItemStack donut;
        PokemonEntity hoopa;
        /**
         * Non-null only when start sent the Hoopa out from the party. Such runs are recalled at
         * the end.
         */
        Pokemon sent;
        Vec3 spot;
        /**
         * True once the Hoopa can be used: at once for one already out, or when the send-out
         * future completes.
         */
        boolean ready;
        /**
         * Set at the opening tick whatever the outcome, so later exits skip giveBack.
         */
        boolean opened;
        int waited;
        /**
         * -1 until the first ready tick. finish reads it to tell runs that never started.
         */
        int age = -1;
        /**
         * Stays at Integer.MAX_VALUE until the throw, so the opening check cannot fire earlier.
         */
        int openAt = Integer.MAX_VALUE;
        float yaw;
        /**
         * Last yaw sent to clients, compared against FACE_STEP.
         */
        float sentYaw;
        float ringSize;
        Display.ItemDisplay held;
        Display.ItemDisplay ring;
        Vec3 ringFrom;
        Vec3 ringTo;
    }
}
