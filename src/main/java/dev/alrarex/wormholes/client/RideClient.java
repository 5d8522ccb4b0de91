package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.network.RideFollowPayload;
import dev.alrarex.wormholes.network.RideStartPayload;
import dev.alrarex.wormholes.network.RideStatePayload;
import dev.alrarex.wormholes.ride.Mounts;
import dev.alrarex.wormholes.ride.RideLegend;
import dev.alrarex.wormholes.ride.Stamina;
import dev.alrarex.wormholes.ride.TunnelLayout;
import dev.alrarex.wormholes.ride.WarpTunnel;
import dev.alrarex.wormholes.ride.WormholeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Client side of a warp ride: flight through the tunnel, steering, camera and screen fades.
 * The tunnel is laid out from the seed the server sends.
 */
public final class RideClient {
    private RideClient() {
    }

    private static boolean active;

    // The tunnel everything in this class draws from, laid out from the server's seed.
    private static TunnelLayout layout = TunnelLayout.seeded(0L);
    private static long seed;
    /** The legend being ridden, or {@link RideLegend#NONE}. */
    private static RideLegend mount = RideLegend.NONE;

    /** Ticks since the ride started moving. */
    private static int ticks;

    private static double progress;
    private static double prevProgress;
    /** Warp distance covered. */
    private static double warp;
    private static double prevWarp;
    /** Offset from the tunnel centre, on both axes. */
    private static float offX;
    private static float offY;
    private static float prevOffX;
    private static float prevOffY;
    private static float speed;

    /** Lowest speed the passenger uses while catching up to the leader. */
    private static final float FOLLOW_MARGIN = 0.8F;

    /** The leader's reported progress. It only ever grows. */
    private static double followProgress;
    /** Where the leader is across the tunnel; the passenger mirrors it rather than steering. */
    private static float followX;
    private static float followY;
    /** Whether this client rides as the passenger, fixed at the start. */
    private static boolean passenger;
    /** Next wormhole and gold ring to pass, in order. */
    private static int nextWormhole;
    private static int nextGoldRing;

    /** Sideways drift. */
    private static float velX;
    private static float velY;
    /** The bank, in degrees; follows the sideways drift. */
    private static float prevRoll;
    private static float roll;

    private static final float STEER_ACCEL = 0.17F;
    /** Sideways friction against the steering impulse. */
    private static final float STEER_DRAG = 0.85F;
    private static final float STREAK_SPAWN_Z = 420.0F;
    /** How long the picture takes to clear during the opening. */
    private static final float COVER_FADE_TICKS = 13.0F;
    /** How long the picture takes to clear otherwise. */
    private static final float CLEAR_TICKS = 20.0F;
    /** Longest a white-out is held once the ride is over. */
    private static final int COVER_LIMIT_TICKS = 400;

    /** How long to wait for the player to be seated on the legend before the ride starts anyway. */
    private static final int SEAT_WAIT_TICKS = 40;
    private static final float ARRIVAL_TICKS = 28.0F;
    /** The controls ease in over this many ticks. */
    private static final float STEER_EASE_TICKS = 20.0F;
    /** White-outs longer than this ramp over {@link #LAST_WHITE_TICKS} and hold for the rest. */
    private static final int LONG_WHITE_OUT = 20;
    private static final int LAST_WHITE_TICKS = 13;

    private static float facingYaw;
    private static float facingPitch;
    private static int boostUntil;

    private static Stamina stamina = new Stamina();

    /** The wormhole the exhausted rider is pulled toward, or -1. */
    private static int dragTarget = -1;

    private static CameraType previousCamera;

    private static float flash;
    private static float prevFlash;
    private static float whiteOutRate;
    private static int whiteTicks;
    /** Ticks to hold before the white-out starts ramping. */
    private static int whiteWait;
    private static int seatWait;
    private static boolean arriving;

    /** Gold rings collected, by the tick they were collected on. */
    private static final Map<Integer, Integer> COLLECTED_RINGS = new HashMap<>();

    /** Wormholes entered, by the tick they were entered on. */
    private static final Map<Integer, Integer> TOUCHED = new HashMap<>();

    /**
     * These arrays must stay as long as TRAIL_LENGTH, which the loops and copies use.
     */
    private static final float[] TRAIL_X = new float[26];
    private static final float[] TRAIL_Y = new float[26];
    /** Tunnel progress at each trail sample. */
    private static final double[] TRAIL_PROGRESS = new double[26];

    public static boolean isActive() {
        return active;
    }

    public static TunnelLayout layout() {
        return layout;
    }

