package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.client.render.Domes;
import dev.alrarex.wormholes.client.render.OwnPass;
import dev.alrarex.wormholes.client.render.RenderStages;
import dev.alrarex.wormholes.client.render.WarpRenderTypes;
import dev.alrarex.wormholes.network.BurnsSkyPayload;
import dev.alrarex.wormholes.network.BurnsSkyStopPayload;
import dev.alrarex.wormholes.zmove.BurnsSkyTimeline;
import dev.alrarex.wormholes.zmove.LightThatBurnsTheSky;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client half of Light That Burns the Sky: keeps the runs the server starts and stops, and draws them.
 */
public final class BurnsSkyClient {

    // --- The darkness. -------------------------------------------------------------------------------

    /** Beyond this distance from the battle, nothing is drawn or darkened. */
    private static final double DARK_RANGE = 160.0;
    /**
     * Between 128 and 160 blocks the darkness fades linearly; at 144 it is halved.
     */
    private static final double DARK_FADE_FROM = 128.0;
    /**
     * Ticks after CHARGE for the darkness to reach full.
     */
    private static final int DARK_TICKS = 100;
    /**
     * Ticks for the light to return after the last fill's peak.
     */
    private static final int LIGHT_RETURN_TICKS = 12;
    /** The animation blends in over this fraction of its length. */
    private static final float MOTION_FADE_IN = 0.01F;

    // --- The shaking. --------------------------------------------------------------------------------

    /** Within this distance of the battle, the camera shakes. */
    private static final double SHAKE_RANGE = 64.0;
    /**
     * Full shake inside this distance, fading to none at SHAKE_RANGE.
     */
    private static final double SHAKE_FADE_FROM = 40.0;
    /** Degrees of view rotation per unit of shake strength. */
    private static final float SHAKE_DEGREES = 0.06F;
    /** Scales the timeline's shake rate into noise steps per tick. */
    private static final float SHAKE_RATE = 0.12F;

    /** Extra room left around the battlers inside the shade. */
    private static final float SHADE_AROUND = 1.5F;
    /** The shade's radius stays at least this far beyond the camera. */
    private static final float SHADE_BEYOND_CAMERA = 3.0F;
    /** Width of the shade's soft edge, spread over its shells. */
    private static final float SHADE_EDGE = 4.0F;
    /**
     * Cap on the shade's outermost shell.
     */
    private static final float SHADE_MAX = 160.0F;
    private static final int SHADE_SHELLS = 6;
    /** Extra room between the shade and what it must enclose. */
    private static final double SHADE_CLEARANCE = 2.0;
    /** The shade's smallest radius. */
    private static final float SHADE_FROM = 48.0F;

    /**
     * Ticks for the head to rise, and again to settle after the throw.
     */
    private static final float HEAD_RISE_TICKS = 6.0F;

    // --- Where the mouth is. -------------------------------------------------------------------------

    /** How far past the jaw, along the head-to-jaw line, the mouth lies when no jaw cube is found. */
    private static final double MOUTH_TIP = 1.8;
    /** A new tip must lead the chosen one by this much before switching, so near ties do not flicker. */
    private static final double TIP_SWITCH = 0.15;
    /** How hard the mouth origin chases the tip each frame. */
    private static final float TRACKING = 0.6F;
    /** Clearance the ball keeps from the body's cubes. */
    private static final double BODY_MARGIN = 0.3;

    /** Refinement passes when measuring the gap between the ball and a cube. */
    private static final int PROJECTIONS = 12;
    /** How far each step of the escape search moves the ball outward. */
    private static final double PUSH_STEP = 0.25;
    /** The escape search gives up at this distance. */
    private static final double MAX_PUSH = 12.0;
    /** How quickly a shrinking push eases back; a growing push applies at once. */
    private static final double PUSH_EASE = 0.08;
    private static final String MOTIONS = "necrozma_burns_sky";

    /**
     * Keyed by user id, so a second start from the same user replaces its run.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    private static final OwnPass PASS = new OwnPass();
    private static Vec3 darkCentre = Vec3.ZERO;
    private static @Nullable Run darkRun;
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 viewCamera = Vec3.ZERO;

    private BurnsSkyClient() {}

    /** The runs in progress, by user id. */
    public static Map<Integer, Run> runs() { return RUNS; }

