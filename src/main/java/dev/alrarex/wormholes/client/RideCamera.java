package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.RideLegend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The ride's third-person framing: how the camera sits behind the mount.
 */
public final class RideCamera {
    /** The chase camera's field of view. */
    private static final float FOV = 95.0F;
    /** Distance behind the mount. */
    private static final float DISTANCE = 11.0F;
    /** Distance behind a fused mount. */
    private static final float FUSED_DISTANCE = 13.0F;
    /** How far up the mount the camera pivots, as a fraction of its bounding height. */
    private static final float PIVOT = 0.6F;
    /** The in-game camera rig's offsets back and up, in scene units. */
    private static final float GAME_BACK = 1250.0F;
    /**
     * The ratio 430 / 1250 = 0.344 sets the lift: at distance 11 the camera sits about 3.78 blocks
     * above the pivot.
     */
    private static final float GAME_UP = 430.0F;
    /** Where the in-game camera aims: ahead of and above the eye, in scene units. */
    private static final float GAME_AIM_AHEAD = 1000.0F;
    private static final float GAME_AIM_UP = 100.0F;
    /**
     * Blocks spanned vertically by a 35 degree frame at GAME_BACK. One scene unit = 13.6 / (2 ·
     * tan 17.5° · 1250) ≈ 0.0173 blocks, or about 0.0204 for a fused mount.
     */
    private static final float OPENING_HEIGHT = 13.6F;
    /** Vertical anchor of the opening shot per mount, in scene units. */
    private static final float LUNALA_ANCHOR = -40.0F;
    private static final float SOLGALEO_ANCHOR = -110.0F;

    /**
     * A camera position and orientation.
     */
    public record View(Vec3 eye, float yaw, float pitch) {}

    private RideCamera() {
    }

    /**
     * World size of one scene unit for the opening shot, scaled up for fused mounts.
     */
    public static float unit(Entity body) {
        final float size = fused(body) ? FUSED_DISTANCE / DISTANCE : 1.0f;
        return OPENING_HEIGHT / (2.0f * tan(RideOpening.FOV) * GAME_BACK) * size;
    }

    /**
     * Tangent of half a full field of view given in degrees.
     */
    private static float tan(float fov) {
        return (float) Math.tan(Math.toRadians(fov / 2.0F));
    }

    /** Whether the mount carries the Dusk or Dawn fusion aspect. */
    public static boolean fused(@Nullable Entity body) {
        return body instanceof PokemonEntity mount && (mount.getPokemon().getAspects()
                .contains("dusk-fusion") || mount.getPokemon().getAspects().contains("dawn-fusion"));
    }

    private static float distance(@Nullable Entity body) {
        return fused(body) ? FUSED_DISTANCE : DISTANCE;
    }

    static float distance() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return distance(player == null ? null : player.getVehicle());
    }

    /**
     * Height of the camera above the pivot, lowered as {@code further} grows, plus a share of the vehicle's height.
     */
    static float above(float further) {
        final LocalPlayer player = Minecraft.getInstance().player;
        final float height = player == null || player.getVehicle() == null ? 0 : player.getVehicle().getBbHeight();
        // With further = 0 this is distance × 0.344. Each unit of further subtracts distance × 330
        // / 2250 ≈ 0.147, and a tenth of the vehicle height is added.
        return distance() * (GAME_UP / GAME_BACK - further * (GAME_UP - GAME_AIM_UP) / (GAME_BACK + GAME_AIM_AHEAD))
                + height * 0.100000024F;
    }

    /**
     * The field of view this frame: widening from the opening's 35 degrees to the ride's lens.
     */
    public static float fov(float partialTick) {
        final float toRide = RideOpening.toRide(partialTick);
        if (toRide >= 1) return FOV;
        // The lens tangent moves geometrically from tan 17.5° ≈ 0.315 to tan 47.5° ≈ 1.091.
        final float aim = share(toRide, tan(RideOpening.FOV), tan(FOV));
        return (float) Math.toDegrees(2 * Math.atan(aim));
    }

    /**
     * Where the camera sits this frame.
     *
     * <p>While {@link RideOpening} plays, the view follows its camera track anchored to the mount; as the
     * opening hands over, it blends into the chase position behind the mount, with the distance
     * interpolated geometrically.
     */
    public static View view(Entity body, float partialTick) {
        final Vec3 at = body.getPosition(partialTick);
        final float distance = distance(body);
        final float lift = distance * GAME_UP / GAME_BACK;
        final double pivot = body.getBbHeight() * PIVOT;
        // atan2(330, 2250) ≈ 8.3 degrees down.
        final float pitch = (float) Math.toDegrees(Math.atan2(GAME_UP - GAME_AIM_UP, GAME_BACK + GAME_AIM_AHEAD));
        final float toRide = RideOpening.toRide(partialTick);
        if (toRide >= 1) {
            // The chase view always sits on the -z side at yaw 0, whatever the mount's own yaw.
            return new View(at.add(0, pivot, 0).add(WarpEntryCamera.offset(partialTick)).add(0, lift, -distance), 0, pitch);
        }
        final boolean solgaleo = RideClient.mount() == RideLegend.SOLGALEO;
        final float unit = unit(body);
        final float[] shot = RideOpening.camera(RideOpening.frame(partialTick), solgaleo);
        // shot holds the eye x, y, z followed by the target x, y, z, in scene units.
        final double dx = shot[3] - shot[0];
        final double dy = shot[4] - shot[1];
        final double dz = shot[5] - shot[2];
        final float shotYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        final float shotPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        final double anchor = body.getBbHeight() * 0.5 + (solgaleo ? SOLGALEO_ANCHOR : LUNALA_ANCHOR) * unit;
        if (toRide <= 0) return new View(at.add(shot[0] * unit, anchor + shot[1] * unit, shot[2] * unit), shotYaw, shotPitch);

        // x and y scale with back, so the direction from the mount blends linearly while the
        // distance blends geometrically. shot[2] must be negative, meaning the shot camera sits
        // behind the mount.
        final float back = share(toRide, -shot[2] * unit, distance);
        final float x = Mth.lerp(toRide, shot[0] / -shot[2], 0) * back;
        final float y = Mth.lerp(toRide, shot[1] / -shot[2], lift / distance) * back;
        return new View(at.add(x, Mth.lerp(toRide, anchor, pivot) + y, -back),
                Mth.lerp(toRide, shotYaw, 0), Mth.lerp(toRide, shotPitch, pitch));
    }

    /** Geometric interpolation from {@code from} to {@code to}. */
    private static float share(float t, float from, float to) {
        // t = 0 gives from and t = 1 gives to. from must be non-zero and share to's sign, or the
        // power is not a real number.
        return from * (float) Math.pow(to / from, t);
    }
}