    public static long seed() {
        return seed;
    }

    public static RideLegend mount() {
        return mount;
    }

    public static float time(float partialTick) {
        return ticks + partialTick;
    }

    public static double progress(float partialTick) {
        float time = time(partialTick);
        double at = WarpEntryClose.flying(time)
                ? WarpEntryClose.progress(time)
                : Mth.lerp(partialTick, prevProgress, progress);
        // The shown position trails the flown one by lead(time). At time 0 it sits 227.2 behind,
        // and it closes 1.6 per tick until the two meet at time 142.
        return at - lead(time);
    }

    /** How far the shown position trails the flown one during the opening. */
    private static double lead(float time) {
        // At time 100 the lead is (142 - 100) * 1.6 = 67.2. From time 142 on it is 0.
        return Math.max(0.0F, 142.0F - time) * 1.6F;
    }

    /** 0 before the arrival, 1 once it has finished, smoothed in between. */
    public static float arrival(float partialTick) {
        float x = Mth.clamp((time(partialTick) - 141.0F + 8.0F) / ARRIVAL_TICKS, 0.0F, 1.0F);
        // Smoothstep of x. x is 0 up to time 133 and 1 from time 161.
        return x * x * (3.0F - 2.0F * x);
    }

    public static double warpDistance(float partialTick) {
        return Mth.lerp(partialTick, prevWarp, warp);
    }

    public static float offX(float partialTick) {
        float time = time(partialTick);
        return WarpEntryClose.flying(time) ? WarpEntryClose.offX(time) : Mth.lerp(partialTick, prevOffX, offX);
    }

    public static float offY(float partialTick) {
        float time = time(partialTick);
        return WarpEntryClose.flying(time) ? WarpEntryClose.offY(time) : Mth.lerp(partialTick, prevOffY, offY);
    }

    public static float roll(float partialTick) {
        float time = time(partialTick);
        return WarpEntryClose.flying(time) ? WarpEntryClose.roll(time) : Mth.lerp(partialTick, prevRoll, roll);
    }

