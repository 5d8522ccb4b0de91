package dev.alrarex.wormholes.client.cinematic;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.NecrozmaWeakened;
import dev.alrarex.wormholes.client.render.RenderStages;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Both of Necrozma's set pieces: the power-up (kind 0) and the defeat (kind 1).
 * One clock for the two, driving the camera, the model's placement and its clip.
 */
public final class NecrozmaSceneCinematic {

    private NecrozmaSceneCinematic() {}

    public static final float FRAMES_PER_TICK = 1.5f;
    public static final int POWER_UP_END = 409;
    public static final int DEFEAT_END = 410;
    /** The defeat holds here until the form change lands, at most DEFEAT_WAIT frames. */
    public static final int DEFEAT_FORM = 297;
    public static final int DEFEAT_WAIT = 120;
    public static final int MEGA_FROM = 162;

    /**
     * One tick past the last frame: ceil(409 / 1.5) + 1 is 274, and the defeat's is 275.
     */
    public static final int POWER_UP_TICKS = (int) Math.ceil(POWER_UP_END / FRAMES_PER_TICK) + 1;
    public static final int DEFEAT_TICKS = (int) Math.ceil(DEFEAT_END / FRAMES_PER_TICK) + 1;

    /**
     * Frame 297 falls on tick 198. MEGA_FROM_TICK is round(162 / 1.5), which is 108.
     */
    public static final int DEFEAT_FORM_TICK = Math.round(DEFEAT_FORM / FRAMES_PER_TICK);
    public static final int MEGA_FROM_TICK = Math.round(MEGA_FROM / FRAMES_PER_TICK);

    private static final int FADE_BACK = 12;

    /** Frames between two camera keep checks. */
    private static final int CHECK_STEP = 6;
    /** Checks on each side of a keep control point that it takes the minimum over. */
    private static final int KEEP_SPREAD = 3;

    /** Frames of the defeat during which the player is hidden. */
    private static final int FALL_FROM = 56;
    private static final int FALL_TO = 146;
    /** Blocks searched downward for a floor. */
    private static final int FLOOR_SEARCH = 6;
    /** Frames over which the defeated boss eases into the ground. */
    private static final int LAND_FROM = 84;
    private static final int LAND_TO = 100;
    /** Camera distance to the body (times scale) under which the player is hidden. */
    private static final double CLOSE_UP = 14.0;
    /** The lowest fraction of the camera's distance to the body that is kept. */
    private static final double MIN_KEEP = 0.15;

    /** Height of the body center over the base, at scale 1. */
    private static final double BODY = 5.5625;
    /** Upper bound of the widened field of view. */
    private static final double MAX_FOV = 100.0;

    /** Drift from the base, in blocks, that moves the base. */
    private static final double REBASE = 0.5;

    /** Depth in blocks (times scale) a held-down Ultra Necrozma is drawn under the floor. */
    private static final double SINK = 4.1;
    /** The depth used before FALL_TO. */
    private static final double FALL_SINK = 2.4;
    /** A lying base Necrozma is not sunk. */
    private static final double BASE_SINK = 0.0;
    /** Kept off the clip's end so a held clip never runs out. */
    private static final float HOLD_SLACK = 0.1f;

    private static long sinkLogged = Long.MIN_VALUE;

    @Nullable private static CinematicScene scene;
    private static int kind = -1;
    private static int entityId = -1;
    private static int fadeAge = -1;
    private static int end;
    private static double clock, lastClock;
    /** Frames spent holding at DEFEAT_FORM. */
    private static double waited;
    private static boolean registered, closeUp, labelWasHidden;
    /** The defeat's form change already landed: base Necrozma is shown from here on. */
    private static boolean ultraGone;
    /** The base came with the payload and is never moved. */
    private static boolean anchored;
    private static Vec3 base = Vec3.ZERO;
    private static float baseYaw;
    /** Necrozma's own scale: the scene's offsets scale with it. */
    private static float sizeFactor = 1f;
    @Nullable private static CameraType previousView;

    private static final Fx.Motion MOTION = new Fx.Motion();

