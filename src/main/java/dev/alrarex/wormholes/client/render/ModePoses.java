package dev.alrarex.wormholes.client.render;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Extra per-species poses laid over Cobblemon models while a held state is
 * posed: small bends and looping wiggles pushed onto the model's bones.
 *
 * <p>After posing, the model's projected bounds are measured and kept per
 * state.
 */
public final class ModePoses {
    /**
     * Degrees about each axis, added to the bone's rest rotation.
     */
    private record Bend(String bone, float x, float y, float z) {}

    /**
     * A small sinusoidal oscillation of one bone about one axis, with a whole
     * number of cycles per 12 clock units so the motion loops seamlessly.
     */
    private record Wiggle(String bone, int axis, float degrees, int cycles, float phase) {
    }

    /**
     * Axis indices for Wiggle.axis. In apply, any value other than X or Y rotates about Z.
     */
    private static final int X = 0;
    private static final int Y = 1;

    private static final int Z = 2;

    /**
     * States to their measurements: minX, minY, maxX, maxY, scale, head x/y,
     * jaw x/y, view forward x/y and view up x/y.
     */
    private static final Map<PosableState, float[]> BOUNDS = new WeakHashMap<>();
    /** The view rotation the model is measured under. */
    private static final Quaternionf VIEW = new Quaternionf();
    /** The state the held pose applies to. */
    @Nullable
    private static PosableState holding;
    /**
     * One candidate pose for a species.
     * @param marker the bone that proves the pose applies, or {@code null} to accept unconditionally
     */
    private record Held(@Nullable String marker, Bend[] bends, Wiggle[] wiggles) {
    }

    /** The held species' candidate poses in preference order. */
    private static Held @Nullable [] held;
    /** The animation clock the wiggles are phased against. */
    private static float time;
    private static Bend bend(String bone, float x, float y, float z) {
        return new Bend(bone, x, y, z);
    }

    private static Wiggle wiggle(String bone, int axis, float degrees, int cycles, float phase) {
        return new Wiggle(bone, axis, degrees, cycles, phase);
    }

