/*
 * Three handlers at the tail of Camera.setup overwrite where vanilla placed the camera, and each
 * returns early unless its case applies. The first moves the first-person eye ahead of a ridden,
 * unfused Necrozma. The second uses the rider-arrival view whenever RiderArrivalClient supplies
 * one, in either view mode. The third places the third-person camera from RideCamera while
 * RideClient is active.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.client.RideCamera;
import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.client.RiderArrivalClient;

import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera overrides: a first-person eye in front of a ridden Necrozma, the rider-arrival
 * camera, and the ride camera in third person.
 */
@Mixin(Camera.class)
public abstract class CameraZoomMixin {
    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("TAIL"))
    private void hyperspace_wormholes$necrozmaView(BlockGetter level, Entity entity, boolean detached,
                                                   boolean mirrored, float partialTick, CallbackInfo ci) {
        // Only first person, and only when the view entity rides a Pokémon entity.
        if (detached || entity == null || !(entity.getVehicle() instanceof PokemonEntity mount)) return;
        // Only the species path is compared, so any namespace whose species path is "necrozma"
        // matches.
        if (!mount.getPokemon().getSpecies().getResourceIdentifier().getPath().equals("necrozma")) return;
        if (RideCamera.fused(mount)) return;
        // rotLerp blends the old and new body yaw the short way round across ±180 degrees before
        // converting to radians.
        float yaw = Mth.rotLerp(partialTick, mount.yBodyRotO, mount.yBodyRot) * ((float) Math.PI / 180f);
        // Half the mount's width plus 0.6 blocks, e.g. width 2.0 gives 1.6; with (-sin, cos) a yaw
        // of 0 moves the eye along +Z.
        double ahead = mount.getBbWidth() / 2f + 0.6d;
        // The eye sits just past the front of the mount's body, along its facing.
        setPosition(mount.getEyePosition(partialTick).add(-Mth.sin(yaw) * ahead, 0d, Mth.cos(yaw) * ahead));
    }

    @Inject(method = "setup", at = @At("TAIL"))
    private void hyperspace_wormholes$emergenceCamera(BlockGetter level, Entity entity, boolean detached,
                                                      boolean mirrored, float partialTick, CallbackInfo ci) {
        // The array holds x, y, z, then yaw and pitch in indexes 3 and 4; null means no arrival
        // camera this frame.
        double[] view = RiderArrivalClient.camera(partialTick);
        if (view == null) return;
        setRotation((float) view[3], (float) view[4]);
        setPosition(new Vec3(view[0], view[1], view[2]));
    }

    @Inject(method = "setup", at = @At("TAIL"))
    private void hyperspace_wormholes$rideCamera(BlockGetter level, Entity entity, boolean detached,
                                                 boolean mirrored, float partialTick, CallbackInfo ci) {
        // Third person only, unlike the Necrozma eye, which is first person only.
        if (!detached || !RideClient.isActive() || entity == null) return;
        // Follows the vehicle if there is one, otherwise the entity itself.
        RideCamera.View view = RideCamera.view(Objects.requireNonNullElse(entity.getVehicle(), entity), partialTick);
        setRotation(view.yaw(), view.pitch());
        setPosition(view.eye());
    }
}