    private static final Map<Integer, Double> KEEPS = new HashMap<>();
    private static double cachedFrame = -1;
    @Nullable private static double[] cached;

    public static void register() {
        // Listeners are added once only, however many scenes play.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());

        RenderStages.last(event -> {
            if (scene != null && kind == 0)
                PowerUpEffects.collect(event, frame(event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        });

        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> stop());
    }

    public static boolean play(NecrozmaScenePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(p.entityId()) instanceof PokemonEntity necrozma)) return false;

        boolean powerUp = p.kind() == 0;
        CinematicScene loaded = CinematicScene.load(powerUp ? "necrozma_power_up" : "necrozma_defeat");
        if (loaded == null) return false;
        register();

        // Only one cutscene at a time.
        UltraBurstCinematic.stop();
        // Ends a running scene first, so its camera, label and effects are restored before this
        // one takes over.
        if (scene != null) finish();
        scene = loaded;
        kind = p.kind();
        entityId = p.entityId();
        // The scene owns the boss from here on.
        NecrozmaWeakened.release(entityId);
        if (powerUp) UltraAura.powered(entityId); else UltraAura.release(entityId);
        end = powerUp ? POWER_UP_END : DEFEAT_END;
        Vec3 at = p.at() != null ? p.at() : necrozma.position();
        // The power-up plays where Necrozma stands; the defeat is put on the floor below.
        base = powerUp ? at : onFloor(at);
        baseYaw = p.at() != null ? p.yaw() : necrozma.yBodyRot;
        // The same clamp as size, so the scene's offsets and the sink depth use one scale.
        sizeFactor = Mth.clamp(necrozma.getPokemon().getScaleModifier(), 0.25f, 4f);
        labelWasHidden = necrozma.getEntityData().get(PokemonEntity.getHIDE_LABEL());
        ultraGone = false;
        // Without a position in the payload, the defeat's base follows the synced position from
        // tick.
        anchored = p.at() != null;
        waited = 0;
        lastClock = clock = 0;
        fadeAge = -1;
        KEEPS.clear();
        cachedFrame = -1;