    private static final Bend[] LATIOS = {
        bend("body", -15, 0, 8),
        bend("arm_left_2", 0, -92.5f, 0), bend("arm_left_3", 0, 92.5f, 0),
        bend("arm_right_2", 0, 92.5f, 0), bend("arm_right_3", 0, -92.5f, 0),
        bend("wing_left", 0, 0, 55), bend("wing_right", 0, 0, -55),
        bend("tail_left", 0, 25, 0), bend("tail_right", 0, -25, 0),
        bend("neck", -5, 0, 0), bend("head", 5, 0, 0),
        bend("ear_left", -15, 0, 2), bend("ear_right", -15, 0, -2)
    };
    private static final Bend[] LATIAS = {
        bend("body", -28, 0, -12), bend("arm_left_1", -7.5f, 20, -5),
        bend("arm_left_2", 6, -35, 0), bend("arm_left_3", 47.5f, 15, -45),
        bend("arm_right_1", -7.5f, -20, 5), bend("arm_right_2", 6, 35, 0),
        bend("arm_right_3", 47.5f, -15, 45), bend("wing_left", 0, 0, 50),
        bend("wing_right", 0, 0, -50), bend("tail_left", -5, -40, 0),
        bend("tail_right", -5, 40, 0), bend("neck", 10, 0, 0), bend("head", 5, 0, 0),
        bend("ear_left", -25, 7, 13), bend("ear_right", -25, -7, -13)
    };
    /** Latios's pose for Cobblemon's own rig. */
    private static final Bend[] LATIOS_COBBLEMON = {
        bend("body", -25, 0, 8), bend("chest", 2.5f, 0, 0),
        bend("arm_left", 29, -7.4f, 13), bend("arm_left2", 0, -10, -25),
        bend("arm_right", 29, 7.4f, -13), bend("arm_right2", 0, 10, 25),
        bend("neck", 5, 0, 0), bend("head", 5, 0, 0),
        bend("wing_left", 0, 0, -15), bend("wing_right", 0, 0, 15),
    };
    public static final float NECROZMA_MOMENT = 12;
    private static final Bend[] ULTRA_NECROZMA = {
        bend("body", -8.9f, 36.4f, 10.7f), bend("torso", -0.4f, 2, 1.8f),
        bend("torso_upper", -1.2f, -10.5f, -0.9f), bend("neck", -22.5f, 10.8f, -15.2f),
        bend("head", -48.1f, 7.2f, 25.5f), bend("jaw", 57.6f, -25.7f, -39), bend("bone113", 36.5f, -8.5f, -8.1f),
        bend("bone118", 36.4f, 28.9f, -9.7f), bend("bone122", -73.1f, -7.7f, 42.7f),
        bend("claw", 0, -2.9f, 0), bend("claw2", 0, -3.8f, -0.1f), bend("claw3", 0.2f, -4.3f, 0.1f),
        bend("bone185", 21.4f, 3.9f, -10), bend("bone186", -0.7f, -5.3f, 9.1f),
        bend("bone187", -43.2f, -10.3f, -14.2f), bend("claw4", -0.1f, 15.7f, 0.1f),
        bend("claw5", -0.1f, 14.9f, 0.4f), bend("claw6", 0.6f, 16.4f, -0.2f),
        bend("leg_left", 9.2f, -14.6f, -10.5f), bend("bone195", -19.2f, 9, 1.2f),
        bend("leg_right", 9.5f, 8.8f, 0.2f), bend("bone194", -27.4f, -4.8f, 0.4f),
        bend("wing_lower_left", -18.4f, 4.8f, 4.7f), bend("wing_lower_left2", 3.9f, -4.6f, -14.3f),
        bend("wing_arm_lower_left", -7.8f, -7.3f, -0.1f), bend("wing_lower_left3", -10.7f, -12.5f, -8.3f),
        bend("wing_lower_right", -16.4f, -22.7f, -17), bend("wing_lower_right2", 0.7f, 1.4f, 14.2f),
        bend("wing_arm_lower_right", -6.5f, 7.3f, 2.9f), bend("wing_lower_right3", -9.2f, 10, 11.3f),
        bend("bone14", -25.7f, 15, -1.5f), bend("bone15", 9.9f, 1.1f, 9.6f), bend("bone16", 7.4f, -2.1f, 11.8f),
        bend("bone17", 9.2f, -4.7f, 13.7f), bend("bone18", 14.3f, 4.3f, 8.2f), bend("bone19", 14.4f, 0.1f, -1.9f),
        bend("bone2", 10.5f, 0, 0), bend("bone4", -24.7f, 0, 0), bend("bone9", -8.2f, 0, 0),
        bend("bone119", 0, 0, 2.9f), bend("bone120", 0, 0, 12.9f), bend("bone121", 0, -2.7f, 0),
        bend("bone123", 0, -2.7f, 0), bend("bone124", 0, -2.7f, 0), bend("bone188", 0, 2.7f, 0),
        bend("bone189", 0, 2.7f, 0), bend("bone190", 0, 2.7f, 0), bend("bone191", 0, 0, -2.9f),
        bend("bone192", 0, 0, -12.9f), bend("bone155", 3, 0, 0), bend("bone156", -2.2f, 0, 0),
        bend("wing_membrane_hidden_left", 0, 0, 60),
        bend("wing_membrane_hidden_right", 0, 0, -62.5f)
    };
    /** Latios's idle motion, shared by both of its poses. */
    private static final Wiggle[] LATIOS_MOTION = {
        // the body rocking, the wings and tails beating in counterphase
        wiggle("body", Z, 3, 1, 0), wiggle("body", X, 1.5f, 2, 0.5f),
        wiggle("wing_left", Z, 4, 2, 0), wiggle("wing_right", Z, -4, 2, 0),
        wiggle("tail_left", Y, 4, 2, 0.8f), wiggle("tail_right", Y, -4, 2, 0.8f),
        wiggle("head", X, 2, 1, 1.2f)
    };
    /** Latias's pose for Cobblemon's own rig. */
    private static final Bend[] LATIAS_COBBLEMON = {
        bend("body", -32, 0, -8), bend("chest", 2.5f, 0, 0),
        bend("arm_left", 10, -20, 30), bend("arm_left2", 0, -10, -25),
        bend("arm_right", 10, 20, -30), bend("arm_right2", 0, 10, 25),
        bend("neck", 10, 0, 0), bend("head", 10, 0, 0),
        bend("wing_base_left", 0, 0, -10), bend("wing_base_right", 0, 0, 10),
    };