    /**
     * Rolls the player and mount with the bank, and scales the ridden body and its riders
     * while the legend is shrunk, both about the middle of the ridden body.
     */
    public static void bank(Entity entity, PoseStack poseStack, float partialTick) {
        if (!active) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Entity mount = player.getVehicle();
        Entity body = mount != null ? mount : player;
        // Floored above zero so the pose never collapses to a zero scale.
        float size = Math.max(WarpEntryClose.legendScale(partialTick), 0.0001F);
        float roll = roll(partialTick);
        // Shrinking applies to the ridden body and anything riding it. Banking applies only to the
        // player and their mount.
        boolean shrinks = size < 1.0F && (entity == body || entity.getVehicle() == body);
        // Rolls under 0.05 degrees are skipped.
        boolean banks = Math.abs(roll) >= 0.05F && (entity == player || entity == mount);
        if (!shrinks && !banks) return;

        // Rotation and scale both act about the middle of the ridden body, taken relative to the
        // entity being drawn, so rider and mount turn as one.
        Vec3 pivot = body.getPosition(partialTick).add(0.0, body.getBbHeight() * 0.5, 0.0)
                .subtract(entity.getPosition(partialTick));
        float yaw = facingYaw * Mth.DEG_TO_RAD;
        poseStack.translate(pivot.x, pivot.y, pivot.z);
        if (banks) {
            // The axis (-sin yaw, 0, cos yaw) is the horizontal direction the mount faces, so this
            // rolls about the line of flight.
            poseStack.mulPose(new Quaternionf().rotationAxis(roll * Mth.DEG_TO_RAD, -Mth.sin(yaw), 0.0F, Mth.cos(yaw)));
        }
        if (shrinks) {
            poseStack.scale(size, size, size);
        }
        poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /** Fraction of this tick's step already travelled; follows the entry flight while it runs. */
    public static float travelled(float partialTick) {
        double step = progress - prevProgress;
        // Written as !(step < 0.0001) so a tiny or NaN step falls back to partialTick instead of
        // being divided by.
        if (WarpEntryClose.flying(time(partialTick)) && !(step < 0.0001)) {
            return Mth.clamp((float) ((progress(partialTick) - prevProgress) / step), 0.0F, 1.0F);
        }
        return partialTick;
    }

    public static float speed(float partialTick) {
        float time = time(partialTick);
        return WarpEntryClose.flying(time) ? WarpEntryClose.speed(time) : speed;
    }

    public static float speed() {
        return speed;
    }

    public static float flash(float partialTick) {
        float f = Mth.lerp(partialTick, prevFlash, flash);
        // Smoothstep of the tick-interpolated flash. The entry flight's own white wins where it is
        // brighter.
        return Math.max(f * f * (3.0F - 2.0F * f), WarpEntryClose.white(partialTick));
    }

    public static boolean isCovered() {
        return arriving;
    }

    public static int staminaHalves() {
        return stamina.halves();
    }

    public static boolean exhausted() {
        return dragTarget >= 0;
    }

    /** Ticks since the ring was collected, or -1. */
    public static int collectedAge(int index) {
        Integer at = COLLECTED_RINGS.get(index);
        return at == null ? -1 : ticks - at.intValue();
    }

    /** Ticks since the wormhole was entered, or -1. */
    public static int touchedAge(int index) {
        Integer at = TOUCHED.get(index);
        return at == null ? -1 : ticks - at.intValue();
    }

    public static void start(RideStartPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        List<RideStartPayload.WaystoneHole> waystones = payload.waystones();
        active = true;

        seed = payload.seed();
        // Fixed holes are indexed in payload order and all get 0 for the ring count.
        layout = waystones.isEmpty()
                ? TunnelLayout.seeded(seed, payload.gameColours(), payload.legendaries(),
                        payload.only() < 0 ? null : WormholeType.byId(payload.only()), payload.onlyRings())
                // The server sent a fixed set of holes; lay those out instead of seeding.
                : TunnelLayout.fixed(seed, IntStream.range(0, waystones.size())
                        .mapToObj(j -> new WarpTunnel.Wormhole(j, waystones.get(j).distance(),
                                waystones.get(j).x(), waystones.get(j).y(), 0,
                                WormholeType.byId(waystones.get(j).type())))
                        .toList(), waystones.stream().map(RideStartPayload.WaystoneHole::name).toList());
        mount = RideLegend.byId(payload.mount());
        passenger = payload.passenger();
        followX = 0;
        followY = 0;
        followProgress = 0.0F;

        ticks = 0;
        prevWarp = warp = 0;
        prevProgress = progress = 0;
        // No sideways drift until they ask for it.
        velX = velY = 0;
        prevOffX = prevOffY = 0;
        offX = offY = 0;
        speed = 1.6F;
        prevRoll = roll = 0;

        facingYaw = facingPitch = 0;
        nextGoldRing = nextWormhole = 0;
        TOUCHED.clear();
        stamina = new Stamina();
        dragTarget = -1;

        COLLECTED_RINGS.clear();
        boostUntil = 0;

        // Seeded from the ride seed, so rides with the same seed start with the same streaks.
        seedStreaks(RandomSource.create(seed));
        Arrays.fill(TRAIL_X, 0.0F);
        Arrays.fill(TRAIL_Y, 0.0F);
        for (int i = 0; i < TRAIL_LENGTH; i++) {
            // Samples start 1.6 apart, one tick at the starting speed.
            TRAIL_PROGRESS[i] = -i * 1.6F;
        }

        // Starts fully covered and clears during the opening.
        prevFlash = flash = 1.0F;
        arriving = false;
        whiteOutRate = 0;
        seatWait = 0;
        WarpEntryCamera.reset();
        WarpEntryClose.reset();
        whiteWait = 0;
        // Saved before third person is forced. reset() puts it back, while end() switches to first
        // person instead.
        previousCamera = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);

        RideFlightSounds.forMount(mount).forEach(mc.getSoundManager()::play);

        JadeCompat.hide();

        play(SoundEvents.BEACON_ACTIVATE, 1.8F, 1.0F);
    }

    /** Ends the ride; the screen stays covered until the arrival view is ready. */
    public static void end() {
        // Covers even after the ride has stopped if a white-out is still running, so the arrival
        // is held covered until ArrivalView is ready.
        if (active || whiteOutRate > 0) {
            prevFlash = 1.0F;
            flash = 1.0F;
            whiteOutRate = 0;
            arriving = true;
            ArrivalView.reset();
        }
        UltraWormholeMusic.fadeOut();
        if (!active) return;
        active = false;
        WarpEntryCamera.reset();
        WarpEntryClose.reset();
        whiteWait = 0;
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        previousCamera = null;
        JadeCompat.restore();
        play(SoundEvents.BEACON_DEACTIVATE, 1.4F, 0.9F);
    }