        // Saved only when no view is held, so the view restored at the end is the player's own.
        if (previousView == null) previousView = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);

        if (powerUp) PowerUpEffects.start(sizeFactor);
        else DefeatEffects.start(necrozma, sizeFactor);

        place(necrozma, 0, 0);
        return true;
    }

    /** Moves the clock to a frame, capped at the scene's end. */
    static boolean seek(double frame) {
        if (scene == null) return false;
        // Sets both clock values so rendering does not interpolate across the jump.
        lastClock = clock = Math.min(frame, end);
        return true;
    }

    public static boolean isPlaying() {
        return scene != null;
    }

    public static boolean isShowing() {
        return scene != null || fadeAge >= 0;
    }

    public static boolean isBoss(Entity entity) {
        return scene != null && entity.getId() == entityId;
    }

    public static int kind() {
        return kind;
    }

    public static double frame(float partialTick) {
        // Capped at end so the last partial tick, with the clock at up to end + 1, never samples
        // past the scene.
        return Math.min(lastClock + (clock - lastClock) * partialTick, end);
    }

    static Vec3 base() {
        return base;
    }

    static boolean ultraGone() {
        return ultraGone;
    }

    /** The scene's hover at this frame, scaled like the body. */
    static double hover(double frame) {
        return scene == null ? 0 : scene.hover(frame) * sizeFactor;
    }

    /** Where his body center is at this frame. */
    static Vec3 body(double frame) {
        double lift = kind == 1 && !ultraGone ? hover(frame) : 0;
        // In the defeat the center sits at about 85% of the measured height.
        double up = kind == 0 ? BODY * sizeFactor
                : Math.max(0.6, (BODY * sizeFactor + lift) * 0.85);
        return base.add(0, up, 0);
    }

    /** The floor height, the depth under it, whether the Ultra form is sunk, and how far the sink has gone. */
    private record Sunk(double floor, double depth, boolean ultra, double amount) {}

    /** How the entity is sunk right now: the boss in the defeat, a held-down or a lying Necrozma, or nothing. */
    @Nullable
    private static Sunk sunk(Entity entity, float partialTick) {
        // Cheap early exit: with no scene and nothing down, no entity is sunk.
        if (scene == null && !NecrozmaWeakened.anyDown()) return null;
        boolean boss = scene != null && kind == 1
                && entity.getId() == entityId;
        Double held = NecrozmaWeakened.downFloor(entity.getId());
        Double lying = NecrozmaWeakened.weakFloor(entity.getId());

        // Scene checks come before the held and lying floors, so the scene's boss overrides them.
        if (boss && ultraGone) return new Sunk(base.y, 0, false, 1.0);

        double f = boss ? frame(partialTick) : 0;
        if (boss && f >= LAND_FROM) {
            // 16 is LAND_TO minus LAND_FROM. Example: frame 92 gives t 0.5 and, after the
            // smoothstep, an amount of 0.5.
            double t = Mth.clamp((f - LAND_FROM) / 16.0, 0, 1);
            // Smoothstep into the ground.
            return new Sunk(base.y, f >= FALL_TO ? SINK : FALL_SINK, true, t * t * (3 - 2 * t));
        }
        if (held != null) return new Sunk(held, SINK, true, 1.0);
        if (lying != null) return new Sunk(lying, BASE_SINK, false, 1.0);
        return null;
    }

    private static double size(Entity entity) {
        return entity instanceof PokemonEntity p ? Mth.clamp(p.getPokemon().getScaleModifier(), 0.25f, 4f) : 1;
    }

    /** The vertical render offset that draws the entity sunk into the floor, or 0. */
    public static double sink(Entity entity, float partialTick) {
        Sunk s = sunk(entity, partialTick);
        if (s == null) return 0;
        double size = size(entity);
        double drawn = Mth.lerp(partialTick, entity.yOld, entity.getY());
        // Ultra: moves the drawn feet all the way to depth under the floor, scaled by the sink
        // amount. Base: only ever lowers, never lifts. Example: floor 64, drawn 65, depth 4.1,
        // size 1 gives -5.1.
        double offset = s.ultra ? (s.floor - s.depth * size - drawn) * s.amount
                : Math.min(0, s.floor - s.depth * s.amount * size - drawn);
        // Logged once per second.
        long second = entity.level().getGameTime() / 20;
        // Logged at most once per game second (20 ticks).
        if (second != sinkLogged) {
            sinkLogged = second;
            Wormholes.LOGGER.debug("[necrozma] defeat sink ({}): entity drawn {} blocks over the floor,"
                            + " render offset {} (to {} under)",
                    s.ultra ? "ultra" : "base", String.format("%.2f", drawn - s.floor),
                    String.format("%.2f", offset), String.format("%.2f", s.depth * s.amount * size));
        }
        return offset;
    }

    /**
     * Entities hidden during the cutscene: the player during the power-up, in close-ups and during
     * the defeat's fall, and every other Pokémon than the boss.
     */
    public static boolean hides(Entity entity) {
        if (scene == null) return false;
        if (entity instanceof Player) {
            // Uses the clock at the start of the tick, with no partial tick.
            double f = frame(0);
            return kind == 0 || closeUp
                    || (f >= FALL_FROM && f < FALL_TO);
        }
        if (entity instanceof PokemonEntity) return entity.getId() != entityId;
        return false;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { stop(); return; }
        if (mc.isPaused()) return;

        // fadeAge counts 0 to FADE_BACK after a scene and is -1 otherwise. While paused it does
        // not advance.
        if (fadeAge >= 0 && ++fadeAge > FADE_BACK) fadeAge = -1;
        if (scene == null) return;

        PokemonEntity necrozma = mc.level.getEntity(entityId) instanceof PokemonEntity p ? p : null;

        // The defeat's form change: once the ultra-fusion aspect is gone, the base form is shown.
        if (necrozma != null && kind == 1 && !ultraGone
                && !necrozma.getEntityData().get(PokemonEntity.getASPECTS()).contains("ultra-fusion")) {
            ultraGone = true;
            // The ultra clip's pose must not be carried over onto the base model.
            MOTION.stop(entityId);   // the ultra clip's pose must not ride the base model
            NecrozmaWeakened.start(necrozma, baseYaw, base.y);
            DefeatEffects.formChanged();
        }
        // Without an anchor from the payload, the base follows the synced position.
        if (necrozma != null && kind == 1 && !anchored)
            rebase(necrozma);

        lastClock = clock;
        // The defeat holds at DEFEAT_FORM until the form change lands, at most DEFEAT_WAIT frames.
        boolean holding = kind == 1 && !ultraGone
                && clock >= DEFEAT_FORM && waited < DEFEAT_WAIT;
        if (holding) waited += FRAMES_PER_TICK;
        else clock = Math.min(clock + FRAMES_PER_TICK, end + 1);

        if (necrozma != null) {
            // Set every tick so the label stays hidden for the whole scene. finish restores the
            // value saved in play.
            necrozma.getEntityData().set(PokemonEntity.getHIDE_LABEL(), true);
            place(necrozma, lastClock, clock);
            if (!ultraGone) animate(necrozma, lastClock);
        }

        if (kind == 0) PowerUpEffects.tick(lastClock);
        else DefeatEffects.tick(lastClock, necrozma);

        if (clock > end) {
            finish();
            fadeAge = 0;
        }
    }

    /** Moves the base onto the floor under the synced position once it has drifted off. */
    private static void rebase(PokemonEntity necrozma) {
        // Decoding a zero delta yields the last position the server sent.
        Vec3 synced = necrozma.getPositionCodec().decode(0L, 0L, 0L);
        // Drift under half a block sideways and under a block vertically is ignored. The
        // floor-snapped spot must also move at least REBASE, so small jitter never resets the
        // camera keeps.
        if (Math.abs(synced.x - base.x) < REBASE && Math.abs(synced.z - base.z) < REBASE
                && Math.abs(synced.y - base.y) < 1) return;
        Vec3 moved = onFloor(synced);
        if (moved.distanceTo(base) < REBASE) return;
        base = moved;
        baseYaw = necrozma.lerpTargetYRot();
        KEEPS.clear();
        cachedFrame = -1;
    }

    /**
     * The top of the first solid block at or below the spot, searched FLOOR_SEARCH blocks down.
     * The spot itself if none is found or the top lies more than half a block above it.
     */
    private static Vec3 onFloor(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return at;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= FLOOR_SEARCH; dy++) {
            // Starts half a block above the spot's block, so a spot sunk up to half a block into a
            // block still finds that block's top.
            pos.set(Mth.floor(at.x), Mth.floor(at.y + 0.5) - dy, Mth.floor(at.z));
            VoxelShape shape = mc.level.getBlockState(pos).getCollisionShape(mc.level, pos);
            if (shape.isEmpty()) continue;
            double top = pos.getY() + shape.max(Direction.Axis.Y);
            // A top more than half a block over the spot is not a floor to stand on, so the spot
            // is kept as is.
            return top <= at.y + 0.5 ? new Vec3(at.x, top, at.z) : at;
        }
        return at;
    }

    /**
     * Where Necrozma stands this tick. In the defeat he hovers over the base; on a cut the old
     * position is skipped so he is not interpolated across shots. The power-up does not move him.
     */
    private static void place(PokemonEntity necrozma, double from, double to) {
        if (kind == 1 && !ultraGone) {
            // On a cut the old position is skipped, so he is not drawn sliding between shots.
            boolean cut = scene != null && scene.shot(to) != scene.shot(from);
            Vec3 a = base.add(0, hover(cut ? to : from), 0);
            Vec3 b = base.add(0, hover(to), 0);
            move(necrozma, a, b);
        } else if (kind == 1) {
            move(necrozma, base, base);
        }
    }

    /** Sets position and rotation, with the previous values so rendering interpolates from {@code from}. */
    private static void move(LivingEntity entity, Vec3 from, Vec3 to) {
        // Setting the old position too makes rendering interpolate from the start point. Old and
        // new rotations both get baseYaw so the model never turns between them.
        entity.setPos(to);
        entity.xo = from.x;
        entity.yo = from.y;
        entity.zo = from.z;
        entity.setDeltaMovement(Vec3.ZERO);
        entity.yBodyRotO = baseYaw;
        entity.setYBodyRot(baseYaw);
        entity.yHeadRotO = baseYaw;
        entity.setYHeadRot(baseYaw);
        entity.yRotO = baseYaw;
        entity.setYRot(baseYaw);
    }

    /** One clip over the whole timeline, kept in step with the scene's clock. */
    private static void animate(PokemonEntity necrozma, double frame) {
        if (!(necrozma.getDelegate() instanceof PosableState state)) return;

        String name = kind == 0 ? "power_up" : "defeat";
        // The clip runs at 30 frames per second, so frame 45 is 1.5 seconds in.
        float into = (float) (frame / 30);
        // The animation clock at the start of this tick, so the start time does not shift with the
        // partial tick.
        float clockSeconds = state.getAnimationSeconds() - state.getPartialTicks() / 20f;
        if (MOTION.playing(state, name)) {
            // Re-anchors the clip's start so its position follows the scene's clock, including the
            // defeat's hold. It stops HOLD_SLACK short of the end so a held clip does not run out.
            MOTION.hold(clockSeconds - Math.min(into, MOTION.length() - HOLD_SLACK));
            return;
        }

        BedrockAnimation animation = Fx.Motion.find(name);
        if (animation == null) return;
        MOTION.start(state, animation, name, clockSeconds - Math.min(into, (float) animation.getAnimationLength() - HOLD_SLACK));
    }

    /** Ends the scene: restores the label and the camera, and leaves the defeated boss where he lies. */
    private static void finish() {
        Minecraft mc = Minecraft.getInstance();
        MOTION.stop(entityId);
        if (mc.level != null && mc.level.getEntity(entityId) instanceof PokemonEntity necrozma) {
            necrozma.getEntityData().set(PokemonEntity.getHIDE_LABEL(), labelWasHidden);
            if (kind == 1 && !ultraGone) {
                // Still Ultra Necrozma: held down where the scene ended.
                Vec3 down = base.add(0, hover(end), 0);
                move(necrozma, down, down);
                // Held down at the hovering height of the last frame, with base.y as his floor.
                NecrozmaWeakened.keepDown(necrozma, down, baseYaw, base.y);
            } else if (kind == 1) {
                move(necrozma, base, base);
            }
        }

        if (kind == 1) {
            DefeatEffects.stop();
            Wormholes.LOGGER.debug("[necrozma] defeat scene over on this client, camera handed back ({})",
                    ultraGone ? "base form" : "still Ultra Necrozma, held down");
        }
        if (previousView != null) mc.options.setCameraType(previousView);
        previousView = null;
        scene = null;
        closeUp = false;
    }

    public static void stop() {
        if (scene != null) finish();
        fadeAge = -1;
    }

    /** The raw camera, before any keep is applied: position, angles, fov and the body it looks at. */
    private record View(Vec3 pos, float yaw, float pitch, float roll, float fov, Vec3 subject) {}

    private static View raw(CinematicScene scene, double frame) {
        boolean smooth = kind == 0;
        float[] at = smooth ? scene.smoothSample(frame) : scene.sample(frame);
        double scale = scene.scale(frame) * sizeFactor;

        double r = baseYaw * Mth.DEG_TO_RAD;
        double cos = Math.cos(r), sin = Math.sin(r);
        double lx = at[0] * scale, ly = at[1] * scale, lz = at[2] * scale;
        // Scene offsets are local to the boss: scaled, then turned by baseYaw in the XZ plane
        // around the base.
        Vec3 pos = base.add(lx * cos - lz * sin, ly, lx * sin + lz * cos);
        // Only the power-up carries this eleventh channel. It lowers the camera, scaled by
        // Necrozma's size.
        if (smooth) pos = pos.add(0, -(at.length > 10 ? at[10] : 0f) * sizeFactor, 0);

        return new View(pos, baseYaw + at[3], at[4], at[5], at[6], body(frame));
    }

    /**
     * The keep at this frame: checked every CHECK_STEP frames within the shot, each check the
     * minimum over its neighbours, and Catmull-Rom interpolated between checks.
     */
    private static double keepFor(CinematicScene scene, double frame) {
        int shot = scene.shot(frame);
        int from = scene.shotStart(shot);
        // The last frame checked is the shot's last frame or the scene's end, whichever comes
        // first, so no check samples past either.
        int to = Math.min(scene.shotEnd(shot), end + 1) - 1;

        // Example: from 88 and frame 103 give at 2.5, so i is 2 and t is 0.5.
        double at = (frame - from) / (double) CHECK_STEP;
        int i = (int) Math.floor(at);
        double t = at - i;
        double t2 = t * t;
        double t3 = t2 * t;

        double p = spreadKeep(scene, from, to, Math.max(i - 1, 0));
        double a = spreadKeep(scene, from, to, i);
        double b = spreadKeep(scene, from, to, i + 1);
        double n = spreadKeep(scene, from, to, i + 2);
        // Catmull-Rom through the four control points around the frame; t is the fraction between
        // checks i and i+1. It can overshoot its points, hence the clamp to MIN_KEEP..1 below.
        double keep = 0.5
                * (2 * a + (b - p) * t + (2 * p - 5 * a + 4 * b - n) * t2 + (3 * a - p - 3 * b + n) * t3);
        return Mth.clamp(keep, MIN_KEEP, 1);
    }

    /** The smallest keep over the checks around one control point, clamped to the shot. */
    private static double spreadKeep(CinematicScene scene, int from, int to, int step) {
        double keep = 1;
        for (int j = step - KEEP_SPREAD; j <= step + KEEP_SPREAD; j++) {
            // Each check is clamped into the shot, so near a cut the spread repeats edge frames
            // instead of reading the next shot.
            int f = Mth.clamp(from + j * CHECK_STEP, from, to);
            // Checks are cached by frame. The cache is only valid for the current base and is
            // cleared when play or rebase moves it.
            keep = Math.min(keep, KEEPS.computeIfAbsent(f, k -> keepAt(scene, k)));
        }
        return keep;
    }

    private static double keepAt(CinematicScene scene, int frame) {
        View v = raw(scene, frame);
        return Fx.keep(v.pos, v.subject, MIN_KEEP);
    }

    /** The camera as {x, y, z, yaw, pitch, roll, fov}. Null outside a cutscene. */
    @Nullable
    public static double[] camera(float partialTick) {
        CinematicScene scene = NecrozmaSceneCinematic.scene;
        if (scene == null || Minecraft.getInstance().level == null) return null;

        double frame = frame(partialTick);
        // The same frame returns the same array. The shakes depend only on the frame, so the
        // cached result is still exact.
        if (frame == cachedFrame && cached != null) return cached;

        View v = raw(scene, frame);
        double keep = keepFor(scene, frame);
        Vec3 pos = keep >= 1 ? v.pos : v.subject.add(v.pos.subtract(v.subject).scale(keep));

        // A camera pulled in widens the fov so the framing stays alike, up to MAX_FOV.
        double fov = keep >= 1 ? v.fov
                : Math.min(MAX_FOV, 2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(v.fov) / 2) / keep)));

        if (kind == 0) pos = pos.add(PowerUpEffects.shake(frame));
        else pos = pos.add(DefeatEffects.shake(frame));

        // The threshold grows with large Necrozma but never shrinks below CLOSE_UP for small ones.
        // It is only refreshed when camera is computed, and hides reads it.
        closeUp = pos.distanceTo(v.subject) < CLOSE_UP * Math.max(1f, sizeFactor);

        cached = new double[]{pos.x, pos.y, pos.z, v.yaw, v.pitch, v.roll, fov};
        cachedFrame = frame;
        return cached;
    }

    /** Draws the scene's screen effects, or the fade back after it. */
    public static boolean hud(GuiGraphics g, DeltaTracker delta) {
        if (!isShowing()) return false;
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        if (scene == null) Fx.fadeBack(g, fadeAge, partialTick, FADE_BACK);
        else if (kind == 0) PowerUpEffects.screen(g, frame(partialTick), w, h);
        else DefeatEffects.screen(g, frame(partialTick), w, h);
        return true;
    }

}