    private static final Wiggle[] LATIAS_MOTION = {
        // the body rocking, wings, tails and arms beating in counterphase, the head nodding
        wiggle("body", Z, -3, 1, 1.4f), wiggle("body", X, 1.5f, 2, 1.9f),
        wiggle("wing_left", Z, 4, 2, 1.4f), wiggle("wing_right", Z, -4, 2, 1.4f),
        wiggle("tail_left", Y, 4, 2, 2.2f), wiggle("tail_right", Y, -4, 2, 2.2f),
        wiggle("arm_left_2", Y, 4, 1, 0.6f), wiggle("arm_right_2", Y, -4, 1, 0.6f),
        wiggle("head", X, 2, 1, 2.6f),
        wiggle("wing_base_left", Z, -4, 2, 1.4f), wiggle("wing_base_right", Z, 4, 2, 1.4f)
    };
    /** Ultra Necrozma's idle motion: wings and claws beating in counterphase, torso, head and jaw moving with them. */
    private static final Wiggle[] ULTRA_NECROZMA_MOTION = {
        wiggle("wing_lower_left", Y, -5, 2, 0), wiggle("wing_lower_right", Y, 5, 2, 0),
        wiggle("bone113", Y, -4, 2, 0.4f), wiggle("bone185", Y, 4, 2, 0.4f),
        wiggle("torso", X, 1.5f, 2, 0.5f), wiggle("head", X, 2, 1, 0),
        wiggle("jaw", X, 4, 2, 1.2f), wiggle("bone14", Y, 3, 1, 0.9f)
    };
    /** Candidate poses keyed by species, in preference order. */
    private static final Map<String, Held[]> SPECIES = Map.of(
        "latios", new Held[] {
            new Held("arm_left_2", LATIOS, LATIOS_MOTION),
            new Held(null, LATIOS_COBBLEMON, LATIOS_MOTION)
        },
        "latias", new Held[] {
            new Held("arm_left_2", LATIAS, LATIAS_MOTION),
            new Held(null, LATIAS_COBBLEMON, LATIAS_MOTION)
        },
        "necrozma", new Held[] {
            new Held(null, ULTRA_NECROZMA, ULTRA_NECROZMA_MOTION)
        }
    );

    /**
     * Selects the poses {@code state} wears for {@code species} and the view
     * its bounds are measured under.
     *
     * @param t the animation clock, phasing the wiggles
     */
    public static void hold(PosableState state, String species, float t, Quaternionf view) {
        // The pose applies only to this exact state object until release.
        holding = state;
        // An unknown species leaves held null. The state is still measured, but no pose is
        // imposed.
        held = SPECIES.get(species);
        // The components are copied, so the caller may reuse its quaternion afterwards.
        VIEW.set(view);
        time = t;
    }

    public static void release() {
        holding = null;
        held = null;
    }

    /** The last measurement for {@code state}, or null if none was taken. */
    public static float @Nullable [] bounds(PosableState state) {
        return BOUNDS.get(state);
    }

    /** Imposes the held pose on the held state, then measures its bounds. */
    public static void apply(PosableModel model, PosableState state) {
        // This is a reference comparison, so only the held state instance is affected.
        if (state != holding) {
            return;
        }
        var parts = model.getRelevantPartsByName();
        // the first candidate whose marker bone exists on this model wins
        Held pose = null;
        if (held != null) {
            for (var option : held) {
                // A null marker accepts any model, so it belongs only on the last candidate of a
                // species.
                if (option.marker() == null || parts.containsKey(option.marker())) {
                    pose = option;
                    break;
                }
            }
        }
        // reset to the rest pose first, so bends and wiggles don't accumulate across frames
        if (pose != null) {
            for (var rest : model.getDefaultPositions()) {
                var part = rest.getModelPart();
                var angles = rest.getRotation();
                part.xRot = angles[0];
                part.yRot = angles[1];
                part.zRot = angles[2];
            }
            for (var step : pose.bends()) {
                var part = parts.get(step.bone());
                if (part != null) {
                    part.xRot += step.x() * Mth.DEG_TO_RAD;
                    part.yRot += step.y() * Mth.DEG_TO_RAD;
                    part.zRot += step.z() * Mth.DEG_TO_RAD;
                }
            }
        }
        // Bounds are measured after the bends but before the wiggles, so the stored box does not
        // jitter with the loop. Without a pose, the model is measured as it stands.
        measure(model, state);
        if (pose == null) {
            return;
        }
        for (var wave : pose.wiggles()) {
            var part = parts.get(wave.bone());
            if (part == null) {
                continue;
            }
            // One full loop takes 12 clock units. For example, with cycles 2, time 3 and phase 0
            // the argument is pi and the angle is 0. By time 12 the argument has advanced 2 pi *
            // cycles.
            float angle = wave.degrees() * Mth.DEG_TO_RAD
                * Mth.sin(time * Mth.TWO_PI * wave.cycles() / 12.0f + wave.phase());
            switch (wave.axis()) {
                case X -> part.xRot += angle;
                case Y -> part.yRot += angle;
                default -> part.zRot += angle;
            }
        }
    }

