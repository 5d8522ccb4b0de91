/*
 * Adds the missing rear passenger seats to the Solgaleo model. The bone tree is first walked to
 * record each bone's rest transform, its parent and a name lookup, and each missing seat is then
 * placed relative to seat_1's rest position and expressed in the space of the bone it will hang
 * from. The locator tree is rebuilt with those new locators only when at least one seat was added.
 * Failures are logged once and leave the model's locators as they were.
 */
package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.render.models.blockbench.LocatorAccess;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;

import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Gives the Solgaleo model passenger seat locators ({@code seat_2} to {@code seat_4}), placed relative to its
 * {@code seat_1} locator. Seats the model already has are left alone.
 */
public final class SolgaleoSeats {
    private static final String SPECIES = "cobblemon:solgaleo";
    private static final String FRONT = "seat_1";
    /** The bone the rear seats hang from; without it they hang from {@code seat_1}'s parent. */
    private static final String HAUNCHES = "waist";
    /** A seat to add: its locator name, whether it hangs from the haunches, and how far it sits above and
     *  behind {@code seat_1}. */
    private record Spot(String seat, boolean haunches, float up, float back) {}

    private static final List<Spot> SPOTS = List.of(
        new Spot("seat_2", false, 0, 8.5F),
        new Spot("seat_3", true, -3.25F, 18.5F),
        new Spot("seat_4", true, -3.0F, 26.5F));

    private static boolean told;

    private SolgaleoSeats() {
    }

    /**
     * Does nothing for any name other than the Solgaleo species. setLocatorAccess is the only
     * change made to the model and comes last, so a failure partway through leaves the model
     * untouched.
     */
    public static void add(String name, PosableModel model) {
        if (!SPECIES.equals(name)) {
            return;
        }
        try {
            var root = model.getLocatorAccess().getJoint();
            Map<Bone, Matrix4f> rest = new IdentityHashMap<>();
            Map<Bone, Bone> parents = new IdentityHashMap<>();
            Map<String, Bone> bones = new HashMap<>();
            // The root starts at the identity, so every recorded rest matrix is in the model's own
            // space.
            walk(root, new Matrix4f(), rest, parents, bones);
            var front = bones.get("internal_locator__" + FRONT);
            if (front == null) {
                tell("has no " + FRONT, null);
                return;
            }
            // seat_1 comes from the name lookup, so it is a child and always has a parent entry.
            var own = parents.get(front);
            Map<Bone, Map<String, Bone>> extra = new IdentityHashMap<>();
            for (var spot : SPOTS) {
                // A seat that the model already defines is kept as it is and never moved.
                if (bones.containsKey("internal_locator__" + spot.seat)) {
                    continue;
                }
                // seat_1's rest position moved up and back, then taken into the chosen joint's space.
                var at = rest.get(front).getTranslation(new Vector3f()).add(0, -spot.up, spot.back);
                // For seat_3, which has up -3.25 and back 18.5, seat_1's rest position (x, y, z)
                // becomes (x, y + 3.25, z + 18.5). It hangs from "waist" if that bone exists,
                // otherwise from seat_1's parent.
                var joint = spot.haunches ? bones.getOrDefault(HAUNCHES, own) : own;
                new Matrix4f(rest.get(joint)).invert().transformPosition(at);
                // This is an empty part, and resetting it after setting the initial pose makes its
                // current pose equal to the computed offset.
                var part = new ModelPart(List.of(), Map.of());
                part.setInitialPose(PartPose.offset(at.x, at.y, at.z));
                part.resetPose();
                extra.computeIfAbsent(joint, j -> new LinkedHashMap<>()).put(spot.seat, (Bone) part);
            }
            if (!extra.isEmpty()) {
                model.setLocatorAccess(resolve(root, extra));
            }
        } catch (RuntimeException e) {
            tell("couldn't be given its passenger seats", e);
        }
    }

    /**
     * Each child's matrix is its parent's matrix, then its offset, then its Z, Y, X rotations.
     * When two bones share a name, the first one visited is kept.
     */
    private static void walk(Bone bone, Matrix4f at, Map<Bone, Matrix4f> rest, Map<Bone, Bone> parents, Map<String, Bone> bones) {
        rest.put(bone, at);
        bone.getChildren().forEach((name, child) -> {
            var pose = ((ModelPart) child).getInitialPose();
            bones.putIfAbsent(name, child);
            parents.put(child, bone);
            walk(child, new Matrix4f(at).translate(pose.x, pose.y, pose.z).rotateZYX(pose.zRot, pose.yRot, pose.xRot), rest, parents, bones);
        });
    }

    /**
     * Locator children are stored without their prefix and are not descended into. A subtree with
     * no locators and no children gives null and is dropped.
     */
    private static LocatorAccess resolve(Bone bone, Map<Bone, Map<String, Bone>> extra) {
        Map<String, Bone> locators = new LinkedHashMap<>();
        List<LocatorAccess> children = new ArrayList<>();
        bone.getChildren().forEach((name, child) -> {
            if (name.startsWith("internal_locator__")) {
                locators.put(name.substring("internal_locator__".length()), child);
            } else {
                var access = resolve(child, extra);
                if (access != null) {
                    children.add(access);
                }
            }
        });
        locators.putAll(extra.getOrDefault(bone, Map.of()));
        return children.isEmpty() && locators.isEmpty() ? null : new LocatorAccess(bone, locators, children);
    }

    /**
     * Only the first problem in a session is logged, so a model that keeps failing does not flood
     * the log.
     */
    private static void tell(String why, RuntimeException error) {
        if (told) {
            return;
        }
        told = true;
        Wormholes.LOGGER.warn("[solgaleo seats] the loaded Solgaleo model {}; it stays as it is", why, error);
    }
}
