package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.alrarex.wormholes.network.RiderEmergeDonePayload;
import dev.alrarex.wormholes.network.RiderEmergePayload;
import dev.alrarex.wormholes.ride.UltraWarpRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Plays riders emerging from a wormhole mouth on the client. Each rider, together with whatever
 * it rides and whatever rides it, is held and drawn along a curved path from the mouth to the
 * landing, growing from a small scale to full size, while the local rider's camera watches.
 */
public final class RiderArrivalClient {

    /** The height above the body's origin that the path is written for and that the body is tilted about. */
    private static final double AIM_HEIGHT = 1.5;

    /** Progress from which the pitch along the path eases back to level. */
    private static final float LEVEL_OUT_FROM = 0.80f;

    /** Progress from which the chase camera closes in on the rider's eyes. */
    private static final float CHASE_CLOSE_FROM = 0.55f;

    /**
     * Keyed by the rider's entity id, so each rider has at most one emergence.
     */
    private static final Map<Integer, Emergence> ACTIVE = new HashMap<>();

    /** How many ticks the HUD takes to fade back in once the arrival is over. */
    private static final int HUD_TICKS = 10;

    /** The emergence whose camera this player is watching, if this player is one of the riders. */
    private static @Nullable Emergence watching;
    /**
     * Ticks left in the HUD fade, counted down in tick and set to HUD_TICKS when the watched
     * arrival finishes.
     */
    private static int hudAway;

    /**
     * Everything one rider needs for the duration of its emergence, worked out once when the
     * packet lands so the per-frame work is a few {@link Mth#lerp}s.
     */
    private static final class Emergence {
        final int riderId;
        final List<Integer> passengerIds;
        final Vec3 from;
        final Vec3 to;
        final Vec3 straight;
        final Vec3 descent;
        final float yaw;
        final int emergeTicks;
        final int settleTicks;
        /** True when the player is one of the riders, so the camera is theirs to move. */
        final boolean local;
        /** True when the arrival happens in the air, which uses the chase camera. */
        final boolean airborne;
        /** Which side of the path the camera sits on, 0 until chosen. */
        int cameraSide;
        int age;
        /** What is currently held, released when the emergence finishes. */
        final List<Entity> held = new ArrayList<>();

        Emergence(final RiderEmergePayload p, final boolean local) {
            this.riderId = p.riderId();
            this.passengerIds = List.copyOf(p.passengerIds());
            final Vec3 forward = flat(p.landing().subtract(p.mouth()));
            // Arrivals on the ground leave the mouth tilted slightly downward.
            final float dip = p.airborne() ? 0F : 0.13962634F;
            final Vec3 axis = forward.scale(Mth.cos(dip)).add(0, -Mth.sin(dip), 0);
            // The path starts 1.5 blocks behind the mouth along the tilted axis.
            this.from = p.mouth().subtract(axis.scale(AIM_HEIGHT));
            this.to = p.landing();

            // The path is written for the aim point, so the landing is raised by AIM_HEIGHT.
            final Vec3 end = to.add(0, AIM_HEIGHT, 0);
            // Horizontal distance from the mouth itself, not from the start point.
            final double across = Math.sqrt(Mth.square(end.x - p.mouth().x) + Mth.square(end.z - p.mouth().z));
            final double drop = Math.max(0D, from.y - end.y);
            this.airborne = p.airborne();
            if (airborne) {
                // In the air the path is a straight line to the landing.
                this.straight = from.lerp(end, 1D / 3D);
                this.descent = from.lerp(end, 2D / 3D);
            } else {
                // On the ground, the first control point lies three quarters of that distance out
                // along the axis. The second sits straight above the landing, at least 1.5 blocks
                // up or 0.6 of the drop (a drop of 10 gives 6), so the path comes down steeply.
                this.straight = p.mouth().add(axis.scale(across * 0.75D));
                this.descent = end.add(0, Math.max(AIM_HEIGHT, drop * 0.6D), 0);
            }
            // At least 1 tick, so progress never divides by zero.
            this.emergeTicks = Math.max(1, p.emergeTicks());
            this.settleTicks = p.settleTicks();
            this.local = local;

            // Minecraft yaw: forward +Z gives 0° and −X gives 90°.
            this.yaw = (float) (Mth.atan2(-forward.x, forward.z) * Mth.RAD_TO_DEG);
        }

