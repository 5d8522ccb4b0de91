package dev.alrarex.wormholes.client.cinematic;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.UltraWorldMusic;
import dev.alrarex.wormholes.client.render.RenderStages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Client-side Ultra Burst cinematic for Necrozma (Dusk or Dawn scene, picked from the boss's form). It moves and
 * poses the boss along the scene's flow and drives the camera, the music and the screen effects.
 */
public final class UltraBurstCinematic {

    /**
     * At 20 ticks a second this runs the scene at 30 frames a second, the rate animate() uses to
     * turn frames into seconds.
     */
    private static final float FRAMES_PER_TICK = 1.5F;
    /**
     * Length of the fade back, in ticks.
     */
    private static final int FADE_BACK = 12;

    /** Frame step when scanning a shot for lift and pull-back. */
    private static final int LIFT_STEP = 3;

    /** Frame from which the dome is no longer tracked and the core aspect is dropped. */
    private static final int HIDE_FROM = 300;

    /**
     * Necrozma is hidden from frame 284 up to, but not including, frame 400.
     */
    private static final int FLASH_FROM = 284;
    private static final int FLASH_TO = 400;

    /** Frames in which the player is hidden. */
    private static final int HIDE_PLAYER_FROM = 454;
    /**
     * Exclusive end.
     */
    private static final int HIDE_PLAYER_TO = 568;

    /** Farthest the camera is ever lifted, blocks. */
    private static final double MAX_LIFT = 12.0;

    /** Camera distance to Necrozma below which the player is hidden. */
    private static final double CLOSE_UP = 14.0;

    /** Frame where the Ultra part of the scene starts. */
    private static final double ULTRA_FROM = 300.0;

    /** Length of the opening shot behind the player, in frames. */
    private static final double OPENING_TO = 97.0;

    /** How far out, in dome radii, a boss-shot camera is pushed from the dome centre. */
    private static final double DOME_VIEW = 1.45;
    /**
     * Blocks behind and above the challenger at the start and end of the opening. These are not
     * scaled by sizeFactor.
     */
    private static final double[] OPENING_BACK = {2.4, 4.4};
    private static final double[] OPENING_UP = {2.4, 2.7};

    /**
     * Lowest keep factor handed to Fx.keep.
     */
    private static final double MIN_KEEP = 0.20;

    /** Start frame of the boss shot that is not pushed out of the dome. */
    private static final double INSIDE_SHOT = 173.0;

    /** Pitch in degrees that looks from one point to another. */
    private static float pitchTo(Vec3 from, Vec3 to) {
        // Minecraft pitch is negative when looking up, hence the minus: a target 3 up and 3 across
        // gives -45.
        Vec3 d = to.subtract(from);
        double dist = Math.sqrt(d.x * d.x + d.z * d.z);
        return (float) (-Mth.atan2(d.y, dist) * Mth.RAD_TO_DEG);
    }

    /** Dome offset (back, up) and radius per variant, in units of Necrozma's size. */
    private static final double[] DUSK_DOME = {0.24, 2.38, 4.6};
    /**
     * Order: back, up, radius.
     */
    private static final double[] DAWN_DOME = {-0.32, 3.08, 7.45};

    /** Head offset (forward, up) per variant, in units of Necrozma's size. */
    private static final double[] DUSK_HEAD = {2.0, 3.27};
    private static final double[] DAWN_HEAD = {-0.1, 4.65};

    /** Necrozma's height offset over the flow, as (frame, offset) keys. */
    private static final double[][] FLOW = {{370, -2.6}, {480, -1.8}, {580, +8.0}, {698, +1.5}};

    /** Upward pitch eased in during the player shot at frame 454, per variant. */
    private static final double[][] DUSK_LOOK_UP = {{528, 0.0}, {568, 13.5}};
    /**
     * Degrees subtracted from pitch, so a larger value looks higher.
     */
    private static final double[][] DAWN_LOOK_UP = {{536, 0.0}, {568, 7.2}};

    @Nullable
    private static CinematicScene scene;
    /**
     * -1 means no boss, no running scene and no fade.
     */
    private static int entityId = -1;
    private static int age = -1;
    private static int fadeAge = -1;
    private static boolean registered;
    private static boolean closeUp;
    private static boolean dawnScene;
    private static Vec3 boss = Vec3.ZERO;

    /** Where the challenger stands. */
    private static Vec3 player = Vec3.ZERO;

    /** Yaw from the challenger toward the boss, fixed at the start. */
    private static float playerYaw;

    private static float bossHeight = 4.0F;

    /** Necrozma's size relative to stock: every camera offset is scaled by this. */
    private static float sizeFactor = 1.0F;

    /** Necrozma's current yaw. */
    private static float facing;

    /** The head's offset from Necrozma's position, forward and up. */
    private static double headForward;
    private static double headUp = 3.0;

    @Nullable
    private static Vec3 domeTracked;
    @Nullable private static Vec3 coreTracked;
    private static Vec3 coreAxis = Vec3.ZERO;
    @Nullable
    private static CameraType previousView;

    private static final SoundEvent MUSIC = SoundEvent.createVariableRangeEvent(Wormholes.id("music.ultra_burst"));
    @Nullable
    private static SoundInstance music;

    /** Camera lift per shot, memoised. */
    private static final Map<Integer, Double> LIFTS = new HashMap<>();

    /** Pull-back keep factor per shot, memoised. */
    private static final Map<Integer, Double> PULLS = new HashMap<>();

    private static double cachedFrame = -1.0;
    @Nullable
    private static double[] cached;
    private static final Fx.Motion MOTION = new Fx.Motion();

    private static final String CORE_ASPECT = "ultra-burst-core";
    private static boolean labelWasHidden;

    private UltraBurstCinematic() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
        RenderStages.last(UltraBurstEffects::collect);
        // Stop when leaving the server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> stop());
    }

    public static boolean play(int bossId, int challengerId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(bossId) instanceof PokemonEntity necrozma)) return false;
        boolean dawn = necrozma.getPokemon().getAspects().contains("dawn-fusion");
        CinematicScene loaded = CinematicScene.load(dawn ? "ultra_burst_dawn" : "ultra_burst_dusk");
        if (loaded == null) return false; // Scene asset missing.
        register();
        // This must run before entityId is replaced, so it stops the previous boss's motion.
        MOTION.stop(entityId);
        scene = loaded;
        dawnScene = dawn;
        entityId = bossId;
        boss = necrozma.position();
        bossHeight = necrozma.getBbHeight();
        // Keeps offsets sane for extreme scales: 0.25 to 4 times stock.
        sizeFactor = Mth.clamp(
                necrozma.getPokemon().getScaleModifier(), 0.25F, 4.0F);
        // Saved before tick() forces the label hidden, so finish() can restore it.
        labelWasHidden = necrozma.getEntityData().get(PokemonEntity.getHIDE_LABEL());

        var dome = dawn ? DAWN_DOME : DUSK_DOME;
        domeBack = dome[0] * sizeFactor;
        domeUp = dome[1] * sizeFactor;
        domeRadius = dome[2] * sizeFactor;
        domeTracked = null;
        coreTracked = null;
        coreAxis = Vec3.ZERO;
        var head = dawn ? DAWN_HEAD : DUSK_HEAD;
        headForward = head[0] * sizeFactor;
        headUp = head[1] * sizeFactor;

        Entity challenger = mc.level.getEntity(challengerId);
        if (!(challenger instanceof Player)) {
            challenger = nearestPlayer(boss);
        }
        // With no player at all, the challenger is placed playerDistance blocks along -z from the
        // boss.
        player = challenger != null ? challenger.position() : boss.add(0, 0, -loaded.playerDistance);
        // Yaw from the challenger toward the boss.
        playerYaw = (float) (Mth.atan2(-(boss.x - player.x), boss.z - player.z)
                * Mth.RAD_TO_DEG);

        // Saved only when nothing is saved, so replaying mid-scene keeps the player's own view
        // instead of the forced third person.
        if (previousView == null) previousView = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Lift, push and pull values depend on the scene, the dome and the size, so they start
        // fresh for each play.
        LIFTS.clear();
        PUSHES.clear();
        PULLS.clear();
        // -1 matches no frame and forces the next camera() to recompute.
        cachedFrame = -1.0;
        age = 0;
        fadeAge = -1;
        facing = facingAt(0.0);
        // Seed the body's position and facing.
        moveNecrozma(boss, boss, facing, facing);
        UltraBurstEffects.start(dawn);
        // Silence other music; the scene brings its own.
        mc.getMusicManager().stopPlaying();
        mc.getSoundManager().stop(null, SoundSource.MUSIC);
        if (music != null) mc.getSoundManager().stop(music);
        // Non-looping, unattenuated and relative to the listener, so it plays at full volume
        // wherever the camera is.
        music = new SimpleSoundInstance(MUSIC.getLocation(),
                SoundSource.MASTER, 1.0F, 1.0F,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(music);
        UltraWorldMusic.holdReactiveMusic(music);
        return true;
    }

    /** Sets yaw from/to on the entity (body and head for living ones) and levels its pitch. */
    private static void turn(Entity entity, float from, float to) {
        // The old yaw is what rendering interpolates from. Passing equal from and to snaps the
        // turn.
        entity.yRotO = from;
        entity.setYRot(to);
        entity.setXRot(0.0F);
        entity.xRotO = 0.0F;
        if (entity instanceof LivingEntity living) {
            living.yBodyRotO = from;
            living.yHeadRotO = from;
            living.setYBodyRot(to);
            living.setYHeadRot(to);
        }
    }

    @Nullable
    private static Entity nearestPlayer(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        // If no non-spectator player is found, this falls back to the local player, which may be
        // null.
        Entity nearest = mc.player;
        double best = Double.MAX_VALUE;
        // Assumes a loaded level. play() checks for one before calling.
        for (Player p : mc.level.players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(at);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** Necrozma faces the challenger until the Ultra part, then follows the scene's yaw key. */
    private static float facingAt(double frame) {
        // Until frame 300 Necrozma faces back along the challenger's yaw, that is, toward the
        // challenger.
        if (scene == null || frame < ULTRA_FROM) return playerYaw + 180.0F;
        // Index 7 of a sample is the yaw key, relative to the challenger's yaw.
        return playerYaw + scene.sample(frame)[7];
    }

    /** World centre of the burst dome: the tracked one, or else the variant's offset from Necrozma. */
    public static Vec3 domeCentre() {
        if (domeTracked != null) return domeTracked;
        // forward() is (-sin, 0, cos), so a positive domeBack puts the centre behind Necrozma.
        // Dawn's negative value puts it slightly ahead.
        double r = facing * Mth.DEG_TO_RAD;
        return boss.add(Math.sin(r) * domeBack, domeUp, -Math.cos(r) * domeBack);
    }

    private static double domeBack;
    private static double domeUp;
    private static double domeRadius = 4.0;

    /**
     * Measures the dome (the centre of the body's bounds) and the core shaft from the posed model, until the Ultra
     * part begins.
     */
    public static void trackDome(Entity entity, PosableModel model, PosableState state) {
        // Once frame 300 is reached the last measured dome and core are kept.
        if (!isBoss(entity) || frame(0) >= HIDE_FROM) return;
        MatrixWrapper root = state.getLocatorStates().get("root");
        if (root == null) return;
        PoseStack pose = new PoseStack();
        // A half turn about Z negates x and y, which turns the posed model points the right way up
        // before they are offset from the entity's position.
        pose.last().pose().set(root.getMatrix()).rotateZ(-(float) Math.PI);
        // The box starts inverted so the first corner sets it. If no non-core cube is seen it
        // stays inverted, and the check below then keeps the previous dome.
        float[] box = {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] shaft = new float[7]; // [0-5] line endpoints, [6] length of the longest cube seen
        Vector3f corner = new Vector3f();
        for (var top : model.getRootPart().getChildren().entrySet()) {
            if (!(top.getValue() instanceof ModelPart part)) continue;
            // Everything under a top-level part named core*, or on a path through "/core", counts
            // as core.
            boolean core = top.getKey().startsWith("core");
            part.visit(pose, (at, path, index, cube) -> {
                if (core || path.contains("/core")) {
                    // Core cubes: the longest one's centre line is the shaft.
                    if (cube.maxY - cube.minY <= shaft[6]) return;
                    shaft[6] = cube.maxY - cube.minY;
                    // Averages min and max (the /2) and converts pixels to blocks (the /16). minX
                    // 2 and maxX 6 give 8 / 32 = 0.25 blocks.
                    float cx = (cube.minX + cube.maxX) / 32.0F;
                    float cz = (cube.minZ + cube.maxZ) / 32.0F;
                    at.pose().transformPosition(cx, cube.minY / 16.0F, cz, corner);
                    shaft[0] = corner.x;
                    shaft[1] = corner.y;
                    shaft[2] = corner.z;
                    at.pose().transformPosition(cx, cube.maxY / 16.0F, cz, corner);
                    shaft[3] = corner.x;
                    shaft[4] = corner.y;
                    shaft[5] = corner.z;
                    return;
                }
                // Every other cube's corners widen the body's bounds.
                for (int i = 0; i < 8; i++) {
                    // Bits 0, 1 and 2 of i pick min or max for x, y and z, so the loop visits all
                    // eight corners.
                    at.pose().transformPosition(((i & 1) == 0 ? cube.minX : cube.maxX) / 16.0F,
                            ((i & 2) == 0 ? cube.minY : cube.maxY) / 16.0F, ((i & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0F,
                            corner);
                    box[0] = Math.min(box[0], corner.x);
                    box[1] = Math.min(box[1], corner.y);
                    box[2] = Math.min(box[2], corner.z);
                    box[3] = Math.max(box[3], corner.x);
                    box[4] = Math.max(box[4], corner.y);
                    box[5] = Math.max(box[5], corner.z);
                }
            });
        }
        Vec3 at = entity.getPosition(state.getPartialTicks());
        // Only update when a core cube with positive height was seen. Otherwise the last core
        // measurement stands.
        if (shaft[6] > 0) {
            coreTracked = at.add((shaft[0] + shaft[3]) / 2, (shaft[1] + shaft[4]) / 2, (shaft[2] + shaft[5]) / 2);
            coreAxis = new Vec3(shaft[3] - shaft[0], shaft[4] - shaft[1], shaft[5] - shaft[2]);
        }
        if (box[0] > box[3]) return;
        domeTracked = at.add((box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2);
    }

    /** Centre of the core shaft, or null until tracked. */
    @Nullable public static Vec3 coreCentre() {
        return coreTracked;
    }

    /** The core shaft's axis. */
    public static Vec3 coreAxis() {
        return coreAxis;
    }

    /** The dome radius. */
    public static double domeRadius() {
        return domeRadius;
    }

    /** Horizontal unit vector of Necrozma's facing. */
    public static Vec3 forward() {
        double r = facing * Mth.DEG_TO_RAD;
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /** The point at the top of Necrozma's head. */
    public static Vec3 headTop() {
        return boss.add(forward().scale(headForward)).add(0, headUp, 0);
    }

    /** Necrozma's size relative to stock. */
    public static float sizeFactor() {
        return sizeFactor;
    }

    private static void moveNecrozma(Vec3 from, Vec3 to, float fromYaw, float toYaw) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof PokemonEntity necrozma)) return;
        necrozma.setPos(to);
        // The old position too, so the move interpolates from there.
        necrozma.xo = from.x;
        necrozma.yo = from.y;
        necrozma.zo = from.z;
        turn(necrozma, fromYaw, toYaw);
    }

    public static boolean isPlaying() {
        return scene != null;
    }

    /** Still true for a few ticks after the finish, while the fade back runs. */
    public static boolean isShowing() {
        return scene != null || fadeAge >= 0;
    }

    /** Whether an entity is hidden at the current frame. */
    public static boolean hides(Entity entity) {
        if (scene == null) return false;
        double f = frame(0);
        if (entity instanceof Player) {
            return closeUp || (f >= HIDE_PLAYER_FROM && f < HIDE_PLAYER_TO);
        }
        if (!(entity instanceof PokemonEntity)) return false;
        // Other Pokemon are hidden throughout; Necrozma only during the flash.
        if (entity.getId() != entityId) return true;
        return f >= FLASH_FROM && f < FLASH_TO;
    }

    public static double frame(float partialTick) {
        // For example, age 10 with partial tick 0.5 gives (10.5) * 1.5 = 15.75.
        return (age + partialTick) * FRAMES_PER_TICK;
    }

    public static Vec3 boss() {
        return boss;
    }

    public static float bossHeight() {
        return bossHeight;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            stop();
            return;
        }
        // Hold still while paused.
        if (mc.isPaused()) return;
        // The fade counts 0 to 12 ticks and then ends at -1. It keeps running after the scene is
        // cleared.
        if (fadeAge >= 0 && ++fadeAge > FADE_BACK) fadeAge = -1;
        if (scene == null) return;
        age++;
        if (mc.level.getEntity(entityId) instanceof PokemonEntity boss) bossHeight = boss.getBbHeight();
        CinematicScene s = scene;
        // At a cut, jump straight to the new facing and height.
        boolean cut = s.shot(frame(1)) != s.shot(frame(0));
        float now = facingAt(frame(0));
        float next = facingAt(frame(1));
        // Where the flow puts him now and one tick ahead.
        double from = flow(s, frame(0)) * sizeFactor;
        double to = flow(s, frame(1)) * sizeFactor;
        // At a cut the old position and yaw equal the new ones, so the body snaps instead of
        // sliding across the cut.
        moveNecrozma(boss.add(0, cut ? to : from, 0), boss.add(0, to, 0), cut ? next : now, next);
        // Set after moving, and read by domeCentre(), forward() and headTop().
        facing = now;
        if (mc.level.getEntity(entityId) instanceof PokemonEntity necrozma) {
            // Forced hidden every tick. finish() restores the saved value.
            necrozma.getEntityData().set(PokemonEntity.getHIDE_LABEL(), true);
            core(necrozma, frame(0) < HIDE_FROM);
            animate(necrozma, frame(0));
        }
        UltraBurstEffects.tick(frame(0), boss, bossHeight);
        // finish() leaves fadeAge alone, so the fade back is started here after it.
        if (frame(0) > s.frames) {
            finish();
            fadeAge = 0;
        }
    }

    /** Plays the form's animation in step with the scene's frame. */
    private static void animate(PokemonEntity necrozma, double frame) {
        if (!(necrozma.getDelegate() instanceof PosableState state)) return;
        var aspects = necrozma.getPokemon().getAspects();
        String name = aspects.contains("ultra-fusion")
                ? (dawnScene ? "ultra_dawn" : "ultra")
                : aspects.contains("dusk-fusion") ? "dusk" : aspects.contains("dawn-fusion") ? "dawn" : null;
        if (name == null) return;
        // Seconds into the animation; the Ultra ones start at ULTRA_FROM.
        float into = (float) ((frame - (name.startsWith("ultra") ? ULTRA_FROM : 0.0)) / 30.0);
        // Animation clock at the start of this tick, taking out the partial tick at 20 ticks a
        // second.
        float clock = state.getAnimationSeconds() - state.getPartialTicks() / 20.0F;
        // Holding start time clock - into keeps a running animation in step with the scene frame.
        if (MOTION.playing(state, name)) { MOTION.hold(clock - into); return; }
        var animation = Fx.Motion.find(name);
        // A new animation starts only while the scene is inside its length.
        if (animation == null || into < 0 || into >= animation.getAnimationLength()) return;
        MOTION.start(state, animation, name, clock - into);
    }

    /** Adds the core aspect to a fused Necrozma while on, removes it otherwise. */
    private static void core(PokemonEntity necrozma, boolean on) {
        var aspects = necrozma.getEntityData().get(PokemonEntity.getASPECTS());
        // Only Dusk- or Dawn-fused forms get the core aspect.
        boolean want = on && (aspects.contains("dusk-fusion") || aspects.contains("dawn-fusion"));
        // Entity data is written only when the aspect needs to change. The new value is a fresh
        // set, so the entry sees a different value rather than the same set changed in place.
        if (want == aspects.contains(CORE_ASPECT)) return;
        var next = new HashSet<>(aspects);
        if (want) next.add(CORE_ASPECT);
        else next.remove(CORE_ASPECT);
        necrozma.getEntityData().set(PokemonEntity.getASPECTS(), next);
    }

    public static boolean isBoss(Entity entity) {
        return scene != null && entity.getId() == entityId;
    }

    private static void finish() {
        Minecraft mc = Minecraft.getInstance();
        MOTION.stop(entityId);
        // Restore the label and drop the core aspect.
        if (mc.level != null && mc.level.getEntity(entityId) instanceof PokemonEntity necrozma) {
            necrozma.getEntityData().set(PokemonEntity.getHIDE_LABEL(), labelWasHidden);
            core(necrozma, false);
        }
        if (previousView != null) mc.options.setCameraType(previousView);
        previousView = null;
        scene = null;
        age = -1;
        closeUp = false;
        // Back where he started, facing the challenger.
        moveNecrozma(boss, boss, playerYaw + 180.0F, playerYaw + 180.0F);
        if (music != null) mc.getSoundManager().stop(music);
        music = null;
    }

    /** Ends the scene and any fade back. */
    public static void stop() {
        // Clears the fade too, so nothing is drawn afterwards.
        if (scene != null) finish();
        fadeAge = -1;
    }

    private record View(Vec3 pos, float yaw, float pitch, Vec3 subject) {}

    /** The camera from the scene's keys, before pull-back and lift. */
    private static View raw(CinematicScene s, double frame) {
        float[] at = s.sample(frame);
        boolean onPlayer = s.onPlayer(frame);
        if (onPlayer && frame < OPENING_TO) return opening(frame);
        Vec3 base = onPlayer ? player : boss;
        float baseYaw = onPlayer ? playerYaw : facingAt(frame);
        // Offsets are in units of the source model; our models are scaled, so offsets get scaled with them.
        double scale = s.scale(frame) * (onPlayer ? 1.0F : sizeFactor);
        double r = baseYaw * Mth.DEG_TO_RAD;
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        double ox = at[0] * scale;
        double oy = at[1] * scale;
        double oz = at[2] * scale;
        // Rotates the key's (x, z) offset by the base yaw.
        Vec3 pos = base.add(ox * cos - oz * sin, oy, ox * sin + oz * cos);
        // Boss shots before the Ultra part are pushed out of the dome.
        int shot = s.shot(frame);
        // The boss shot starting at frame 173 is left inside the dome.
        if (!onPlayer && frame < ULTRA_FROM && s.shotStart(shot) != INSIDE_SHOT) {
            Vec3 centre = base.add(sin * domeBack, 0.0, -cos * domeBack);
            // The factor comes from the shot's first frame and is kept per shot, so the whole shot
            // scales by one value.
            double push = PUSHES.computeIfAbsent(shot, k -> outward(s, s.shotStart(k)));
            pos = centre.add(pos.subtract(centre).scale(push));
        }
        // The flow's height over the scene's own hover.
        double off = (flow(s, frame) - s.hover(frame)) * sizeFactor;
        float pitch = at[4];
        if (!onPlayer) pos = pos.add(0, off, 0);
        else if (off != 0) {
            // Player shots tilt by how far the flow lifted Necrozma.
            Vec3 game = boss.add(0, bossHeight * 0.5 + s.hover(frame) * sizeFactor, 0);
            Vec3 lifted = game.add(0, off, 0);
            pitch += pitchTo(pos, lifted) - pitchTo(pos, game);
        }
        // Look up during the player shot at frame 454.
        if (onPlayer && shot == s.shot(HIDE_PLAYER_FROM)) pitch -= (float) eased(dawnScene ? DAWN_LOOK_UP : DUSK_LOOK_UP,
                frame);
        Vec3 subject = onPlayer ? player.add(0, 1.2, 0) : base.add(0, bossHeight * 0.5 + flow(s, frame) * sizeFactor, 0);
        return new View(pos, baseYaw + at[3], pitch, subject);
    }

    /** The scene's hover until the flow keys begin, then the eased keys. */
    private static double flow(CinematicScene s, double frame) {
        if (frame < FLOW[0][0]) return s.hover(frame);
        return eased(FLOW, frame);
    }

    /** Smoothstep between (frame, value) keys. */
    private static double eased(double[][] keys, double frame) {
        // Keys must rise in frame. Before the first key the first value holds, and after the last
        // key the last value holds. With keys (370, -2.6) and (480, -1.8), frame 425 gives t 0.5,
        // eased to 0.5, so -2.2.
        if (frame <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (frame > keys[i][0]) continue;
            double t = (frame - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]);
            return Mth.lerp(t * t * (3 - 2 * t), keys[i - 1][1], keys[i][1]);
        }
        return keys[keys.length - 1][1];
    }

    /** Yaw in degrees that looks from one point to another. */
    private static float yawTo(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        return (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
    }

    /** Push factor that keeps a boss-shot camera at least DOME_VIEW dome radii from the dome centre. */
    private static double outward(CinematicScene s, int frame) {
        float[] at = s.sample(frame);
        double scale = s.scale(frame) * sizeFactor;
        double ox = at[0] * scale;
        double oz = at[2] * scale;
        double r = facingAt(frame) * Mth.DEG_TO_RAD;
        // Camera minus dome centre, on the horizontal plane. The centre sits domeBack behind
        // Necrozma, and the vertical part of the gap is only the key's own height.
        double mx = ox * Math.cos(r) - oz * Math.sin(r) - Math.sin(r) * domeBack;
        double mz = ox * Math.sin(r) + oz * Math.cos(r) + Math.cos(r) * domeBack;
        double away = Math.sqrt(mx * mx + at[1] * scale * at[1] * scale + mz * mz);
        // A camera at the centre is left unpushed. Otherwise, with radius 4.6 and the camera 3
        // away, the factor is 1.45 * 4.6 / 3, about 2.22. It is never below 1, so cameras are only
        // ever pushed outward.
        return away < 1.0e-3 ? 1.0 : Math.max(1.0, DOME_VIEW * domeRadius / away);
    }

    /** Opening shot behind the challenger, easing back and up while looking at the boss. */
    private static View opening(double frame) {
        double t = Mth.clamp(frame / OPENING_TO, 0.0, 1.0);
        t = t * t * (3 - 2 * t);
        Vec3 ahead = new Vec3(boss.x - player.x, 0.0, boss.z - player.z);
        // A challenger standing on the boss falls back to +z, which avoids normalising a zero
        // vector.
        ahead = ahead.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : ahead.normalize();
        Vec3 pos = player.subtract(ahead.scale(Mth.lerp(t, OPENING_BACK[0], OPENING_BACK[1])))
                .add(0, Mth.lerp(t, OPENING_UP[0], OPENING_UP[1]), 0);
        Vec3 at = boss.add(0, domeRadius * 0.12, 0);
        return new View(pos, yawTo(pos, at), pitchTo(pos, at), player.add(0, 1.2, 0));
    }

    /** Highest lift needed across a shot, memoised. */
    private static double liftFor(CinematicScene s, int shot) {
        // Samples every third frame plus the last frame, and keeps the highest need.
        return LIFTS.computeIfAbsent(shot, key -> {
            int end = s.shotEnd(key);
            double need = liftAt(s, end - 1);
            for (int f = s.shotStart(key); f < end; f += LIFT_STEP) need = Math.max(need, liftAt(s, f));
            return need;
        });
    }

    private static final Map<Integer, Double> PUSHES = new HashMap<>();

    /** Player shots pulled toward their subject by the shot's keep factor. */
    private static View placed(CinematicScene s, double frame) {
        View v = raw(s, frame);
        if (!s.onPlayer(frame)) return v;
        double keep = pullFor(s, s.shot(frame));
        // A keep of 1 or more leaves the scripted position.
        if (keep >= 1.0) return v;
        return new View(v.subject.add(v.pos.subtract(v.subject).scale(keep)), v.yaw, v.pitch, v.subject);
    }

    /** Smallest keep factor across a shot, memoised. */
    private static double pullFor(CinematicScene s, int shot) {
        return PULLS.computeIfAbsent(shot, key -> {
            int end = s.shotEnd(key);
            double keep = pullAt(s, end - 1);
            for (int f = s.shotStart(key); f < end; f += LIFT_STEP) keep = Math.min(keep, pullAt(s, f));
            return keep;
        });
    }

    /** Smallest keep factor (1 = scripted distance) that leaves nothing between eye and subject. */
    private static double pullAt(CinematicScene s, int frame) {
        View v = raw(s, frame);
        return Fx.keep(v.pos, v.subject, MIN_KEEP);
    }

    private static double liftAt(CinematicScene s, int frame) {
        View v = placed(s, frame);

        // At most 48 quarter-block steps. When no clear spot is found the lift is MAX_LIFT.
        double need = 0.0;
        // Raise in quarter blocks until the camera is clear and sees its subject.
        while (need < MAX_LIFT && (Fx.blocked(v.pos.add(0, need, 0))
                || !Fx.sees(v.pos.add(0, need, 0), v.subject))) {
            need += 0.25;
        }
        return need;
    }

    /**
     * Camera position, yaw, pitch and the scene's two extra keys for this frame, or null when nothing is playing.
     */
    @Nullable
    public static double[] camera(float partialTick) {
        CinematicScene s = scene;
        if (s == null || Minecraft.getInstance().level == null) return null;
        double frame = frame(partialTick);
        // Repeated calls within one frame return the same array object.
        if (frame == cachedFrame && cached != null) return cached;
        float[] at = s.sample(frame);
        View v = placed(s, frame);
        Vec3 pos = v.pos;
        float yaw = v.yaw;
        float pitch = v.pitch;
        double lift = liftFor(s, s.shot(frame));
        if (lift > 0) {
            // Keep looking at the same point after lifting.
            double reach = Math.max(1.0, pos.distanceTo(v.subject));
            float yr = yaw * Mth.DEG_TO_RAD;
            float pr = pitch * Mth.DEG_TO_RAD;
            Vec3 look = pos.add(
                    -Mth.sin(yr) * Mth.cos(pr) * reach, -Mth.sin(pr) * reach, Mth.cos(yr) * Mth.cos(pr) * reach
            );
            pos = pos.add(0, lift, 0);
            yaw = yawTo(pos, look);
            pitch = pitchTo(pos, look);
        }
        // Hide the player while a boss shot is close to Necrozma.
        closeUp = !s.onPlayer(frame) && pos.distanceTo(v.subject) < CLOSE_UP;
        // Layout: x, y, z, yaw, pitch, then sample keys 5 and 6.
        cached = new double[] {pos.x, pos.y, pos.z, yaw, pitch, at[5], at[6]};
        cachedFrame = frame;
        return cached;
    }

    /** Draws the scene's screen effects, or the fade back after it ends. */
    public static boolean hud(GuiGraphics g, DeltaTracker delta) {
        if (!isShowing()) return false;
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        if (scene == null) {
            Fx.fadeBack(g, fadeAge, partialTick, FADE_BACK);
        } else {
            UltraBurstEffects.screen(g, frame(partialTick), g.guiWidth(), g.guiHeight());
        }
        return true;
    }
}