    /** Drops all ride state at once and restores the camera. */
    public static void reset() {
        Minecraft mc = Minecraft.getInstance();
        active = false;
        WarpEntryCamera.reset();
        WarpEntryClose.reset();
        whiteWait = 0;
        prevFlash = 0.0F;
        flash = 0.0F;
        arriving = false;
        hush(mc);
        whiteOutRate = 0;
        if (previousCamera != null) {
            mc.options.setCameraType(previousCamera);
        }
        previousCamera = null;
        JadeCompat.restore();
        UltraWormholeMusic.stopNow();
    }

    /** Covers the screen over the given number of ticks. */
    public static void whiteOut(int ticks) {
        // Long white-outs ramp quickly and hold for the rest of the time.
        int ramp = ticks > LONG_WHITE_OUT ? LAST_WHITE_TICKS : Math.max(1, ticks);
        // A white-out of 60 ticks holds 47 and then ramps over 13. One of 10 ramps over 10 with no
        // hold, and zero or less covers in one tick.
        whiteOutRate = 1.0F / ramp;
        whiteWait = Math.max(0, ticks - ramp);
        whiteTicks = 0;
        play(SoundEvents.BEACON_POWER_SELECT, 0.7F, 1.0F);
    }

    public static void onFollow(RideFollowPayload payload) {
        if (!active || !passenger) return;

        // Keeping the largest report means a lower one arriving later never moves the target back.
        followProgress = Math.max(followProgress, payload.progress());
        followX = payload.offX();
        followY = payload.offY();
    }

    public static void tick(Minecraft mc) {
        if (mc.isPaused()) return;

        // Set before any branch so flash(partialTick) always interpolates from last tick's value.
        prevFlash = flash;
        boolean loading = mc.screen instanceof ReceivingLevelScreen;

        // While a level loads, the screen is held fully white and the arrival view starts over.
        if (flash > 0 && loading) {
            prevFlash = 1.0F;
            flash = 1.0F;
            if (arriving) ArrivalView.reset();
        } else if (arriving && !ArrivalView.ready(mc)) {
            // Keep covered until the arrival view is ready.
            flash = 1.0F;
        } else if (whiteOutRate > 0) {
            arriving = false;
            if (whiteWait > 0) whiteWait--;
            else if (!WarpEntryClose.playing()) flash = Math.min(1.0F, flash + whiteOutRate);
            if (active) {
                flash = Math.max(flash, WarpEntryClose.white(1.0F));
            }

            // Give up on a white-out held too long after the ride.
            if (!active && ++whiteTicks > COVER_LIMIT_TICKS) whiteOutRate = 0;
        } else if (!active || ticks > 0) {
            arriving = false;
            boolean opening = active && ticks <= 141;
            // Clears in 13 ticks during the opening and in 20 otherwise.
            flash = Math.max(0, flash - 1 / (opening ? COVER_FADE_TICKS : CLEAR_TICKS));
        }

        hush(mc);

        if (!active) return;
        LocalPlayer player = mc.player;
        if (player == null) { reset(); return; }
        // Ride logic runs only inside ULTRA_WARP. Elsewhere only the cover and the hush above are
        // updated.
        if (player.level().dimension() != Wormholes.ULTRA_WARP) return;

        // Wait for the level to load and the player to be seated before the ride starts.
        if (ticks == 0) {
            if (loading) return;
            keepSeated(player);
            // The ride starts once the player is on the legend, or after 40 ticks of waiting.
            if (!onLegend(player) && seatWait++ < SEAT_WAIT_TICKS) return;
        }

        ticks++;
        // Checked every 40 ticks, so music that has stopped is restarted within that many ticks.
        if (ticks % 40 == 0
                && !UltraWormholeMusic.isPlayingForRide()) {
            UltraWormholeMusic.start();
        }

        boolean opening = ticks <= 141;
        if (!opening) {
            // Stamina counts ticks from the end of the opening.
            stamina.tick(ticks - 141);
        }

        if (opening) {
            // Nothing moves during the opening; copying the current values into the previous ones
            // holds the interpolation still.
            prevProgress = progress;
            prevOffX = offX;
            prevOffY = offY;
        } else if (WarpEntryClose.playing()) {
            drawnIn();
        } else if (passenger) {
            follow();
        } else {
            if (stamina.exhausted() && dragTarget < 0) {
                // Picked once, when stamina first runs out; it holds until the next start().
                dragTarget = layout.firstWormholeAfter(progress);
                play(SoundEvents.BEACON_DEACTIVATE, 0.7F, 1.0F);
            }

            steer(player);
            advance();
        }

        // The second argument is the ticks left until the white-out reaches full cover, or -1 when
        // none runs. A wait of 5 with flash 0.5 and rate 1/13 gives 5 + 0.5 * 13 = 11.5.
        WarpEntryClose.tick(ticks, whiteOutRate > 0 ? whiteWait + (1.0F - flash) / whiteOutRate : -1.0F);
        recordTrail();
        if (!opening && !WarpEntryClose.playing()) foresee();

        WarpEntryCamera.tick(ticks, whiteOutRate > 0);

        keepSeated(player);
        if (ticks % 10 == 0) clearGhosts(mc, player);
        aim(mc, player);
        tickStreaks();

        // The chance of trail particles is arrival times the entry flight's trail; while either is
        // 0 there are none.
        if (player.getRandom().nextFloat() < arrival(0) * WarpEntryClose.trail(0)) {
            spawnTrail(player);
        }

        // Only the rider reports the pair's position.
        if (!passenger) {
            // Sent every tick the ride runs, including the opening.
            PacketDistributor.sendToServer(new RideStatePayload(progress, offX, offY));
        }
    }