        /** Progress through the emergence, 0 at the mouth and 1 on the ground. */
        float progress(final float partialTick) {
            // Clamped, so during the settle ticks the body stays on the landing.
            return Mth.clamp((age + partialTick) / (float) emergeTicks, 0F, 1F);
        }

        /**
         * Where the body's origin should be for this progress value: the path's point, lowered by
         * the aim height at the current scale.
         */
        Vec3 pointAt(final float t) {
            final Vec3 aim = bezier(from, straight, descent, to.add(0, AIM_HEIGHT, 0), smooth(t));
            // At t 1 the scale is 1 and the origin lands exactly on the landing; at t 0 it sits
            // 0.06 below the start point.
            return aim.subtract(0, AIM_HEIGHT * scaleAt(t), 0);
        }

        /** The pitch of the path at this progress value, derived from the path itself. */
        float pitchAt(final float t) {
            // A difference over ±0.02 of progress, made one-sided at either end.
            final Vec3 ahead = pointAt(Math.min(1F, t + 0.02F)).subtract(pointAt(Math.max(0F, t - 0.02F)));
            final double across = Math.sqrt(ahead.x * ahead.x + ahead.z * ahead.z);
            // A step with no length counts as level.
            if (across < 1.0E-4 && Math.abs(ahead.y) < 1.0E-4) {
                return 0F;
            }
            // Falling gives a positive pitch, as in Minecraft, limited to ±35°.
            final float pitch = Mth.clamp((float) (Mth.atan2(-ahead.y, across) * Mth.RAD_TO_DEG), -35F, 35F);
            // Fades the pitch out from progress 0.8, so it is 0 on arrival.
            return pitch * (1F - smooth(Mth.clamp((t - LEVEL_OUT_FROM) / (1F - LEVEL_OUT_FROM), 0F, 1F)));
        }

        float scaleAt(final float t) {
            // Grows from 0.04 to full size over the first 60% of progress; at t 0.3 the scale is
            // 0.52.
            return Mth.lerp(smooth(Math.min(1F, t / 0.6F)), 0.04F, 1F);
        }
    }

    private RiderArrivalClient() {}