    /**
     * Walks the whole model under its profile transform and the view rotation,
     * recording the projected bounds of every cube, the head and jaw pivots,
     * and the view's forward and up directions.
     */
    private static void measure(PosableModel model, PosableState state) {
        // Without a ModelPart root, nothing is measured and any earlier bounds for the state
        // remain.
        if (!(model.getRootPart() instanceof ModelPart root)) {
            return;
        }
        Float summaryScale = model.getProfileSummaryScale();
        // The summary scale and translation take precedence over the plain profile values when
        // present.
        float scale = summaryScale != null ? summaryScale : model.getProfileScale();
        Vec3 shift = model.getProfileSummaryTranslation();
        if (shift == null) {
            shift = model.getProfileTranslation();
        }
        var stack = new PoseStack();
        stack.translate(shift.x, shift.y + 1.5 * scale, shift.z - 4);
        stack.scale(scale, scale, 1 / scale);
        stack.mulPose(VIEW);
        // The extremes start inverted so the first corner replaces them. The head and jaw slots
        // stay NaN when the model has no such bone. Slots 9 to 12 are overwritten below.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, scale, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 0, 0, 0, -1};
        var parts = model.getRelevantPartsByName();
        walk(root, stack, box, new Vector3f(), parts.get("head"), parts.get("jaw"));
        // the view's forward and up directions, projected onto the screen plane
        var toward = VIEW.transform(new Vector3f(0, 0, -1));
        var up = VIEW.transform(new Vector3f(0, -1, 0));
        box[9] = toward.x;
        box[10] = toward.y;
        box[11] = up.x;
        box[12] = up.y;
        // A model with no cubes leaves the extremes inverted. In that case the previous
        // measurement is kept, not replaced.
        if (box[0] < box[2] && box[1] < box[3]) {
            BOUNDS.put(state, box);
        }
    }

    /** Accumulates the eight projected corners of each cube in a part's subtree. */
    private static void walk(ModelPart part, PoseStack stack, float[] box, Vector3f corner, @Nullable ModelPart head, @Nullable ModelPart jaw) {
        stack.pushPose();
        // The part's pivot and rotation are pushed here, so children are measured in their
        // parent's frame.
        part.translateAndRotate(stack);
        var matrix = stack.last().pose();
        // record the head and jaw pivots
        if (part == head) {
            // m30 and m31 are the translation column, which is the pivot's position after the
            // transform.
            box[5] = matrix.m30();
            box[6] = matrix.m31();
        }
        if (part == jaw) {
            box[7] = matrix.m30();
            box[8] = matrix.m31();
        }
        for (var cube : part.cubes) {
            // Bits 0, 1 and 2 of i pick min or max on x, y and z. For example, i = 5 gives maxX,
            // minY, maxZ. Cube coordinates are in sixteenths of a block, hence the / 16.
            for (int i = 0; i < 8; i++) {
                matrix.transformPosition(
                    (i & 1) == 0 ? cube.minX / 16 : cube.maxX / 16,
                    (i & 2) == 0 ? cube.minY / 16 : cube.maxY / 16,
                    (i & 4) == 0 ? cube.minZ / 16 : cube.maxZ / 16,
                    corner
                );
                box[0] = Math.min(box[0], corner.x);
                box[1] = Math.min(box[1], corner.y);
                box[2] = Math.max(box[2], corner.x);
                box[3] = Math.max(box[3], corner.y);
            }
        }
        for (var child : part.children.values()) {
            walk(child, stack, box, corner, head, jaw);
        }
        // This pairs with the push above, so siblings start from their parent's matrix.
        stack.popPose();
    }

    private ModePoses() {
    }
}