    private static void hush(Minecraft mc) {
        RideHush.set(mc, Math.max(flash(1.0F), active ? WarpEntryClose.quiet(1.0F) : 0.0F));
    }

    private static void recordTrail() {
        // Shifts every sample one place back. Index 0 is the newest, and the oldest drops off the
        // end.
        System.arraycopy(TRAIL_X, 0, TRAIL_X, 1, TRAIL_LENGTH - 1);
        System.arraycopy(TRAIL_Y, 0, TRAIL_Y, 1, TRAIL_LENGTH - 1);
        System.arraycopy(TRAIL_PROGRESS, 0, TRAIL_PROGRESS, 1, TRAIL_LENGTH - 1);
        TRAIL_X[0] = offX;
        TRAIL_Y[0] = offY;
        // Stored with the same lead that progress(1.0F) applies at this tick, so the trail lines
        // up with the shown position, not the flown one.
        TRAIL_PROGRESS[0] = progress - lead(ticks + 1);
    }

    private static void steer(LocalPlayer player) {
        // Exhausted riders are towed instead of steering.
        if (dragTarget >= 0) {
            dragged();
            return;
        }

        // Steering eases in from 0 at tick 141 to full strength at tick 161; at tick 151 the
        // acceleration is 0.085.
        float accel = STEER_ACCEL * Math.min(1.0F, (ticks - 141) / STEER_EASE_TICKS);
        // With the impulse held at 1, the drift settles where v = (v + 0.17) * 0.85, about 0.96
        // per tick.
        velX = (velX + player.input.leftImpulse * accel) * STEER_DRAG;
        velY = (velY + player.input.forwardImpulse * accel) * STEER_DRAG;

        move();
        float r = Mth.sqrt(offX * offX + offY * offY);
        // The offset is held within 21 of the tunnel centre.
        if (r > 21.0F) {
            float ux = offX / r;
            float uy = offY / r;
            offX = ux * 21.0F;
            offY = uy * 21.0F;
            // Drop only the outward part of the velocity; motion along the edge stays.
            float out = velX * ux + velY * uy;
            if (out > 0) {
                velX -= out * ux;
                velY -= out * uy;
            }
        }
        bank();

        boolean boosted = ticks < boostUntil;
        float target = 1.6F * stamina.speedFactor();
        // Speed eases 6% per tick toward 1.6 times the stamina factor. During a boost it eases 20%
        // per tick toward double that.
        speed = Mth.lerp(boosted ? 0.2F : 0.06F, speed, target * (boosted ? 2.0F : 1.0F));
    }

    /** Pulls the rider toward the drag target wormhole. */
    private static void dragged() {
        WarpTunnel.Wormhole disc = layout.wormhole(dragTarget);
        float dx = disc.x() - offX;
        float dy = disc.y() - offY;
        // The pull grows as the remaining distance to the wormhole shrinks.
        float left = (float) Math.max(1, disc.distance() - progress);
        // left is floored at 1, so the division stays positive. Speed 1.6 with 64 left gives 3.2 /
        // 64 = 0.05, and the pull reaches 1 once left is within twice the speed.
        float pull = Mth.clamp((speed * 2) / left, 0.04F, 1.0F);
        velX = dx * pull;
        velY = dy * pull;
        move();
        bank();

        speed = Mth.lerp(0.06F, speed, 2.9F);
    }