    public static void start(final RiderEmergePayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        // The player counts as local when they are the rider or one of its passengers.
        final boolean local = mc.player != null
                && (mc.player.getId() == payload.riderId() || payload.passengerIds().contains(mc.player.getId()));
        // A second arrival for the same rider replaces the first, releasing whatever it was holding.
        final Emergence previous = ACTIVE.remove(payload.riderId());
        if (previous != null) {
            // Passing false means a replaced arrival never reports as done to the server.
            finish(previous, false);
        }

        final Emergence e = new Emergence(payload, local);
        ACTIVE.put(payload.riderId(), e);
        if (local) {
            watching = e;
            // Third person, so the riders can be seen coming out.
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    /** Whether this player is watching its own arrival. */
    public static boolean isWatching() {
        return watching != null;
    }

    /**
     * How far the HUD is still faded out, 1 to 0, eased over {@link #HUD_TICKS} ticks after the
     * watched arrival finishes.
     */
    public static float hudAway(final float partialTick) {
        final float t = Mth.clamp((hudAway - partialTick) / (float) HUD_TICKS, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    public static void tick(final Minecraft mc) {
        if (mc.isPaused()) {
            return;
        }
        // The fade counts down even when no arrival is playing.
        if (hudAway > 0) {
            hudAway--;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        if (mc.level == null || mc.player == null) {
            // With no level or player, everything held is released.
            reset();
            return;
        }
        // Wait while the level is still loading or the view is covered.
        if (mc.screen instanceof ReceivingLevelScreen || RideClient.isCovered()) {
            return;
        }
        final Iterator<Emergence> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            final Emergence e = it.next();
            final Entity rider = mc.level.getEntity(e.riderId);
            if (rider != null) {
                // From the third tick on, a local player left without a vehicle is force-mounted
                // on the first PokemonEntity within 4 blocks of the landing.
                if (e.local && mc.player.getVehicle() == null && e.age > 2) {
                    mc.level.getEntitiesOfClass(PokemonEntity.class, new AABB(e.to, e.to).inflate(4)).stream()
                            .findFirst()
                            .ifPresent(mount -> mc.player.startRiding(mount, true));
                }
                // Repeated every tick because bodies can appear after the packet; hold adds each
                // body only once.
                hold(e, rider);
                if (rider.getVehicle() != null) {
                    hold(e, rider.getVehicle());
                }
            }
            for (final int id : e.passengerIds) {
                final Entity passenger = mc.level.getEntity(id);
                if (passenger != null) {
                    hold(e, passenger);
                }
            }
            // Near the end of an arrival in the air the view switches to first person ahead of the landing.
            if (e.local) {
                // Progress is read at the tick boundary, so the switch happens from 93% of the
                // emergence.
                final CameraType wanted = e.airborne && e.progress(0F) >= 0.93F
                        ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
                if (mc.options.getCameraType() != wanted) {
                    mc.options.setCameraType(wanted);
                }
            }
            e.age++;
            // The arrival lasts emergeTicks + settleTicks ticks in all.
            if (e.age >= e.emergeTicks + e.settleTicks) {
                // Removed through the iterator because the loop is still walking the map.
                it.remove();
                finish(e, true);
            }
        }
    }

    /** Holds a body for this emergence, once. */
    private static void hold(final Emergence e, final Entity entity) {
        if (e.held.contains(entity)) {
            return;
        }
        e.held.add(entity);
        UltraWarpRules.hold(entity);
    }

    /**
     * Releases everything held and, for the watched emergence, gives the camera back and
     * optionally tells the server the arrival is done.
     */
    private static void finish(final Emergence e, final boolean tellServer) {
        // Held bodies are released for every emergence, watched or not.
        e.held.forEach(UltraWarpRules::release);
        e.held.clear();

        // Only the watched emergence touches the camera and the HUD.
        if (e != watching) {
            return;
        }
        watching = null;
        // The HUD fades back in over the next ticks.
        hudAway = HUD_TICKS;
        final Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.FIRST_PERSON);

        // After an arrival in the air the player faces along the path, level.
        if (e.airborne && mc.player != null) {
            mc.player.setYRot(e.yaw);
            // The previous-frame rotations are set as well, so the view does not sweep from the
            // old facing.
            mc.player.yRotO = e.yaw;
            mc.player.setXRot(0F);
            mc.player.xRotO = 0F;
            mc.player.setYHeadRot(e.yaw);
        }

        // Only the rider itself reports, and only on a normal finish; replaced and reset arrivals
        // send nothing.
        if (tellServer && mc.player != null && mc.player.getId() == e.riderId && mc.getConnection() != null) {
            PacketDistributor.sendToServer(RiderEmergeDonePayload.INSTANCE);
        }
    }

    public static void reset() {
        for (final Emergence e : ACTIVE.values()) {
            // Nothing is reported to the server here.
            finish(e, false);
        }
        ACTIVE.clear();
    }

    private static @Nullable Emergence of(final Entity entity) {
        if (ACTIVE.isEmpty()) {
            return null;
        }
        for (final Emergence e : ACTIVE.values()) {
            // A body belongs to the first emergence found holding it.
            if (e.held.contains(entity)) {
                return e;
            }
        }
        return null;
    }

    /** Whether any arrival is still playing. */
    public static boolean anyEmerging() {
        return !ACTIVE.isEmpty();
    }

    public static boolean isEmerging(final Entity entity) {
        return of(entity) != null;
    }

    /**
     * Pushes a render pose that moves, scales and tilts the entity onto its place on the path.
     * Returns false, pushing nothing, when the entity is not emerging or the render offset does
     * not match the camera.
     */
    public static boolean transform(final Entity entity, final double x, final double y, final double z,
            final float partialTick, final PoseStack poseStack) {
        final Emergence e = of(entity);
        if (e == null) {
            return false;
        }

        final Vec3 pos = entity.getPosition(partialTick);
        final Vec3 cam = new Vec3(pos.x - x, pos.y - y, pos.z - z);
        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // cam is the camera position that this offset implies. If it is more than half a block
        // from the main camera, the draw uses another origin and nothing is pushed.
        if (cam.distanceToSqr(camera) > 0.5 * 0.5) {
            return false;
        }

        final Entity body = mountOf(entity);
        // A passenger is placed through its mount, so both follow the same point on the path.
        final Vec3 pivot = body.getPosition(partialTick);

        final float t = e.progress(partialTick);
        final Vec3 at = e.pointAt(t);
        final float s = e.scaleAt(t);
        // When this returns true, the caller must pop this pose.
        poseStack.pushPose();
        poseStack.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        poseStack.scale(s, s, s);

        // Turn the body onto the path's yaw and tilt it by the path's pitch about the aim height.
        final float bodyYaw = body instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : body.getViewYRot(partialTick);
        // Wrapped to ±180° so the body turns the short way.
        final float turn = Mth.wrapDegrees(e.yaw - bodyYaw);
        final float yawRad = e.yaw * Mth.DEG_TO_RAD;
        poseStack.translate(0D, AIM_HEIGHT, 0D);
        // The tilt axis (cos yaw, 0, sin yaw) is horizontal and at right angles to the path's
        // forward direction, and it sits AIM_HEIGHT up at the current scale.
        poseStack.mulPose(new Quaternionf()
                .rotationAxis(e.pitchAt(t) * Mth.DEG_TO_RAD, Mth.cos(yawRad), 0F, Mth.sin(yawRad)));
        poseStack.mulPose(Axis.YP.rotationDegrees(-turn));
        poseStack.translate(0D, -AIM_HEIGHT, 0D);

        // Keep the entity's offset from the mount it rides.
        poseStack.translate(cam.x - pivot.x, cam.y - pivot.y, cam.z - pivot.z);
        return true;
    }

    /**
     * The view to use as {x, y, z, yaw, pitch}, or null where the normal camera applies: a chase
     * camera behind the rider for arrivals in the air, otherwise a spot beside the path looking at
     * the rider.
     */
    public static double @Nullable [] camera(final float partialTick) {
        final Emergence e = watching;
        final Minecraft mc = Minecraft.getInstance();
        if (e == null || mc.level == null || mc.player == null) {
            return null;
        }
        if (e.airborne) {
            return chaseCamera(e, mc, partialTick);
        }
        final Vec3 forward = flat(e.to.subtract(e.from));
        // The forward direction turned 90° in the horizontal plane.
        final Vec3 side = new Vec3(-forward.z, 0, forward.x);
        final Vec3 middle = e.from.lerp(e.to.add(0, AIM_HEIGHT, 0), 0.5D);
        // Pick the side with more room, once.
        if (e.cameraSide == 0) {
            final double left = clear(middle, cameraSpot(middle, forward, side, 1, 0F), mc);
            final double right = clear(middle, cameraSpot(middle, forward, side, -1, 0F), mc);
            // Ties go to side 1; the side stays fixed so the camera never jumps across
            // mid-arrival.
            e.cameraSide = left >= right ? 1 : -1;
        }
        final float t = e.progress(partialTick);

        final Vec3 wanted = cameraSpot(middle, forward, side, e.cameraSide, smooth(t));
        final Vec3 spot = pullIn(middle, wanted, mc);

        final Entity rider = mc.level.getEntity(e.riderId);
        // A standard 1.8 is used when the rider is not loaded.
        final double height = rider != null ? mountOf(rider).getBbHeight() : 1.8D;
        // Look at the body's middle, pulled partway toward the middle of the path.
        final Vec3 target = e.pointAt(t).add(0, height * 0.5D * e.scaleAt(t), 0).lerp(middle, 0.35D);
        final Vec3 look = target.subtract(spot);
        final double yaw = Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG;
        // A negative pitch looks up.
        final double pitch = -Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * Mth.RAD_TO_DEG;
        return new double[] {spot.x, spot.y, spot.z, yaw, pitch};
    }

    /**
     * A camera behind and above the rider's eyes, scaled with the rider, that closes in on the
     * eyes toward the end and looks along the path's yaw.
     */
    private static double[] chaseCamera(final Emergence e, final Minecraft mc, final float partialTick) {
        final float t = e.progress(partialTick);
        final float s = e.scaleAt(t);
        final Vec3 forward = flat(e.to.subtract(e.from));

        final Entity rider = mc.level.getEntity(e.riderId);
        // The player's eyes relative to the mount, scaled along with the body being drawn.
        final Vec3 at = e.pointAt(t);
        final Vec3 eyes = rider == null
                ? at.add(0, 1.6D * s, 0)
                : at.add(mc.player.getEyePosition(partialTick).subtract(mountOf(rider).getPosition(partialTick))
                        .scale(s));

        final float close = smooth(Mth.clamp((t - CHASE_CLOSE_FROM) / (1F - CHASE_CLOSE_FROM), 0F, 1F));
        // At full size with no closing, the camera sits 8.2 blocks back and 2.1 up; at the end
        // both reach 0, so the camera is on the eyes.
        final double back = (1.2D + 7.0D * s) * (1F - close);
        final double up = (0.3D + 1.8D * s) * (1F - close);
        final Vec3 spot = eyes.subtract(forward.scale(back)).add(0, up, 0);

        // Aims at a spot 6 blocks ahead of the eyes: about 8.4° down at 8.2 back and 2.1 up, and
        // level once the camera has closed in.
        final double pitch = Mth.atan2(up, back + 6F) * Mth.RAD_TO_DEG;
        return new double[] {spot.x, spot.y, spot.z, e.yaw, pitch};
    }

    /** A spot nine blocks to one side of the path's middle, drifting forward with progress. */
    private static Vec3 cameraSpot(final Vec3 middle, final Vec3 forward, final Vec3 side,
            final int sideSign, final float drift) {
        // The spot drifts from 3 to 5.5 blocks forward and sits 2.5 blocks up.
        return middle
                .add(side.scale(9D * sideSign))
                .add(forward.scale(3D + 2.5D * drift))
                .add(0, 2.5D, 0);
    }

    private static double clear(final Vec3 from, final Vec3 to, final Minecraft mc) {
        // How far the camera can go from the path's middle before meeting a block.
        return pullIn(from, to, mc).distanceTo(from);
    }

    private static Vec3 pullIn(final Vec3 from, final Vec3 to, final Minecraft mc) {
        // Uses visual block shapes and ignores fluids.
        final BlockHitResult hit = mc.level.clip(new ClipContext(
                from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) {
            return to;
        }
        final Vec3 dir = to.subtract(from).normalize();
        // Backs off 0.4 blocks from the hit so the camera does not sit in the surface.
        return hit.getLocation().subtract(dir.scale(0.4D));
    }

    private static Entity mountOf(final Entity entity) {
        // Only one level of vehicle is followed.
        return entity.getVehicle() != null ? entity.getVehicle() : entity;
    }

    private static Vec3 flat(final Vec3 v) {
        final Vec3 flat = new Vec3(v.x, 0, v.z);
        // A near-vertical or zero vector falls back to +Z, which is yaw 0.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static Vec3 bezier(final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d, final float u) {
        // Cubic Bézier, starting at a and ending at d.
        final double v = 1D - u;
        return a.scale(v * v * v)
                .add(b.scale(3D * v * v * u))
                .add(c.scale(3D * v * u * u))
                .add(d.scale(u * u * u));
    }

    /**
     * Smoothstep; t is expected in 0 to 1.
     */
    private static float smooth(final float t) {
        return t * t * (3F - 2F * t);
    }
}