    public static void register() {
        Packets.onClient(BurnsSkyPayload.TYPE, BurnsSkyClient::start);
        Packets.onClient(BurnsSkyStopPayload.TYPE, p -> RUNS.remove(p.userId()));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, $ -> tick(Minecraft.getInstance()));
        // Exactly one of these two stages draws each frame, chosen by whether a shader pack is in
        // use.
        RenderStages.afterTranslucent(event -> {
            if (ShaderPacks.inUse()) renderWorld(event);
        });
        RenderStages.last(event -> {
            if (!ShaderPacks.inUse()) renderWorld(event);
        });
        WormholesClient.onHud(BurnsSkyClient::renderHud);
        // Runs end with the connection.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, $ -> RUNS.clear());
    }

    private static void start(BurnsSkyPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Run run = new Run(p, mc.level.getGameTime());
        RUNS.put(p.userId(), run);
        // Put first, then animate. If the user is absent or not posable, animated stays false and
        // headLift drives the head instead.
        run.animated = animate(mc.level.getEntity(p.userId()));
    }

    /** Plays the Burns Sky animation on the user if it is a posable Pokémon; true when it started. The animation
     *  blends in quickly and blends out between the last fill's peak and its end. */
    private static boolean animate(@Nullable Entity user) {
        if (!(user instanceof PokemonEntity pokemon) || !(pokemon.getDelegate() instanceof PosableState state)) return false;
        BedrockAnimation animation = BedrockAnimationRepository.INSTANCE.getAnimationOrNull(MOTIONS, "animation.necrozma_burns_sky.ultra");
        if (animation == null) return false;
        // Weight is the smaller of a ramp up over the first 1% and a ramp down from the last
        // fill's peak to its end. For example, with those at 0.8 and 0.9 of END, amount 0.85 gives
        // 0.5.
        int[] release = BurnsSkyTimeline.FILLS[BurnsSkyTimeline.FILLS.length - 1];
        float detach = (float) release[1] / BurnsSkyTimeline.END;
        float absorbed = (float) release[2] / BurnsSkyTimeline.END;
        state.addPrimaryAnimation(new PrimaryAnimation(new BedrockActiveAnimation(animation),
                amount -> Mth.clamp(Math.min(amount / MOTION_FADE_IN,
                        (absorbed - amount) / (absorbed - detach)), 0F, 1F), Set.of(), true));
        return true;
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null) {
            RUNS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Runs live LIGHT_RETURN_TICKS past END, so the final fades still draw before removal.
        RUNS.values().removeIf(r -> now - r.start > BurnsSkyTimeline.END + LIGHT_RETURN_TICKS);
    }

    private static double age(Run r, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // No level means age 0; otherwise whole ticks plus the partial tick.
        return mc.level == null ? 0.0 : mc.level.getGameTime() - r.start + partialTick;
    }

    /** How far the user's head lifts during a run without its own animation, from 0 to 1. */
    public static float headLift(Entity entity, float partialTick) {
        Run run = RUNS.get(entity.getId());
        if (run == null || run.animated) return 0F;
        double age = age(run, partialTick);
        // Rise at the start, then settle after the throw.
        float inward = (float) Math.min(1.0, age / HEAD_RISE_TICKS);
        // Stays at 1 until THROW, then reaches 0 HEAD_RISE_TICKS later; 3 ticks after the throw it
        // is 0.5.
        float out = (float) Math.min(1.0, 1.0 - (age - BurnsSkyTimeline.THROW) / HEAD_RISE_TICKS);
        float t = Mth.clamp(Math.min(inward, out), 0F, 1F);
        // Smoothstep: t 0.25 gives 0.156, and t 0.5 gives 0.5.
        return t * t * (3F - 2F * t);
    }

    /** Tracks the mouth from the model, so the light leaves the jaw, and pushes the held ball clear of the body. */
    public static void trackMouth(Entity entity, PosableModel model, PosableState state) {
        Run run = RUNS.get(entity.getId());
        if (run == null) return;
        Vec3 mouth = Bones.world(entity, model, state, "head");
        Vec3 jaw = Bones.world(entity, model, state, "jaw");
        if (mouth == null || jaw == null) return;
        Vec3 forward = jaw.subtract(mouth);
        // Head and jaw at the same point give no direction to normalize.
        if (forward.lengthSqr() < 1e-6) return;
        Vec3 pivot = entity.getPosition(state.getPartialTicks());
        run.body = body(entity, model, state);
        run.bodyAt = pivot;
        // The body is rebuilt every frame, so a kept index may now be out of range or point at a
        // non-jaw cube.
        if (run.tipBox >= run.body.size() || run.tipBox >= 0 && !run.body.get(run.tipBox).jaw()) run.tipBox = -1;
        int best = -1;
        double reach = Double.NEGATIVE_INFINITY;
        Vec3 ahead = forward.normalize();
        for (int i = 0; i < run.body.size(); i++) {
            Box box = run.body.get(i);
            if (!box.jaw()) continue;
            Vec3 tip = box.front(ahead);
            double extent = tip.subtract(mouth).dot(ahead);
            if (extent > reach) {
                reach = extent;
                best = i;
            }
        }
        // Hysteresis: a new tip must reach TIP_SWITCH further forward than the current one. With
        // no jaw cubes, best stays -1 and the jaw fallback is used.
        if (run.tipBox < 0 || best >= 0 && best != run.tipBox
                && reach > run.body.get(run.tipBox).front(ahead).subtract(mouth).dot(ahead) + TIP_SWITCH) run.tipBox = best;
        // Fallback tip: 1.8 head-to-jaw lengths past the jaw.
        Vec3 end = run.tipBox >= 0 ? run.body.get(run.tipBox).front(ahead) : jaw.add(forward.scale(MOUTH_TIP));
        Vec3 offset = end.subtract(pivot);
        // The first sample is taken as is; after that it moves 60% of the way toward the new tip
        // each frame.
        run.mouthOffset = run.mouthOffset == null ? offset : run.mouthOffset.lerp(offset, TRACKING);

        double age = age(run, state.getPartialTicks());
        // Only while the ball is out of the mouth and not yet thrown is it pushed clear of the body.
        if (age >= BurnsSkyTimeline.THROW || BurnsSkyTimeline.outOfMouth(age) <= 0.0) return;
        double clearance = BurnsSkyTimeline.ballRadius(age) * 1.08;
        Vec3 outward = BurnsSkyTimeline.holdDirection(run.dir());
        Vec3 held = BurnsSkyTimeline.held(age, pivot.add(run.mouthOffset), run.dir());
        double push = 0.0;
        while (push < MAX_PUSH && run.touchesBody(held.add(outward.scale(push)), clearance, pivot)) push += PUSH_STEP;
        // A growing push applies at once, a shrinking one eases 8% per frame. For example, 2.0
        // falling to 0 gives 1.84 on the next frame.
        run.push = push >= run.push ? push : Mth.lerp(PUSH_EASE, run.push, push);
    }

    /** Every visible cube of the user's model, as an oriented box in world space. */
    private static List<Box> body(Entity entity, PosableModel model, PosableState state) {
        MatrixWrapper rootWrapper = state.getLocatorStates().get("root");
        if (rootWrapper == null) return List.of();
        PoseStack stack = new PoseStack();
        // A half turn about Z negates x and y of the root pose before the cubes are visited.
        stack.last().pose().set(rootWrapper.getMatrix()).rotateZ(-Mth.PI);
        Vec3 pivot = entity.getPosition(state.getPartialTicks());
        List<Box> out = new ArrayList<>();
        for (Bone bone : model.getRootPart().getChildren().values()) {
            if (!(bone instanceof ModelPart part) || !part.visible) continue;
            boolean jaw = part == model.getRelevantPartsByName().get("jaw");
            part.visit(stack, (s, path, index, cube) -> {
                // Cube bounds are in sixteenths of a block.
                float[] lo = {cube.minX / 16F, cube.minY / 16F, cube.minZ / 16F};
                float[] hi = {cube.maxX / 16F, cube.maxY / 16F, cube.maxZ / 16F};
                Matrix4f matrix = s.pose();
                Vector3f centre = matrix.transformPosition((lo[0] + hi[0]) / 2F, (lo[1] + hi[1]) / 2F, (lo[2] + hi[2]) / 2F, new Vector3f());
                Vector3f[] axes = new Vector3f[3];
                float[] halves = new float[3];
                Vector3f reach = new Vector3f();
                for (int i = 0; i < 3; i++) {
                    // Transformed unit axes carry the pose's scale. That scale goes into the
                    // half-extents, and the axes are normalized unless near zero length.
                    Vector3f axis = matrix.transformDirection(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0, new Vector3f());
                    float length = axis.length();
                    halves[i] = (hi[i] - lo[i]) / 2F * length;
                    axes[i] = length > 1e-6F ? axis.div(length) : axis;
                    // Half-size of the world-aligned box around the oriented cube: the sum of each
                    // axis's absolute components times its half-extent.
                    reach.add(Math.abs(axes[i].x) * halves[i], Math.abs(axes[i].y) * halves[i],
                            Math.abs(axes[i].z) * halves[i]);
                }
                Vec3 world = pivot.add(centre.x, centre.y, centre.z);
                out.add(new Box(world, axes, halves,
                        new AABB(world.x - reach.x, world.y - reach.y, world.z - reach.z,
                                world.x + reach.x, world.y + reach.y, world.z + reach.z),
                        jaw || path.endsWith("/jaw")));
            });
        }
        return out;
    }

    // --- The shaking, as a number the camera can use. ------------------------------------------------

    /** How far to rotate the view, in degrees, this frame. {@code null} when nothing is close enough to shake. */
    public static@Nullable float[] shake(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (RUNS.isEmpty() || mc.level == null || mc.player == null) return null;
        float peak = 0F, rate = 0F;
        long seed = 0L;
        Vec3 eye = mc.player.getEyePosition(partialTick);
        for (Run run : RUNS.values()) {
            double distance = eye.distanceTo(run.battleCentre());
            if (distance > SHAKE_RANGE) continue;
            // Full strength within 40 blocks, falling linearly to zero at 64; 52 blocks gives 0.5.
            double near = distance < SHAKE_FADE_FROM ? 1.0 : (SHAKE_RANGE - distance) / (SHAKE_RANGE - SHAKE_FADE_FROM);
            double age = age(run, partialTick);
            for (float[] s : BurnsSkyTimeline.SHAKES) {
                if (age < s[0] || age > s[1]) continue;
                float value = (float) (BurnsSkyTimeline.lerp(age, s[0], s[1], s[2], s[3]) * near);
                if (value > peak) {
                    peak = value;
                    rate = s[4];
                    // Seeding by user id keeps each run's shake pattern the same every frame.
                    seed = run.payload.userId();
                }
            }
        }
        if (peak <= 0F) return null;
        // Smooth value noise, one stream per axis.
        double t = (mc.level.getGameTime() + partialTick) * rate * SHAKE_RATE;
        float degrees = peak * SHAKE_DEGREES;
        // The second axis uses a shifted time and the next seed, so pitch and yaw do not move
        // together.
        return new float[] { (float) (noise(t, seed) * degrees), (float) (noise(t + 17.3, seed + 1) * degrees) };
    }

    private static double noise(double t, long seed) {
        long a = (long) Math.floor(t);
        double f = t - a;
        double va = BurnsSkyEffects.unit(BurnsSkyEffects.mix(seed * 31 + a)) * 2 - 1;
        double vb = BurnsSkyEffects.unit(BurnsSkyEffects.mix(seed * 31 + a + 1)) * 2 - 1;
        // Smoothstep between fixed values at whole steps keeps the noise continuous; t 2.5 sits
        // halfway between the values for 2 and 3.
        return Mth.lerp(f * f * (3 - 2 * f), va, vb);
    }

    // --- The shade. ----------------------------------------------------------------------------------

    private static float darkness(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (RUNS.isEmpty() || mc.level == null) return 0F;
        float peak = 0F;
        int onsetTick = BurnsSkyTimeline.FILLS[BurnsSkyTimeline.FILLS.length - 1][1];
        for (Run run : RUNS.values()) {
            double age = age(run, partialTick);
            // Zero before CHARGE, then rises over DARK_TICKS; 50 ticks past CHARGE gives 0.5.
            // After the last fill's peak it falls over LIGHT_RETURN_TICKS; 6 ticks on gives 0.5.
            double presence = age < BurnsSkyTimeline.CHARGE ? 0.0
                    : age < onsetTick ? (age - BurnsSkyTimeline.CHARGE) / DARK_TICKS
                    : 1.0 - (age - onsetTick) / (double) LIGHT_RETURN_TICKS;
            presence = Mth.clamp(presence, 0.0, 1.0);
            // Uses the camera from the last world render, not this frame's.
            double distance = viewCamera.distanceTo(run.battleCentre());
            if (distance > DARK_RANGE) continue;
            if (distance > DARK_FADE_FROM) presence *= (DARK_RANGE - distance) / (DARK_RANGE - DARK_FADE_FROM);
            // The strongest run also picks darkCentre and darkRun. With none in range, both keep
            // their previous values.
            if (presence > peak) {
                peak = (float) presence;
                darkCentre = run.battleCentre();
                darkRun = run;
            }
        }
        return peak;
    }

    /** How far from the dark centre the drawn effects reach. */
    private static double effectsExtent(Minecraft mc, float partialTick) {
        double extent = 0.0;
        for (Run run : RUNS.values())
            extent = Math.max(extent, BurnsSkyEffects.reach(mc, run, age(run, partialTick), partialTick, darkCentre));
        return extent;
    }

    private static double battlersExtent(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (darkRun == null || mc.level == null) return 0.0;
        double extent = darkCentre.distanceTo(darkRun.payload.targetCentre()) + SHADE_AROUND
                + SHADE_CLEARANCE;
        for (int id : new int[] { darkRun.payload.userId(), darkRun.payload.targetId() }) {
            Entity entity = mc.level.getEntity(id);
            if (entity == null) continue;
            Vec3 centre = entity.getPosition(partialTick).add(0, entity.getBbHeight() / 2, 0);
            // Half the diagonal of the entity's box from its centre, √(w²/2 + h²/4). Width 1 and
            // height 2 give about 1.22.
            double radius = Math.sqrt(entity.getBbWidth() * entity.getBbWidth() / 2
                    + entity.getBbHeight() * entity.getBbHeight() / 4);
            extent = Math.max(extent, centre.distanceTo(darkCentre) + radius + SHADE_AROUND);
        }
        return extent;
    }

    private static void drawShade(Minecraft mc, float partialTick) {
        float amount = darkness(partialTick);
        if (amount <= 0.01F) return;
        double distance = viewCamera.distanceTo(darkCentre);
        // When the camera is this far out, the shade would have to reach past DARK_RANGE, so none
        // is drawn.
        if (distance + SHADE_BEYOND_CAMERA > DARK_RANGE) return;
        // At least 48. It also covers the battlers, the effects plus clearance, and 3 past the
        // camera, and is capped at 156 so the outer shell stays within 160.
        float radius = (float) Math.min(SHADE_MAX - SHADE_EDGE,
                Math.max(Math.max(Math.max(SHADE_FROM, battlersExtent(partialTick)), effectsExtent(mc, partialTick) + SHADE_CLEARANCE),
                        distance + SHADE_BEYOND_CAMERA)
        );
        // Relative to the camera, like the positions drawn with VIEW.
        Vector3f centre = new Vector3f(
                (float) (darkCentre.x - viewCamera.x), (float) (darkCentre.y - viewCamera.y), (float) (darkCentre.z - viewCamera.z)
        );
        VertexConsumer vc = PASS.begin(WarpRenderTypes.SHADE, VIEW);
        // Drawn outermost first. The outer shell (radius + 4) has full alpha and the five inner
        // ones a quarter each, spaced 0.8 apart.
        for (int i = SHADE_SHELLS - 1; i >= 0; i--) {
            float shell = radius + SHADE_EDGE * i / (SHADE_SHELLS - 1);
            float alpha = i == SHADE_SHELLS - 1 ? amount : amount * 0.25F;
            Domes.sphere(vc, centre, shell, 0, 0, 0, alpha);
        }
    }

    // --- Rendering. ------------------------------------------------------------------------------------

    private static void renderWorld(RenderLevelStageEvent event) {
        // Always capture the camera: the HUD needs it whether or not anything is being drawn.
        viewCamera = event.getCamera().getPosition();
        // viewCamera is set before this return, so the HUD and darkness read a current camera even
        // with nothing to draw.
        if (RUNS.isEmpty()) return;

        VIEW.set(event.getModelViewMatrix());
        PROJECTION.set(event.getProjectionMatrix());

        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The release point is taken once, on the first frame past THROW, so the thrown path
        // starts from a fixed point.
        for (Run run : RUNS.values())
            if (run.release == null && age(run, partialTick) >= BurnsSkyTimeline.THROW)
                run.release = run.held(mc, BurnsSkyTimeline.THROW, partialTick);
        drawShade(mc, partialTick);
        BurnsSkyEffects effects = new BurnsSkyEffects(PASS, VIEW, PROJECTION, viewCamera);
        for (Run run : RUNS.values()) {
            if (viewCamera.distanceTo(run.battleCentre()) > DARK_RANGE) continue;
            effects.draw(mc, run, age(run, partialTick), partialTick);
        }
        PASS.draw();
    }

    /** Tints the screen with the strongest colour fill of any run in range. */
    private static void renderHud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RUNS.isEmpty() || mc.options.hideGui) return;
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        float strength = 0F;
        int colour = 0xFFFFFF;
        for (Run run : RUNS.values()) {
            if (viewCamera.distanceTo(run.battleCentre()) > DARK_RANGE) continue;
            double age = age(run, partialTick);
            for (int[] fill : BurnsSkyTimeline.FILLS) {
                if (age < fill[0] || age > fill[3]) continue;
                // Fill layout: start, full-from, full-until, end, then red, green, blue, then
                // strength in percent. Math.max(1, ...) keeps a zero-length ramp from dividing by
                // zero.
                double fade = age < fill[1] ? (age - fill[0]) / Math.max(1, fill[1] - fill[0])
                        : age < fill[2] ? 1 : 1 - (age - fill[2]) / Math.max(1, fill[3] - fill[2]);
                float value = (float) (Mth.clamp(fade, 0, 1) * fill[7] / 100.0);
                if (value > strength) {
                    strength = value;
                    colour = fill[4] << 16 | fill[5] << 8 | fill[6];
                }
            }
        }
        if (strength <= 0.01F) return;
        // Strength 0.5 becomes alpha 127 in the top byte.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (int) (strength * 255) << 24 | colour);
    }

    /** One cube of the body in world space: centre, unit axes, half-extents, bounds, and whether it belongs to the jaw. */
    record Box(Vec3 centre, Vector3f[] axes, float[] extents, AABB bounds, boolean jaw) {
        /**
         * Chooses the cube axis most aligned with outward and returns the centre of the face on
         * that side. Ties keep the lower axis. If nothing aligns, the sign is zero and the centre
         * itself is returned.
         */
        Vec3 front(Vec3 outward) {
            int along = 0;
            double best = 0;
            for (int i = 0; i < 3; i++) {
                double dot = axes[i].x * outward.x + axes[i].y * outward.y + axes[i].z * outward.z;
                if (Math.abs(dot) > Math.abs(best)) {
                    best = dot;
                    along = i;
                }
            }
            Vector3f axis = axes[along];
            double reach = Math.signum(best) * extents[along];
            return centre.add(axis.x * reach, axis.y * reach, axis.z * reach);
        }
    }

    /** Everything needed to draw one in-flight Burns Sky. */
    public static final class Run {
        public final BurnsSkyPayload payload;
        public final long start;
        /** Offset of the mouth from the user's position, tracked from the model; null until then. */
        @Nullable Vec3 mouthOffset;
        /** Where the ball was at the throw. */
        @Nullable Vec3 release;
        /** Index of the jaw cube used as the mouth tip, or -1; kept with hysteresis. */
        int tipBox = -1;
        /** The user's position when the body was captured. */
        Vec3 bodyAt = Vec3.ZERO;
        /** Smoothed distance the held ball is pushed out to clear the body. */
        double push;
        /** Collision body from the last frame. */
        List<Box> body = List.of();
        boolean animated;

        Run(BurnsSkyPayload p, long start) { payload = p; this.start = start; }

        Vec3 dir() { return payload.dir(); }

        /** The mouth, straight off the model when we have it; otherwise estimated from the user, or the server's. */
        Vec3 mouth(Minecraft mc, float partialTick) {
            // Prefers the tracked offset, then an estimate from the live user, then the server's
            // mouth.
            if (mouthOffset != null) return userAt(mc, partialTick).add(mouthOffset);
            var user = mc.level == null ? null : mc.level.getEntity(payload.userId());
            return user != null ? LightThatBurnsTheSky.mouth(user, dir()) : payload.mouth();
        }

        /** Where the ball sits while it is held, pushed clear of the body once out of the mouth. */
        Vec3 held(Minecraft mc, double age, float partialTick) {
            Vec3 position = BurnsSkyTimeline.held(age, mouth(mc, partialTick), dir());
            // Push applies only as far as the ball is out of the mouth.
            return position.add(BurnsSkyTimeline.holdDirection(dir()).scale(push
                    * BurnsSkyTimeline.outOfMouth(age)));
        }

        Vec3 userAt(Minecraft mc, float partialTick) {
            var user = mc.level == null ? null : mc.level.getEntity(payload.userId());
            // With the user gone, the position recorded with the last body is used.
            return user != null ? user.getPosition(partialTick) : bodyAt;
        }

        /** Does the ball at this position overlap any cube of the user's body, this frame? */
        boolean touchesBody(Vec3 position, double radius, Vec3 pivot) {
            // The body was captured with the user at bodyAt, so the ball is moved into that frame;
            // in trackMouth pivot equals bodyAt and nothing shifts.
            Vec3 relative = position.subtract(pivot).add(bodyAt);
            // The cylinder's horizontal radius is radius times √2. With radius 1 it reaches about
            // 1.41 sideways but only 1 up and down.
            double envelope = radius * Math.sqrt(2D);
            for (Box box : body) {
                // Cheap bounds test first; only cubes whose padded box holds the point get the
                // iterative gap.
                if (!box.bounds().inflate(envelope + BODY_MARGIN, radius + BODY_MARGIN, envelope + BODY_MARGIN)
                        .contains(relative)) continue;
                if (gap(box, relative, envelope, radius) <= BODY_MARGIN) return true;
            }
            return false;
        }

        /** Distance between an oriented box and an upright cylinder around the point, found by alternating between
         *  the closest point on each. */
        private static double gap(Box box, Vec3 point, double envelope, double radius) {
            // Alternating projection: the nearest point on the box to the cylinder, then the
            // nearest point of the cylinder to that, repeated. The result is zero when they
            // overlap.
            Vec3 inside = point, plane = point;
            for (int iteration = 0; iteration < PROJECTIONS; iteration++) {
                Vec3 away = plane.subtract(box.centre());
                Vec3 nearest = box.centre();
                for (int i = 0; i < 3; i++) {
                    Vector3f axis = box.axes()[i];
                    double extent = Mth.clamp(away.x * axis.x + away.y * axis.y + away.z * axis.z,
                            -box.extents()[i], box.extents()[i]);
                    nearest = nearest.add(axis.x * extent, axis.y * extent, axis.z * extent);
                }
                double horizontalX = nearest.x - point.x, horizontalZ = nearest.z - point.z;
                double horizontal = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
                // Pulls the horizontal offset back onto the cylinder wall. With envelope 1 and the
                // box 2 away, it scales by 0.5.
                double fit = horizontal > envelope ? envelope / horizontal : 1;
                inside = nearest;
                plane = new Vec3(point.x + horizontalX * fit,
                        Mth.clamp(nearest.y, point.y - radius, point.y + radius), point.z + horizontalZ * fit);
            }
            return inside.distanceTo(plane);
        }

        Vec3 targetFeet() { return payload.targetFeet(); }

        /** The light, wherever it is this tick. */
        public Vec3 ball(Minecraft mc, double age, float partialTick) {
            if (age < BurnsSkyTimeline.THROW) return held(mc, age, partialTick);
            Vec3 from = release != null ? release : held(mc, BurnsSkyTimeline.THROW, partialTick);
            return BurnsSkyTimeline.thrown(age, from, targetFeet());
        }

        /** Midway between the user's mouth and the target. */
        Vec3 battleCentre() {
            // Built from the server's values only, so it stays fixed while the model moves.
            return payload.mouth().add(payload.targetCentre()).scale(0.5);
        }
    }
}