    /** Takes position, roll and speed from the entry flight while it plays. */
    private static void drawnIn() {
        // Velocity and speed are taken as differences between the flight's samples, so banking,
        // streaks and warp distance keep working from the same fields.
        prevProgress = WarpEntryClose.progress(ticks);
        progress = WarpEntryClose.progress(ticks + 1);
        prevOffX = WarpEntryClose.offX(ticks);
        prevOffY = WarpEntryClose.offY(ticks);
        offX = WarpEntryClose.offX(ticks + 1);
        offY = WarpEntryClose.offY(ticks + 1);
        velX = offX - prevOffX;
        velY = offY - prevOffY;
        prevRoll = WarpEntryClose.roll(ticks);
        roll = WarpEntryClose.roll(ticks + 1);
        speed = (float) (progress - prevProgress);
        prevWarp = warp;
        warp = Math.min(2.9E07, warp + layout.warpDistance(speed));
    }

    /** Mirrors the leader: eases halfway toward his offset each tick and catches up on progress. */
    private static void follow() {
        prevOffX = offX;
        prevOffY = offY;
        float nx = Mth.lerp(0.5F, offX, followX);
        float ny = Mth.lerp(0.5F, offY, followY);
        velX = nx - offX;
        velY = ny - offY;
        offX = nx;
        offY = ny;
        bank();

        double gap = Math.max(0, followProgress - progress);
        // The step is never larger than the remaining gap, so the passenger never passes the
        // leader. A gap of 10 gives 5, 1 gives 0.8, 0.5 gives 0.5, and a closed gap gives 0.
        speed = (float) Math.min(gap, Math.max(gap * 0.5, FOLLOW_MARGIN));
        advance();
    }

    private static void move() {
        prevOffX = offX;
        prevOffY = offY;
        offX += velX;
        offY += velY;
    }

    private static final float ROLL_RATE = 0.12F;

    private static void bank() {
        prevRoll = roll;
        // The target roll is -22 degrees per unit of sideways drift, held within ±20. Roll closes
        // 12% of the gap each tick, so a drift of 0.5 aims for -11.
        roll = Mth.lerp(ROLL_RATE, roll, Mth.clamp(-velX * 22.0F, -20.0F, 20.0F));
    }

    private static void advance() {
        prevProgress = progress;
        progress += speed;
        prevWarp = warp;
        warp = Math.min(2.9E07, warp + layout.warpDistance(speed));
        crossings();
    }

    /**
     * Shortly before the next wormhole, tells the camera about the approach if entering it
     * can no longer be avoided, even by steering away at full strength.
     */
    private static void foresee() {
        WarpTunnel.Wormhole disc = layout.wormhole(nextWormhole);
        // eta is in ticks. Speed is floored at 0.1, so a stalled rider gives a large eta instead
        // of a division by zero.
        float eta = (float) (disc.distance() - progress) / Math.max(speed, 0.1F);
        if (eta > 5.0F) return;

        // Uncharted wormholes and the rider's own drag target are always entered, so they need no
        // prediction.
        boolean wanted = layout.isUncharted(disc.index()) || (!passenger && dragTarget == nextWormhole);
        if (!wanted) {
            float x = offX;
            float y = offY;
            float vx = velX;
            float vy = velY;
            float s = 0;
            float reach = 0;
            // Coast the current drift forward and sum how far full steering could carry them.
            for (int i = passenger ? -3 : 0; i < eta; i++) {
                vx *= STEER_DRAG;
                vy *= STEER_DRAG;
                x += vx;
                y += vy;
                // s is the drift from full steering on both axes at once: each tick adds the
                // acceleration times √2 and then loses 15%. reach sums those steps.
                s = (s + STEER_ACCEL * Mth.SQRT_OF_TWO) * STEER_DRAG;
                reach += s;
            }
            float dx = x - disc.x();
            float dy = y - disc.y();
            float off = Math.max(Mth.sqrt(dx * dx + dy * dy), 0.001F);
            // The coasted point is pushed straight away from the disc centre by reach. If it still
            // touches, no steering can avoid the wormhole.
            wanted = WarpTunnel.touches(disc, x + dx / off * reach, y + dy / off * reach);
        }
        if (wanted) {
            WarpEntryCamera.approach(ticks, ticks + 1 + eta);
        }
    }

    /** Handles gold rings and wormholes passed this tick. */
    private static void crossings() {
        // A while, not an if, because a fast tick can pass several rings. The index advances even
        // when there is no ring or it is missed, so each ring is judged once.
        while (WarpTunnel.goldRingPassedAt(seed, nextGoldRing) <= progress) {
            WarpTunnel.GoldRing r = WarpTunnel.goldRing(seed, nextGoldRing);
            if (r != null && WarpTunnel.touches(r, offX, offY)) {
                stamina.collectRing();
                COLLECTED_RINGS.put(r.index(), ticks);
                boostUntil = ticks + 50;
                play(STAT_UP, 1.0F, 1.0F);
                play(STAT_UP, 1.0F, 1.0F);
            }
            nextGoldRing++;
        }

        // Returns once the next wormhole is still ahead. Every wormhole passed this tick is
        // handled in order and counted once.
        while (true) {
            WarpTunnel.Wormhole disc = layout.wormhole(nextWormhole);
            if (disc.distance() > progress) return;

            // Uncharted wormholes are always entered.
            if (layout.isUncharted(disc.index()) || WarpTunnel.touches(disc, offX, offY)) {
                TOUCHED.put(disc.index(), ticks);
                // Interpolate to the moment the wormhole's plane was crossed within this tick.
                double delta = progress - prevProgress;
                // u is the fraction of this tick's step at which the plane was crossed.
                // prevProgress 100, progress 101.6 and distance 100.8 give u = 0.5. With no
                // forward step, u falls back to the end of the tick.
                float u = delta > 0
                        ? (float) Mth.clamp((disc.distance() - prevProgress) / delta, 0.0, 1.0)
                        : 1.0F;
                float sx = Mth.lerp(u, prevOffX, offX);
                float sy = Mth.lerp(u, prevOffY, offY);
                WarpEntryCamera.enter(ticks + u, disc.x(), disc.y(), disc.distance(),
                        sx, sy, (float) delta,
                        offX - prevOffX, offY - prevOffY);
                WarpEntryClose.touch(disc.index(), ticks + u, disc.x(), disc.y(), disc.distance(),
                        (float) delta, sx, sy,
                        offX - prevOffX, offY - prevOffY,
                        Mth.lerp(u, prevRoll, roll), roll - prevRoll);
                play(SoundEvents.BEACON_POWER_SELECT, 1.5F + 0.1F * disc.rings(), 1.0F);
                play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.0F);

            } else if (Mth.square(disc.x() - offX) + Mth.square(disc.y() - offY) < 16 * 16) {
                // A near miss.
                play(SoundEvents.ENDER_DRAGON_FLAP, 1.7F, 0.5F);
            }
            nextWormhole++;
        }
    }

    /** Whether the player is riding the expected legend, or no legend is expected. */
    private static boolean onLegend(LocalPlayer player) {
        // True when no legend is expected, or when the vehicle is a PokemonEntity whose kind
        // matches the mount.
        return mount == RideLegend.NONE || player.getVehicle() instanceof PokemonEntity pokemon
                && Mounts.kindOf(pokemon.getPokemon()) == mount;
    }

    /** Puts the player back on the nearest Pokémon if they lost their seat. */
    private static void keepSeated(LocalPlayer player) {
        // Any PokemonEntity within 12 blocks qualifies, and the nearest one is mounted with force.
        if (mount == RideLegend.NONE || player.getVehicle() != null) return;

        player.level().getEntitiesOfClass(PokemonEntity.class, player.getBoundingBox().inflate(12.0))
                .stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)))
                .ifPresent(legend -> player.startRiding(legend, true));
    }

    /** Removes client-side Pokémon nearby that nobody is riding, other than the player's mount. */
    private static void clearGhosts(Minecraft mc, LocalPlayer player) {
        for (PokemonEntity ghost : mc.level.getEntitiesOfClass(PokemonEntity.class,
                player.getBoundingBox().inflate(256.0),
                current -> !current.isVehicle()
                        && current != player.getVehicle()
                        && (player.getVehicle() != null || current.distanceToSqr(player) > 8 * 8))) {
            mc.level.removeEntity(ghost.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Keeps the third-person camera and turns the mount toward the tunnel ahead. */
    private static void aim(Minecraft mc, LocalPlayer player) {
        if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        float dAhead = 40.0F;
        float dx = WarpTunnel.bendX(dAhead, ticks) + velX * 16.0F;
        float dy = WarpTunnel.bendY(dAhead, ticks) + velY * 16.0F;
        // Aims at the tunnel bend 40 ahead, leaned by the current drift. Yaw is held within ±35
        // degrees and pitch within ±25.
        float wantYaw = Mth.clamp((float) (-Mth.atan2(dx, dAhead) * Mth.RAD_TO_DEG), -35.0F, 35.0F);
        float wantPitch = Mth.clamp((float) (-Mth.atan2(dy, Mth.sqrt(dx * dx + dAhead * dAhead)) * Mth.RAD_TO_DEG),
                -25.0F, 25.0F);

        float prevYaw = facingYaw;
        float prevPitch = facingPitch;
        // The facing closes 7% of the gap to the aim each tick.
        facingYaw = Mth.lerp(0.07F, facingYaw, wantYaw);
        facingPitch = Mth.lerp(0.07F, facingPitch, wantPitch);

        // The player's own rotation is zeroed; the facing is carried by the vehicle.
        player.yRotO = 0;
        player.setYRot(0);
        player.xRotO = 0;
        player.setXRot(0);

        Entity vehicle = player.getVehicle();
        if (vehicle == null) return;
        // Old rotations are set to last tick's facing, so the render interpolates the turn instead
        // of snapping.
        vehicle.yRotO = prevYaw;
        vehicle.setYRot(facingYaw);
        vehicle.xRotO = prevPitch;
        vehicle.setXRot(facingPitch);
        vehicle.setYHeadRot(facingYaw);
        vehicle.setYBodyRot(facingYaw);
        if (vehicle instanceof LivingEntity livingOnly) {
            livingOnly.yHeadRotO = prevYaw;
            livingOnly.yBodyRotO = prevYaw;
        }
        // Zeroed each tick so the mount does not drift on its own.
        vehicle.setDeltaMovement(0.0, 0.0, 0.0);
    }

    public static final int TRAIL_LENGTH = 26;

    public static float trailX(int i) {
        return TRAIL_X[i];
    }

    public static float trailY(int i) {
        return TRAIL_Y[i];
    }

    /** Tunnel progress at each trail sample. */
    public static double trailProgress(int i) {
        return TRAIL_PROGRESS[i];
    }

    public static final class Streak {
        public float angle;
        public float radius;
        /** Distance ahead this tick and the last. */
        public float z;
        public float prevZ;
        public float length;
        public float width;
        public float speedFactor;
        public float brightness;
    }

    private static final List<Streak> STREAKS = new ArrayList<>();

    public static List<Streak> streaks() {
        return STREAKS;
    }

    private static void seedStreaks(RandomSource random) {
        STREAKS.clear();
        for (int i = 0; i < 150; i++) {
            Streak streak = new Streak();
            respawnStreak(streak, random);
            // Spread along the whole depth so the first frame is already filled.
            streak.z = streak.prevZ = -40.0F + random.nextFloat() * (STREAK_SPAWN_Z + 40.0F);
            STREAKS.add(streak);
        }
    }

    private static void respawnStreak(Streak streak, RandomSource random) {
        streak.angle = random.nextFloat() * (float) (Math.PI * 2);
        // Three in four streaks sit in the outer band, 23.8 to 32.3 from the axis. The rest fall
        // within 22.1.
        streak.radius = random.nextFloat() < 0.75F
                ? 34.0F * (0.7F + random.nextFloat() * 0.25F)
                : 34.0F * random.nextFloat() * 0.65F;
        // A respawned streak starts 420 to 460 ahead.
        streak.z = streak.prevZ = STREAK_SPAWN_Z + random.nextFloat() * 40.0F;
        streak.length = 6.0F + random.nextFloat() * 18.0F;
        streak.width = 0.15F + random.nextFloat() * 0.35F;
        streak.speedFactor = 1.1F + random.nextFloat() * 1.4F;
        streak.brightness = 0.35F + random.nextFloat() * 0.65F;
    }

    private static void tickStreaks() {
        RandomSource random = null;
        for (Streak streak : STREAKS) {
            streak.prevZ = streak.z;
            streak.z -= speed * streak.speedFactor;
            // A streak that falls behind -60 respawns ahead. The respawns use an unseeded random,
            // created at most once per tick.
            if (streak.z < -60.0F) {
                if (random == null) random = RandomSource.create();
                respawnStreak(streak, random);
            }
        }
    }

    private static void spawnTrail(LocalPlayer player) {
        Entity tail = player.getVehicle() != null ? player.getVehicle() : player;
        var random = player.getRandom();
        for (int i = 0; i < 2; i++) {
            player.level().addParticle(ParticleTypes.END_ROD,
                    tail.getX() + random.triangle(0.0, tail.getBbWidth()),
                    tail.getY() + random.nextDouble() * tail.getBbHeight(),
                    tail.getZ() - tail.getBbWidth() * 0.5,
                    random.triangle(0.0, 0.03), random.triangle(0.0, 0.03),
                    -0.6 - speed * 0.3);
        }
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static final SoundEvent STAT_UP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("cobblemon", "status.up.actor"));

}
